/*
 * Event that carries an arbitrary delta value along with its type.
 */
package rs.lib.mp.event

class DeltaEvent(type: String?, delta: Any) : Event(type) {
    @JvmField
    var value: Any? = delta
}
