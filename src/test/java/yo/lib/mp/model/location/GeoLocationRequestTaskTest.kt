/*
 * Runs geo location requests with a device that reports one given fix, or none, and checks how the
 * result reaches the location manager. StubServers start before each test and stop after it, so
 * the place lookup for a fix has servers to ask.
 */
package yo.lib.mp.model.location

import android.os.Looper
import app.task.GeoLocation
import app.task.GeoLocationMonitor2
import app.task.HolderTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServers
import testutil.startStubServers

@RunWith(RobolectricTestRunner::class)
class GeoLocationRequestTaskTest {
    private lateinit var stubs: StubServers

    /**
     * A device that knows one fix.
     */
    private class Device(private val fix: GeoLocation?) : GeoLocationMonitor2() {
        override fun onPrepare() {}
        override fun onStart() {}
        override fun onStop() {}
        override fun onResume() {}
        /**
         * The location task finishes at once with the given fix as its payload, even when the fix
         * is null.
         */
        override fun createLocationTask(): HolderTask = object : HolderTask() {
            override fun doStart() {
                payload = fix
                done()
            }
        }
    }

    @Before
    fun setUp() {
        stubs = startStubServers()
    }

    @After
    fun tearDown() {
        stubs.stop()
    }

    /**
     * Puts the device into the manager's monitor and starts a request with fast detection and a 3
     * second timeout. With wait set, it drives the main looper until the task ends or 10 seconds
     * pass; otherwise it returns the running task at once.
     */
    private fun run(manager: LocationManager, fix: GeoLocation?, wait: Boolean = true): GeoLocationRequestTask {
        manager.geoLocationMonitor.locationService = Device(fix)
        val task = GeoLocationRequestTask(manager.geoLocationMonitor)
        task.fastDetection = true
        task.timeoutMs = 3000L
        task.start()
        if (!wait) return task
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return task
    }

    @Test
    fun deviceFixBecomesTheGeoLocationAndHomeWhenEnabled() {
        val manager = LocationManager()
        val task = run(manager, GeoLocation(48.86, 2.34, 20f, System.currentTimeMillis()))
        assertTrue(task.isSuccess)
        // The fix at 48.86, 2.34 resolves to this id, which the manager then keeps both as the
        // last geo location and as the only visited id.
        assertEquals("gn:2988507", task.locationInfo!!.id)
        assertEquals("gn:2988507", manager.getLastGeoLocationId())
        assertEquals(listOf("gn:2988507"), manager.geoLocationMonitor.visitedLocationIds)
        // With geo location enabled, #home resolves to that same id.
        manager.isGeoLocationEnabled = true
        assertEquals("gn:2988507", manager.resolveHomeId())
    }

    @Test
    fun noFixEndsInTimeout() {
        val manager = LocationManager()
        val task = run(manager, null, wait = false)
        // After the queued work runs, the task is still waiting, as no fix came.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(task.isFinished)
        // Four seconds of looper time pass the 3 second timeout set in run(), so the task ends
        // with a timeout error.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))
        assertTrue(task.isFinished)
        assertFalse(task.isSuccess)
        assertEquals("timeout", task.error!!.id)
    }
}
