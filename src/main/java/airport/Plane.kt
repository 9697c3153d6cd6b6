/*
 * Shows one airport plane as a landscape part. When its display object is attached, it builds an
 * actor from a symbol in the parent PlanesPart's atlas, picks out the named body and light
 * children, and adds the actor to the PlanesPart container. While attached, it listens to the
 * renderer ticker: it blinks the top light unless a build flag disables that, then ticks the actor
 * and any running script. updateLight recolours the body by distance and sets the day-only lights,
 * and it runs again when the actor flips or the landscape light changes.
 */
package airport

import app.bridge.BuildFlags
import log.Log2
import landscape2.ChangeFlags
import rs.lib.mp.color.multiply
import rs.lib.mp.color.setFromColor
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.SharedColorTransform
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.applyColorTransform
import rs.lib.mp.script.Script
import core.Logger
import text.TextUtil
import yo.lib.mp.gl.landscape.core.LandscapePart

class Plane(private val symbolId: String) : LandscapePart() {
    private var script: Script? = null
    lateinit var actor: Actor2d
        private set
    private lateinit var body: Sprite
    private var top: DisplayObject? = null
    private var overlay: DisplayObject? = null
    private var topLight: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var cabinLight: Sprite? = null
    private lateinit var closeWingLight: Sprite

    /**
     * Relights on every flip because the wing light's colour depends on which way the actor faces.
     */
    private val flipListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateLight()
        }
    }

    private val contextListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val t = context.renderer.ticker.elapsed
            if (!BuildFlags.skipBlinking) {
                val light = checkNotNull((actor.content as DisplayObjectContainer).getChildByNameOrNull("topLight_mc"))
                val dt = System.currentTimeMillis().toDouble()
                val speed = BuildFlags.timeScale.toDouble()
                // Visible for the first 50 units of each 1000-unit cycle of wall-clock
                // milliseconds divided by timeScale; with timeScale 1 that is a 50 ms flash once
                // per second.
                light.setVisible((dt / speed) % 1000 < 50)
            }
            // The actor and the script advance by the ticker's elapsed value, not by the wall
            // clock used for blinking.
            actor.tick(t)
            script?.tick(t)
        }
    }

    /**
     * The plane's parent must sit directly inside a PlanesPart, or this cast fails.
     */
    val planesPart: PlanesPart
        get() = requireParent().parent as PlanesPart

    override fun doAttach() {
        context.renderer.ticker.tickSignal.add(contextListener)
    }

    override fun doAttachDob() {
        val plane = checkNotNull(parent)
        val planesPart = plane.parent as PlanesPart
        // Throws if the atlas isn't loaded yet, while a symbol the atlas can't create is only
        // logged and skipped.
        val atlas = planesPart.atlas
            ?: throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")
        val dob0 = atlas.createWithData(symbolId)
        if (dob0 == null) {
            Log2.i("PlanePart.doAttachDob() failed to create dob, symbolId=" + symbolId)
            return
        }
        actor = Actor2d(dob0)
        // Lets code that holds only the actor reach this part through its data.
        actor.data = this
        val dobContainer = dob0 as DisplayObjectContainer
        dob = actor
        body = atlas.addChildByKey(dobContainer, "body_mc") as Sprite
        top = atlas.addChildByKey(dobContainer, "top")
        topLight = atlas.addChildByKey(dobContainer, "topLight_mc")
        tailSpot = atlas.addChildByKey(dobContainer, "tailSpot_mc")
        cabinLight = atlas.addChildByKey(dobContainer, "cabinLight_mc") as Sprite?
        closeWingLight = atlas.addChildByKey(dobContainer, "closeWingLight_mc") as Sprite

        val topLightDob = checkNotNull(topLight)
        // Inverts whatever visibility the atlas gave the top light.
        topLightDob.setVisible(!topLightDob.isVisible())

        // The actor's width comes from the body sprite alone.
        actor.setWidth(body.getWidth())
        planesPart.container.addChild(actor)
        // The wing and cabin lights start hidden, and the updateLight call below then shows them
        // by the day flag.
        closeWingLight.setVisible(false)
        cabinLight?.setVisible(false)

        actor.onFlipX.add(flipListener)
        updateLight()
    }

    override fun doDetach() {
        context.renderer.ticker.tickSignal.remove(contextListener)
        // Any running script is cancelled and released together with the ticker listener.
        script?.cancel()
        script = null
    }

    override fun doDetachDob() {
        val plane = checkNotNull(dob)
        val planesPart = checkNotNull(plane.parent)
        // Removes the actor from whatever container holds it, which is normally the PlanesPart
        // container it was added to in doAttachDob.
        planesPart.removeChild(plane)
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.lightChanged) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        script?.setPlay(play)
    }

    fun initSkinLabels() {
        val planeDob = actor.content as DisplayObjectContainer
        val skin = planeDob.getChildByNameOrNull("skin")
        if (skin is DisplayObjectContainer) {
            flipLabels(skin)
        }
    }

    val isBoing: Boolean
        get() = TextUtil.matches(symbolId, "Boing1")

    fun playScript(script: Script) {
        this.script?.cancel()
        this.script = script
        // The new script takes the part's current play state before it starts, so a paused part
        // starts a paused script.
        script.setPlay(isPlay())
        script.start()
    }

    fun setOverlay(overlay: DisplayObject?) {
        this.overlay = overlay
    }

    // Mirrors the "label" and "tailLabel" children so the text stays readable when the actor is flipped
    private fun flipLabels(container: DisplayObjectContainer) {
        container.getChildren().forEach { child ->
            if (child.name == "label") {
                // Scale is 1 when flipped and -1 otherwise; the recursion below also descends into
                // label groups.
                child.setScaleX(if (actor.isFlipX()) 1f else -1f)
            }
            if (child.name == "tailLabel") {
                val group = child as DisplayObjectContainer
                // If a tail label group has no inner label child, the group itself is scaled.
                val label = group.getChildByNameOrNull("label") ?: group
                label.setScaleX(if (actor.isFlipX()) 1f else -1f)
            }
            if (child is DisplayObjectContainer) {
                flipLabels(child)
            }
        }
    }

    fun updateLight() {
        // Called from the flip and context listeners and from doAttachDob; before attach it does
        // nothing.
        if (!isAttached) return

        val planeDob = actor.content as DisplayObjectContainer
        val isDay = context.skyColors.day
        // 200 is the distance passed to every distance colour transform below.
        var v = 200f

        // body lights
        setDistanceColorTransform(body, v)
        top?.let { setDistanceColorTransform(it, v) }
        overlay?.let { setDistanceColorTransform(it, v) }
        planeDob.getChildByNameOrNull("skin")?.let { setDistanceColorTransform(it, v) }

        // effects
        val baseColor = SharedColorTransform.obtain().values
        // Fills a pooled colour transform with the context's "light" tint at distance 200; it
        // tints the top light and is multiplied into the wing light colour.
        context.findColorTransform(baseColor, v, "light")

        topLight?.let {
            it.setVisible(isDay)
            if (isDay) {
                it.applyColorTransform(baseColor)
            }
        }

        tailSpot?.let { spot ->
            spot.setVisible(isDay)
            val tailSpotGroup = spot as DisplayObjectContainer
            val light = checkNotNull(tailSpotGroup.getChildByNameOrNull("light_mc"))
            val mask = checkNotNull(tailSpotGroup.getChildByNameOrNull("mask_mc"))
            // The tail spot group shows by day, but its inner light and mask stay hidden.
            light.setVisible(false)
            mask.setVisible(false)
        }

        cabinLight?.let {
            it.setVisible(isDay)
            if (isDay) {
                val dt = 200f
                setDistanceColorTransform(it, dt, "light")
            }
        }

        // closeWingLight
        closeWingLight.setVisible(isDay)
        // The wing light takes one colour when unflipped and another when flipped, and is then
        // multiplied by the light tint, so it also follows distance and sky.
        var color = 0xFF00
        if (actor.isFlipX()) {
            color = 0xFF0000
        }
        val ct = ColorTransform.create()
        ct.setFromColor(color)
        ct.multiply(baseColor)
        closeWingLight.applyColorTransform(ct)
    }
}
