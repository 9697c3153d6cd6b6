package app.route

import particles.Vector2

/**
 * A walking graph on the ground: nodes by id at (x, z) positions, joined by two-way edges.
 * findPath leads from the node nearest a position to another node picked at random, along the
 * fewest edges.
 */
class RouteMap {
    class Node(val id: Int, val position: Vector2) {
        val neighbours = ArrayList<Int>()
    }

    class Edge(val from: Int, val to: Int)

    private val nodes = HashMap<Int, Node>()
    private val edges = ArrayList<Edge>()

    val nodeCount: Int
        get() = nodes.size

    val edgeCount: Int
        get() = edges.size

    fun addNode(id: Int, position: Vector2) {
        if (nodes.containsKey(id)) throw IllegalArgumentException("node $id is already added")
        nodes[id] = Node(id, position)
    }

    fun connect(a: Int, b: Int) {
        val from = nodes[a] ?: throw IllegalArgumentException("node $a missing")
        val to = nodes[b] ?: throw IllegalArgumentException("node $b missing")
        if (from.neighbours.contains(b)) return
        from.neighbours.add(b)
        to.neighbours.add(a)
        edges.add(Edge(a, b))
    }

    fun getNode(id: Int): Node? = nodes[id]

    fun getEdge(index: Int): Edge? = edges.getOrNull(index)

    fun findNearest(position: Vector2): Node? {
        return nodes.values.minByOrNull { it.position.minus(position).length() }
    }

    /**
     * Node ids from the node nearest to [position] to a random other node it can reach, both
     * included; only the nearest node when it reaches none.
     */
    fun findPath(position: Vector2): List<Int> {
        val start = findNearest(position) ?: throw IllegalStateException("route has no nodes")
        val previous = HashMap<Int, Int>()
        val queue = ArrayDeque<Int>()
        queue.add(start.id)
        previous[start.id] = start.id
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            for (next in nodes.getValue(id).neighbours) {
                if (previous.containsKey(next)) continue
                previous[next] = id
                queue.add(next)
            }
        }
        val targets = previous.keys.filter { it != start.id }
        if (targets.isEmpty()) return listOf(start.id)
        var id = targets[(Math.random() * targets.size).toInt()]
        val path = ArrayList<Int>()
        while (id != start.id) {
            path.add(id)
            id = previous.getValue(id)
        }
        path.add(start.id)
        path.reverse()
        return path
    }
}
