/*
 * Holds a cat's fur colour and stripe colour, where the default -1 means the cat has no stripe.
 */
package yo.lib.gl.town.cat

class CatStyle @JvmOverloads constructor(
        var color: Int,
        var stripeColor: Int = -1) {
}
