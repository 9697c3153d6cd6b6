/*
 * Abstract named property that animators read from and write to on targets.
 */
package animator

import kotlin.reflect.KClass

abstract class TargetProperty(val name: String) {
    open val isReadOnly: Boolean
        get() = false
    var type: KClass<*>? = null
    abstract fun get(target: Any?): Any?
    abstract fun set(target: Any?, value: Any?)
}
