/*
 * Renders mirrored copies of registered display objects into an offscreen texture. Once it is on a
 * stage, it creates renderTexture and a FrameBuffer in a block posted to the renderer, then marks
 * itself ready; resize and surface-drop events later resize or rebuild the buffer. render binds
 * the buffer, clears it to the current sky color and draws each Reflection's display object
 * flipped about its reflection line, with a mirrored clip rect and the reflection's alpha. render
 * requires the buffer to exist, so it should only run once isReady returns true.
 */
package yo.lib.mp.gl.landscape.core

import landscape2.LandscapeContext
import gl.FrameBuffer
import particles.GL
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Renderable
import rs.lib.mp.pixi.TransformMatrix
import app.bridge.BuildFlags

class LandscapeReflection(private val context: LandscapeContext) : DisplayObjectContainer(), Renderable {
    private var reflectionBuffer: FrameBuffer? = null
    private var rendering = false
    private var pendingDispose = false
    private var ready = false
    lateinit var renderTexture: PixiTexture
    private val reflections = mutableListOf<Reflection>()

    private val reflectionMatrix = TransformMatrix.create()
    private val clipRect = Rect2()
    private val tempPoint = MutablePoint()

    init {
        name = "landscapeReflection"
    }

    /**
     * The resize runs in a block posted to the renderer, and it is skipped if this object was
     * disposed before the block runs.
     */
    private fun onRendererResize(e: Any?) {
        val stage = checkNotNull(stage)
        stage.renderer.post {
            if (!isDisposed) {
                resizeBuffers()
            }
        }
    }

    /**
     * The old buffer is disposed and nulled, so resizeBuffers builds a fresh FrameBuffer instead
     * of resizing one that belonged to the dropped surface.
     */
    private fun onSurfaceDropped(e: Any?) {
        val stage = checkNotNull(stage)
        stage.renderer.post {
            if (!isDisposed) {
                reflectionBuffer?.dispose()
                reflectionBuffer = null
                resizeBuffers()
            }
        }
    }

    /**
     * Returns quietly when not on a stage; it assumes renderTexture is initialized, which is true
     * once the block posted in doStageAdded has run.
     */
    private fun resizeBuffers() {
        val stage = stage ?: return
        val renderer = stage.renderer
        val w = renderer.getWidth()
        val h = renderer.getHeight()
        renderTexture.resize(w, h)
        val buf = reflectionBuffer
        if (buf == null) {
            // A new buffer is unbound right away, so drawing keeps going to the current target
            // until render binds it.
            reflectionBuffer = FrameBuffer(renderer, w, h).apply { unbind() }
        } else {
            buf.resize(w, h)
        }
    }

    override fun render(renderer: MpPixiRenderer) {
        val buf = checkNotNull(reflectionBuffer)
        buf.bind()
        buf.attachTexture(0, renderTexture, true)

        if (BuildFlags.debug) {
            buf.checkStatus("LandscapeReflection.render()")
        }

        val col = context.skyColors.getColor()
        // The sky color is packed as 0xRRGGBB; for example 0x3366CC gives r = 51/255 = 0.2, g =
        // 102/255 = 0.4 and b = 204/255 = 0.8.
        val r = (col shr 16 and 255) / 255f
        val g = (col shr 8 and 255) / 255f
        val b = (col and 255) / 255f
        GL.clearColor(r, g, b, 1f)
        GL.clear(GL.COLOR_BUFFER_BIT)

        rendering = true
        renderer.beginBatch()

        for (reflection in reflections) {
            val dob = reflection.dob
            tempPoint.x = 0f
            // The reflection line sits at the object's pivot plus the reflection's offset,
            // converted to global y.
            tempPoint.y = dob.pivotY + reflection.offset
            dob.localToGlobal(tempPoint, tempPoint)
            val y = tempPoint.y

            // Mirror vertically around the reflection line
            val m = reflectionMatrix
            TransformMatrix.setIdentity(m)
            m[2] = 0f
            m[4] = -1f
            m[5] = 2 * y

            val worldClipRect = dob.getWorldClipRect()
            // The clip rect is mirrored about y as well. With y=100, clip top 40 and height 50,
            // the top maps to y1=160 and the bottom to y2=110, so the new rect starts at 110 with
            // height 50.
            val y1 = y - (worldClipRect.y - y)
            val y2 = y - (worldClipRect.y + worldClipRect.height - y)
            clipRect.set(worldClipRect)
            clipRect.y = y2
            clipRect.height = y1 - y2

            renderer.customTransform = m
            renderer.customClipRect = clipRect
            renderer.alphaMultiplier = reflection.alpha
            renderer.renderDisplayObject(dob)
            // The overrides are reset after each object so they do not leak into the next
            // reflection or into later rendering.
            renderer.customTransform = null
            renderer.customClipRect = null
            renderer.alphaMultiplier = 1f
        }

        renderer.endBatch()

        rendering = false

        buf.unbind()
    }

    override fun doDispose() {
        // renderTexture is never created if the object is disposed before the posted block in
        // doStageAdded runs.
        if (this::renderTexture.isInitialized) renderTexture.dispose()
        reflectionBuffer?.dispose()
    }

    override fun doStageAdded() {
        val stage = checkNotNull(stage)
        val renderer = stage.renderer
        val textureManager = renderer.getTextureManager()
        val width = renderer.getWidth()
        val height = renderer.getHeight()
        renderer.post {
            if (!isDisposed) {
                renderTexture = PixiTexture("landscape reflection", textureManager, width, height, 4, 28, 0)
                resizeBuffers()
                setReady(true)
            }
        }
        renderer.getOnResize().addLambda(::onRendererResize)
        renderer.onDropped.addLambda(::onSurfaceDropped)
    }

    override fun doStageRemoved() {
        val stage = checkNotNull(stage)
        val renderer = stage.renderer
        renderer.getOnResize().removeLambda(::onRendererResize)
        renderer.onDropped.removeLambda(::onSurfaceDropped)
        if (pendingDispose && !isDisposed) {
            dispose()
        }
    }

    /**
     * Pairs a display object with an alpha and an offset; subclasses can override the offset to
     * move the reflection line away from the pivot.
     */
    open class Reflection(val dob: DisplayObject) {
        open val offset: Float = 0f

        var alpha: Float = 1f
    }

    fun addReflection(reflection: Reflection) {
        reflections.add(reflection)
    }

    /**
     * True once the render texture and the reflection buffer have been created.
     */
    fun isReady(): Boolean {
        return ready
    }

    fun removeReflection(reflection: Reflection) {
        reflections.remove(reflection)
    }

    fun setReady(value: Boolean) {
        ready = value
    }
}
