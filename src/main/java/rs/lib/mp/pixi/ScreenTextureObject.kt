/*
 * Renders an assigned content object off-screen into a texture sized to the renderer times this
 * object's scale, and shows that texture through an internal sprite. Joining a stage posts the
 * first texture and frame-buffer setup to the renderer and subscribes to renderer resizes, which
 * redo that setup. Leaving a stage unsubscribes and, when disposeWithStage is set, detaches
 * content and disposes the object. Each render pass binds the frame buffer, attaches the texture,
 * clears it with the packed color and batch-renders the content before unbinding.
 */
package rs.lib.mp.pixi

import gl.FrameBuffer
import particles.GL
import app.bridge.BuildFlags
import log.Log2

/**
 * Display object backed by a screen-sized render texture that its content is rendered into.
 */
class ScreenTextureObject : DisplayObjectContainer(), Renderable {
    lateinit var renderTexture: PixiTexture
    private var frameBuffer: FrameBuffer? = null
    var content: DisplayObject? = null
    var disposeWithStage = false
    private var rendering = false
    /**
     * Packed ARGB: alpha in bits 24-31, then red, green and blue in descending bytes.
     */
    private var color: Long = 0

    /**
     * Sprite that shows [renderTexture]; added children are placed below it.
     */
    val sprite: TextureBitmap = TextureBitmap(null).apply { name = "texture-sprite" }

    /**
     * Creates or resizes the render texture and frame buffer to the renderer size times [scale].
     */
    private fun updateTextures() {
        val stage = requireStage()
        val options = stage.renderer.textureManager
        val rendererWidth = stage.renderer.width
        // Sizes are truncated, e.g. renderer width 1080 at scale 0.5 gives 540.
        val w = (rendererWidth * scale).toInt()
        val h2 = (stage.renderer.height * scale).toInt()
        // The texture and sprite source are created once; every later call only resizes them.
        if (!::renderTexture.isInitialized) {
            renderTexture = PixiTexture("screen texture", options, w, h2, 4, 28, 0)
            sprite.textureSource = RegionImage(renderTexture)
        }
        renderTexture.resize(w, h2)
        val frameBuffer0 = frameBuffer
        if (frameBuffer0 == null) {
            val frameBuffer1 = FrameBuffer(stage.renderer, w, h2)
            frameBuffer1.unbind()
            frameBuffer = frameBuffer1
        } else {
            frameBuffer0.resize(w, h2)
        }
    }

    /**
     * Renders [content] into [renderTexture] through the frame buffer.
     */
    override fun render(renderer: MpPixiRenderer) {
        val content = this.content ?: return
        // The frame buffer exists only after updateTextures has run, so rendering content before
        // the posted setup completes throws.
        val frameBuffer = frameBuffer ?: error("Required value was null.")
        frameBuffer.bind()
        frameBuffer.attachTexture(0, this.renderTexture, true)

        if (BuildFlags.debug) {
            frameBuffer.checkStatus("ScreenTextureObject.render()")
        }

        // Each byte is scaled to 0..1, e.g. color 0x80FF0000 clears to red 1.0, green 0, blue 0,
        // alpha about 0.502.
        GL.clearColor(
            ((color shr 16) and 255L) / 255.0f,
            ((color shr 8) and 255L) / 255.0f,
            (color and 0xffL) / 255.0f,
            ((color shr 24) and 255L) / 255.0f
        )
        GL.clear(GL.COLOR_BUFFER_BIT)
        // The flag is true only while the content batch is being drawn.
        rendering = true
        renderer.beginBatch()
        renderer.renderDisplayObject(content)
        renderer.endBatch()
        rendering = false
        frameBuffer.unbind()
    }

    override fun addChild(child: DisplayObject) {
        super.addChildAt(child, this.children.indexOf(sprite))
    }

    override fun doDispose() {
        // renderTexture is lateinit, so disposing before any setup has run must skip it.
        if (this::renderTexture.isInitialized) {
            this.renderTexture.dispose()
        }
        val frameBuffer = this.frameBuffer
        frameBuffer?.dispose()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        // Setup is deferred to the renderer; the isOnStage check skips it if the object left the
        // stage before the posted task ran.
        stage.renderer.post {
            if (isOnStage) {
                updateTextures()
            }
        }
        val resizeSignal = stage.renderer.onResize
        // Bound function references with the same receiver compare equal, which lets
        // doStageRemoved remove this same listener.
        resizeSignal.add(::onRendererResize)
    }

    override fun doStageRemoved() {
        val stage = requireStage()
        val resizeSignal = stage.renderer.onResize
        resizeSignal.remove(::onRendererResize)
        // Content is detached before dispose, and dispose is skipped if the object is already
        // disposed.
        if (this.disposeWithStage && !isDisposed) {
            if (content != null) {
                removeContent()
            }
            dispose()
        }
        super.doStageRemoved()
    }

    fun onRendererResize(eventObject: Any?) {
        Log2.debug("onRendererResize()")
        updateTextures()
    }

    /**
     * Removes current content from this display-object tree.
     */
    fun removeContent() {
        // The content reference is cleared even when the content is not a child of this object.
        val content0 = this.content
        if (content0 != null) {
            if (content0.parent == this) {
                super.removeChild(content0)
            }
            this.content = null
        }
    }
}
