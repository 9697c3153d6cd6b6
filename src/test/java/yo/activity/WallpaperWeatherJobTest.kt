/*
 * Shows that installing the app's wallpaper service queues home's current-weather download. The
 * ongoing notification is turned off first, and the test waits until no unfinished job is left, so
 * a job that appears later comes from the wallpaper. The job's stored input is then read from
 * WorkManager's database to confirm that the wallpaper requested it.
 */
package yo.activity

import android.Manifest
import android.app.WallpaperManager
import android.content.ComponentName
import androidx.work.impl.WorkManagerImpl
import app.host.startup.AppContext
import androidx.work.impl.model.WorkSpec
import java.util.concurrent.Executors
import notification.NotificationOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.runMainUntil
import testutil.useTestWorkManager
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.wallpaper.Wallpaper

/** Once the app's live wallpaper is set, home's weather is downloaded in the background for it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class WallpaperWeatherJobTest {
    @After
    fun dropWorkManager() {
        // Clears the delegate installed by useTestWorkManager, so the next test starts without it.
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun settingTheWallpaperQueuesHomesWeatherDownloadForIt() {
        val program = ProgramStart()
        val app = RuntimeEnvironment.getApplication()
        val workManager = useTestWorkManager(app)
        val home = YoModel.locationManager.resolveHomeId()
        // The unique work name is built from home's id with a /current suffix; only a job that has
        // not finished counts.
        fun job() = workManager.getWorkInfosForUniqueWork("weather_download:$home/current").get().firstOrNull { !it.state.isFinished }
        // The DAO lookup runs on a separate single-thread executor and get() blocks for its
        // result; checkNotNull fails if no job is pending.
        fun clientItem(): String? = Executors.newSingleThreadExecutor().submit<WorkSpec?> {
            WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(checkNotNull(job()).id.toString())
        }.get()?.input?.getString("clientItem")

        // without the ongoing notification, nothing else asks for home's weather
        NotificationOptions.isOngoingNotificationEnabled = false
        AppContext.getInstance().notificationController.onOptionsChanged()
        runMainUntil { job() == null }
        // Grants the permission that setWallpaperComponent requires.
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT)
        WallpaperManager.getInstance(app).setWallpaperComponent(ComponentName(app, Wallpaper::class.java))
        // Creating the wallpaper service is what the next wait expects to enqueue the download.
        Robolectric.setupService(Wallpaper::class.java)
        runMainUntil { job() != null }
        assertEquals("wallpaper", clientItem())
        // Cancels the queued download so it does not run on after the checks.
        workManager.cancelAllWork()
        program.stubs.stop()
    }
}
