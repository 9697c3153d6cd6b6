/*
 * Returns the shared enum constant that marks a coroutine call as suspended.
 */
package app.coroutines;

abstract class CoroutineIntrinsicsKt extends CoroutineIntrinsicsBase {
    public static Object coroutineSuspended() {
        return CoroutineSingletons2.COROUTINE_SUSPENDED;
    }
}
