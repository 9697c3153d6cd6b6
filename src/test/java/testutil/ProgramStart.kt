package testutil

import android.content.Intent
import android.os.Looper
import android.widget.ListView
import app.debug.ListItem
import app.debug.MainFragment
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import time.TimeUtils
import yo.activity.MainActivity
import yo.app.MainActivity2
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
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
        pump { (if (tvFragment != null) win.loaded else fragment.isAppReady()) && win.glModel.momentModel.weather.have }
        var frames = 0
        pump { ++frames > 5 }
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

    /** Opens the window's overflow menu and taps its item of [kind]. */
    fun tapMenuItem(kind: Int) {
        fragment.openOverflowMenu()
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.overflow_menu_list)
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as ListItem).kind == kind }, 0)
    }

    /** Runs [check] on the GL thread, where the window's model and screen live. */
    fun onGlThread(check: () -> Unit) {
        var error: Throwable? = null
        val done = CountDownLatch(1)
        win.glThreadController.post {
            try { check() } catch (e: Throwable) { error = e }
            done.countDown()
        }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        error?.let { throw it }
    }
}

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
