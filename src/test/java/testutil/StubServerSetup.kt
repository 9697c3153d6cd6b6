package testutil

import app.config.HttpClientHolder
import core.AppContext
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServers
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.YoServer

/**
 * Starts the stub weather and location servers and points the app at them through its own
 * server setting, the user root domain; https goes through their https front, this JVM's https
 * proxy.
 */
fun startStubServers(): StubServers {
    registerMainThread()
    AppContext.attach(RuntimeEnvironment.getApplication())
    HttpClientHolder.client = OkHttpClient()
    val stubs = StubServers.start(0)
    System.setProperty("https.proxyHost", "localhost")
    System.setProperty("https.proxyPort", stubs.httpsPort.toString())
    GeneralSettings.setUserRootDomain(stubs.rootDomain)
    YoServer.instantiate("android1", "tester")
    YoServer.setLocationServerName("location1")
    return stubs
}

/**
 * The clouds ("clear", "fair", ...) that the stub weather server gives the place [placeId] (a
 * geoname id) at [time], as now or in its forecast: they follow the place and the three-hour slot.
 */
fun stubClouds(placeId: String, time: Long): String {
    fun method(className: String, name: String, vararg types: Class<*>) =
        Class.forName("stubs.server.$className").getDeclaredMethod(name, *types).apply { isAccessible = true }
    val place = method("Places", "byId", String::class.java).invoke(null, placeId)
    val weather = method("WeatherModel", "current", place.javaClass, Long::class.java, Long::class.java).invoke(null, place, time, time) as String
    return Regex("\"clouds\":\\{\"value\":\"(\\w+)\"").find(weather)!!.groupValues[1]
}
