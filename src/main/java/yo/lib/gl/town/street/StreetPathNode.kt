/*
 * Builds a tree of path steps: creating a node with a parent appends it to that parent's children.
 */
package yo.lib.gl.town.street

import java.util.ArrayList

class StreetPathNode(var parent: StreetPathNode?) {

	var road:Road? = null
	var position = 0f
	var distance = 0f
	var children = ArrayList<StreetPathNode>()


	init {
		parent?.children?.add(this)
	}
}
