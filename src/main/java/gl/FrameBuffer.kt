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

    /**
     * With setViewport the viewport is set to the buffer's size (nothing to set without GL).
     */
    fun bind(setViewport: Boolean = false) {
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

    private class Attachment(val components: Int, val type: Int, val filter: Int)

    private val attachmentSetups = sortedMapOf<Int, Attachment>()

    /**
     * Declares colour attachment index: components per texel, texel type and filter; allocate
     * then creates its texture.
     */
    fun setupAttachment(index: Int, components: Int, type: Int, filter: Int) {
        attachmentSetups[index] = Attachment(components, type, filter)
    }

    /**
     * Creates a texture of the buffer's size for each declared attachment.
     */
    fun allocate() {
        for ((index, a) in attachmentSetups) {
            attachments[index]?.dispose()
            attachments[index] = PixiTexture("frame buffer $index", renderer.textureManager, width, height, a.components, 0, a.filter)
        }
    }

    /**
     * Attaches the allocated textures as the buffer's colour attachments.
     */
    fun attachTextures() {
        check(attachments.keys.containsAll(attachmentSetups.keys)) { "attachments not allocated" }
    }

    /**
     * Throws (naming where) when the buffer can't be drawn into.
     */
    fun validate(where: String) {
        check(!disposed && attachments.isNotEmpty()) { "frame buffer incomplete, $where" }
    }

    /**
     * Exchanges the textures of two attachments, so that one pass reads what the last one wrote.
     */
    fun swapTextures(a: Int, b: Int) {
        val ta = attachments[a]
        val tb = attachments[b]
        if (tb != null) attachments[a] = tb else attachments.remove(a)
        if (ta != null) attachments[b] = ta else attachments.remove(b)
    }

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

    /**
     * Disposes the buffer and the textures that allocate created.
     */
    fun release() {
        for (index in attachmentSetups.keys) attachments[index]?.dispose()
        dispose()
    }
}
