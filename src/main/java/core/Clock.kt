package core

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager
import rs.lib.mp.thread.ThreadRegistry
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The app's clock: wall time in milliseconds, the formatting of times and numbers for display,
 * and the thread controllers that work is handed to: the calling thread's, the main thread's and
 * a background thread's.
 */
object Clock {
    private val background: ThreadController by lazy {
        val thread = HandlerThread("background").apply { start() }
        ThreadController(Handler(thread.looper)).also { ThreadRegistry.register(it, thread) }
    }

    // ---- the calling thread's controller; it fails on a thread that no controller owns

    @JvmStatic
    val threadController: ThreadController
        @JvmName("threadControllerValue") get() = ThreadManager.getController()

    @JvmStatic
    fun threadController(): ThreadController = ThreadManager.getController()

    @JvmStatic
    fun current(): ThreadController = ThreadManager.getController()

    @JvmStatic
    fun dispatcher(): ThreadController = ThreadManager.getController()

    @JvmStatic
    fun getExecutor(): ThreadController = ThreadManager.getController()

    /**
     * Null on a thread that no controller owns.
     */
    @JvmStatic
    fun currentThreadController(): ThreadController? = ThreadRegistry.current()

    @JvmStatic
    fun getCurrentThreadController(): ThreadController? = ThreadRegistry.current()

    // ---- the main thread's controller, where work from any thread can be handed

    @JvmStatic
    fun mainThread(): ThreadController = ThreadManager.mainThread()

    @JvmStatic
    fun getMainThread(): ThreadController = ThreadManager.mainThread()

    @JvmStatic
    fun mainThreadController(): ThreadController = ThreadManager.mainThread()

    @JvmStatic
    fun getMainThreadController(): ThreadController = ThreadManager.mainThread()

    @JvmStatic
    fun getDefaultController(): ThreadController = ThreadManager.mainThread()

    @JvmStatic
    fun getThreadController(): ThreadController = ThreadManager.mainThread()

    @JvmStatic
    fun thread(): ThreadController = ThreadManager.mainThread()

    @JvmStatic
    fun getThread(): ThreadController = ThreadManager.mainThread()

    @JvmStatic
    fun get(): ThreadController = ThreadManager.mainThread()

    @JvmStatic
    fun getInstance(): ThreadController = ThreadManager.mainThread()

    @JvmStatic
    val instance: ThreadController
        @JvmName("instanceValue") get() = ThreadManager.mainThread()

    @JvmStatic
    fun instance(): ThreadController = ThreadManager.mainThread()

    /**
     * Lets Kotlin code reach the members as Java does, e.g. Clock.INSTANCE.threadController.
     */
    val INSTANCE: Clock
        get() = this

    // ---- the background thread's controller, started on first use

    @JvmStatic
    fun backgroundThread(): ThreadController = background

    @JvmStatic
    fun getBackgroundThread(): ThreadController = background

    @JvmStatic
    fun workerThread(): ThreadController = background

    @JvmStatic
    fun getWorkerThread(): ThreadController = background

    @JvmStatic
    fun asyncThreadController(): ThreadController = background

    @JvmStatic
    fun getTaskThreadController(): ThreadController = background

    @JvmStatic
    fun getTaskThread(): ThreadController = background

    private val scope by lazy { kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob()) }

    /**
     * The app-wide scope for coroutines that outlive the caller; its jobs run on the dispatcher
     * that each launch names.
     */
    @JvmStatic
    fun coroutineScope(): kotlinx.coroutines.CoroutineScope = scope

    private val mainTimer: Timer by lazy { Timer(Handler(Looper.getMainLooper())) }

    /**
     * Runs actions after a delay on the main looper.
     */
    @JvmStatic
    fun timer(): Timer = mainTimer

    class Timer(private val handler: Handler) {
        fun schedule(task: () -> Unit, delayMs: Long) {
            handler.postDelayed({ task() }, task, delayMs)
        }

        /**
         * Drops the runs of [task] that have not started yet.
         */
        fun cancel(task: () -> Unit) {
            handler.removeCallbacksAndMessages(task)
        }
    }

    // ---- time

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTimeMillis(): Long = now()

    @JvmStatic
    fun nowMillis(): Long = now()

    @JvmStatic
    fun currentTime(): Long = now()

    @JvmStatic
    fun getTimeMs(): Long = now()

    @JvmStatic
    fun nanoTime(): Long = System.nanoTime()

    @JvmStatic
    fun createCalendar(): Calendar = Calendar.getInstance()

    @JvmStatic
    fun currentThreadName(): String = Thread.currentThread().name

    /**
     * The date of [time] in the user's locale, e.g. "Mar 1, 2024".
     */
    @JvmStatic
    fun formatTime(time: Long): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(time))

    /**
     * A count with the locale's grouping, e.g. "12,345".
     */
    @JvmStatic
    fun formatCount(count: Long): String = NumberFormat.getIntegerInstance().format(count)

    /**
     * Formats with a "." decimal point whatever the locale, e.g. "%.5f" gives "55.75583".
     */
    @JvmStatic
    fun formatDouble(value: Double, format: String): String = String.format(Locale.US, format, value)
}
