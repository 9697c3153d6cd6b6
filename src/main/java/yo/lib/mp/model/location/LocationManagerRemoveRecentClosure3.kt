/*
 * Predicate that matches only strings equal to the given location id.
 */
package yo.lib.mp.model.location

internal class LocationManagerRemoveRecentClosure3(
    private val locationId: String
) : Function1<String, Boolean> {
    override fun invoke(it: String): Boolean = it == locationId
}
