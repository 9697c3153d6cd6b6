package seaside

/**
 * One sea lane: boats cross it from minX to maxX (vector units) at a depth from minZ to maxZ,
 * drawn just below the clip anchorName (on top when null). startX and endX narrow the span a
 * boat passes in; at 0 they are those of the whole lane.
 */
class ChannelConfig(
    val minX: Float,
    val maxX: Float,
    start: Float,
    end: Float,
    val minZ: Float,
    val maxZ: Float,
    val anchorName: String?
) {
    val startX: Float = if (start == 0f) minX else start
    val endX: Float = if (end == 0f) maxX else end
}
