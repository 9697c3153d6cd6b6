package yo.lib.mp.model.landscape

import core.Clock
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.ThreadBoundObject

/**
 * What the app knows about one landscape: its manifest, where its files are, and the user's
 * state for it. Changes collect in a delta that apply() dispatches through onChange. The main
 * infos live in LandscapeInfoCollection; a thread copy (see syncToMainInfo) follows its main info.
 */
class LandscapeInfo(val id: String) : ThreadBoundObject() {
    val onChange = Signal<Event>()

    var delta: LandscapeInfoDelta? = null
        private set

    /**
     * The info of the collection that this one copies; an info of the collection is its own.
     */
    var mainInfo: LandscapeInfo = this

    val onMainInfoChange = LandscapeInfoOnMainInfoChangeClosure(this)

    private var _manifest: LandscapeManifest? = null

    val hasManifest: Boolean
        get() = _manifest != null

    var manifest: LandscapeManifest
        get() = _manifest ?: throw IllegalStateException("manifest missing, id=$id")
        set(value) {
            change()
            setManifestContent(value)
            requestDelta().manifest = true
        }

    val defaultView = LandscapeViewInfo(this, null)

    /**
     * The default view first, then the other views of the manifest; empty without a manifest.
     */
    var views: List<LandscapeViewInfo> = emptyList()
        private set

    var localPath: String? = null
        set(value) {
            change()
            field = value
        }

    val isContentUri: Boolean
        get() = isContentUrl(id)

    var serverVersionCheckTimestamp = 0L
        set(value) {
            change()
            field = value
        }

    var trialDaysCounter = 0
        set(value) {
            change()
            field = value
        }

    var trialTimestamp = 0L
        set(value) {
            change()
            field = value
        }

    var rewardedTrial = false
        set(value) {
            change()
            field = value
        }

    var isNew = false
        set(value) {
            change()
            field = value
        }

    var isNotified = false
        set(value) {
            change()
            field = value
        }

    var isRedownloadPending = false
        set(value) {
            change()
            field = value
        }

    var openCounter = 0
        set(value) {
            change()
            field = value
        }

    private var reloadPending = false
    private var expirationGmt = 0L

    private val orientationInfos = arrayOf(OrientationInfo(), OrientationInfo())

    fun isReloadPending(): Boolean = reloadPending

    fun setReloadPending(value: Boolean) {
        change()
        reloadPending = value
    }

    fun getFilesExpirationGmt(): Long = expirationGmt

    fun setFilesExpirationGmt(value: Long) {
        change()
        expirationGmt = value
    }

    fun findViewById(viewId: String): LandscapeViewInfo? = views.find { it.id == viewId }

    /**
     * 1 for portrait, 2 for landscape; any other value throws.
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo {
        return when (orientation) {
            1 -> orientationInfos[0]
            2 -> orientationInfos[1]
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    fun invalidateAll() {
        requestDelta().all = true
    }

    /**
     * Dispatches the pending delta. A change made on a thread copy is first sent to the main
     * info, unless it came from the main info itself.
     */
    fun apply() {
        val delta = this.delta ?: return
        this.delta = null
        if (mainInfo !== this && !delta.isThreadCopy) {
            val sentInfo = copy()
            sentInfo.seal()
            val run = LandscapeInfoValidateRunClosure1x1(this, sentInfo)
            Clock.mainThread().post { run() }
        }
        onChange.dispatch(DeltaEvent(Event.getChange(), delta))
    }

    fun copy(): LandscapeInfo {
        val c = LandscapeInfo(id)
        c.setContent(this)
        c.delta = null
        return c
    }

    /**
     * Takes over everything but the id from the given info, as one change of all.
     */
    fun setContent(info: LandscapeInfo) {
        assertSeal()
        info._manifest.let { if (it == null) { _manifest = null; views = emptyList() } else setManifestContent(it) }
        localPath = info.localPath
        serverVersionCheckTimestamp = info.serverVersionCheckTimestamp
        trialDaysCounter = info.trialDaysCounter
        trialTimestamp = info.trialTimestamp
        rewardedTrial = info.rewardedTrial
        isNew = info.isNew
        isNotified = info.isNotified
        isRedownloadPending = info.isRedownloadPending
        openCounter = info.openCounter
        reloadPending = info.reloadPending
        expirationGmt = info.expirationGmt
        for (i in orientationInfos.indices) {
            orientationInfos[i].transform = info.orientationInfos[i].transform?.let { LandscapeTransform(it) }
        }
        requestDelta().all = true
    }

    /**
     * A thread copy of the main info with this id (or of the village when the id is unknown),
     * kept in step with it until dispose().
     */
    fun syncToMainInfo(): ThreadInitTask = ThreadInitTask(this)

    fun dispose() {
        val main = mainInfo
        if (main === this) return
        Clock.mainThread().post { main.onChange.remove(onMainInfoChange) }
    }

    override fun toString(): String {
        return "LandscapeInfo(id=$id, localPath=$localPath, hasManifest=$hasManifest)"
    }

    private fun change() {
        assertSeal()
        requestDelta()
    }

    private fun requestDelta(): LandscapeInfoDelta {
        delta?.let { return it }
        val d = LandscapeInfoDelta(this)
        delta = d
        return d
    }

    private fun setManifestContent(value: LandscapeManifest) {
        _manifest = value
        val list = ArrayList<LandscapeViewInfo>()
        list.add(defaultView)
        for (i in 1 until value.views.size) {
            list.add(LandscapeViewInfo(this, value.views[i].id))
        }
        views = list
    }

    class OrientationInfo {
        /**
         * The user's own transform for this orientation, or null for the default one.
         */
        var transform: LandscapeTransform? = null
    }

    class ThreadInitTask(private val owner: LandscapeInfo) : Task2() {
        override fun doStart() {
            val start = LandscapeInfoThreadInitTaskDoStartClosure(this, owner)
            Clock.mainThread().post { start() }
        }
    }

    companion object {
        @JvmStatic
        fun isRemote(id: String): Boolean = id.startsWith("http://") || id.startsWith("https://")

        /**
         * Landscapes read in place from the device: files, documents and assets.
         */
        @JvmStatic
        fun isLocal(id: String): Boolean =
            id.startsWith("file://") || id.startsWith("document://") || isAssetsUrl(id)

        @JvmStatic
        fun isContentUrl(id: String): Boolean = id.startsWith("content://")

        @JvmStatic
        fun isAssetsUrl(id: String): Boolean = id.startsWith("assets://")

        /**
         * Landscapes built into the app have plain ids without a scheme.
         */
        @JvmStatic
        fun isNative(id: String): Boolean = !id.contains("://")

        @JvmStatic
        fun buildLandscapeIdForLocalAbsolutePath(path: String): String = "file://$path"
    }
}
