/*
 * Converts dp to pixels by display density, so 10 dp at density 2.0 gives 20f.
 */
package app.device

import android.content.Context
import android.util.TypedValue

fun Int.dpToPx(context: Context): Float = TypedValue.applyDimension(
  TypedValue.COMPLEX_UNIT_DIP,
  toFloat(),
  context.resources.displayMetrics,
)
