/*
 * Loads a sprite tree from filePath the first time it is needed and builds content from it while
 * the part is attached and the subclass reports isReadyToAttach. refreshContent tracks that
 * readiness in contentActive: it starts the preload the first time, attaches content once the tree
 * has loaded, and detaches content when readiness turns false. If the load finishes later, the
 * finish callback attaches content only if the part is still attached and ready. Subclasses supply
 * createContent and the attach and detach hooks; doDispose cancels a running preload and disposes
 * the task.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiRendererTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * A landscape part that preloads a sprite tree from a file and then creates its content from the tree.
 */
abstract class PreloadedLandscapePart(private val filePath: String, dobName: String?, shallowName: String?) :
    LandscapePart(dobName, shallowName) {
    private lateinit var _preloadTask: PixiRendererTask
    private var contentActive = false
    protected var content: DisplayObjectContainer? = null
    var scale: Float = 1f

    private val preloadListener = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            // A cancelled task or one that ended in error leaves content null; tryAttachContent
            // also stops on that error, and startPreload never starts a second task.
            if (_preloadTask.isCancelled()) {
                return
            }
            // A failed load leaves the part with no content.
            if (_preloadTask.getError() != null) {
                return
            }
            if (!isAttached) return
            if (!isReadyToAttach()) return
            attachContent()
        }
    }

    private fun attachContent() {
        // Requires that no content exists yet and that the tree has loaded; require throws
        // IllegalArgumentException if either check fails.
        require(content == null)
        val preloadTask = _preloadTask
        val tree = checkNotNull(preloadTask.spriteTree)
        require(isReadyToAttach())

        val content = createContent(tree)
        this.content = content
        container.addChild(content)
        onContentAttached()
    }

    protected abstract fun isReadyToAttach(): Boolean

    private fun startPreload() {
        // Runs at most once, because the task field stays initialized after the first call.
        if (this::_preloadTask.isInitialized) return
        _preloadTask = SpriteTreeDiskLoadTask(getRenderer(), filePath, 4)
        _preloadTask.onFinishCallback = preloadListener
        _preloadTask.start()
    }

    protected abstract fun createContent(spriteTree: SpriteTree): DisplayObjectContainer

    /**
     * Called after content is attached into DOB hierarchy
     */
    protected abstract fun onContentAttached()

    /**
     * Called before content detach from the DOB hierarchy
     */
    protected abstract fun onContentDetached()

    /**
     * Should be called when conditions are changed that may prevent content to be attached or detached
     */
    protected fun refreshContent() {
        val readyToAttach = isReadyToAttach()
        // If readiness has not changed, nothing happens, so repeated calls never attach content
        // twice.
        if (contentActive == readyToAttach) {
            return
        }
        this.contentActive = readyToAttach
        if (!readyToAttach) {
            detachContent()
            return
        }
        tryAttachContent()
    }

    private fun detachContent() {
        val content = content ?: return
        onContentDetached()
        val parent = checkNotNull(content.parent)
        parent.removeChild(content)
        this.content = null
    }

    private fun tryAttachContent() {
        if (!this::_preloadTask.isInitialized) {
            startPreload()
            return
        }

        if (_preloadTask.isRunning()) {
            return
        }

        if (_preloadTask.getError() != null) {
            return
        }

        attachContent()
    }

    override fun doAttach() {
        refreshContent()
    }

    override fun doDetach() {
        // Detaches only when content was active, and resets contentActive so the next doAttach
        // checks readiness again.
        if (contentActive) {
            contentActive = false
            detachContent()
        }
    }

    override fun doDispose() {
        if (!this::_preloadTask.isInitialized) {
            return
        }
        if (_preloadTask.isRunning()) {
            _preloadTask.cancel()
        }
        _preloadTask.dispose()
    }
}
