/*
 * Holds the keyframes for one TargetProperty and turns an animation fraction into a value written
 * to a target. A value setter fills keyframeSet and records the value type. applyValue() then
 * completes keyframes that have no value from the target, and setupEvaluator() passes a default
 * evaluator for that type to the keyframes. On each frame, setFraction() and then
 * setAnimatedValue() run. FloatValueHolder and LongValueHolder, made through the companion, are
 * the only subclasses the private constructor admits.
 */
package animator

import kotlin.reflect.KClass

/**
 * Internal class to hold values for a particular property in an keyframe-based animation.
 */
abstract class ValueHolder private constructor(private val property: TargetProperty) {
    /**
     * Set by setFloatValues and setLongValues, and read only by setupEvaluator() to pick a default
     * evaluator.
     */
    private var valueType: KClass<*>? = null

    /**
     * Keyframes of the animated value.
     */
    lateinit var keyframeSet: KeyframeSet
    private var evaluator: TypeEvaluator<*>? = null

    /**
     * internal utility variable keeping track of property name
     */
    val propertyName: String = property.name

    /**
     * The animated property.
     */
    fun getProperty(): TargetProperty {
        return property
    }

    /**
     * Sets the TypeEvaluator to the default evaluator for the value type if none was set
     * and then passes the evaluator through to the KeyframeSet.
     */
    fun setupEvaluator() {
        // An evaluator already chosen is kept. For any other value type it stays null, and
        // keyframeSet's evaluator is left as it was.
        if (evaluator == null) {
            evaluator = when (valueType) {
                Int::class -> INT_EVALUATOR
                Long::class -> LONG_EVALUATOR
                Float::class -> FLOAT_EVALUATOR
                else -> null
            }
        }
        if (evaluator != null) {
            keyframeSet.evaluator = evaluator as TypeEvaluator<Any?>
        }
    }

    open fun setFloatValues(vararg values: Float) {
        valueType = Float::class
        keyframeSet = KeyframeSet.FACTORY.ofFloat(*values)
    }

    fun setLongValues(vararg values: Long) {
        valueType = Long::class
        keyframeSet = KeyframeSet.FACTORY.ofLong(*values)
    }

    abstract fun setFraction(f: Float)

    abstract fun setAnimatedValue(target: Any?)


    /**
     * The nullable property is cast to TargetProperty, so passing null fails at construction. init
     * calls the override of setFloatValues, which keeps floatKeyframeSet in step with keyframeSet.
     */
    class FloatValueHolder(property: TargetProperty?, vararg values: Float) : ValueHolder(property as TargetProperty) {
        lateinit var floatKeyframeSet: FloatKeyframeSet
        private var currentValue = 0f

        init{
            setFloatValues(*values)
        }

        override fun setFraction(f: Float) {
            currentValue = floatKeyframeSet.evaluate(f)
        }

        override fun setAnimatedValue(target: Any?) {
            getProperty().set(requireNotNull(target), currentValue)
        }

        // The cast requires KeyframeSet.FACTORY.ofFloat to return a FloatKeyframeSet, and throws
        // otherwise.
        override fun setFloatValues(vararg values: Float) {
            super.setFloatValues(*values)
            floatKeyframeSet = keyframeSet as FloatKeyframeSet
        }
    }

    class LongValueHolder(property: TargetProperty, vararg values: Long) : ValueHolder(property) {
        private var currentValue: Any? = null

        init {
            setLongValues(*values)
        }

        /**
         * The value comes from the generic keyframe set as Any?, not from a typed evaluate() as in
         * the float holder.
         */
        override fun setFraction(f: Float) {
            currentValue = keyframeSet.getValue(f)
        }

        override fun setAnimatedValue(target: Any?) {
            getProperty().set(requireNotNull(target), currentValue)
        }
    }

    companion object FACTORY {
        private val INT_EVALUATOR = IntEvaluator()
        private val LONG_EVALUATOR = LongEvaluator()
        private val FLOAT_EVALUATOR = FloatEvaluator()

        fun of(property: TargetProperty?, vararg values: Float): ValueHolder {
            return FloatValueHolder(property, *values)
        }

        fun ofLong(property: TargetProperty, vararg values: Long): ValueHolder = LongValueHolder(property, *values)

    }

    /**
     * Only keyframes without a value are filled, each with the target's current property value, so
     * values already set are never overwritten. A ClassCastException while reading them is
     * rethrown as an IllegalStateException.
     */
    fun applyValue(target: Any) {
        try {
            val k: MutableList<Keyframe> = keyframeSet.keyframes
            for (keyframe in k) {
                if (!keyframe.hasValue()) {
                    keyframe.value = property.get(target)
                }
            }
        } catch (e: ClassCastException) {
            throw IllegalStateException("No such property (" + property.name + ") on target object " + target + ". Trying reflection instead")
        }
    }


    override fun toString(): String {
        return "$propertyName: $keyframeSet"
    }
}
