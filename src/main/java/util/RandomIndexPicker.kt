package util

import kotlin.random.Random

/**
 * Picks random indices from 0 until size, none of them equal to one of the last [memory] picks
 * (at most size - 1 are remembered).
 */
class RandomIndexPicker(private val size: Int, memory: Int) {
    private val recent = ArrayDeque<Int>()
    private val memory = minOf(memory, size - 1)

    fun next(): Int {
        val free = (0 until size).filter { it !in recent }
        val index = free[Random.nextInt(free.size)]
        recent.addLast(index)
        if (recent.size > memory) recent.removeFirst()
        return index
    }
}
