/*
 * Holds three body colours, where a color2 or color3 of -1 copies color1.
 */
package yo.lib.gl.town.car

class LorryStyle @JvmOverloads constructor(var color1: Int, var color2: Int = -1, var color3: Int = -1) {

    init {
        if (color2 == -1) color2 = color1
        if (color3 == -1) color3 = color1
    }
}
