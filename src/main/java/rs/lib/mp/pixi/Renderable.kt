package rs.lib.mp.pixi

/**
 * A display object that draws itself (and whatever it holds) instead of being drawn as a sprite
 * or a container by the sprite batcher.
 */
interface Renderable {
    /**
     * By default the object's own render.
     */
    fun draw(renderer: MpPixiRenderer) {
        (this as DisplayObject).render(renderer)
    }
}
