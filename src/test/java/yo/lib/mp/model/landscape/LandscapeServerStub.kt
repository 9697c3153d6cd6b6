package yo.lib.mp.model.landscape

import app.config.HttpClientHolder
import core.AppContext
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import stubs.server.LandscapeStubServer
import system.AppInitializer
import testutil.registerMainThread
import yo.lib.mp.model.options.GeneralSettings

/**
 * Starts the landscape server stand-in and points the app's root domain at it.
 */
fun startLandscapeServer(): LandscapeStubServer {
    AppContext.attach(RuntimeEnvironment.getApplication())
    AppInitializer.initialize(RuntimeEnvironment.getApplication())
    registerMainThread()
    HttpClientHolder.client = OkHttpClient()
    val server = LandscapeStubServer.start(0)
    GeneralSettings.setUserRootDomain(server.rootDomain)
    return server
}

fun stopLandscapeServer(server: LandscapeStubServer) {
    server.stop()
    GeneralSettings.setUserRootDomain(null)
}
