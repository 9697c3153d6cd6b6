/*
 * Hosts a GlRenderer that shows a WeatherStage and forwards touches to it. Each touch is cloned
 * and queued to the GL thread, and the gesture detectors turn the same touch into scroll and scale
 * events for the stage. onPause skips GLSurfaceView's pause while Logger.isPauseBlocked is set;
 * once the renderer reports it has paused, a posted task calls that pause, and isSuperPause lets
 * onResume undo it. When the GL surface is created, the flag is set, then the subclass hook
 * doGlSurfaceCreated runs, and then onSurfaceCreated is dispatched.
 */
package yo.lib.gl.stage

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.core.view.GestureDetectorCompat
import rs.lib.mp.event.Signal
import app.bridge.BuildFlags
import core.Clock
import pixi.gl.GlRenderer
import core.Logger
import input.MotionEventWrapper
import app.talbera.GlThreadController
import app.weather.landscape.WeatherStage
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal as EventSignal
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.ScaleChangeEvent
import rs.lib.mp.pixi.ScrollEvent
import rs.lib.mp.pixi.Stage

abstract class YoGLSurfaceView(val c: Context) : GLSurfaceView(c) {
    @JvmField
    var isSurfaceCreated = false
    @JvmField
    val onSurfaceCreated = Signal()
    private var currentGlEvent: PixiEvent? = null
    @JvmField
    val onTouch = EventSignal<MotionEventWrapper>()
    /**
     * The clone is needed because the framework reuses the original event; it is recycled on the
     * GL thread after the stage handles the scroll.
     */
    private val simpleGestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, event: MotionEvent, distX: Float, distY: Float): Boolean {
            val tick = System.currentTimeMillis()
            val eventClone = MotionEvent.obtain(event)

            val glEvent = currentGlEvent
            // onTouchEvent sets currentGlEvent before it feeds the detectors, so a null value here
            // means a callback came from some other path.
            if (glEvent == null) throw IllegalStateException("Required value was null.")

            val mew = MotionEventWrapper(eventClone, tick)
            val e = ScrollEvent(glEvent, mew, distX, distY, 0)
            queueEvent({
                stage.onScroll(e)
                eventClone.recycle()
            })
            return true
        }
    })

    /**
     * The last ScaleChangeEvent argument is 1 on begin, 0 while scaling and 2 on end.
     */
    private val scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            val base = currentGlEvent
            if (base == null) throw IllegalStateException("Required value was null.")

            val d = ScaleChangeEvent(base, detector.focusX, detector.focusY, detector.scaleFactor, 1)
            queueEvent({ stage.onScale(d) })
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            val base = currentGlEvent
            if (base == null) throw IllegalStateException("Required value was null.")

            val d = ScaleChangeEvent(base, detector.focusX, detector.focusY, detector.scaleFactor, 2)
            queueEvent({ stage.onScale(d) })
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val base = currentGlEvent
            if (base == null) throw IllegalStateException("Required value was null.")

            val d = ScaleChangeEvent(base, detector.focusX, detector.focusY, detector.scaleFactor, 0)
            queueEvent({ stage.onScale(d) })
            return true
        }
    })

    @JvmField
    val renderer = GlRenderer("app", this, object : Stage.Factory {
        override fun create(pixiRenderer: MpPixiRenderer): Stage?
        {
            return WeatherStage(pixiRenderer)
        }

    })
    var isPaused = false
        private set
    /**
     * Runs later on Clock and acts only if the view is still paused and has not yet been
     * super-paused. It calls GLSurfaceView.onPause directly, which bypasses this class's override.
     */
    private val onPausedRender: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(e: Any) {
            Clock.get().post {
                if (!isPaused) return@post
                if (isSuperPause) return@post
                isSuperPause = true
                super@YoGLSurfaceView.onPause()
            }
        }
    }


    private val onGlSurfaceCreatedHandler: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(e: Any) {
            isSurfaceCreated = true

            doGlSurfaceCreated()
            onSurfaceCreated.dispatch(Event("created"))
        }
    }

    protected val stage: Stage
        get() = renderer.stage

    protected abstract fun doGlSurfaceCreated()

    init {
        var isSamsungTablet = false
        // Only on SDK 19, models whose name starts with Samsung Galaxy Tab skip the custom context
        // factory and get the default ES 2 context.
        if (Build.VERSION.SDK_INT == 19) {
            val deviceModel = Build.MODEL
            //noinspection SimplifiableIfStatement
            isSamsungTablet = deviceModel.indexOf("Samsung Galaxy Tab", ignoreCase = false) == 0
        }
        val isContext21 = !isSamsungTablet
        if (isContext21) {
            setEGLContextClientVersion(2)
            // tries an OpenGL ES 3 context first, see ContextFactory
            setEGLContextFactory(ContextFactory())
        } else {
            setEGLContextClientVersion(2)
        }
        renderer.onPaused.add(onPausedRender)

        renderer.onCreated.add(onGlSurfaceCreatedHandler)

        // Asks for 8 bits for each color channel and alpha and 1 stencil bit; depth is 16 only on
        // that one model and 0 elsewhere. A failure is logged and construction goes on.
        try {
            if (Build.MODEL == "Impress Cube") {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
            } else {
                super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
            }
        }
        catch(e: Exception) {
            Logger.error(e)
        }

        // GLSurfaceView accepts the context factory and config chooser only before setRenderer, so
        // this call comes after them.
        setRenderer(renderer)
        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        if (Logger.debugEnabled) {
            preserveEGLContextOnPause = true
        }
        if (!BuildFlags.isQuickScaleSupported) {
            this.scaleGestureDetector.isQuickScaleEnabled = false
        }
    }

    /**
     * The render thread is paused only if a surface exists; the subclass then cleans up before the
     * listeners are removed and the renderer is disposed.
     */
    fun dispose() {
        if (isSurfaceCreated) {
            renderer.threadController.isPaused = true
        }
        doDispose()
        renderer.onPaused.remove(onPausedRender)
        renderer.onCreated.remove(onGlSurfaceCreatedHandler)
        renderer.dispose()
    }

    protected open fun doDispose() {
    }

    fun onAppActivityResume() {
        Logger.info("AppGlSurface.onAppActivityResume()")
    }

    // set once super.onPause() has been called after rendering paused
    private var isSuperPause = false
    override fun onPause() {
        isPaused = true
        if (!Logger.isPauseBlocked) {
            super.onPause()
        }
    }

    override fun onResume() {
        if (isPaused) {
            isPaused = false
        }
        // Resumes GLSurfaceView when pauses are not blocked or a deferred pause was applied, and
        // clears the flag so a later paused render can pause again.
        if (!Logger.isPauseBlocked || isSuperPause) {
            super.onResume()
            isSuperPause = false
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Clock's queue is processed before the new touch is handled.
        Clock.get().processQueue()
        val tick = System.currentTimeMillis()
        val eventClone = MotionEvent.obtain(e)
        val mew = MotionEventWrapper(eventClone, tick)
        // Set before the detectors run, because their callbacks read it.
        currentGlEvent = mew

        // The clone is recycled even when the stage is not ready, so a touch before then is
        // dropped.
        queueEvent({
            if (renderer.isStageReady) {
                stage.onTouch(mew, tick)
            }
            (mew.nativeEvent as MotionEvent).recycle()
        })


        simpleGestureDetector.onTouchEvent(e)
        scaleGestureDetector.onTouchEvent(e)


        val result = doTouchEvent(e)

        val nTick = Clock.now()
        // Listeners get the original event, which is not cloned, stamped with Clock.now instead of
        // the wall clock used for the queued copy.
        val nMEW = MotionEventWrapper(e, nTick)
        onTouch.dispatch(nMEW)

        return result
    }

    protected open fun doTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    fun getThreadController() : GlThreadController{
        return renderer.threadController as GlThreadController
    }
}
