/*
 * Callback base whose hooks do nothing unless a subclass overrides them.
 */
package app.refcount

abstract class ReferenceListener {
    open fun onCountChanged(ref: ReferenceCounter, oldCount: Int, newCount: Int) {}
    open fun onCountReleased(ref: ReferenceCounter) {}
}
