/*
 * Runs a subclass-supplied preload task once the GL surface exists and, only if that task
 * succeeds, sets up the UI. When a UI atlas task was registered, the UI setup hands the atlas to
 * WeatherStage, builds a button HUD at the top right and keeps it positioned on every stage
 * resize. Each rendered frame records FPS, draw and quad counts from the renderer. When a monitor
 * TextView is set, each frame also pushes a formatted stats string to it on the main thread.
 */
package yo.lib.gl.ui.app

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.TextView
import app.layout2.ButtonControl
import app.layout2.DefaultSkin as DefaultUiController
import app.weather.landscape.WeatherStage
import app.layout.HorizontalLayout
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DensityBuckets
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import core.Clock
import tooltip.ButtonContainer
import yo.lib.gl.stage.YoGLSurfaceView
import kotlin.math.floor

@SuppressLint("ObsoleteSdkInt")
abstract class SimpleYoGlView(activity: Activity) : YoGLSurfaceView(activity) {
    private lateinit var buttonContainer: ButtonContainer
    /**
     * Receives a character copy of the monitor text on every frame that updates the monitor view.
     */
    protected val charArray = CharArray(128)
    /**
     * Kept so doDispose can cancel the preload if it is still running.
     */
    private var glPreloadTask: TaskBase? = null
    private val onResize = EventListener { layout() }

    /**
     * Set only after a successful preload; doDispose relies on it to know the resize listener was
     * added.
     */
    protected var isGlPreloaded = false

    protected var lastDrawCount = 0

    protected var lastFps = 0

    protected var lastTotalQuadCount = 0

    protected var monitorTextView: TextView? = null

    protected var uiAtlasTask: TextureAtlasLoadTask? = null

    /**
     * Posting to the main thread makes doAAction and doBAction run there, whatever thread fires
     * the button action.
     */
    private val onAAction = EventListener { Clock.getMainThread().post { doAAction() } }
    private val onBAction = EventListener { Clock.getMainThread().post { doBAction() } }

    /**
     * Pins the HUD to the top-right corner with a margin of 8 times the dpi scale. Example: scale
     * 2, stage width 1000, container width 200 gives x = 1000 - 200 - 16 = 784 and y = 16. The
     * null check is needed because the container exists only when an atlas task was set.
     */
    protected open fun doLayout() {
        if (uiAtlasTask == null) return
        val space = 8 * stage.getUiManager().getDpiScale()
        buttonContainer.apply()
        val stageWidth = stage.getStageWidth()
        buttonContainer.setX(stageWidth - buttonContainer.getWidth() - space)
        buttonContainer.setY(space)
    }

    /**
     * Lays buttons out horizontally with the same dpi-scaled gap as the HUD margin.
     */
    private fun doCreateButtonContainer(): ButtonContainer {
        val uiManager = stage.getUiManager()
        val layout = HorizontalLayout()
        val space = 8 * uiManager.getDpiScale()
        layout.setGap(space)
        val result = ButtonContainer(layout)
        doFillButtons(result)
        return result
    }

    private fun doCreateHud(): DisplayObjectContainer {
        val result = doCreateButtonContainer()
        buttonContainer = result
        return result
    }

    private fun doFillButtons(buttonContainer: ButtonContainer) {}

    /**
     * Adds two buttons, A before B, wired to the listeners that forward to doAAction and
     * doBAction.
     */
    protected fun fillABButtons(buttonContainer: ButtonContainer) {
        val a = ButtonControl()
        a.init()

        a.onAction.add(onAAction)
        a.setText("A")
        buttonContainer.addChild(a)

        val b = ButtonControl()
        b.init()

        b.onAction.add(onBAction)
        b.setText("B")
        buttonContainer.addChild(b)
    }

    protected open fun doAAction() {}

    protected open fun doBAction() {}

    /**
     * Used memory is total heap minus free heap in MB, floored to two decimals. Example: 64 MB
     * total and 16.256 MB free gives floor(4774.4) / 100 = 47.74. The figure after the slash is
     * the max heap, floored the same way.
     */
    protected open fun doFormatMonitor(): StringBuilder {
        val sb = StringBuilder()
        sb.setLength(0)
        sb.append("FPS: ").append(lastFps).append("\n")
        var memory = Runtime.getRuntime().totalMemory().toDouble()
        val memoryMb = memory / 1048576
        var freeMemory = Runtime.getRuntime().freeMemory().toDouble() / 1048576
        val maxMemory = Runtime.getRuntime().maxMemory().toDouble()
        sb.append("Memory: ")
            .append(floor((memoryMb - freeMemory) * 100) / 100)
            .append("/").append(floor(maxMemory / 1048576 * 100) / 100)
            .append(" MB")

        return sb
    }

    /**
     * The Total line is texture memory plus the whole-MB total heap. Flooring before the *100/100
     * leaves it as a whole number of MB.
     */
    protected fun fullFormatMonitor(): StringBuilder {
        val sb = StringBuilder()
        sb.setLength(0)
        sb.append("FPS: ").append(lastFps).append("\n")
        sb.append("Draw count: ").append(lastDrawCount).append("\n")
        sb.append("Quad count: ").append(lastTotalQuadCount).append("\n")
        var memory = Runtime.getRuntime().totalMemory().toDouble()
        val memoryMb = memory / 1048576
        var freeMemory = Runtime.getRuntime().freeMemory().toDouble() / 1048576
        val maxMemory = Runtime.getRuntime().maxMemory().toDouble()
        sb.append("Memory: ")
            .append(floor((memoryMb - freeMemory) * 100) / 100)
            .append("/").append(floor(maxMemory / 1048576 * 100) / 100)
            .append(" MB").append("\n")
            .append("\n")
            .append("App Texture Manager: ").append("${renderer.getTextureMemory()}").append(" MB").append("\n")
            .append("Total: ").append((floor(renderer.getTextureMemory().toDouble() + floor(Runtime.getRuntime().totalMemory().toDouble() / 1048576)) * 100 / 100))
            .append(" MB")

        return sb
    }

    private fun layout() {
        doLayout()
    }

    /**
     * The resize listener is removed only when it was registered, which happens only after a
     * successful preload.
     */
    override fun doDispose() {
        glPreloadTask?.let {
            if (it.isRunning()) {
                it.cancel()
            }
        }
        if (isGlPreloaded) {
            stage.onResize.remove(onResize)
        }
        super.doDispose()
    }

    /**
     * The finish callback and the subclass's preload work are attached before start, so the task
     * is complete when it runs.
     */
    override fun doGlSurfaceCreated() {
        val task = TaskBase()
        glPreloadTask = task
        renderer.onFrame.addListener(this::onDrawFrame)
        task.setName("glPreload")
        task.setOnFinishCallbackFun(this::onGlPreloadFinish)
        doGlSurfaceCreated(task)
        task.start()
    }

    protected abstract fun doGlSurfaceCreated(task: TaskBase)
    protected open fun doGlPreloadFinish() {}

    /**
     * Stats are sampled after the subclass draws. The TextView update is queued on the main thread
     * because Android views must be changed there. The view is re-read inside the block because it
     * may be cleared before the block runs.
     */
    private fun onDrawFrame(event: Any?) {
        doDrawFrame()
        lastFps = renderer.getFps()
        lastDrawCount = renderer.getDrawCount()
        lastTotalQuadCount = renderer.getQuadCount()
        if (monitorTextView == null) {
            return
        }
        Clock.getMainThread().enqueue {
            val builder = doFormatMonitor()
            val end = builder.length
            builder.getChars(0, end, charArray, 0)
            val view = monitorTextView
            view?.text = builder.toString()
        }
    }

    protected open fun doDrawFrame() {}

    /**
     * On failure nothing further happens: no HUD, no resize listener and no doGlPreloadFinish. On
     * success, the HUD is added before the first layout, which runs once at once and then on every
     * resize.
     */
    private fun onGlPreloadFinish(e: TaskEvent) {
        if (!e.getTask().isSuccess) {
            return
        }
        isGlPreloaded = true

        if (uiAtlasTask != null) {
            val wtLandscape = WeatherStage.getInstance()
            wtLandscape.setUiAtlas(uiAtlasTask!!.getAtlas())

            val uiManager = stage.getUiManager()
            uiManager.setController(DefaultUiController(uiManager))
            val hud = doCreateHud()
            stage.addChild(hud)
        }

        doGlPreloadFinish()
        layout()
        stage.onResize.add(onResize)
    }

    /**
     * Storing the task in uiAtlasTask is what enables HUD creation once the preload finishes. The
     * mip level is the scale for density bucket 4 times 512, truncated to an integer.
     */
    protected fun preloadXxhdpiUiAtlasTask(): TextureAtlasLoadTask {
        val task = TextureAtlasLoadTask(renderer, "ui", 2)
        task.folderIndex = 4
        task.mipLevel = (DensityBuckets.indexToScale(4) * 512).toInt()
        uiAtlasTask = task
        return task
    }
}
