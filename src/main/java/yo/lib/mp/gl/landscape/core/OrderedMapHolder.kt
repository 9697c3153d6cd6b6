package yo.lib.mp.gl.landscape.core

/**
 * The landscape registry of a context: landscape id to the factory that makes a new landscape,
 * in the order the ids were registered.
 */
class OrderedMapHolder {
    val map = LinkedHashMap<String, () -> Any>()
}
