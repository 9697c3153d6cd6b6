package coroutine

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.SupervisorJob
import log.Log2

/** The context the app's screen scopes start from: failures of one job don't cancel the others and are logged. */
object ScopeContexts {
    @JvmStatic
    val base: CoroutineContext
        get() = SupervisorJob() + CoroutineExceptionHandler { _, e -> Log2.logException(e) }
}
