package yo.host.worker

import androidx.work.Configuration
import androidx.work.WorkManager
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import time.TimeUtils
import yo.lib.mp.model.options.GeneralSettings

@RunWith(RobolectricTestRunner::class)
class RuConfigDownloadWorkerTest {
    @Test
    fun theConfigIsFetchedWhenThePolicyAsksAndAtMostOncePerHour() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.attach(app)
        WorkManager.initialize(app, Configuration.Builder().build())

        // no policy: nothing is scheduled
        RuConfigDownloadWorker.downloadIfDue()
        assertEquals(0L, GeneralSettings.getRuConfigLastDownloadGmt())

        GeneralSettings.setRuConfigFetchPolicy("all")
        RuConfigDownloadWorker.downloadIfDue()
        val first = GeneralSettings.getRuConfigLastDownloadGmt()
        assertTrue(first > 0)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("download-ru-config").get().size)

        // half an hour later it is not due yet; two hours later it is
        val halfHourAgo = TimeUtils.currentUtc() - 1800000L
        GeneralSettings.setRuConfigLastDownloadGmt(halfHourAgo)
        RuConfigDownloadWorker.downloadIfDue()
        assertEquals(halfHourAgo, GeneralSettings.getRuConfigLastDownloadGmt())

        GeneralSettings.setRuConfigLastDownloadGmt(TimeUtils.currentUtc() - 7200000L)
        RuConfigDownloadWorker.downloadIfDue()
        assertTrue(GeneralSettings.getRuConfigLastDownloadGmt() >= first)
        WorkManager.getInstance(app).cancelUniqueWork("download-ru-config")
    }
}
