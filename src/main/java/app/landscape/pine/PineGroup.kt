/*
 * Sways one block of pine trees. Each child except block_mc and p_mc becomes a branch with its own
 * random phase, and block_mc, or the whole group when it is absent, becomes the trunk. Wind from
 * the landscape context sets the amplitudes and phase speeds. swing advances each phase and
 * rotates each piece by the sine of its phase times its amplitude. Colour transforms are pushed to
 * every piece whenever light or weather changes.
 */
package app.landscape.pine

import math.FloatUtils
import app.bridge.BuildFlags
import landscape2.ChangeFlags
import landscape2.LandscapeContext
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SharedColorTransform
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.sin

/**
 * Implements swaying effect for a group of pine trees attached to a single block.
 */
class PineGroup(private val landscapeContext: LandscapeContext, groupMc: DisplayObjectContainer, scale: Float) {
    private var windSpeed: Float = 0f
    private var trunkAmplitude: Float = 0f
    private var branchAmplitude: Float = 0f

    private var scale: Float = 1f

    private var trunkSpeed = 1f

    private var branchSpeed = 1f

    private val transform = ColorTransform.create()

    private val branches = ArrayList<SwayingBranch>()
    private val trunk: SwayingBranch

    init {
        this.scale = scale
        val blockMc = groupMc.getChildByNameOrNull("block_mc")

        var childDobs = groupMc.children
        val pineDobs = ArrayList<DisplayObject>()
        for (dob in childDobs) {
            // block_mc already serves as the trunk and p_mc is left static, so neither becomes a
            // branch.
            if (dob === blockMc || dob.name == "p_mc") continue
            pineDobs.add(dob)
        }

        for (dob in pineDobs) {
            val c = SwayingBranch(dob)
            // A random start phase in 0..2π keeps neighbouring branches from swinging in step.
            c.phase = (Math.random() * Math.PI * 2.0).toFloat()
            branches.add(c)
        }

        val root = blockMc as DisplayObjectContainer? ?: groupMc
        trunk = SwayingBranch(root)
        trunk.phase = (Math.random() * Math.PI * 2.0).toFloat()

        refreshWind()
    }

    private fun refreshWind() {
        val value = landscapeContext.getWindSpeed()
        applyWind(value)
        updateMatrices()
    }

    private fun updateMatrices() {
        val stage = SharedColorTransform.obtain()
        val matrix = stage.values
        landscapeContext.findColorTransform(matrix, 400f)
        if (landscapeContext.getDay().seasonId == "winter") {
            // The snow transform is only refilled in winter. In other seasons transform keeps
            // whatever it already holds.
            landscapeContext.findColorTransform(transform, 400f, "snow")
        }
        trunk.updateMatrices(matrix, transform)

        for (branch in branches) {
            branch.updateMatrices(matrix, transform)
        }
    }

    fun reset() {
        // Nothing to remove since no global objects are used.
    }

    fun onLandscapeChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.weatherChanged) {
            refreshWind()
        } else if (delta.lightChanged) {
            updateMatrices()
        }
    }

    fun applyWind(wind: Float) {
        if (windSpeed == wind) {
            return
        }
        this.windSpeed = wind

        val windValue = wind.absoluteValue
        // Below a wind of 5 the trunk stays still. Otherwise the amplitude is in degrees from the
        // 5..10 to 0..2 interpolation, so a result of 2 becomes 2·π/180 ≈ 0.035 rad times scale.
        val amplitude = if (windValue < 5) 0f else FloatUtils.interpolate(windValue, 5f, 10f, 0f, 2f)
        trunkAmplitude = (amplitude * PI / 180 * scale).toFloat()

        // Branches sway by 5 degrees (≈ 0.087 rad times scale) whatever the wind.
        branchAmplitude = (5 * PI / 180 * scale).toFloat()
        this.trunkSpeed = FloatUtils.interpolate(windValue, 5f, 10f, 0.5f, 0.75f) * scale
        this.branchSpeed = FloatUtils.interpolate(windValue, 5f, 10f, 1f, 1.5f) * scale
    }

    fun swing() {
        // The step grows with wind strength, and the wind's sign is dropped.
        val delta = windSpeed.absoluteValue / BuildFlags.timeFactor

        trunk.phase = (trunk.phase + trunkSpeed * delta * PI / 180).toFloat()
        trunk.rotate((sin(trunk.phase.toDouble()) * trunkAmplitude).toFloat())

        val radianSpeed = (delta * branchSpeed * PI / 180).toFloat()
        for (branch in branches) {
            branch.phase += radianSpeed
            branch.rotate((sin(branch.phase.toDouble()) * branchAmplitude).toFloat())
        }
    }
}
