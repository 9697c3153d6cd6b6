/*
 * A function interface whose single run() yields some object.
 */
package util

fun interface ObjectSupplier {
    fun run(): Any
}
