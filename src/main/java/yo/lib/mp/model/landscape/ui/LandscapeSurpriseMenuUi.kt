/*
 * readJson clears the children and then adds one LandscapeSurpriseMenuItem per array element, in
 * array order, so repeated reads don't pile up.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray

/**
 * The "surpriseMenuUi" list of a landscape manifest.
 */
class LandscapeSurpriseMenuUi {
    val children = ArrayList<LandscapeSurpriseMenuItem>()

    fun readJson(json: JsonArray) {
        children.clear()
        for (element in json) {
            children.add(LandscapeSurpriseMenuItem().apply { readJson(element) })
        }
    }
}
