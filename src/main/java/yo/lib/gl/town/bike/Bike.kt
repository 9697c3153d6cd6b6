/*
 * Attaches a bike display to a man's body and drives its animation, lamp, head light, bell sounds
 * and tap-driven speed changes. build does the setup: it switches the body to the Bike armature
 * and inserts the bike container next to the right leg's display. It also moves the lamp, and a
 * head light when there is a landscape view, onto the man, then subscribes to tap, disposal and
 * landscape change events. setSpeed sets both the armature's animation time scale and
 * shatunRotationSpeed, which the ride script reads each tick. The disposal listener removes the
 * subscriptions made in build.
 */
package yo.lib.gl.town.bike

import landscape2.ChangeFlags as LandscapeContextDelta
import util.TextBreaker
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.SpriteTree
import yo.lib.gl.town.man.Boy
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManBody
import yo.lib.mp.gl.landscape.core.LandscapeView

class Bike(private val spriteTree: SpriteTree, private val landscapeView: LandscapeView?, private val man: Man,
           val mc: DisplayObjectContainer) {
    /**
     * Multiplier applied to the crank rotation speed derived from the ride speed.
     */
    var shatunFactor = 1f
    /**
     * Rotation added to the shatun per millisecond of tick time; setSpeed converts from degrees
     * with PI/180, so a positive speed gives a negative value.
     */
    @JvmField
    var shatunRotationSpeed : Float = 1f
    /**
     * Only set in build when a landscape view exists; while null, updateLight skips it through the
     * safe call.
     */
    private var headLightMc : DisplayObject? = null
    /**
     * Captured in init, before build reparents the lamp onto the man, so it still refers to the
     * same object afterwards.
     */
    private val lampMc : DisplayObject
    /**
     * Selects the speed change in onTap, cycling through three cases.
     */
    private var tapCount = 0
    /**
     * Scratch point reused for the coordinate conversions in build; the conversions write their
     * results back into it.
     */
    private val tempPoint = MutablePoint()

    init {
        lampMc = mc.getChildByName("lamp")
    }

    fun build () {
        // Boys get a slower crank factor and a bike scaled equally on both axes.
        if (man is Boy) {
            shatunFactor = .95f
            mc.scaleX = 0.7214391f
            mc.scaleY = 0.7214391f
        }
        val body = man.body as ManBody
        body.selectArmature("Bike")
        body.setAnimationName("default")
        mc.x = 0f
        mc.y = 0f
        val armature = body.requireCurrentArmature()
        val bone = armature.findBone("LegRight")
        val bearingMc = bone.display as DisplayObject
        val container = armature.display
        // Index + 1 puts the bike container right after the right leg's display in the child list,
        // so it is drawn over that leg.
        val i = container.children.indexOf(bearingMc) + 1
        container.addChildAt(mc, i)
        val lamp = this.mc.getChildByName("lamp")
        tempPoint.x = lamp.x
        tempPoint.y = lamp.y
        // Converts the lamp position from bike space to global and then to man space, so it keeps
        // its on-screen spot after being reparented to the man.
        var point = this.mc.localToGlobal(tempPoint, tempPoint)
        point = man.globalToLocal(point, point)
        lamp.x = point.x
        lamp.y = point.y
        man.addChild(lamp)

        if (landscapeView != null) {
            val scale = man.vectorScale
            // The head-light offset is given in bike space and scaled by vectorScale, then
            // converted to man space the same way as the lamp.
            tempPoint.x = -47.5f*scale
            tempPoint.y = -82f*scale
            point = this.mc.localToGlobal(tempPoint, tempPoint)
            point = man.globalToLocal(point, point)
            val headLight = spriteTree.requireDisplayObject("HeadLight")
            headLight.scaleX = man.vectorScale
            headLight.scaleY = man.vectorScale
            headLight.x = point.x
            headLight.y = point.y
            headLight.name = "head_light"
            headLight.alpha = 0.7f
            man.addChild(headLight)
            headLightMc = headLight
        }
        updateLight()

        // Builds two bell sound names, for indices 1 and 2, as the man's tap sounds.
        val count = 2
        val a = ArrayList<String>()
        for (i in 1..count) {
            a.add("bike_bell-" + TextBreaker.formatIndex(i))
        }
        man.tapSoundNames = a.toTypedArray()
        landscapeView?.context?.changeEvent?.add(onLandscapeContextChange)
        man.onDisposed.add(onManDisposed)
        man.onTap.add(onTap)
    }

    fun setSpeed(speed: Float) {
        man.speed = speed
        // Example: scale 0.5 and vectorScale 2 give scaleFactor 1, so speed 2 gives an animation
        // time scale of 7.62.
        val scaleFactor = (1f / man.scale) / man.vectorScale
        val animationTimeScale = 3.81f * speed * scaleFactor
        val armature = man.body.requireCurrentArmature()
        armature.animation.timeScale = animationTimeScale
        // Example: speed 1, scaleFactor 1, mc.scaleX 1 and shatunFactor 1 give -PI/180, about
        // -0.01745.
        shatunRotationSpeed = (-speed * 1f * scaleFactor / mc.scaleX * shatunFactor * Math.PI / 180).toFloat()
        man.updateXSpeed()
    }

    private val onTap = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val event = event as PixiEvent?
            var speed = 0f
            // Starting from speed s, three taps give s/2, then s/4, then s again.
            if (tapCount % 3 == 0) speed = man.speed / 2
            if (tapCount % 3 == 1) speed = man.speed / 2
            if (tapCount % 3 == 2) speed = man.speed * 4
            setSpeed(speed)
            tapCount++
        }
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            val e = event as DeltaEvent
            val d = e.value as LandscapeContextDelta
            // Only full or light changes refresh the light colors.
            if (d.allChanged || d.lightChanged) {
                updateLight()
            }
        }
    }

    private val onManDisposed = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val event = event as ActorEvent?
            man.onTap.remove(onTap)
            // Also removes itself, so nothing stays subscribed after the man is disposed.
            man.onDisposed.remove(this)
            landscapeView?.context?.changeEvent?.remove(onLandscapeContextChange)
        }
    }

    /**
     * Does nothing without a landscape view. zRatio is the man's depth over the focal length; for
     * example, worldZ 200 and focal length 400 give 0.5, which is passed to findColorTransform.
     * The head light is visible only when the sky is dark. The lamp uses the "light" tag when it
     * is dark and "ground" otherwise.
     */
    protected fun updateLight() {
        if (landscapeView == null) return
        val z = man.worldZ
        val cameraDistance = landscapeView.projector.focalLength
        val zRatio = z / cameraDistance
        val properties = landscapeView.context.skyColors
        headLightMc?.let {
            it.visible = properties.isDark()
            val colorTransform = it.requestColorTransform()
            landscapeView.context.findColorTransform(colorTransform, zRatio, "light")
            it.applyColorTransform()
        }
        val colorTransform = lampMc.requestColorTransform()
        val colorTag = if (properties.isDark()) "light" else "ground"
        landscapeView.context.findColorTransform(colorTransform, zRatio, colorTag)
        lampMc.applyColorTransform()
    }

}
