package gl

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiTexture

/**
 * Stand-in for a GL framebuffer object (Robolectric has no GL): it keeps its size, its bound state
 * and the textures attached to it, and nothing is drawn into them. A new buffer is bound.
 */
class FrameBuffer(private val renderer: MpPixiRenderer, width: Int, height: Int) {
    var width = width
        private set
    var height = height
        private set
    var isBound = true
        private set
    private val attachments = HashMap<Int, PixiTexture>()
    private var disposed = false

    fun bind() {
        check(!disposed) { "frame buffer is disposed" }
        isBound = true
    }

    fun unbind() {
        isBound = false
    }

    fun resize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /**
     * Attaches the texture as colour attachment index; with resize true the texture takes the
     * buffer's size.
     */
    fun attachTexture(index: Int, texture: PixiTexture, resize: Boolean) {
        if (resize) texture.resize(width, height)
        attachments[index] = texture
    }

    fun getTexture(index: Int): PixiTexture? = attachments[index]

    /**
     * Throws when the buffer can't be drawn into: disposed, not bound, or without a colour
     * attachment.
     */
    fun checkStatus(where: String) {
        check(!disposed && isBound && attachments.isNotEmpty()) { "frame buffer incomplete, $where" }
    }

    fun dispose() {
        disposed = true
        isBound = false
        attachments.clear()
    }
}
