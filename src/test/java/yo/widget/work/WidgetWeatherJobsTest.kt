/*
 * Places a mini widget and waits until exactly one unique work named after Berlin's current
 * weather exists, then checks that it is unfinished. It then reads the job's stored WorkSpec from
 * WorkManager's database and checks the input data.
 */
package yo.widget.work

import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.PlacedWidget
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.location.LocationId
import yo.widget.small.MiniWidgetProvider

/**
 * A placed widget gets its place's weather downloaded in the background: WeatherJobController
 * queues a periodic WeatherDownloadWorker job for the widget's place, named after it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class WidgetWeatherJobsTest {
    @Test
    fun aPlacedWidgetsPlaceGetsItsPeriodicWeatherDownload() {
        val widget = PlacedWidget(MiniWidgetProvider::class.java, R.layout.mini_widget_layout)
        val application = RuntimeEnvironment.getApplication()
        val workManager = WorkManager.getInstance(application)
        // The normalized form is used both in the work name and as the expected locationId, so the
        // test does not depend on what that form looks like.
        val berlin = LocationId.normalizeId("2950159")
        // singleOrNull gives null both for no job and for several, so the wait also goes on while
        // duplicates exist.
        fun job() = workManager.getWorkInfosForUniqueWork("weather_download:$berlin/current").get().singleOrNull()
        widget.idleUntil { job() != null }
        val job = checkNotNull(job())
        // A periodic job returns to ENQUEUED after each run and reaches a finished state only when
        // cancelled.
        assertFalse(job.state.isFinished)
        // Room reads off the main thread
        val spec = Executors.newSingleThreadExecutor().submit<WorkSpec?> {
            WorkManagerImpl.getInstance(application).workDatabase.workSpecDao().getWorkSpec(job.id.toString())
        }.get()
        assertEquals("widget", spec?.input?.getString("clientItem"))
        assertEquals(berlin, spec?.input?.getString("locationId"))
        widget.stubs.stop()
    }
}
