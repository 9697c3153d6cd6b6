package yo.lib.gl.town.street

/**
 * A crossing of a street and an avenue, named by their indices in StreetLife's streets and avenues
 * lists; StreetLife.initMap links the roads in.
 */
class Intersection(@JvmField val streetIndex: Int, @JvmField val avenueIndex: Int) {
    lateinit var street: Street
    lateinit var avenue: Avenue
}
