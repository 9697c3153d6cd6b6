// probeCoroutineCreated is internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutine.start

import coroutine.context.JobCoroutine
import coroutine.context.restoreThreadContext
import coroutine.context.updateThreadContext
import coroutine.result.CompletedExceptionally
import coroutine.result.RETRY
import coroutine.result.unbox
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Runs block on receiver at once in the calling thread, with the thread context of completion
 * installed only for the first synchronous run, and delivers its outcome to completion now or at a
 * later resume.
 */
fun <R, T> startCoroutine(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>
) {
    val coroutine = probeCoroutineCreated(completion)

    val result = try {
        val context = completion.context

        // The context is restored in finally even when the block throws, so the calling thread
        // never keeps the coroutine's context after this call.
        val oldValue = updateThreadContext(context, null)
        try {
            block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A throw during the first run goes to completion as a failure rather than to the caller,
        // and return skips the resume below so completion gets one result.
        coroutine.resumeWithException(e)
        return
    }

    // Any value other than COROUTINE_SUSPENDED is the finished result; a suspended block resumes
    // the coroutine itself later.
    if (result !== COROUTINE_SUSPENDED) {
        coroutine.resume(result as T)
    }
}

/**
 * Starts the block in place with the given [coroutine] as completion.
 * Returns the result, or [COROUTINE_SUSPENDED] if the block or the coroutine did not complete yet.
 */
internal fun <R, T> invokeUnconfined(
    coroutine: JobCoroutine<T>,
    receiver: R, block: suspend R.() -> T
): Any? {
    // Exceptions are boxed as CompletedExceptionally so they take the same completion path as a
    // normal value.
    val value =
        try { block.startCoroutineUninterceptedOrReturn(receiver, coroutine) } catch (e: Throwable) { CompletedExceptionally(e) }
    if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED

    // The job gets the value; a RETRY answer is reported to the caller as suspended, a failure is
    // rethrown, anything else is unboxed and returned.
    val result = coroutine.makeCompletingOnce(value)
    return when (result) {
        RETRY -> COROUTINE_SUSPENDED
        is CompletedExceptionally -> throw result.cause
        else -> unbox(result)
    }
}
