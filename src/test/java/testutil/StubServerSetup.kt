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
