package animation

import animator.TargetProperty

/**
 * A typed property of objects of class T; an animator drives it through [target].
 */
abstract class AnimatedProperty<T, V>(val name: String) {
    abstract fun get(ob: T): V
    abstract fun set(ob: T, value: V)

    /**
     * The property as the animator sees it.
     */
    val target: TargetProperty = object : TargetProperty(name) {
        @Suppress("UNCHECKED_CAST")
        override fun get(target: Any?): Any? = this@AnimatedProperty.get(target as T)

        @Suppress("UNCHECKED_CAST")
        override fun set(target: Any?, value: Any?) = this@AnimatedProperty.set(target as T, value as V)
    }
}
