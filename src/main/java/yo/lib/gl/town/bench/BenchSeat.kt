/*
 * Holds one seat's state: reserved while man is set, occupied once the script starts, plus its
 * screen x.
 */
package yo.lib.gl.town.bench

import yo.lib.gl.town.man.Man

class BenchSeat(bench: BenchPart) {
    @JvmField
    var bench: BenchPart = bench
    @JvmField
    var occupied: Boolean = false
    var x = 0f
    @JvmField
    var man: Man? = null

    val isReserved: Boolean
        get() {
            return this.man != null
        }

}
