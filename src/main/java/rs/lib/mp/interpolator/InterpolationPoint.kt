/*
 * Pairs an x position with an untyped y value for interpolation.
 */
package rs.lib.mp.interpolator

class InterpolationPoint(@JvmField var x: Float, @JvmField var y: Any)
