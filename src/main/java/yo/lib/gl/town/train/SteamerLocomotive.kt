/*
 * Builds the steam locomotive's display and drives it frame by frame. The constructor places the
 * engine armature, the engineer and the headlight in the locomotive container. When the locomotive
 * is added to the stage, doStageAddedBeforeLight creates the smoke and steam puffs and subscribes
 * to the train's boost-steam event, and doStageRemoved undoes both. The steam puff is lateinit and
 * is used without an initialization check in tick, doPlayChange and doLandscapeContextChange, so
 * those calls must follow addSteam. Smoke is always checked before use. tick drives the armature
 * speed, the wheel rotation and the decay of steam.
 */
package yo.lib.gl.town.train

import landscape2.ChangeFlags as LandscapeContextDelta
import yo.lib.gl.effects.smoke.Puff
import dragonBones.Armature
import util.DirectionUtil
import app.bridge.FloatRange
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.landscape.core.LandscapeView

class SteamerLocomotive(
    train: Train,
    landscapeView: LandscapeView,
    private val locoContainer: DisplayObjectContainer,
    private var engineArmature: Armature,
    engineer: Man,
    private val headlight: DisplayObject
) : Locomotive(
    train,
    landscapeView,
    locoContainer
) {
    private lateinit var smoke: Puff
    private lateinit var steam: Puff
    override val hornSoundPath = "train/train_horn_01"
    override val hornVolume = 1.0f
    override val engineSoundPath = "train/steam_engine_loop.ogg"
    override val maxEngineVolume = .09f
    /**
     * Parts are looked up by name, and casting a missing child's null to a non-null type throws,
     * so the art must contain every one of these names.
     */
    private val body = locoContainer.getChildByNameOrNull("locomotive_body") as DisplayObjectContainer
    private val colorDob = locoContainer.getChildByNameOrNull("lokomotiv_color") as DisplayObjectContainer
    private val tender = locoContainer.getChildByNameOrNull("tender_black") as DisplayObjectContainer
    private val tenderColor = locoContainer.getChildByNameOrNull("tender_color") as DisplayObjectContainer
    private val top = locoContainer.getChildByNameOrNull("top") as DisplayObjectContainer
    private val wheel3 = locoContainer.getChildByNameOrNull("wheel3") as DisplayObjectContainer
    /**
     * One transform is reused on every doUpdateLight call and shared by all the body parts.
     */
    private val lightCt = ColorTransform.create()

    /**
     * Runs from 1 (full steam) down past 0, where tick resets it.
     */
    private var steamLevel = 1f
    private var wheel3RotatedPart: DisplayObjectContainer

    init {
        engineArmature.animation.gotoAndPlay("default");
        engineArmature.animation.setTimeScale(1.0f);

        val vectorScale = landscapeView.vectorScale

        val engineDisplay = engineArmature.display
        engineDisplay.setX(-25.8f * vectorScale)
        engineDisplay.setY(-157.35f * vectorScale)
        // Inserting at size-1 places the engine just below the topmost existing child.
        locoContainer.addChildAt(engineDisplay, locoContainer.children.size - 1)

        wheelRadius = 18.725f * vectorScale
        attachX = 471 * vectorScale

        readWheels(locoContainer)

        wheel3RotatedPart = wheel3.getChildByNameOrNull("rotatedPart") as DisplayObjectContainer

        engineer.autodispose = true
        // Index 0 draws the engineer behind every other part of the locomotive.
        locoContainer.addChildAt(engineer, 0)
        engineer.setX(272 * vectorScale)
        engineer.setY(-65 * vectorScale)

        headlight.setX(30 * vectorScale)
        headlight.setY(-74 * vectorScale)
        headlight.name = "head_light"

        // A zero-size hit rect gives the headlight an empty hit area.
        headlight.setHitRect(Rect2(.0f, .0f, .0f, .0f))
        locoContainer.addChild(headlight)
    }

    private fun addSmoke() {
        val trainContainer = checkNotNull(train.parent)
        // Reuses the train parent's shared container if one with this name exists; otherwise it
        // creates a new one.
        var smokeSpriteContainer = trainContainer.getChildByNameOrNull("smokePuffContainer") as DisplayObjectContainer?
        if (smokeSpriteContainer == null) {
            smokeSpriteContainer = DisplayObjectContainer()
            smokeSpriteContainer.name = "smokePuffContainer"
        }
        trainContainer.addChild(smokeSpriteContainer)

        // The shared landscape art holds the puff textures; without it the puffs stay empty.
        val smokeSpriteTree = (landscapeView.getYostage().textures.let { it.repoTask; it.landscapeShareTask } as? SpriteTreeDiskLoadTask)?.spriteTree
        // If the shared texture task is not a SpriteTreeDiskLoadTask, the puff gets an empty
        // texture array.
        smoke = Puff(smokeSpriteTree?.getTextures("Puff2") ?: emptyArray(), smokeSpriteContainer)
        smoke.x = 47 * landscapeVectorScale
        smoke.y = -120 * landscapeVectorScale
        smoke.scaleX = 1.0f * landscapeVectorScale
        smoke.scaleY = 1.0f * landscapeVectorScale
        locoContainer.addChildAt(smoke, 0) // render under all

        // The puff starts with the current weather, and doLandscapeContextChange keeps it up to
        // date afterwards.
        smoke.temperature = temperature
        smoke.windSpeed = safeWindSpeed
        smoke.restart()
        smoke.play = isPlay
    }

    private fun addSteam() {
        val trainContainer = checkNotNull(train.parent)
        var steamSpriteContainer = trainContainer.getChildByNameOrNull("steamPuffContainer") as DisplayObjectContainer?
        if (steamSpriteContainer == null) {
            steamSpriteContainer = DisplayObjectContainer()
            steamSpriteContainer.name = "steamPuffContainer"
        }
        trainContainer.addChild(steamSpriteContainer)

        val spriteTree = (landscapeView.getYostage().textures.let { it.repoTask; it.landscapeShareTask } as? SpriteTreeDiskLoadTask)?.spriteTree
        steam = Puff(spriteTree?.getTextures("Puff2") ?: emptyArray(), steamSpriteContainer)
        steam.x = 61 * landscapeVectorScale
        steam.y = -23 * landscapeVectorScale
        steam.scaleX = 1.0f * landscapeVectorScale
        steam.scaleY = 1.0f * landscapeVectorScale
        // Blows the steam opposite to travel: a direction with sign +1 gives an offset of -200.
        steam.offsetX = DirectionUtil.sign(train.direction) * -200f
        steam.offsetY = .0f
        updateSteam()

        locoContainer.addChildAt(steam, 0) // render under all

        steam.temperature = temperature
        steam.windSpeed = safeWindSpeed
        // Steam stays idle unless the train is already releasing boost steam when the locomotive
        // is added.
        steam.emitting = false
        steam.play = isPlay
        if (train.releasingBoostSteam) {
            steam.restart()
            steam.emitting = true
            steam.intensity = 1.0f
        }
    }

    /**
     * A NaN wind speed from the context becomes 0, so the puffs never receive NaN.
     */
    private val safeWindSpeed: Float
        get() {
            val ws = context.getWindSpeed()
            return if (ws.isNaN()) 0f else ws
        }

    private val temperature: Float
        get() {
            return context.getWeather().temperature.value
        }

    private fun setSteamLevel(v: Float) {
        // Skipping equal values avoids reapplying every puff setting on each frame.
        if (steamLevel == v) return
        steamLevel = v;
        updateSteam();
    }

    private fun updateSteam() {
        steam.intensity = steamLevel * 1.0f
        steam.emitInterval = 500L
        steam.lifetime = 800L
        steam.sizeRange = FloatRange(10f, 48f)
        // r grows with the steam level: level 1 gives 0.75 and level 0 gives 0.25. Since d works
        // out to r, the speed range is about [0, 2r], for example 0 to 1.5 at full steam.
        val r = .25f + .5f * steamLevel
        val dr = 100f
        val d = r / dr * dr
        steam.speedRange = FloatRange(r - d, r + d)
        // Alpha scales from 0.2 when there is no steam to 0.4 at full steam.
        steam.alpha = .2f + .2f * steamLevel
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (::smoke.isInitialized) {
            smoke.temperature = temperature
            smoke.windSpeed = safeWindSpeed
        }
        steam.temperature = temperature
        steam.windSpeed = safeWindSpeed

        super.doLandscapeContextChange(delta)
    }

    override fun doPlayChange(play: Boolean) {
        if (::smoke.isInitialized) {
            smoke.play = play
        }
        steam.play = play
    }

    override fun doStageAddedBeforeLight() {
        super.doStageAddedBeforeLight()

        addSmoke()
        addSteam()

        // Registered here and removed in doStageRemoved, so the listener is attached only while
        // the locomotive is on stage.
        train.onBoostSteamChange.add(onBoostSteamChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()

        train.onBoostSteamChange.remove(onBoostSteamChange)

        // The isDisposed checks keep a puff from being disposed twice.
        if (::smoke.isInitialized && !smoke.isDisposed) {
            smoke.dispose()
        }
        if (!steam.isDisposed) {
            steam.dispose()
        }
    }

    override fun doUpdateLight() {
        if (stage == null) return

        // Converts the depth to meters for the color lookup: a worldZ of 500 px at 50 px per meter
        // gives 10.
        val z = worldZ / landscapeView.projector.pixelsPerMeter
        context.findColorTransform(lightCt, z)

        if (::smoke.isInitialized) {
            val smokeDob = smoke.displayObject
            val smokeCt = smokeDob.requestColorTransform()
            // Smoke is first tinted a fixed grey and then multiplied by the depth light, so it
            // darkens along with the scene.
            ColorTransform.tint(smokeCt, 0x6e6d68)
            ColorTransform.concat(smokeCt, lightCt, smokeCt)
            smokeDob.applyColorTransform()
        }

        steam.displayObject.setColorTransform(lightCt)

        body.setColorTransform(lightCt)
        colorDob.setColorTransform(lightCt)
        tender.setColorTransform(lightCt)
        tenderColor.setColorTransform(lightCt)
        top.setColorTransform(lightCt)
        engineArmature.display.setColorTransform(lightCt)
        wheel1?.setColorTransform(lightCt)
        wheel2?.setColorTransform(lightCt)
        wheel3.setColorTransform(lightCt)

        // The headlight shows only under a dark sky, and it takes the "light" variant of the color
        // transform instead of lightCt.
        headlight.setVisible(context.skyColors.isDark())
        if (headlight.isVisible()) {
            val ct = headlight.requestColorTransform()
            context.findColorTransform(ct, z, "light")
            headlight.applyColorTransform()
        }
    }

    override fun tick(deltaMs: Long) {
        // A speed of 0.05 plays the engine animation at normal rate, 0.1 plays it at double rate,
        // and a stopped train freezes it.
        engineArmature.animation.setTimeScale(train.vx / 0.05f);
        if (isPlay) engineArmature.advanceTime(deltaMs)

        // The same angle step turns every wheel, so they stay in sync. It is derived from the
        // horizontal distance moved this frame, and the sign is flipped.
        val angle = -train.vx * deltaMs * dxToAngleFactor
        wheel1RotatedPart?.let { it.setRotation(it.getRotation() + angle) }
        wheel2RotatedPart?.let { it.setRotation(it.getRotation() + angle) }
        wheel3RotatedPart.setRotation(wheel3RotatedPart.getRotation() + angle)

        // Outside a boost, emitted steam loses 0.001 per ms, so a full level fades in about 1000
        // ms. Once it drops below 0, the level resets to 1 and emission stops, ready for the next
        // burst.
        if (steam.isEmitting() && !train.releasingBoostSteam && !steamLevel.isNaN()) {
            setSteamLevel(steamLevel - .001f * deltaMs)
            steam.intensity = 1.0f * steamLevel
            if (steamLevel < .0f) {
                setSteamLevel(1f)
                steam.emitting = false
            }
        }

        super.tick(deltaMs)
    }

    /**
     * A true value starts steam at full level and plays the steam sound. A false value only resets
     * the level to 1, and emission continues while tick fades it out. A null value is ignored.
     */
    private val onBoostSteamChange = object : EventListener<Any?> {
        override fun onEvent(b: Any?) {
            val b = b as Boolean?
            if (b != null) {
                if (b) {
                    steam.emitting = true
                    setSteamLevel(1.0f)
                    train.startSound("train/train_steam")
                } else {
                    setSteamLevel(1.0f)
                }
            }
        }
    }
}
