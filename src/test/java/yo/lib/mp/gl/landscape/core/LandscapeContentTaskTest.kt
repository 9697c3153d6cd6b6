/*
 * Checks how tasks added to a Landscape are started and reported. setUp attaches an EmptyLandscape
 * to a context with a sky LandscapeInfo. Job is a Task2 that finishes at once, either successfully
 * or with the error it was given. The tests read the landscape's pending-task flag and its content
 * watcher after adding a Job.
 */
package yo.lib.mp.gl.landscape.core

import app.sky.EmptyLandscape
import app.weather.landscape.WeatherStage
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2
import testutil.placeLocation
import testutil.registerMainThread
import testutil.testLandscapeContext
import testutil.testRenderer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class LandscapeContentTaskTest {
    /**
     * Finishes inside doStart, so the outcome is known as soon as addTask returns.
     */
    private class Job(private val error: RsError?) : Task2() {
        override fun doStart() {
            if (error == null) done() else errorFinish(error)
        }
    }

    private lateinit var landscape: Landscape

    @Before
    fun setUp() {
        registerMainThread()
        val renderer = testRenderer(1000, 600)
        WeatherStage(renderer)
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        val info = LandscapeInfo("com.yowindow.sky")
        info.manifest = LandscapeManifest()
        landscape = EmptyLandscape()
        landscape.attach(context, info)
    }

    @Test
    fun aTaskAddedToTheLandscapeIsStartedAndWaitsToBeReported() {
        val job = Job(null)
        landscape.addTask(job)

        assertTrue(job.isSuccess)
        // A finished task stays pending until notifyPendingTasks reports it. Then the flag clears,
        // and after a success the watcher holds no error.
        assertTrue(landscape.hasPendingTasks)
        landscape.notifyPendingTasks(false, false)
        assertFalse(landscape.hasPendingTasks)
        assertNull(landscape.getContentWatcher().error)
    }

    @Test
    fun aFailedContentTaskLeavesItsErrorOnTheWatcher() {
        landscape.addTask(Job(RsError("broken")))

        // A failure puts its error on the watcher but does not mark the watcher finished.
        assertNotNull(landscape.getContentWatcher().error)
        assertFalse(landscape.getContentWatcher().isFinished)
    }
}
