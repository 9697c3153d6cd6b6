package yo.host

import android.app.Application
import app.host.startup.AppContext

/**
 * The program's Application: on start it builds the app's context, which starts its services.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContext.start3(this)
    }
}
