/*
 * A selection weight plus the supplier that weightedChoice runs when this entry is picked.
 */
package random

import util.ObjectSupplier

class WeightedSpawn(val weight: Float, val code: ObjectSupplier) {
}
