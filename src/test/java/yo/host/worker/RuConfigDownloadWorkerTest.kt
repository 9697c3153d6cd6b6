/*
 * Checks when the RU config download is scheduled and what a finished download leaves in settings.
 * The first test drives downloadIfDue through GeneralSettings: the fetch policy and the stored
 * last-download time decide whether unique work "download-ru-config" is enqueued, and that time is
 * stored as soon as the work is queued. The second test runs scheduleDownload against stub servers
 * and reads the root domain that the fetched config stores.
 */
package yo.host.worker

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.runMainUntil
import testutil.startStubServers
import testutil.useTestWorkManager
import time.TimeUtils
import yo.lib.mp.model.options.GeneralSettings

@RunWith(RobolectricTestRunner::class)
class RuConfigDownloadWorkerTest {
    @Test
    fun theConfigIsFetchedWhenThePolicyAsksAndAtMostOncePerHour() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.attach(app)
        // WorkManager is initialised so that downloadIfDue can enqueue. The default configuration
        // is enough here because this test only inspects the queued work and never waits for it to
        // run.
        WorkManager.initialize(app, Configuration.Builder().build())

        // no policy: nothing is scheduled
        RuConfigDownloadWorker.downloadIfDue()
        assertEquals(0L, GeneralSettings.getRuConfigLastDownloadGmt())

        GeneralSettings.setRuConfigFetchPolicy("all")
        RuConfigDownloadWorker.downloadIfDue()
        val first = GeneralSettings.getRuConfigLastDownloadGmt()
        assertTrue(first > 0)
        // Exactly one entry under the unique name shows the work was enqueued once.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("download-ru-config").get().size)

        // half an hour later it is not due yet; two hours later it is
        val halfHourAgo = TimeUtils.currentUtc() - 1800000L
        GeneralSettings.setRuConfigLastDownloadGmt(halfHourAgo)
        RuConfigDownloadWorker.downloadIfDue()
        assertEquals(halfHourAgo, GeneralSettings.getRuConfigLastDownloadGmt())

        // After 7200000 ms the download is due, so a new current time is stored, and it cannot be
        // earlier than first.
        GeneralSettings.setRuConfigLastDownloadGmt(TimeUtils.currentUtc() - 7200000L)
        RuConfigDownloadWorker.downloadIfDue()
        assertTrue(GeneralSettings.getRuConfigLastDownloadGmt() >= first)
        // Cancelled so the queued work does not stay in the process after the test.
        WorkManager.getInstance(app).cancelUniqueWork("download-ru-config")
    }

    @Test
    fun theFetchedConfigsRootDomainBecomesTheServerSetting() {
        val stubs = startStubServers()
        try {
            useTestWorkManager(RuntimeEnvironment.getApplication())
            RuConfigDownloadWorker.scheduleDownload()
            // the config host's https is answered by the stub servers, whose config names their root domain
            runMainUntil { GeneralSettings.getServerRootDomain() != null }
            // runMainUntil returns once any root domain is stored. This checks that it is the one
            // the stubs' config names.
            assertEquals(stubs.rootDomain, GeneralSettings.getServerRootDomain())
        } finally {
            // Runs even when an assertion fails, so the WorkManager delegate is cleared and the
            // stub servers stopped for later tests.
            WorkManagerImpl.setDelegate(null)
            stubs.stop()
        }
    }
}
