package app.radar

/**
 * One radar tile to show or fetch: its tile position, the frame time it shows ([layer], epoch
 * milliseconds) and the data set it comes from. [isRequested] marks a tile that is downloaded
 * itself rather than cut from, or stitched out of, other tiles. Equality ignores that flag.
 */
class TileParams(
    private val x: Int,
    private val y: Int,
    private val zoom: Int,
    private val layer: Long,
    private val source: RadarApi
) {
    var isRequested: Boolean = false

    constructor(other: TileParams) : this(other.x, other.y, other.zoom, other.layer, other.source) {
        isRequested = other.isRequested
    }

    fun x(): Int = x

    fun y(): Int = y

    fun zoom(): Int = zoom

    fun layer(): Long = layer

    fun source(): RadarApi = source

    fun coordinate(): TileCoordinate = TileCoordinate(x, y, zoom)

    override fun equals(other: Any?): Boolean {
        if (other !is TileParams) return false
        return x == other.x && y == other.y && zoom == other.zoom && layer == other.layer && source == other.source
    }

    override fun hashCode(): Int {
        var h = x
        h = 31 * h + y
        h = 31 * h + zoom
        h = 31 * h + layer.hashCode()
        return 31 * h + source.hashCode()
    }

    override fun toString(): String {
        return "TileParams(x=$x, y=$y, zoom=$zoom, layer=$layer, source=$source, requested=$isRequested)"
    }
}
