package yo.lib.gl.town.lantern

import rand.Random2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import physics.Stick
import egghunt.EggItem as EggActor
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel.Egg

/**
 * Lamp is parent for body, light etc.
 * Holds Stick instance wired with this body
 */
class LanternLamp(private val myHost:Lantern, var mc:DisplayObjectContainer, private val myGroundSpotXShift:Float) {


    fun dispose() {
        mc.rotation = 0f
        this.stick.dispose()
        detachGroundLight()
        heartMc?.let { it.parent?.removeChild(it) }
        heartMc = null
        // Removes the egg's wrapper container rather than the actor alone, since update() adds the
        // wrapper to the scene.
        eggActor?.parent?.let { it.parent?.removeChild(it) }
        eggActor = null
    }

    private var heartMc:DisplayObject? = null

    var egg: Egg? = null

    private var eggActor: EggActor? = null
    var stick: Stick
    fun update(colorTransform: FloatArray?, airColorTransform: FloatArray?) {
        // When isNotableDate(2) holds, a heart graphic stands in for the lamp; the egg shows only
        // at night with egg hunt enabled and an egg set.
        val heartLight = myHost.context.getDay().isNotableDate(2)
        val egg = this.egg
        val eggOn = myHost.context.eggHunt.isEnabled && myHost.context.momentModel.isNight && egg != null
        var mc:DisplayObject = mc
        mc.visible = !(heartLight || eggOn)
        if (heartLight) {
            // Built once and kept across updates; the local mc then points at it, so the egg and
            // the stick anchor follow the heart instead of the lamp.
            if (heartMc == null) {
                val heartLightContainer = myHost.buildDobForKeyOrNull("HeartLantern") ?: throw IllegalStateException("Required value was null.")
                mc.parent?.addChild(heartLightContainer)
                heartMc = heartLightContainer
            }

            heartMc?.let {
                mc = it
                mc.x = this.mc.x
                mc.y = this.mc.y
            }
        }

        val heartMcLocal = heartMc
        if (heartMcLocal != null && !heartLight) {
            if (heartMcLocal.parent != null) {
                mc.parent?.removeChild(heartMcLocal)
            }
            heartMc = null
        }

        if (eggOn) {
            egg ?: throw IllegalStateException("Required value was null.")
            if (eggActor == null) {
                // Wrapped in its own container so each update can move the wrapper while the actor
                // keeps its 0.65 × vectorScale scale and half-turn rotation.
                val eggScreen = EggActor(egg, myHost.view)
                val container = DisplayObjectContainer()
                container.addChild(eggScreen)
                mc.parent?.addChild(container)
                eggScreen.scale=myHost.vectorScale * 0.65f
                eggScreen.rotation = Math.PI.toFloat()
                eggScreen.distance=(myHost.distance)
                eggActor = eggScreen
            }

            // Repositioned on every update at the current graphic's x and its y plus 2 ×
            // vectorScale.
            eggActor!!.parent!!.apply {
                (this as DisplayObjectContainer).x = mc.x
                y = mc.y + 2 * myHost.vectorScale
            }
        } else {
            eggActor?.let {
                if (mc.parent != null) {
                    mc.parent?.removeChild(it.parent!!)
                }
                eggActor = null
            }
        }

        // mc may be the heart container here, so the stick anchors to whichever graphic is shown.
        this.stick.updateAnchor(mc)

        val on = myHost.context.momentModel.isNight
        // Parts are always looked up on the original lamp container; a missing body, light_on or
        // light_off throws.
        var body:DisplayObject? = this.mc.getChildByNameOrNull("body")
        var glow:DisplayObject? = this.mc.getChildByNameOrNull("glow")
        var lightOnSprite = this.mc.getChildByNameOrNull("light_on") ?: throw IllegalStateException("Required value was null.")
        var lightOffSprite = this.mc.getChildByNameOrNull("light_off") ?: throw IllegalStateException("Required value was null.")
        body ?: throw IllegalStateException("Required value was null.")
        lightOnSprite.visible = on
        lightOffSprite.visible = !on
        body.colorTransform = colorTransform

        if (glow != null) {
            glow.visible = on
        }

        if (on) {
            lightOnSprite.colorTransform = airColorTransform
            if (glow != null) {
                glow.colorTransform = airColorTransform
            }
        }
        else {
            lightOffSprite.colorTransform = colorTransform
        }

        // The ground light shows only at night and never while the heart stands in.
        groundLightMask?.visible = (on) && !(heartLight)
    }

    private fun attachGroundLight() {
        // Inserted at index 0 of the lantern container so it draws beneath its siblings; x is
        // body.x plus half of tempPoint.x from getTotalBounds plus this lamp's shift, and y is
        // tempPoint.y.
        val result = myHost.buildDobForKeyOrNull("LanternGroundLightMask") ?: throw IllegalStateException("Required value was null.")
        result.alpha = 0.3f
        result.name = "ground_light_mask_" + mc.name
        val parent = mc.parent ?: throw IllegalStateException("Required value was null.")
        val body = parent.getChildByNameOrNull("body") ?: throw IllegalStateException("Required value was null.")

        DisplayUtil.getTotalBounds(body, tempPoint)
        result.x = body.x + tempPoint.x / 2f + myGroundSpotXShift
        result.y = tempPoint.y
        parent.addChildAt(result, 0)

        groundLightMask = result
    }

    private var groundLightMask: DisplayObject? = null
    private val tempPoint: MutablePoint

    private fun detachGroundLight() {
        val groundLightMaskLocal = groundLightMask
        if (groundLightMaskLocal != null) {
            val ret = groundLightMaskLocal.parent
            ret?.removeChild(groundLightMaskLocal)
        }
    }

    init {
        // tempPoint must exist before attachGroundLight() below reads it.
        tempPoint = MutablePoint()
        this.stick = Stick(mc)
        // random length between 0.7 * 8 and 8
        this.stick.setLength((0.7f + 0.3f * Random2.nextFloat()) * 8)
        // A random draw of 0.5 above gives length (0.7 + 0.15) × 8 = 6.8.
        this.stick.setDamping(0.98f)
        attachGroundLight()
    }


}
