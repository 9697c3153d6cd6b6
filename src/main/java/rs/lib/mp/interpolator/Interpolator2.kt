/*
 * Maps a float x to a y value by searching an ascending x list from the last-used segment. Outside
 * the range it returns the first or last y; inside, it passes the two neighbouring points to the
 * subclass's doInterpolate.
 */
package rs.lib.mp.interpolator

abstract class Interpolator2(input: Array<InterpolationPoint>) {
    protected var index = 0

    lateinit var xVector: ArrayList<Float>
        protected set
    lateinit var yVector: ArrayList<Any>
        protected set

    init {
        setInput(input)
    }

    protected abstract fun doInterpolate(fraction: Float, y1: Any, y2: Any): Any

    operator fun get(x: Float): Any {
        var i = index
        var p = xVector[i].toFloat()
        while (x < p) {
            if (i == 0) {
                return yVector[i]
            }
            index = --i
            p = xVector[i].toFloat()
        }

        var size = xVector.size
        while (x >= p) {
            i++
            if (i == size) {
                size--
                return yVector[size]
            }
            p = xVector[i].toFloat()
            index = i - 1
        }

        val x1 = xVector[i - 1].toFloat()
        val x2 = p

        val y1 = yVector[i - 1]
        val y2 = yVector[i]

        // With x values [0, 10, 20] and x = 15, i ends at 2, so fraction = (15 - 10) / (20 - 10) =
        // 0.5.
        val fraction = (x - x1) / (x2 - x1)
        val y = doInterpolate(fraction, y1, y2)
        return y
    }

    fun setInput(input: Array<InterpolationPoint>) {
        xVector = ArrayList()
        yVector = ArrayList()
        for (pair in input) {
            xVector.add(pair.x)
            yVector.add(pair.y)
        }

        // The search starts from the middle and is then cached per lookup, so nearby successive
        // queries take few steps.
        index = (xVector.size / 2)
    }
}
