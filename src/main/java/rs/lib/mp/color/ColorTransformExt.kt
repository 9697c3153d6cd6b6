package rs.lib.mp.color

/**
 * Makes this transform paint the flat colour rgb (see ColorTransform.setColor).
 */
fun FloatArray.setFromColor(rgb: Int) = ColorTransform.setColor(this, rgb)

/**
 * Applies light to this transform in place (see ColorTransform.multiply).
 */
fun FloatArray.multiply(light: FloatArray) = ColorTransform.multiply(this, light)
