/*
 * Shows a country flag on a pole as a landscape part, tinted to match the scene. A delayed,
 * optional preload task downloads the flag texture for the current location, and attaching builds
 * the pole and the flag from that texture if the download succeeded. While attached, a switch of
 * location either removes the flag, when the country is questionable, or downloads a new one when
 * the country code has changed. Changes of light, weather or the whole context re-tint the flag
 * through update().
 */
package yo.lib.gl.effects.flag

import core.Logger
import landscape2.LandscapeContext
import landscape.LandscapeDelta
import app.weather.landscape.AppdataTextureTask
import app.bridge.BuildFlags
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.effect.Flag
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.task.DelayTask
import rs.lib.mp.task.Task2
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.location.LocationDelta

class FlagPart(id: String, distance: Float) : LandscapePart(id) {
    var flag: Flag? = null
        private set

    var flagCountryCode: String? = null
    private var flagTextureTask: TextureTask? = null
    private var riseController: FlagRiseController? = null

    var vectorTopY = 0f
    var vectorHeight = 40f
    var vectorStockWidth = 2.5f

    /**
     * Flag stock color.
     */
    var stockColor = 0xAAAAAA

    /**
     * Strength of the white tint blended into the part's color transform before the distance-based
     * landscape transform is applied.
     */
    var pastelAlpha = 0.25f;
    private val ct = ColorTransform.create();


    /**
     * Both Y values are in scaled pixels: vectorY 100 with vectorScale 2 gives bottomY 200, and
     * vectorTopY 20 gives topY 40.
     */
    val bottomY: Int
        get() {
            return (vectorY * vectorScale).toInt()
        }

    val topY: Int
        get() {
            return (vectorTopY * vectorScale).toInt()
        }

    init {
        setDistance(distance)
    }

    /**
     * Returns no preload task for a questionable country. Screenshot and test builds always use
     * "us". The download is wrapped in a 500 delay task and marked optional.
     */
    override fun doCreatePreloadTask(): Task2? {
        if (isQuestionableCountry()) {
            return null;
        }
        Logger.log("doCreatePreloadTask(), this=$this")
        var countryCode = findCurrentCountryCode()
        if (BuildFlags.isScreenshotMode || BuildFlags.isTestMode) {
            countryCode = "us"
        }
        flagCountryCode = countryCode;
        val downloadTask = createDownloadTask(countryCode)
        flagTextureTask = downloadTask;
        val result = DelayTask(500, downloadTask)
        result.setOptional(true)
        return result;
    }

    private fun findCurrentCountryCode(): String {
        val info = context.getLocation().requireInfo()
        // Falls back to "us" when the location has no country code.
        return info.findCountryCode() ?: "us"
    }

    private fun isQuestionableCountry(): Boolean {
        val info = context.getLocation().requireInfo()
        return info.isQuestionableCountry()
    }

    override fun doAttach() {
        Logger.log("doAttach(), this=$this")
        val downloadTask = flagTextureTask;
        // The flag is built only if the preload download already succeeded; otherwise the finish
        // handler in createDownloadTask adds the flag later.
        if (downloadTask != null && downloadTask.isSuccess()) {
            val texture = downloadTask.texture as MpTexture;
            addFlag(texture);
        }
        context.getLocation().onChange.add(onLocationChange);
    }

    override fun doDetach() {
        Logger.log("doDetach(), this=$this")
        // The listener is removed before the flag is torn down, so a location switch cannot
        // rebuild the flag on a detached part.
        context.getLocation().onChange.remove(onLocationChange);
        if (flag != null) {
            removeFlag();
        }
    }

    override fun doDispose() {
        Logger.log("doDispose(), this=$this")
        val flagTextureTask = this.flagTextureTask
        if (flagTextureTask != null) {
            flagTextureTask.cancel()
            this.flagTextureTask = null
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        // No-op until a flag exists; other kinds of delta do not re-tint.
        if (flag == null) return
        if (delta.all || delta.light || delta.weather) {
            update();
        }
    }


    internal fun removeFlag() {
        // Precondition is that a flag exists. All container children are removed, so the pole goes
        // with the flag, and the recorded country code is cleared.
        if (flag == null) throw IllegalStateException("myFlag is null")
        val riseController = this.riseController
        if (riseController != null) {
            riseController.dispose()
            this.riseController = null
        }

        this.container.removeChildren()
        flag = null;
        flagCountryCode = null;
    }

    internal fun addFlag(texture: MpTexture) {
        val vectorScale = this.vectorScale;

        val stock = ColorRect();
        // topY - bottomY is negative, so the pole and the flag hang upward from the part's origin;
        // with topY 40 and bottomY 200 the pole sits at y -160 and is 160 tall.
        stock.setY((topY - bottomY).toFloat());
        stock.setSize(vectorStockWidth * vectorScale, (bottomY - topY).toFloat())
        stock.setColor(stockColor)
        container.addChild(stock)

        val flagHeight = (vectorHeight * vectorScale).toInt()
        // Width keeps the texture's aspect ratio: a 256×128 texture at a flag height of 40 gives a
        // width of 80.
        val flagWidth = ((texture.getWidth() * flagHeight).toFloat() / texture.getHeight()).toInt()

        val myContext = context
        val time = myContext.getTime()
        val flag = Flag(texture)
        flag.setY((topY - bottomY).toFloat())
        flag.setFlagSize(flagWidth, flagHeight)
        flag.setTime(time)
        container.addChild(flag)
        this.flag = flag
        update()

        // The rise animation runs only when the calendar day is notable for the value 5 and the
        // context is animated.
        if (context.calendar.day.isNotableDate(5) && context.isAnimated()) {
            val riseController = FlagRiseController(this)
            riseController.start()
            this.riseController = riseController
        }
    }

    private fun update() {
        val time = context.getTime()
        // Both the flag and the display object must exist, or an IllegalStateException is thrown.
        val flag = this.flag ?: throw IllegalStateException("Required value was null.")
        val dob = this.dob ?: throw IllegalStateException("Required value was null.")

        flag.setTime(time)
        val ct = dob.requestColorTransform()
        ColorTransform.tint(ct, 0xffffff, pastelAlpha);
        LandscapeContext.computeColorTransform(context, this.ct, distance)
        // The white tint is applied first, then the distance-based transform in this.ct is
        // concatenated into the display object's transform before it is applied.
        ColorTransform.concat(ct, this.ct, ct)
        dob.applyColorTransform()
    }


    private val onLocationChange = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            val delta = (event as DeltaEvent).value as LocationDelta
            // Only a switch of location is handled; other location changes are ignored.
            if (!delta.switched) return
            if (isQuestionableCountry()) {
                flagTextureTask?.cancel()
                flagTextureTask = null
                flagCountryCode = null
                if (flag != null) {
                    removeFlag()
                }
                return;
            }
            val countryCode = findCurrentCountryCode();
            // A new download starts only when the country differs from the one recorded, which
            // avoids reloading the same flag.
            if (flagCountryCode != countryCode) {
                loadFlag(countryCode)
            }
        }
    }

    private fun createDownloadTask(countryCode: String): TextureTask {
        val path = "flag/256/${countryCode}.png"
        val task = AppdataTextureTask(renderer, path, 604800000L)
        task.setPriority(4)

        task.onStartSignal.add(object : EventListener<Event?> {
            override fun onEvent(p0: Event?) {
                landscape.trackTask(task)
            }
        })

        task.onFinishSignal.addOnce (object : EventListener<Event?> {
            override fun onEvent(p0: Event?) {
                // On success the texture upload is posted to the renderer and skipped if the
                // texture has been disposed by then. Any existing flag is replaced, and the new
                // one is shown only while the part is attached.
                if (!task.isSuccess) return
                val texture = task.texture as MpTexture;
                renderer.post {
                    if (!texture.isDisposed()) {
                        texture.upload()
                    }
                }
                if (flag != null) {
                    removeFlag()
                }
                flagCountryCode = countryCode
                if (isAttached) {
                    addFlag(texture)
                }
            }
        })

        return task

    }

    private fun loadFlag(countryCode: String) {
        // The previous download is cancelled before the new task is started and stored.
        flagTextureTask?.cancel()
        val flagTextureTask = createDownloadTask(countryCode);
        flagTextureTask.start();
        this.flagTextureTask = flagTextureTask;
    }
}
