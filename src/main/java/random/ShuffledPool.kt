/*
 * Hands out indices 0 to size-1 in random order while holding back recently picked ones. Each pick
 * moves the item from pool into the picked queue. Once that queue reaches a threshold, its oldest
 * items return to pool. Picks come from its own RandomGenerator, so a fixed seed repeats the
 * sequence.
 */
package random

import kotlin.math.floor

class ShuffledPool(
    private val size: Int,
    maxCount: Int = -1,
    minCount: Int = -1,
    randomSeed: Float = Float.NaN,
) {
    private lateinit var pool: ArrayList<Int>
    private val picked: ArrayList<Int>
    private val random: RandomGenerator
    private var minCount = -1
    private var maxCount = -1
    private var initialFill = true

    init {
        picked = ArrayList()
        random = RandomGenerator(randomSeed)
        this.maxCount = maxCount
        this.minCount = minCount
        // -1 or a value above size means maxCount equals size.
        if (this.maxCount == -1 || this.maxCount > size) {
            this.maxCount = size
        }
        // minCount is kept only when it is larger than maxCount. For example, size 10 with
        // minCount 3 resets minCount to -1.
        if (this.maxCount != -1 && this.minCount <= this.maxCount) {
            this.minCount = -1
        }
        fillPool()
    }

    private fun fillPool() {
        val pool = ArrayList<Int>(maxOf(this.size, 0))
        this.pool = pool
        for (i in 0 until this.size) {
            pool.add(i)
        }
    }

    fun nextItem(): Int {
        if (this.size == -1) {
            return -1
        }
        // Chooses a random position in the current pool.
        val i = floor((random.nextFloat() * this.pool.size)).toInt()
        val item = this.pool.get(i)
        // The threshold is maxCount, or minCount during the first round when it is set.
        var minCount = this.maxCount
        if (this.initialFill && this.minCount != -1) {
            minCount = this.minCount
        }
        if (minCount != -1) {
            this.pool.removeAt(i)
            this.picked.add(item)
            if (this.picked.size >= minCount) {
                if (this.initialFill) {
                    // At the end of the first round, picked items drain back until fewer than
                    // maxCount remain. For example, with size 5 and maxCount 3, the third pick
                    // returns the first item, leaving the last two held out. After that, each pick
                    // returns exactly one oldest item.
                    while (this.picked.size != 0 && (this.maxCount == -1 || this.picked.size >= this.maxCount)) {
                        this.pool.add(this.picked.removeAt(0))
                    }
                    this.initialFill = false
                } else {
                    this.pool.add(this.picked.removeAt(0))
                }
            }
        }
        return item
    }
}
