package background

import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/** The parent job of the lists' background loads (thumbnails, photos); cancelling it stops them all. */
object BackgroundJobs {
    @JvmStatic
    var job: Job = SupervisorJob()
        private set

    @JvmStatic
    fun cancelAll() {
        job.cancel()
        job = SupervisorJob()
    }
}
