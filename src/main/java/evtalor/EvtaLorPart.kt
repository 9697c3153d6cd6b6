package evtalor

import random.MathUtil
import time.TimeUtils
import rand.Random2
import timer.DelayTimer
import app.bridge.BuildFlags
import app.bridge.ErrorReporter
import log.Log2
import app.horse.HorseActor
import landscape2.ChangeFlags
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.MovieClipVectorSource
import rs.lib.mp.pixi.DensityBuckets
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.ManualTask
import yo.lib.mp.gl.landscape.core.LandscapePart

open class EvtaLorPart(
    displayName: String,
    thumbnailName: String? = null
) : LandscapePart(displayName, thumbnailName) {

    companion object {

    }

    /**
     * Vector movie clip sources for the two roles that are ready for use.
     */
    private val activeSources = arrayOfNulls<MovieClipVectorSource>(2)
    lateinit var areas: ArrayList<HorseArea>
    var scale: Float = 1.0f

    private var roleToPreload = -1
    private val preloadTimer = DelayTimer(1000, 1)
    private val ignitionTimer = DelayTimer(1000, 1)
    private var marfaCount = 0
    private var millieCount = 0
    private var loadedCount = 0
    private lateinit var rolesLoadedTask: ManualTask
    private lateinit var horseAtlasTasks: Array<TextureAtlasLoadTask?>
    private lateinit var horseSources: Array<MovieClipVectorSource?>

    init {
        distance = 1000.0f
    }


    override fun doAttach() {
        val randomNumber: Float = Random2.defaultImpl.nextFloat()
        var role = 1
        if (randomNumber < 0.5f) role = 0

        val sources = activeSources
        val horse0Source = getHorseSource(0)

        sources[0] = horse0Source
        sources[1] = getHorseSource(1)
        // Only when role 0 has no source yet is one role, chosen 50/50, scheduled for loading
        // after the 1 s preload delay.
        if (activeSources[0] == null)
        {
            if (role == -1)
            {
                ErrorReporter.Debug.report(IllegalStateException("role is -1"))
            }

            roleToPreload = role
            this.preloadTimer.signal.add(this.tickListener)
            this.preloadTimer.start()
        }

        if (isNotWinter() && hasAnySource() && !BuildFlags.editorMode) {
            updateSpawn()
        }

        this.ignitionTimer.signal.add(this.ignitionListener)
        updateSpawnTimer()
    }

    override fun doCreatePreloadTask(): Task2? {
        // Outside the editor, with preloading disabled, attach proceeds without waiting for
        // sources.
        if (!BuildFlags.editorMode && !BuildFlags.preloadEnabled) {
            return null
        }

        this.rolesLoadedTask = ManualTask()
        requestSource(0, this.sourceLoadedCallback)
        requestSource(1, this.sourceLoadedCallback)

        return this.rolesLoadedTask
    }

    override fun doDetach() {
        removeHorses()

        this.preloadTimer.signal.remove(this.tickListener)
        this.preloadTimer.stop()
        this.ignitionTimer.signal.remove(this.ignitionListener)
        this.ignitionTimer.stop()
    }

    override fun doDispose() {
        // Clean up any pending async horse atlas loads and release cached horse sources.
        val horse0Atlas = horseAtlasTasks[0]
        if (horse0Atlas != null) {
            if (!horse0Atlas.isFinished()) {
                horse0Atlas.cancel()
            }
            if (horse0Atlas.isSuccess()) {
                horse0Atlas.spriteTree?.dispose()
            }
        }

        val horse1Atlas = horseAtlasTasks[1]
        if (horse1Atlas != null) {
            if (!horse1Atlas.isFinished()) {
                horse1Atlas.cancel()
            }
            if (horse1Atlas.isSuccess()) {
                horse1Atlas.spriteTree?.dispose()
            }
        }

        // Release the two horse vector movie clip sources.
        horseSources[0]?.dispose()
        horseSources[1]?.dispose()

    }

    override fun doInit() {
        createAtlasTasks()
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (!hasAnySource()) return

        // On a day or full change in winter, all horses are removed, and the spawn timer is
        // re-evaluated.
        if (delta.allChanged || delta.dayChanged) {
            totalUpdate()
        }
    }

    override fun doPlay(play: Boolean) {
        this.ignitionTimer.setEnabled(play)
        if (play){
            updateSpawnTimer()
        }

    }

    override fun doSpecialEvent(name: String): Boolean {
        if ("q" == name) {
            // Starts the horse with prepare and begin instead of walk.
            spawnHorse()
            return true
        }
        return false
    }

    fun createHorsePart(
        validRole: Int,
        horseArea: HorseArea): WalkingHorsePart {

        if (!hasAnySource() )
        {
            throw IllegalStateException("EvtaLorPart.addHorsePart(), source missing, skipped");
        }


        // hasAnySource only ensures one role is ready; this throws if the requested role has none.
        val source = checkNotNull(activeSources[validRole])
        val frames = source.acquire()

        // The name number comes from the child count before this part is added.
        val horsePart = WalkingHorsePart(this, horseArea, validRole, frames, "horse" + (this.children.size + 1))
        horsePart.distance = this.distance

        // SOLVE SPEED CONFLICT WITH DENSITY
        val densityIndex = HorseActor.densityIndexOf(frames[0].timeline[0])
        var densityFactor = 1f
        if (densityIndex != -1) {
            val scale = DensityBuckets.scaleFor(densityIndex)
            val refScale = DensityBuckets.scaleFor(1)

            // Speed is divided by the asset's density scale relative to bucket 1, so denser frames
            // don't walk faster on screen. If scaleFor(densityIndex) is 2 and scaleFor(1) is 1,
            // the factor is 2 and a part scale of 1 gives speed scale 0.5. Index -1 keeps the
            // factor at 1.
            densityFactor = scale / refScale
        }

        val horsePartActor = horsePart.actor
        horsePart.setSpeedScale(this.scale / densityFactor)
        val rollingfixcoef = vectorScale
        horsePartActor.setWorldY(horseArea.y * rollingfixcoef)
        // The area is released only after its y has been read.
        horseArea.release()


        return horsePart
    }

    fun getHorseSource(role: Int): MovieClipVectorSource? {
        return this.horseSources[role]
    }

    fun removeHorsePart(horsePart: WalkingHorsePart) {
        horsePart.dispose()
        // A slot below the maximum may restart the spawn timer.
        updateSpawnTimer()
    }

    fun requestSource(role: Int, callback: MovieClipVectorSource.Listener) {
        // A cached source is handed back right away, without touching the atlas task.
        if (this.horseSources[role] != null) {
            callback.handle(this.horseSources[role])
            return
        }

        val atlasTask = this.horseAtlasTasks[role]
        // With no atlas task the callback is never invoked.
        if (atlasTask == null) {
            return
        }

        if (atlasTask.isFinished()) {
            bindAtlasTaskCallback(role, atlasTask, callback)
            return
        }
        // The listener removes itself first, so it runs once even if the signal fires again.
        atlasTask.onFinishSignal.add(object : EventListener<Event?> {
            override fun onEvent(event: Event?) {
                atlasTask.onFinishSignal.remove(this)

                bindAtlasTaskCallback(role, atlasTask, callback)
            }
        })
        // The listener is added before start, so a task that finishes at once is not missed. The
        // task is started only if an earlier request hasn't already started it.
        if (!atlasTask.isRunning()) {
            atlasTask.start()
        }

    }

    private fun bindAtlasTaskCallback(
        role: Int,
        atlasTask: TextureAtlasLoadTask,
        callback: MovieClipVectorSource.Listener
    ) {
        val atlas: TextureAtlas? = atlasTask.spriteTree
        if (atlas == null) {
            callback.handle(null)
            return
        }
        horseSources[role] = HorseActor.buildAnimation(role, atlas)
        callback.handle(horseSources[role])
    }

    /**
     * Counts both preload requests, including null results, and finishes rolesLoadedTask on the
     * second one.
     */
    private val sourceLoadedCallback = object : MovieClipVectorSource.Listener {
        override fun handle(source: MovieClipVectorSource?) {
            this@EvtaLorPart.loadedCount++
            if (this@EvtaLorPart.loadedCount == 2) {
                rolesLoadedTask.done()
            }
        }
    }

    private fun createAtlasTasks() {
        this.horseAtlasTasks = arrayOfNulls<TextureAtlasLoadTask>(2)
        this.horseSources = arrayOfNulls<MovieClipVectorSource>(2)

        var atlasTask = TextureAtlasLoadTask(
            getRenderer(),
            "landscape/share/animal/horse",
            2
        )
        this.horseAtlasTasks[0] = atlasTask

        atlasTask = TextureAtlasLoadTask(
            getRenderer(),
            "landscape/share/animal/cow",
            2
        )
        this.horseAtlasTasks[1] = atlasTask

    }

    private fun updateSpawn() {
        var spawnAttempts = 1
        if (activeSources[0] != null) {
            spawnAttempts = areas.size
        }
        for (i in 0 until spawnAttempts) {
            createHorse().walk()
        }
    }

    private fun removeHorses() {
        if (!hasAnySource()) return

        while (true) {
            if (this.children.size == 0) break
            val horsePart = this.children[this.children.size - 1] as WalkingHorsePart
            val role = horsePart.actor.role
            // Releases the frames acquired in createHorsePart. The loop ends only once dispose
            // takes the part out of children.
            checkNotNull(activeSources[role]).release()
            horsePart.dispose()
        }
    }

    private fun spawnHorse() {
        val horsePart = createHorse()
        horsePart.prepare()
        horsePart.begin()
    }

    private fun startHorse() {
        createHorse().walk()
    }

    private fun updateSpawnTimer()
    {
        var canSpawn = isPlay()
        var maxCount = 1
        // Two horses are allowed once role 0 is ready, unless there is exactly one area whose
        // first and last differ.
        if (activeSources[0] != null && (areas.size != 1 || this.areas[0].first == this.areas[0].last)) {
            maxCount = 2
        }
        canSpawn = canSpawn && hasAnySource()
        canSpawn = canSpawn && isNotWinter()
        canSpawn = canSpawn && this.children.size < maxCount
        // Does nothing when the timer's running state already matches, so repeated calls don't
        // restart a countdown in progress.
        if (canSpawn == this.ignitionTimer.isRunning) {
            return
        }
        if (!canSpawn) {
            this.ignitionTimer.stop()
            return
        }
        // The first horse comes after 1 s. Later ones wait 10–60 s, e.g. 23.4 becomes 23400 ms.
        var resetDelay = 1000
        if (this.children.size > 0) {
            resetDelay = (MathUtil.randomBetween(10f, 60f) * 1000.0f).toInt()
        }

        // In editor mode the timer is never started, so horses don't spawn on their own.
        if (!BuildFlags.editorMode) {
            this.ignitionTimer.setDelay(resetDelay.toLong())
            this.ignitionTimer.reset()
            this.ignitionTimer.start()
        }
    }

    private val tickListener = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            // -1 means no role is waiting to be loaded.
            if (roleToPreload == -1) {
                Log2.info("EvtaLorPart.tickIgnitePreload(), myRoleToPreload is -1, skipped");
                return
            }

            requestSource(roleToPreload, sourceReadyCallback)
        }
    }

    private val sourceReadyCallback = object : MovieClipVectorSource.Listener {
        override fun handle(source: MovieClipVectorSource?) {
            // Results that arrive after detach are dropped and leave roleToPreload set.
            if (!isAttached) return

            if (source == null) return

            if (roleToPreload == -1) {
                Log2.info("EvtaLorPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped");
                return
            }
            activeSources[roleToPreload] = source
            // Cleared so later timer ticks skip the request.
            roleToPreload = -1
            if (isNotWinter()) {
                updateSpawnTimer()
            }
        }
    }

    private fun createHorse(): WalkingHorsePart {
        var lastArea: HorseArea? = null
        if (this.children.size != 0) {
            lastArea = (this.children[0] as WalkingHorsePart).getArea()
        }

        var areaIndex = MathUtil.interpolateInt(0, this.areas.size - 1)
        var area = this.areas[areaIndex]

        // With more than one area, avoids the area of the first child by switching between index 0
        // and 1.
        if (lastArea != null && area === lastArea && this.areas.size > 1) {
            area =
                if (areaIndex == 0) this.areas[1] else this.areas[0]
        }
        val hasTopSrc = activeSources[0] != null
        var hasBottomSrc = activeSources[1] != null
        // While marfaCount is exactly 1, role 1 is picked only when role 0 has no source.
        if (marfaCount == 1) hasBottomSrc = false
        var role: Int

        // With both sources ready, role 0 has a 50% chance. Without a role 1 source, role 0 is
        // always picked.
        if (hasTopSrc && (!(Random2.defaultImpl.nextFloat() < 0.5f) || !hasBottomSrc)) {
            role = 0
            millieCount++
        } else {
            role = 1
            marfaCount++
        }

        var part = createHorsePart(role, area)
        this@EvtaLorPart.add(part)
        var color = 16777215
        when (role) {
            0 -> {
                part.setHorseName("Millie")
                if (millieCount == 2) {
                    part.setHorseName("Franky")
                    color = 15066340
                }
                // 5% chance, applied after the second-horse rule so it can replace it.
                if ((Random2.defaultImpl.nextFloat() < 0.05f)) {
                    part.setHorseName("Oilly")
                    color = 5592405
                }

               // Checked last, so on weekends it overrides the name and colour set above.
               if (TimeUtils.dayOfWeek(this@EvtaLorPart.context.moment.getLocalTime()).let { it == 7 || it == 1 }) {
                    part.setHorseName("Billy")
                    if (millieCount == 2) {
                        part.setHorseName("Washy")
                        color = 15580810
                    } else color = 12554848
                }

            }
            1 -> part.setHorseName("Marfa")
        }
        part.setColor(color)
        return part
    }

    private fun isNotWinter()
            :Boolean {
        return context.getDay().seasonId.equals("winter") == false
    }

    private fun totalUpdate() {
        if (!isNotWinter()) {
            removeHorses()
        }
        updateSpawnTimer()
    }


    private val ignitionListener = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            if (BuildFlags.editorMode) return
            startHorse()
            updateSpawnTimer()
        }
    }

    private fun hasAnySource(): Boolean {
        return activeSources[0] != null || activeSources[1] != null
    }


}
