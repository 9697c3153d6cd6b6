/*
 * Groups pending LandscapeInfoDelta objects by landscape id, keeping every delta for an id in the
 * order it was put.
 */
package yo.lib.mp.model.landscape

class LandscapeInfoCollectionDelta {

  val map = HashMap<String, ArrayList<LandscapeInfoDelta>>()

  fun put(landscapeId: String, delta: LandscapeInfoDelta) {
    var list = map[landscapeId]
    if (list == null) {
      list = ArrayList()
      map[landscapeId] = list
    }
    list.add(delta)
  }
}
