/*
 * Checks MovieClip timing, and how track scripts and track stacks use clips, under Robolectric.
 * setUp maps the test thread to a controller on the paused main looper, builds a stage on a named
 * renderer and cuts five 10x10 frames from one texture. Each test drives time in one of two ways:
 * it calls renderFrame with explicit millisecond stamps, or it advances the main looper. The first
 * test shows that a clip follows the renderer while it is on the stage and playing, and does not
 * follow it once removed.
 */
package rs.lib.mp.pixi

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.gl.display.TrackScript
import rs.lib.mp.gl.display.TrackStack
import rs.lib.mp.script.Script
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MovieClipTest {
    private lateinit var stage: Stage
    private lateinit var frames: Array<RegionImage>

    @Before
    fun setUp() {
        // Maps the test thread to a controller on the main looper, whose queued work the later
        // idleFor calls run.
        ThreadRegistry.register(ThreadController(Handler(Looper.getMainLooper())), Thread.currentThread())
        val renderer = MpPixiRenderer("test")
        stage = Stage(renderer)
        val texture = PixiTexture(renderer.textureManager, 0)
        renderer.textureManager.textures.add(texture)
        // Frame i covers x from i*10 to i*10+10, so frame 3 starts at x = 30 and every frame is a
        // distinct region of the same texture.
        frames = Array(5) { RegionImage(texture, Rect2(it * 10f, 0f, 10f, 10f)) }
    }

    @Test
    fun clipStepsAtItsFrameRateWithRendererFramesAndLoops() {
        val clip = MovieClip(arrayOf(frames[0], frames[1], frames[2]))
        clip.fps = 10f
        stage.addChild(clip)
        val renderer = stage.renderer
        // The first frame at 0 ms sets the time base. At 10 fps a frame lasts 100 ms, so the call
        // at 100 ms steps to frame 1.
        renderer.renderFrame(0L)
        renderer.renderFrame(100L)
        assertEquals(1, clip.currentFrame)
        // 250 ms more is two and a half frames: 1 -> 2 -> 0, the half is kept for the next frame.
        renderer.renderFrame(350L)
        assertEquals(0, clip.currentFrame)
        assertSame(frames[0], clip.textureSource)
        renderer.renderFrame(400L)
        assertEquals(1, clip.currentFrame)

        // gotoAndStop fixes the clip on frame 2 and stops it, so the 600 ms jump that follows
        // advances nothing.
        clip.gotoAndStop(2)
        renderer.renderFrame(1000L)
        assertEquals(2, clip.currentFrame)
        assertSame(frames[2], clip.textureSource)

        // Off stage the clip no longer follows the renderer.
        clip.play()
        stage.removeChild(clip)
        renderer.renderFrame(2000L)
        assertEquals(2, clip.currentFrame)
    }

    @Test
    fun trackScriptPlaysItsClipToTheEndFrameThenFinishes() {
        // The clip holds all five frames, so its last frame is index 4.
        val player = MovieClipPlayer(MovieClip(frames))
        val clip = player.getMovieClip()
        stage.addChild(clip)
        val script = TrackScript(player)
        var finished = 0
        script.onFinishCallback = object : Script.FinishCallback {
            override fun onEvent(s: Script) {
                finished++
            }
        }
        // Starting the script does not set the clip playing, since isPlaying stays false; the
        // script steps the clip from the looper itself.
        script.start()
        assertEquals(0, clip.currentFrame)
        assertFalse(clip.isPlaying)

        // 33 ms a frame: four steps take the clip from frame 0 to its last frame, 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(70))
        // After 70 ms, two 33 ms steps have run (at 33 and 66 ms), which gives frame 2. The next
        // 100 ms covers the last two steps, and then the script finishes exactly once.
        assertEquals(2, clip.currentFrame)
        assertTrue(script.isRunning)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(4, clip.currentFrame)
        assertFalse(script.isRunning)
        assertEquals(1, finished)
    }

    @Test
    fun aTrackStackShowsTheSelectedTrackAndKeepsItOnAnUnknownName() {
        // Each call makes a new clip over the same five frames; the name is what selectTrackByName
        // matches.
        fun clip(name: String) = MovieClip(frames).also { it.name = name }
        val stack = TrackStack(arrayOf(clip("walk"), clip("run")))
        val walk = stack.selectTrackByName("walk")
        // An unknown name is refused, and the track shown stays selected.
        assertThrows(IllegalStateException::class.java) { stack.selectTrackByName("fly") }
        // Only the selected track's clip is a child of the stack, so the list has one entry.
        assertEquals(listOf(walk.getMovieClip()), stack.children)
        assertSame(walk, stack.selectedTrack)
        val run = stack.selectTrackByName("run")
        assertEquals(listOf(run.getMovieClip()), stack.children)

        // Cleared, nothing is selected: a new track is chosen as on a new stack.
        stack.clearTracks()
        assertTrue(stack.children.isEmpty())
        // A new player whose clip is named "walk" again, so the lookup after clearTracks finds it
        // and makes it the only child.
        stack.addTrack(MovieClipPlayer(clip("walk")))
        assertEquals("walk", stack.selectTrackByName("walk").getDisplayName())
        assertEquals(1, stack.children.size)
    }
}
