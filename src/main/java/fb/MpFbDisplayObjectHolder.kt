package fb

/**
 * Attached to a display object built from dobTree, so that children named in the tree can be
 * built into it later.
 */
class MpFbDisplayObjectHolder(val dobTree: MpFbDisplayObject) {
    /**
     * The direct child node with the name, or null.
     */
    fun getDisplayObject(key: String): MpFbDisplayObject? {
        for (i in 0 until dobTree.childCount) {
            val child = dobTree.getChild(i)
            if (child.name == key) return child
        }
        return null
    }
}
