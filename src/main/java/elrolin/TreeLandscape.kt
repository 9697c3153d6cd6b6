/*
 * Builds seven SnowTree parts: tree1 to tree5, which are enabled, and fir1 and fir2, which stay
 * disabled and so never show snow.
 */
package elrolin

import yo.lib.mp.gl.landscape.core.LandscapePart

class TreeLandscape : LandscapePart() {
    init {
        for (i in 0 until 5) {
            var name = "tree" + (i + 1)
            var part = SnowTree(name)
            add(part)
            (part as SnowTree).setEnabled(true)
        }
        for (i in 0 until 2) {
            var name = "fir" + (i + 1)
            var part = SnowTree(name)
            add(part)
        }
    }

    companion object {
    }
}
