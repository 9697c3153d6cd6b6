/*
 * Keeps an integer count that is changed atomically and reports each increment to the repository's
 * listener.
 */
package app.refcount

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

class ReferenceCounter(count: Int) {

    // Updated through [updater], which finds this field by its name
    @Volatile
    private var a = count

    /**
     * Returns the count after the increment. The listener receives that value minus one as the old
     * count.
     */
    fun increment(): Int {
        val oldCount = updater.incrementAndGet(this)
        NearCategoryRepository.getListener().onCountChanged(this, oldCount - 1, oldCount)
        return oldCount
    }

    override fun toString(): String {
        return a.toString()
    }

    companion object {
        private val updater: AtomicIntegerFieldUpdater<ReferenceCounter> =
            AtomicIntegerFieldUpdater.newUpdater(ReferenceCounter::class.java, "a")
    }
}
