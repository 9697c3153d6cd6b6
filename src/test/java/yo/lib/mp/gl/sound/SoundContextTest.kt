/*
 * Checks what a SoundContext reads from the landscape context's moment and weather, and when its
 * timed events run. setUp builds a location, a MomentModel, a renderer, a TestSoundManager and a
 * context from them. tearDown disposes the context and the moment model, while each test disposes
 * what it made. weather sets the shown time and weather JSON through showMoment, and update then
 * refreshes the readings. Further tests cover WindModel following the wind direction, and
 * DuckMultiSoundController queueing a call only in fair weather.
 */
package yo.lib.mp.gl.sound

import app.sound.SoundManager
import landscape2.LandscapeContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.MpPixiRenderer
import testutil.TestSoundManager
import testutil.placeLocation
import testutil.registerMainThread
import testutil.showMoment
import testutil.testLandscapeContext
import testutil.testRenderer
import time.TimedEvent
import timing.Ticker
import wind.WindModel
import yo.lib.sound.DuckMultiSoundController
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class SoundContextTest {
    private lateinit var location: Location
    private lateinit var momentModel: MomentModel
    private lateinit var renderer: MpPixiRenderer
    private lateinit var soundManager: SoundManager
    private lateinit var context: LandscapeContext

    @Before
    fun setUp() {
        registerMainThread()
        location = placeLocation()
        momentModel = MomentModel(location, "test")
        renderer = testRenderer()
        soundManager = TestSoundManager()
        context = testLandscapeContext(momentModel, renderer, soundManager)
    }

    @After
    fun tearDown() {
        context.dispose()
        momentModel.dispose()
    }

    /**
     * Each call replaces the whole weather, so a key left out of the JSON reads as absent
     * afterwards, as rainIntensity does below.
     */
    private fun weather(isoGmt: String, json: String) = showMoment(context, isoGmt, json)

    @Test
    fun theContextReadsSunAndRainAndIsSilentUnlessPlaying() {
        // For this moment and place the test expects the sun above 30 degrees and rising, with
        // light rain at 12 degrees.
        weather("2026-06-21T09:00:00Z", """{"temperature":{"value":"12"},"sky":{"precipitation":{"mode":"rain","intensity":"light"}}}""")
        val sound = SoundContext(soundManager, context)
        sound.update()
        assertTrue(sound.sunElevation > 30.0)
        assertTrue(sound.isSunRising)
        assertEquals("light", sound.rainIntensity)
        assertEquals(12f, sound.temperature, 0f)
        // Muted until setPlay(true), and muted again once the manager's volume is 0, even while
        // playing.
        assertTrue(sound.isMuted())
        sound.setPlay(true)
        assertFalse(sound.isMuted())
        soundManager.setVolume(0f)
        assertTrue(sound.isMuted())

        // A later moment with no precipitation key: rain reads null and the sun is no longer
        // rising.
        weather("2026-06-21T21:00:00Z", """{"temperature":{"value":"18"}}""")
        sound.update()
        assertNull(sound.rainIntensity)
        assertFalse(sound.isSunRising)
        sound.dispose()
    }

    @Test
    fun timedSoundsWaitForTicksWhilePlaying() {
        val sound = SoundContext(soundManager, context)
        sound.eventQueue = Ticker.EventQueue()
        var ran = false
        // The event waits 1000 ms of queue time. ran becomes true only if it runs uncancelled.
        sound.eventQueue!!.add(object : TimedEvent(1000) {
            override fun run(isCancelled: Boolean) {
                ran = !isCancelled
            }
        })
        renderer.renderFrame(0)
        // The 0 to 1500 frame gap passes while not playing, so it is not counted.
        renderer.renderFrame(1500)
        // Not playing: the queue stands still.
        assertFalse(ran)
        sound.setPlay(true)
        // Counting from the 1500 frame, 500 ms by 2000 is not enough. Adding 600 ms by 2600 makes
        // 1100, past the 1000 the event waits.
        renderer.renderFrame(2000)
        assertFalse(ran)
        renderer.renderFrame(2600)
        assertTrue(ran)
        sound.dispose()
    }

    @Test
    fun windFollowsTheWeatherWithItsDirection() {
        val wind = WindModel()
        wind.setContext(context)
        var changes = 0
        wind.onChange.addLambda { changes++ }
        // Direction 90 gives a positive speed and 270 a negative one of the same size. Each
        // weather change fires onChange once, hence 2.
        weather("2026-06-21T12:00:00Z", """{"wind":{"speed":{"value":"5"},"direction":{"value":"90"}}}""")
        assertEquals(5f, wind.speed, 0f)
        weather("2026-06-21T12:00:00Z", """{"wind":{"speed":{"value":"5"},"direction":{"value":"270"}}}""")
        assertEquals(-5f, wind.speed, 0f)
        assertEquals(2, changes)
        wind.dispose()
    }

    @Test
    fun ducksCallInFairWeatherAndKeepQuietInHeavyRain() {
        weather("2026-06-21T09:00:00Z", """{"temperature":{"value":"12"}}""")
        val sound = SoundContext(soundManager, context)
        val queue = Ticker.EventQueue()
        sound.eventQueue = queue
        sound.setPlay(true)
        sound.update()
        val ducks = DuckMultiSoundController(sound)
        // Counts scheduled events by reading the queue's private events list through reflection.
        val pending = { (Ticker.EventQueue::class.java.getDeclaredField("events").also { it.isAccessible = true }.get(queue) as List<*>).size }
        ducks.update()
        // In fair weather one duck call is queued.
        assertEquals(1, pending())

        weather("2026-06-21T09:00:00Z", """{"temperature":{"value":"12"},"sky":{"precipitation":{"mode":"rain","intensity":"heavy"}}}""")
        sound.update()
        ducks.update()
        // Once heavy rain is shown and both are updated, the queue is empty, so the earlier call
        // was taken off, not left waiting.
        assertEquals(0, pending())
        sound.dispose()
    }
}
