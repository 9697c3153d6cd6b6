/*
 * Holds one replaceable no-argument callback, which is a no-op until assigned.
 */
package yo.lib.mp.gl.landscape.core

class ActionHolder {
    var action: () -> Unit = {}
}
