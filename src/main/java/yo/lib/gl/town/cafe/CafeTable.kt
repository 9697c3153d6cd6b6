/*
 * Groups the chairs around one table so the seated men can be counted and a toast passed on.
 */
package yo.lib.gl.town.cafe

import yo.lib.gl.town.man.Man

class CafeTable(name: String) {
    var name: String = ""

    var chairs = ArrayList<CafeChairLocation>()

    init {
        this.name = name
    }

    fun findMenCount(): Int {
        var result = 0
        for (i in 0 until chairs.size) {
            val chair = chairs[i]
            if (chair.man != null) {
                result++
            }
        }
        return result
    }

    /**
     * The toaster's own chair is skipped, and every other chair must hold a man, or checkNotNull
     * throws.
     */
    fun requestToast(toastMan: Man) {
        for (location in chairs) {
            var guest = location.man
            if (guest===toastMan) {
                continue
            }
            checkNotNull(guest).requestToast()
        }
    }
}
