package testutil

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import core.AppContext
import java.time.Duration
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import yo.host.worker.MainThreadExecutor

/**
 * Gives the test a WorkManager of its own, as work-testing makes one, that runs the work in this
 * process (Robolectric's application info names no process, so the default one is named). Drop it
 * after the test with `WorkManagerImpl.setDelegate(null)`. The active network is marked validated,
 * as WorkManager's network constraint asks from API 26 on.
 */
fun useTestWorkManager(app: Application): WorkManager {
    markNetworkValidated(app)
    AppContext.attach(app)
    registerMainThread()
    MainThreadExecutor.init(Handler(Looper.getMainLooper()))
    val config = Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build()
    WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
    return WorkManager.getInstance(app)
}

/** Runs the main looper until [done], for [timeoutMs] at most. */
fun runMainUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < deadline) {
        // the looper's clock moves too, so that delayed work (an initial delay) comes due
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** Runs the main looper until the work [id] has finished, and gives its final state. */
fun WorkManager.runUntilFinished(id: UUID): WorkInfo.State? {
    runMainUntil { getWorkInfoById(id).get()?.state?.isFinished == true }
    return getWorkInfoById(id).get()?.state
}
