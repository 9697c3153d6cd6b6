package util

/**
 * A callback that takes one value.
 */
fun interface Callback<T> {
    fun call(value: T)
}
