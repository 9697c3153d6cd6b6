package yo.lib.gl.town.man

import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.street.StreetPathNode

/**
 * Builds walking routes over the street map: streets and avenues are joined at their
 * intersections, and the shortest chain of roads from the start to the finish is turned into a
 * list of locations for ManRouteScript (start, one location per road entered, finish; a door or
 * gate is left and reached through a location on its street in front of it).
 */
class ManStreetRouter {

    fun buildRoute(
        from: StreetLocation,
        to: StreetLocation,
        route: ArrayList<StreetLocation> = ArrayList(),
    ): ArrayList<StreetLocation> {
        route.add(from)
        if (from is GateLocation && from.road is Street) {
            // Out of a door or gate the man first steps onto its street, in front of it.
            val step = StreetLocation()
            step.road = from.road
            step.x = from.x
            val targetX = if (to.road is Street) to.resolvePosition() else Float.NaN
            step.direction = if (!targetX.isNaN() && targetX < from.x) 1 else 2
            route.add(step)
        }
        val fromRoad = from.road
        val toRoad = to.road
        if (fromRoad != null && toRoad != null && fromRoad !== toRoad) {
            val path = findPath(fromRoad, positionOn(fromRoad, from), toRoad)
            // The first road is where the man stands; each later road gets an entry location.
            for (i in 1 until path.size) {
                val next = if (i + 1 < path.size) path[i + 1] else null
                route.add(createEntry(path[i], next, to))
            }
        }
        if (to is GateLocation && to.road is Street) {
            // Into a door or gate the man first walks along its street to the front of it.
            val step = StreetLocation()
            step.road = to.road
            step.x = to.x
            route.add(step)
        }
        route.add(to)
        return route
    }

    /**
     * A location that puts the man onto the road of the node, with its position left open (NaN)
     * so that the walk scripts resolve it where the man crosses, heading toward the next crossing
     * or the finish.
     */
    private fun createEntry(node: StreetPathNode, next: StreetPathNode?, finish: StreetLocation): StreetLocation {
        val road = checkNotNull(node.road)
        val location = StreetLocation()
        location.road = road
        if (road is Avenue) {
            val nextRoad = next?.road
            val targetZ = if (nextRoad is Street) streetZ(nextRoad) else finish.z
            location.direction = if (targetZ.isNaN() || targetZ > node.position) 3 else 4
        } else if (road is Street) {
            val nextRoad = next?.road
            val targetX = if (nextRoad is Avenue) nextRoad.getXForZ(streetZ(road)) else finish.resolvePosition()
            location.direction = when {
                !targetX.isNaN() -> if (targetX > node.position) 2 else 1
                finish.anchor == StreetLocation.ID_START -> 1
                else -> 2
            }
        }
        return location
    }

    private fun streetZ(street: Street): Float = (street.z1 + street.z2) / 2

    /**
     * Where on its road a location stands: x along a street, z along an avenue.
     */
    private fun positionOn(road: Road, location: StreetLocation): Float {
        if (road is Street) {
            val x = location.resolvePosition()
            return if (x.isNaN()) (road.x1 + road.x2) / 2 else x
        }
        return if (location.z.isNaN()) (road.z1 + road.z2) / 2 else location.z
    }

    /**
     * Uniform-cost search over the roads; a node's position is where its road is entered and its
     * distance the walk so far. Returns the nodes from the start road to the target road, or just
     * the start when the roads are not joined.
     */
    private fun findPath(start: Road, startPosition: Float, target: Road): List<StreetPathNode> {
        val root = StreetPathNode(null)
        root.road = start
        root.position = startPosition
        val open = ArrayList<StreetPathNode>()
        open.add(root)
        val done = HashSet<Road>()
        while (open.isNotEmpty()) {
            val node = open.minByOrNull { it.distance }!!
            open.remove(node)
            val road = checkNotNull(node.road)
            if (!done.add(road)) continue
            if (road === target) return pathTo(node)
            for (ix in road.intersections) {
                val other: Road = if (road is Street) ix.avenue else ix.street
                if (other in done) continue
                val child = StreetPathNode(node)
                child.road = other
                if (road is Street) {
                    // Walk along the street to the avenue, then enter the avenue at this street.
                    val x = ix.avenue.getXForZ(streetZ(ix.street))
                    child.position = streetZ(ix.street)
                    child.distance = node.distance + Math.abs(x - node.position)
                } else {
                    // Walk along the avenue to the street, then enter the street at the avenue.
                    val z = streetZ(ix.street)
                    child.position = ix.avenue.getXForZ(z)
                    child.distance = node.distance + Math.abs(z - node.position)
                }
                open.add(child)
            }
        }
        return listOf(root)
    }

    private fun pathTo(node: StreetPathNode): List<StreetPathNode> {
        val result = ArrayList<StreetPathNode>()
        var n: StreetPathNode? = node
        while (n != null) {
            result.add(0, n)
            n = n.parent
        }
        return result
    }
}
