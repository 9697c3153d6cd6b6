/*
 * Runs the showcase check through a test WorkManager against a landscape stub server, then checks
 * the loaded groups and the next new-landscapes check time. The stub's root domain and a past
 * check time are set before the work is enqueued, so the worker fetches from the stub and finds
 * the check due. Both jobs are awaited on the main looper by state, first by id and then by unique
 * name.
 */
package yo.activity

import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.LandscapeStubServer
import testutil.ProgramStart
import testutil.runMainUntil
import testutil.useTestWorkManager
import time.TimeUtils
import yo.host.HostApplication
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

/**
 * The started program's showcase jobs: CheckShowcaseVersionWorker loads the showcase from the
 * landscape server, then queues CheckNewLandscapesWorker, which looks for news in it and sets the
 * time of the next check.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ShowcaseWorkersTest {
    @After
    fun dropWorkManager() {
        // Clears the process-wide WorkManager instance so a later test does not reuse this one's
        // queued work.
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun theShowcaseCheckLoadsTheShowcaseAndTheNewLandscapesCheckFollows() {
        val program = ProgramStart()
        val landscapes = LandscapeStubServer.start(0)
        GeneralSettings.setUserRootDomain(landscapes.rootDomain)
        val app = RuntimeEnvironment.getApplication()
        val workManager = useTestWorkManager(app)
        // Taken before the work runs, so the next check time set by the worker must land at least
        // one interval past it.
        val start = TimeUtils.now()
        // the weekly new-landscapes check is due
        GeneralSettings.setNewLandscapesCheckGmt(start - 1000)

        CheckShowcaseVersionWorker.enqueueDelayed(0, app)
        // The unique work name "showcase" must hold exactly one entry; single() throws otherwise.
        val showcaseJob = workManager.getWorkInfosForUniqueWork("showcase").get().single()
        // isFinished is true for succeeded, failed and cancelled work alike, so the next line
        // checks which one it was.
        runMainUntil { workManager.getWorkInfoById(showcaseJob.id).get().state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(showcaseJob.id).get().state)
        val showcase = YoModel.showcaseRepo.showcaseModel
        assertTrue(showcase.isLoaded)
        assertEquals(listOf("Sea", "Cities", "Mountains"), showcase.groups.map { it.serverModel.name })

        // The follow-up job may not be queued yet, so singleOrNull gives null and the loop keeps
        // polling until it appears and finishes.
        runMainUntil { workManager.getWorkInfosForUniqueWork("show_whats_new").get().singleOrNull()?.state?.isFinished == true }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfosForUniqueWork("show_whats_new").get().single().state)
        assertTrue(GeneralSettings.getNewLandscapesCheckGmt() >= start + GeneralSettings.NEW_LANDSCAPES_CHECK_INTERVAL_MS)
        landscapes.stop()
        program.stubs.stop()
    }
}
