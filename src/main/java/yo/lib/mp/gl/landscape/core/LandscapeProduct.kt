package yo.lib.mp.gl.landscape.core

import app.route.RouteMap

/**
 * A landscape whose actors walk a route graph on the ground. The landscape builds the graph in
 * doInit and hands it over with setRouteMap; its parts read it back through the landscape.
 */
abstract class LandscapeProduct : Landscape() {
    var routeMap: RouteMap? = null
        private set

    fun setRouteMap(value: RouteMap) {
        routeMap = value
    }

    fun requireRouteMap(): RouteMap = routeMap ?: throw IllegalStateException("route map is not set")
}
