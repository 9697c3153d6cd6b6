/*
 * readJson replaces the children with one LandscapeCheckBox per array element, so children holds
 * only checkboxes even though it is typed as Any.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray

/**
 * The "propertiesUi" list of a landscape manifest.
 */
class LandscapePropertiesUi {
    val children = ArrayList<Any>()

    fun readJson(json: JsonArray) {
        children.clear()
        for (element in json) {
            children.add(LandscapeCheckBox().apply { readJson(element) })
        }
    }
}
