package testutil

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.host.startup.AppContext
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServers
import widgethost.BaseWidgetProvider
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * The home-screen widgets as the program runs them (tests on HostApplication, a JVM each): the
 * stub servers up and the model loaded, a widget placed with its provider and set up for Berlin,
 * then updated by Android's update broadcast to its provider.
 */
class PlacedWidget(private val provider: Class<out BaseWidgetProvider>, layoutId: Int) {
    val stubs: StubServers = run {
        installManifestProviders()
        startStubServers()
    }
    private val context = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(AppWidgetManager.getInstance(context))
    val widgetId: Int

    init {
        LocationInfoCollection.put(LocationInfo.parseJsonString("""{"server":{"id":"2950159","name":"Berlin","icao_id":"EDDB","e_time_zone":"01:00"}}"""))
        val appContext = AppContext.getInstance()
        loadAppModel()
        widgetId = manager.createWidget(provider, layoutId)
        // its configuration screen set it up (the widget manager keeps that)
        val type = provider.getDeclaredConstructor().newInstance().widgetType
        appContext.model.getWidgetManager().registerWidget(type, widgetId, "gn:2950159", false)
        update()
    }

    /** Android's update broadcast to the widget's provider. */
    fun update() {
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(context, provider))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
    }

    /** Taps the widget's view [id], as the launcher does, and gives the activity that it starts. */
    fun tap(id: Int): Intent {
        manager.getViewFor(widgetId).findViewById<View>(id).performClick()
        return shadowOf(context).nextStartedActivity
    }

    /** The text that the widget shows in its view [id]. */
    fun text(id: Int): String = manager.getViewFor(widgetId).findViewById<TextView>(id).text.toString()

    /** Runs the main looper until [done], for 15 s at most. */
    fun idleUntil(done: () -> Boolean) = idleMainLooperUntil(done)
}

/** Runs the main looper until [done], for 15 s at most. */
fun idleMainLooperUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/**
 * The stub servers up and the program's model loaded, with the home fixed as the user fixes it (a
 * widget then needs no background location); gives the servers.
 */
fun startWithFixedHome(): StubServers {
    installManifestProviders()
    val stubs = startStubServers()
    loadAppModel()
    YoModel.locationManager.fixedHomeId = YoModel.locationManager.resolveHomeId()
    return stubs
}

/** Loads the program's model as the start of the application does, for tests without its window. */
fun loadAppModel() {
    val appContext = AppContext.getInstance()
    appContext.startLoading(null)
    idleMainLooperUntil { appContext.isStartupFinished }
}
