/*
 * A readable and writable boolean value, such as the one LandscapeCheckBox stands for.
 */
package yo.lib.mp.model.landscape.ui

interface BooleanRepo {
    var value: Boolean
}
