package app.device

import android.content.Context
import android.util.TypedValue
import android.view.View
import kotlin.math.roundToInt

/**
 * Conversions between dp and pixels at the display density of the given context.
 */
object DimensionUtils {
    @JvmStatic
    fun dpToPxFloat(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float = dpToPxFloat(context, dp)

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = dpToPxFloat(context, dp.toFloat()).roundToInt()

    @JvmStatic
    fun dpToPxInt(context: Context, dp: Int): Int = dpToPx(context, dp)

    @JvmStatic
    fun toPx(context: Context, dp: Int): Int = dpToPx(context, dp)

    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun isRtl(view: View): Boolean = view.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /**
     * The sum of the values, negative in a right-to-left layout, where positions grow leftward.
     */
    @JvmStatic
    fun signed(rtl: Boolean, vararg values: Int): Int {
        val sum = values.sum()
        return if (rtl) -sum else sum
    }

    /**
     * A text size in pixels scaled by the user's font size setting.
     */
    @JvmStatic
    fun getScaledSize(context: Context, px: Float): Int = (px * context.resources.configuration.fontScale).roundToInt()
}
