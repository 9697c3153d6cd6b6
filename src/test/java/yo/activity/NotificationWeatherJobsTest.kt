package yo.activity

import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import java.util.UUID
import java.util.concurrent.Executors
import core.RemoteConfigSource
import notification.NotificationOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.runMainUntil
import testutil.useTestWorkManager
import yo.host.HostApplication
import yo.lib.mp.model.YoModel

/**
 * While the ongoing notification runs, WeatherJobController keeps home's weather downloads queued
 * as periodic WorkManager jobs for the notification, every job_controller_update_interval_minutes
 * of the remote config; the forecast job only while the notification shows the forecast.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class NotificationWeatherJobsTest {
    @After
    fun dropWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun theNotificationsHomeWeatherIsDownloadedPeriodicallyAndTheForecastOnlyWhenShown() {
        val program = ProgramStart()
        val app = RuntimeEnvironment.getApplication()
        val workManager = useTestWorkManager(app)
        (YoModel.remoteConfig.service as RemoteConfigSource.Default).put("job_controller_update_interval_minutes", "30")
        val home = YoModel.locationManager.resolveHomeId()

        // the options change (the forecast is shown) makes the controller queue the jobs anew
        NotificationOptions.isForecastEnabled = true
        // Room reads off the main thread
        fun spec(id: UUID) = Executors.newSingleThreadExecutor().submit<WorkSpec?> {
            WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(id.toString())
        }.get()
        fun job(requestId: String) = workManager.getWorkInfosForUniqueWork("weather_download:$home/$requestId").get().singleOrNull()
        runMainUntil { job("forecast") != null }
        val current = checkNotNull(job("current"))
        // it has run (once a period) and waits for the next period
        runMainUntil { spec(current.id)?.periodCount == 1 }
        assertEquals(WorkInfo.State.ENQUEUED, checkNotNull(job("current")).state)
        assertEquals(1, spec(current.id)?.periodCount)
        assertTrue(current.tags.contains("weather_download"))
        assertEquals("notification", spec(current.id)?.input?.getString("clientItem"))
        // the forecast job, queued after the config changed, takes its interval
        assertEquals(30 * 60 * 1000L, spec(checkNotNull(job("forecast")).id)?.intervalDuration)

        // the forecast is no longer shown: its job is cancelled, the current one stays
        NotificationOptions.isForecastEnabled = false
        runMainUntil { job("forecast")?.state == WorkInfo.State.CANCELLED }
        assertEquals(WorkInfo.State.CANCELLED, job("forecast")?.state)
        assertFalse(checkNotNull(job("current")).state.isFinished)
        workManager.cancelAllWork()
        program.stubs.stop()
    }
}
