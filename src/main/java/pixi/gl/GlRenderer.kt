/*
 * Connects a GLSurfaceView's renderer callbacks to the shared pixi renderer. onSurfaceCreated
 * marks it ready, builds a new SpriteBatcher and records the GL object, creating the thread
 * controller and stage only on the first creation, and sets needsInit. The next onSurfaceChanged
 * then runs one-time setup: flushGl, a dropped event, a stage reset and a created event around
 * setSize; later size changes only call setSize. Redraw requests go to the view's requestRender.
 */
package pixi.gl

import android.opengl.GLSurfaceView
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import particles.GL
import app.talbera.GlThreadController
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import rs.lib.android.RslibMpNative
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteBatcher
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureManager

open class GlRenderer(
    name: String,
    private val glSurfaceView: GLSurfaceView,
    private val stageBuilder: Stage.Factory
) :
    MpPixiRenderer(name),
    GLSurfaceView.Renderer {
    /**
     * Set on each surface creation and cleared by the first size change after it.
     */
    private var needsInit = true
    @JvmField
    var glContext: GL10? = null

    /**
     * Clears cached textures and replaces the batcher so drawing starts without them.
     */
    private fun resetStage() {
        textureCache.clearTextures()
        renderBatch.requestRedraw()
        renderBatch = SpriteBatcher(this, RslibMpNative)
    }

    public override fun isRenderAllowed(): Boolean {
        // Frames are drawn only on requestRender in this mode.
        return glSurfaceView.renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    override fun requestRedraw() {
        glSurfaceView.requestRender()
    }

    fun setRendering(value: Boolean) {
        super.setActive(value)
    }

    override fun start() {
        super.start()
        if (isReady) {
            val staging = stage
            staging.dispose()
            if (renderBatch.isRedrawRequested()) throw IllegalStateException("Check failed.")
            renderBatch.requestRedraw()
        }
        glRunner.clearTextures()
        if (isRunning) {
            threadController.dispose()
        }
    }

    override fun createGlRunner(): TextureManager {
        // The texture manager is a PeriodicLogger.
        return PeriodicLogger(this)
    }

    override fun onDrawFrame(gl: GL10) {
        renderFrame()
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        if (needsInit) {
            needsInit = false
            flushGl()
            onDropped.dispatch(Event("dropped"))
            resetStage()
            setSize(width, height)
            onCreated.dispatch(Event("created"))
        } else setSize(width, height)
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        Log2.log("AndroidPixiRenderer.onSurfaceCreated()")
        setReady(true)
        renderBatch = SpriteBatcher(this, RslibMpNative)
        // A non-null value means the surface was created again; it is reported and setup
        // continues.
        if (glContext != null) {
            ErrorReporter.report(IllegalStateException("glContext lost"))
        }

        glContext = gl
        needsInit = true
        setContextInfo(GL.Companion.queryContextInfo())

        // Keeps the thread controller and stage from being rebuilt on later surface creations.
        if (!isRunning) {
            threadController = GlThreadController(glSurfaceView)
            Log2.log("GL threadController created, value=" + threadController + ", currentThreadName=" + Clock.currentThreadName())
            setRunning(true)
            stage = stageBuilder.create(this)
        }

        initGlCapabilities()
    }
}
