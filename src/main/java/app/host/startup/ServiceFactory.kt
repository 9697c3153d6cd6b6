/*
 * Creates the platform-specific services used by the host: analytics, crash logging, location,
 * paywall, map presenters, remote-config logging and activity helpers. Each method builds a new
 * instance on every call, so callers that need one shared object must keep it themselves. Only the
 * location monitor is chosen by an argument.
 */
package app.host.startup

import android.app.Activity
import android.content.Context
import androidlocation.AndroidLocationMonitor
import app.bridge.AnalyticsTracker
import app.bridge.Logger
import app.task.GeoLocationMonitor2
import licensing.LicensingPaywall
import location.FusedLocationMonitor
import presenter.ActivityPresenter
import paywall.PaywallService
import system.RemoteConfigLogger
import helper.ActivityHelper
import yo.host.map.YoGoogleMap

class ServiceFactory {

    fun createAnalytics(): AnalyticsTracker {
        return AnalyticsService()
    }

    fun createCrashlytics(): Logger {
        return CrashlyticsLogger()
    }

    fun createPlatformServices(context: Context, id: String): GeoLocationMonitor2 {
        // The id "pure_android" selects the plain Android location monitor; any other id,
        // including an empty one, selects the fused monitor.
        return if (id == "pure_android") {
            AndroidLocationMonitor(context)
        } else {
            FusedLocationMonitor(context)
        }
    }

    fun createSettings(): PaywallService {
        return LicensingPaywall()
    }

    fun createMapFactory(): app.presenter.MapFactory {
        return GoogleMapFactory()
    }

    fun createLogger(): RemoteConfigLogger {
        return RemoteConfigLogger()
    }

    fun createActivityHelper(activity: Activity): ActivityHelper {
        return ActivityHelper(activity)
    }

    /**
     * Builds a new Google map presenter for each activity it is given.
     */
    class GoogleMapFactory : app.presenter.MapFactory {
        override fun createPresenter(activity: Activity): ActivityPresenter {
            return YoGoogleMap(activity)
        }
    }
}
