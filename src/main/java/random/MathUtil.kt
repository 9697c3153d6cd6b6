package random

import app.bridge.FloatRange
import app.bridge.IntRange
import log.Log2
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random

object MathUtil {
    /**
     * Random index in the array.
     */
    fun randomIndex(array: Array<*>): Int {
        return floor(Random.nextFloat() * array.size).toInt()
    }

    /**
     * Random element of the array.
     */
    fun <T> randomElement(array: Array<T>): T {
        // An empty array gives index 0, and the access throws.
        return array[randomIndex(array)]
    }

    /**
     * Roughly normally distributed random value in [0, 1), built with the Box-Muller method.
     */
    fun nextGaussian01(): Float {
        val rng = Random.Default
        val x1 = rng.nextFloat() * 2f - 1f
        val x2 = rng.nextFloat() * 2f - 1f
        val w = x1 * x1 + x2 * x2
        // Polar Box-Muller step: points outside the unit circle, or at its centre, are redrawn.
        if (w == 0f || w > 1f) {
            return nextGaussian01()
        }
        // A standard normal value is divided by 6 and centred on 0.5, so values within three
        // deviations fall in [0, 1).
        val v = x1 * sqrt(-2f * ln(w) / w) / 6f + 0.5f
        // Values outside [0, 1) are redrawn rather than clamped, which cuts off the tails.
        if (v < 0 || v >= 1) {
            return nextGaussian01()
        }
        return v
    }

    private fun randomIntIndex(values: IntArray): Int {
        return floor((Random.nextFloat() * values.size).toDouble()).toInt()
    }

    fun randomInt(values: IntArray): Int {
        return values[randomIntIndex(values)]
    }

    fun randomListIndex(list: List<*>): Int {
        return floor((Random.nextFloat() * list.size).toDouble()).toInt()
    }

    fun <T> randomListElement(list: List<T>): T {
        return list[randomListIndex(list)]
    }

    /**
     * Returns weighted random index.
     */
    fun weightedIndex(weights: FloatArray, weight: Float = Float.NaN): Int {
        // When weight is given, it is used as the total instead of summing weights.
        var sum = weight
        var r: Float
        if (sum.isNaN()) {
            sum = 0.0f
            for (f in weights) {
                sum += f
            }
        }
        // r lies in [0, sum). For example, weights 1 and 3 with r = 2.5 return index 1.
        r = Random.nextFloat() * sum
        val size = weights.size
        var i = 0
        while (i < size) {
            r -= weights[i]
            if (r <= 0) {
                return i
            }
            i++
        }
        // Reached when r stays positive after every weight. It falls back to the last index, or to
        // -1 for an empty array.
        return if (weights.size - 1 >= 0) weights.size - 1 else -1
    }

    /**
     * Random value in the range.
     */
    fun randomInRange(range: FloatRange, t: Float = Float.NaN): Float {
        var t = t
        if (t.isNaN()) {
            t = Random.nextFloat()
        }
        // For example, t = 0.25 in the range 10..20 gives 12.5.
        return range.start + t * (range.end - range.start)
    }

    /**
     * Random long between [start] and [end], both included.
     */
    fun randomLongBetween(start: Long, end: Long, t: Float = Float.NaN): Long {
        // Adds 1 to end before flooring so end is included. For 3..5, values in [3, 6) floor to 3,
        // 4 or 5.
        return floor(interpolate(start.toFloat(), end.toFloat() + 1, t).toDouble()).toLong()
    }

    fun randomBetween(start: Float, end: Float): Float {
        return interpolate(start, end)
    }

    fun interpolate(start: Float, end: Float, t: Float = Float.NaN): Float {
        var t = t
        if (t.isNaN()) {
            t = Random.nextFloat()
        }
        return start + t * (end - start)
    }

    fun interpolateInt(start: Int, end: Int, t: Float = Float.NaN): Int {
        // Same inclusive-end scaling as randomLongBetween, returned as Int.
        return floor(interpolate(start.toFloat(), end.toFloat() + 1, t).toDouble()).toInt()
    }

    fun randomIntInRange(range: IntRange): Int {
        return randomLongBetween(range.start.toLong(), range.end.toLong()).toInt()
    }

    fun randomLongInRange(range: FloatRange): Long {
        return randomLongBetween(range.start.toLong(), range.end.toLong())
    }

    /**
     * Random float in [range] with distribution defined by [power]
     * power positive means high numbers are more likely
     * power negative means low numbers are more likely
     * power 0 means the distribution is uniform, use method [randomInRange] in this case for performance
     */
    fun randomPowerInRange(range: FloatRange, power: Float): Float {
        val r = Random.nextFloat()
        // Samples a density proportional to x^power by interpolating in x^(power+1) and taking the
        // root. With power 1 and range 0..1, the result is sqrt(r). A power of -1 makes p zero.
        val p = power + 1
        var x1 = range.start.toDouble().pow(p.toDouble()).toFloat()
        val x2 = range.end.toDouble().pow(p.toDouble()).toFloat()
        x1 = x1 + (x2 - x1) * r
        return x1.toDouble().pow((1 / p).toDouble()).toFloat()
    }

    fun weightedChoice(list: List<WeightedSpawn>, weight: Float = Float.NaN): Any {
        var sum = weight
        if (sum.isNaN()) {
            sum = 0.0f
            val size2 = list.size
            for (i in 0 until size2) {
                sum += list[i].weight
            }
        }
        var r = Random.nextFloat() * sum
        val size = list.size
        // This step log is used only in the exception message when no entry is chosen.
        var log_ = ""
        for (i in 0 until size) {
            val spawn = list[i]
            r -= spawn.weight
            log_ += "$i, probabilityCode=$spawn, r=$r\n"
            if (r <= 0) {
                // Returns the supplier's result, not the WeightedSpawn itself.
                return spawn.code.run()
            }
        }
        // Thrown when r stays positive, for example with an empty list or a passed weight above
        // the real sum.
        throw IllegalStateException("sum=$sum, r=$r, a.size()=${list.size}, log...\n$log_")
    }

    /**
     * Returns the number of the [minutes]-long interval that holds the minute of day of [time],
     * divided by the number of minutes in a day.
     */
    fun minuteIntervalSeed(time: Long, minutes: Float): Float {
        // Gives the minute of the day from time modulo 86,400,000 ms. For example, 5,400,000 ms
        // gives minute 90; with minutes 30 that is interval 3, so the seed is 3/1440.
        val min = time % 86400000L / 60000.0
        val minutesInterval = floor(min / minutes.toDouble())
        val seed = (minutesInterval / (24 * 60)).toFloat()
        // An out-of-range seed is only logged and is still returned.
        if (seed < 0 || seed > 1)
            Log2.i("getMinuteIntervalSeed(), unexpected seed value, seed = $seed")
        return seed
    }

    /**
     * Takes a random non-null entry, scanning forward with wrap-around, and nulls its slot so it
     * isn't returned again. Returns null when all entries are null. An empty list throws.
     */
    fun takeRandomUnique(list: MutableList<String?>): String? {
        var i = randomListIndex(list)
        var item = list[i]
        for (repeats in 0 until list.size) {
            if (item == null) {
                i = (i + 1) % list.size
                item = list[i]
            }
        }
        list[i] = null
        return item
    }
}
