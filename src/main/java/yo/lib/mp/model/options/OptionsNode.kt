package yo.lib.mp.model.options

import kotlin.reflect.KProperty
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal

/**
 * A named part of the options tree; each node reads and writes its own JSON object, under its
 * parent's object by its name. A change fires onChange on the node and on each parent up to the
 * root; changes made while reading fire nothing.
 */
abstract class OptionsNode(val name: String) {
    @JvmField
    val onChange = Signal<Any?>()
    private var parent: OptionsNode? = null
    private val children = ArrayList<OptionsNode>()
    private var isReading = false

    fun addChild(child: OptionsNode) {
        child.parent = this
        children.add(child)
    }

    fun invalidate() {
        if (isReadingTree()) return
        var node: OptionsNode? = this
        while (node != null) {
            node.onChange.dispatch(null)
            node = node.parent
        }
    }

    fun <T> invalidateOnChange(property: KProperty<*>, oldValue: T, newValue: T) {
        if (oldValue != newValue) invalidate()
    }

    fun readJson(json: JsonObject?) {
        isReading = true
        try {
            doReadJson(json)
            for (child in children) {
                child.readJson(json?.get(child.name) as? JsonObject)
            }
        } finally {
            isReading = false
        }
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        doWriteJson(parent)
        for (child in children) {
            val map = LinkedHashMap<String, JsonElement>()
            child.writeJson(map)
            if (map.isNotEmpty()) parent[child.name] = JsonObject(map)
        }
    }

    protected open fun doReadJson(json: JsonObject?) {
    }

    protected open fun doWriteJson(parent: MutableMap<String, JsonElement>) {
    }

    private fun isReadingTree(): Boolean {
        var node: OptionsNode? = this
        while (node != null) {
            if (node.isReading) return true
            node = node.parent
        }
        return false
    }
}
