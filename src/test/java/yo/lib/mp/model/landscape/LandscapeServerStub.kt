package yo.lib.mp.model.landscape

import app.config.HttpClientHolder
import com.sun.net.httpserver.HttpServer
import core.AppContext
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import stubs.server.LandscapeStubServer
import system.AppInitializer
import testutil.registerMainThread
import yo.lib.mp.model.options.GeneralSettings
import java.net.InetSocketAddress

/**
 * Starts the landscape server stand-in and points the app's root domain at it; without [seasons]
 * it has no season art to give, so a native landscape's season book waits with its stub.
 */
fun startLandscapeServer(seasons: Boolean = true): LandscapeStubServer {
    AppContext.attach(RuntimeEnvironment.getApplication())
    AppInitializer.initialize(RuntimeEnvironment.getApplication())
    registerMainThread()
    HttpClientHolder.client = OkHttpClient()
    val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val server = LandscapeStubServer.register(http)
    if (!seasons) http.removeContext("/appdata/")
    http.start()
    GeneralSettings.setUserRootDomain(server.rootDomain)
    return server
}

fun stopLandscapeServer(server: LandscapeStubServer) {
    server.stop()
    GeneralSettings.setUserRootDomain(null)
}
