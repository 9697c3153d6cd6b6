package testutil

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ListView
import app.debug.ListItem
import app.debug.MainFragment
import app.layout2.ButtonControl
import app.screen.Screen
import app.json.JsonUtil
import app.landscape.cloud.CloudField
import app.landscape.cloud.CloudsPart
import clouds.CloudSky
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import skyview.ClassicSky
import time.TimeUtils
import tvapp.TvApp
import yo.activity.MainActivity
import yo.app.MainActivity2
import yo.app.R
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.weather.WeatherInterval
import yo.location.ui.mp.search.LocationSearchFragment
import yo.tv.TvFragment

/**
 * The program as Android starts it, for the tests of yo/activity (each in a JVM of its own, as the
 * Application starts once a process): the manifest's providers, the stub servers, then
 * MainActivity with [intent], run with its GL surface played by [GlHostStandIn] until the window
 * shows its location's weather; [firstScreens] goes through the screens shown before the main
 * one (the first-run onboarding).
 */
class ProgramStart(intent: Intent = Intent(), firstScreens: (MainActivity) -> Unit = {}) {
    val stubs = run {
        installManifestProviders()
        startStubServers()
    }
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity = controller.get().also(firstScreens)
    private val surface = activity.window.decorView.let { root ->
        GlHostStandIn(GlHostStandIn.find(root).single()).also { it.create(root.width, root.height) }
    }
    private val fragments = activity.supportFragmentManager.fragments
        .flatMap { listOf(it) + it.childFragmentManager.fragments }
    /** On a TV, the TV screen inside the TV main fragment; null elsewhere. */
    val tvFragment = fragments.filterIsInstance<TvFragment>().singleOrNull()
    val fragment: MainFragment get() = fragments.filterIsInstance<MainFragment>().single()
    val win: MainActivity2 get() = tvFragment?.app ?: fragment.appWindow

    init {
        // ready: the screen was built from the preload (the weather may come before it)
        pump { win.ready && win.glModel.momentModel.weather.have }
        var frames = 0
        pump { ++frames > 5 }
    }

    /** The location search over the main screen while it shows; null when there is none. */
    fun locationSearch(): LocationSearchFragment? =
        fragment.childFragmentManager.fragments.filterIsInstance<LocationSearchFragment>().singleOrNull()?.takeIf { it.isAdded && it.view != null }

    /** Opens the location search, types [name] and taps its first suggestion once that is [id]. */
    fun openPlaceBySearch(name: String, id: String) {
        win.appModel.onOpenLocations()
        pump { locationSearch() != null }
        val search = locationSearch()!!
        search.requireView().findViewById<EditText>(R.id.editor).setText(name)
        pump { search.getViewModel().items.value.firstOrNull()?.locationId == id }
        suggestionRow(search).itemView.performClick()
    }

    /** Runs the main looper and the GL frames until [done], for 15 s at most. */
    fun pump(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15000
        while (!done() && System.currentTimeMillis() < deadline) {
            surface.frame()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Plays [seconds] of scene time with a frame a second, as [testutil.playScene], calling [look] with the seconds played. */
    fun playScene(seconds: Int, look: (Int) -> Unit) = testutil.playScene(seconds, { var frames = 0; pump { ++frames > 1 } }, look)

    /** Runs the program until the weather server was asked for current weather of [providerId]; whether it was. */
    fun currentWeatherAskedOf(providerId: String): Boolean {
        fun asked() = stubs.weatherRequests.any { it["request"] == "current" && it["provider"] == providerId }
        pump { asked() }
        return asked()
    }

    /**
     * On a TV, presses the remote's key [code] on the window (once the screen takes the remote and
     * its playback has started), then runs as [pump] until [done].
     */
    fun pressRemote(code: Int, done: () -> Boolean) {
        val view = (win as TvApp).view
        if (!view.isFocusable) {
            pump { view.isFocusable }
            var frames = 0
            pump { ++frames > 5 }
        }
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        pump(done)
    }

    /** On a TV, picks the landscape [id] by the remote: the landscapes button pressed, the TV organizer gives [id] back. */
    fun pickLandscapeByRemote(id: String) {
        val started = shadowOf(activity)
        pressRemote(KeyEvent.KEYCODE_DPAD_DOWN) { true }
        pressRemote(KeyEvent.KEYCODE_DPAD_CENTER) { started.peekNextStartedActivityForResult() != null }
        started.receiveResult(started.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("selectedLandscapeId", id))
    }

    /** Opens the window's overflow menu and taps its item of [kind]. */
    fun tapMenuItem(kind: Int) {
        fragment.openOverflowMenu()
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.overflow_menu_list)
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as ListItem).kind == kind }, 0)
    }

    /** Taps the window's GL button that [button] picks from its screen (on the GL thread) through the GL surface. */
    fun tapGl(button: (Screen) -> ButtonControl) {
        val point = MutablePoint()
        onGlThread {
            val control = button(win.glView.screen)
            control.localToGlobal(MutablePoint(control.getWidth() / 2, control.getHeight() / 2), point)
        }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val time = SystemClock.uptimeMillis()
            surface.view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, point.x, point.y, 0))
            var frames = 0
            pump { ++frames > 2 }
        }
    }

    /**
     * Moves the moment shown to the first hour ahead in the forecast that [pick] takes, as the
     * time bar moves it, and runs a few frames; gives that hour's forecast.
     */
    fun showForecastHour(pick: (WeatherInterval) -> Boolean): WeatherInterval {
        lateinit var interval: WeatherInterval
        onGlThread {
            val momentModel = win.glModel.momentModel
            interval = win.glModel.location.weather.forecast.forecastIntervals.first {
                it.start > TimeUtils.now() && momentModel.weatherController.isWithinLimit(it.start) && pick(it)
            }
            win.momentController.setLocalTime(TimeUtils.gmtToLocal(interval.start + 60000L, momentModel.moment.getTimeZone()))
        }
        var frames = 0
        pump { ++frames > 3 }
        return interval
    }

    /** The main screen's sky, and its cumulus clouds; read on the GL thread. */
    val sky: ClassicSky get() = win.glView.screen.landscape.requiredView.skyLayer.getSky() as ClassicSky
    val clouds: CloudField get() = (sky.getLayers().filterIsInstance<CloudSky>().single().getLayerA() as CloudsPart).getCloudField()

    /** Runs [check] on the GL thread, where the window's model and screen live. */
    fun onGlThread(check: () -> Unit) {
        var error: Throwable? = null
        val done = CountDownLatch(1)
        win.glThreadController.post {
            try { check() } catch (e: Throwable) { error = e }
            done.countDown()
        }
        // a GL thread that never answers leaves the threads' stacks in the report, and its state in the failure
        if (!done.await(10, TimeUnit.SECONDS)) {
            printThreadStacks()
            val glThreads = Thread.getAllStackTraces().filterKeys { it.name.startsWith("GLThread") }
            fail("The GL thread did not answer: " + glThreads.map { (thread, stack) -> "${thread.name} ${thread.state} at ${stack.take(4)}" })
        }
        error?.let { throw it }
    }
}

/** The landscape part [part] and all the parts under it. */
fun parts(part: LandscapePart): List<LandscapePart> = listOf(part) + part.children.flatMap { parts(it) }

/** The display object [node] and all the objects under it. */
fun descendants(node: DisplayObject): List<DisplayObject> =
    listOf(node) + ((node as? DisplayObjectContainer)?.children?.flatMap(::descendants) ?: emptyList())

/**
 * Moves the clock, through the server's GMT correction, to the local time at home that [at] gives
 * from the home's local time now (both read in UTC, as the app keeps local times).
 */
fun moveHomeClockTo(at: (LocalDateTime) -> LocalDateTime) {
    val info = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
    val local = TimeUtils.localNow(info.timeZone)
    val target = at(LocalDateTime.ofEpochSecond(local / 1000, 0, ZoneOffset.UTC)).toEpochSecond(ZoneOffset.UTC) * 1000
    TimeUtils.setGmtCorrection(TimeUtils.getGmtCorrection() + ((target - local) / 60000L).toInt())
}

/**
 * The home is chosen and the first start's tutorials are done, so that a later start goes on to
 * the guides after them; the caller applies the options.
 */
fun fixHomeAndFinishTutorials() {
    val locations = YoModel.locationManager
    locations.fixedHomeId = locations.resolveHomeId()
    locations.apply()
    GeneralOptions.isTutorialComplete = true
    GeneralOptions.isTutorialSwipeDownComplete = true
    GeneralOptions.isTutorialInspectorComplete = true
}

/**
 * What the next start reads: the options document in the options database, once the last save of
 * the options as they are now is done.
 */
fun storedOptions(): JsonObject {
    fun stored() = MpOptionsDatabaseAccess.db.propertyQueries.get(Options.PROPERTY_KEY).executeAsOneOrNull()?.value
    val deadline = System.currentTimeMillis() + 10000
    while (stored() != YoModel.options.toString() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return JsonUtil.parseObject(checkNotNull(stored()))
}
