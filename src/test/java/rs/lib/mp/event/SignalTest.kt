/*
 * Checks how Signal's listener list behaves around dispatch: one-shot listeners, removal and
 * addition from inside a listener, and lambdas added twice.
 */
package rs.lib.mp.event

import org.junit.Assert.assertEquals
import org.junit.Test

class SignalTest {
    @Test
    fun addOnceAndRemoveDuringDispatch() {
        val signal = Signal()
        val calls = ArrayList<String>()
        signal.addOnce(EventListener { calls.add("once:$it") })
        lateinit var second: EventListener<Any?>
        val first = EventListener<Any?> {
            calls.add("first:$it")
            // removed during the dispatch: not called any more, even in this one
            signal.remove(second)
            // added during the dispatch: called from the next one on
            signal.add(EventListener { value -> calls.add("late:$value") })
        }
        second = EventListener { calls.add("second:$it") }
        signal.add(first)
        signal.add(second)

        signal.dispatch("a")
        signal.fire("b")

        // "once" runs only on the first dispatch and "second" never runs. "late" runs only in the
        // second delivery, because the copy added during it waits for a later one; fire delivers
        // just as dispatch does.
        assertEquals(listOf("once:a", "first:a", "first:b", "late:b"), calls)
    }

    @Test
    fun aLambdaAddedTwiceIsCalledOnceAndRemovedOnce() {
        val signal = Signal<String>()
        var calls = 0
        val f: (String) -> Unit = { calls++ }
        signal.addLambda(f)
        // Adding the same lambda twice registers it once, so one dispatch counts one call and a
        // single removeLambda clears it.
        signal.addLambda(f)
        signal.dispatch("a")
        assertEquals(1, calls)
        signal.removeLambda(f)
        signal.dispatch("b")
        assertEquals(1, calls)
    }
}
