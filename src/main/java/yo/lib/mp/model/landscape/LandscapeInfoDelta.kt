/*
 * Records which parts of one LandscapeInfo changed. Setting all or horizonLevel also sets
 * isModified, while setting manifest does not.
 */
package yo.lib.mp.model.landscape

class LandscapeInfoDelta(val info: LandscapeInfo) {
  var isThreadCopy = false
  var isModified = false
  var all: Boolean = false
    set(value) {
      isModified = true
      field = value
    }
  var manifest: Boolean = false
  var horizonLevel: Boolean = false
    set(value) {
      isModified = true
      field = value
    }
}
