package fb

/**
 * One node of a sprite tree's description, as its loader gives it: attributes as written in the
 * file (numbers, and visible as "true"/"false"), the atlas region or regions it shows, and its
 * child nodes. A missing attribute is null.
 */
class MpFbDisplayObject(
    val name: String? = null,
    val type: String? = null,
    val x: Double? = null,
    val y: Double? = null,
    val pivotX: Double? = null,
    val pivotY: Double? = null,
    val rotation: Double? = null,
    val alpha: Double? = null,
    val visible: String? = null,
    val region: MpFbRegion? = null,
    private val regions: List<MpFbRegion> = emptyList(),
    private val children: List<MpFbDisplayObject> = emptyList(),
) {
    val childCount: Int
        get() = children.size

    fun getChild(i: Int): MpFbDisplayObject = children[i]

    val regionCount: Int
        get() = regions.size

    fun getRegion(i: Int): MpFbRegion = regions[i]
}
