/*
 * Builds animators for three fields of a DisplayObject: alpha through FadeAnimation.FACTORY.of,
 * and x and y through PropertyAnimator.FACTORY.ofFloat. Each one passes an anonymous
 * TargetProperty keyed by the field name. Its untyped get and set cast the target to DisplayObject
 * and read or write that field directly.
 */
package app.tween.props

import animator.FadeAnimation
import animator.TargetProperty
import rs.lib.mp.pixi.DisplayObject

object PropertyTweens {

    @JvmStatic
    fun alphaProperty(dob: DisplayObject): FadeAnimation {
        return FadeAnimation.FACTORY.of(dob, object : TargetProperty("alpha") {
            fun getAlpha(ob: DisplayObject): Float = ob.alpha
            fun setAlpha(ob: DisplayObject, f: Float) { ob.alpha = f }

            override fun get(target: Any?): Any? = getAlpha(target as DisplayObject)
            // Any Number is accepted and narrowed with toFloat, so an Int or Double value works. A
            // target that is not a DisplayObject, or a value that is not a Number, throws
            // ClassCastException.
            override fun set(target: Any?, value: Any?) { setAlpha(target as DisplayObject, (value as Number).toFloat()) }
        })
    }

    @JvmStatic
    fun xProperty(dob: DisplayObject): animator.PropertyAnimator {
        return animator.PropertyAnimator.FACTORY.ofFloat(dob, object : TargetProperty("x") {
            fun getX(ob: DisplayObject): Float = ob.x
            fun setX(ob: DisplayObject, f: Float) { ob.x = f }

            override fun get(target: Any?): Any? = getX(target as DisplayObject)
            override fun set(target: Any?, value: Any?) { setX(target as DisplayObject, (value as Number).toFloat()) }
        })
    }

    @JvmStatic
    fun yProperty(dob: DisplayObject): animator.PropertyAnimator {
        return animator.PropertyAnimator.FACTORY.ofFloat(dob, object : TargetProperty("y") {
            fun getY(ob: DisplayObject): Float = ob.y
            fun setY(ob: DisplayObject, f: Float) { ob.y = f }

            override fun get(target: Any?): Any? = getY(target as DisplayObject)
            override fun set(target: Any?, value: Any?) { setY(target as DisplayObject, (value as Number).toFloat()) }
        })
    }
}
