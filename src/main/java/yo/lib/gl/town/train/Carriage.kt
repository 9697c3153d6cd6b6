/*
 * Builds one passenger carriage of a train from a named display tree, then tints and animates it.
 * The constructor looks up the body, wall, doorway, glass and roof children. randomise() paints
 * the wall in the train's carriage colour, shows the inner doorways and seats random passengers
 * behind the glass. doUpdateLight() recomputes the body, wheel and glass colour transforms from
 * the carriage's depth and the sky. tick() turns both wheels in step with the train's speed before
 * the base Van update.
 */
package yo.lib.gl.town.train

import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import landscape2.LandscapeContext
import kotlin.random.Random

import yo.lib.mp.gl.landscape.core.LandscapeView

class Carriage(train: PassengerTrain, spriteTree: SpriteTree, landscapeView: LandscapeView, dob: DisplayObject,
               private val passengerFactory: PassengerFactory) : Van(train, landscapeView, dob) {
    var first: Boolean = false
    var last: Boolean = false
    val spriteTree: SpriteTree = spriteTree
    /**
     * These casts are non-null, so construction throws if the sprite lacks any of the named
     * children.
     */
    val body: DisplayObjectContainer = container.getChildByNameOrNull("body") as DisplayObjectContainer
    private val leftDoorway = body.getChildByNameOrNull("leftDoorway") as DisplayObject
    private val rightDoorway = body.getChildByNameOrNull("rightDoorway") as DisplayObject
    val glass = container.getChildByNameOrNull("glass") as DisplayObject
    private val backGlass = container.getChildByNameOrNull("backGlass") as DisplayObject
    private val backWall = container.getChildByNameOrNull("backWall") as DisplayObject
    private val wall = body.getChildByNameOrNull("wall") as DisplayObject
    private val top = body.getChildByNameOrNull("top") as DisplayObject
    private val label = body.getChildByNameOrNull("label") as DisplayObject

    private val lightCt = ColorTransform.create()
    val airCt = ColorTransform.create()
    val glassTint = ColorTransform.create()

    init {
        attachX = 349.55f * landscapeView.vectorScale
        wheelRadius = 14.5f * landscapeView.vectorScale
        top.setColorLight(0x888888)
        label.setAlpha(0.8f)

        readWheels(container)
    }

    /**
     * Inserting at the glass's index puts the passenger just before the glass in the child list,
     * so the glass is drawn over them. Passengers are autodisposed with the carriage.
     */
    private fun addRandomPassenger(x: Float, y: Float, direction: Int) {
        val main = passengerFactory.randomisePassenger()
        main.autodispose = true
        var glassIndex = container.children.indexOfFirst { it.name == "glass" }
        if(glassIndex == -1) throw IllegalStateException("glass not found in the Carriage")
        main.x = x
        main.y = y
        main.direction = direction
        container.addChildAt(main, glassIndex)
    }

    /**
     * Tries five seat pairs, one seat facing each way, and each seat is filled with probability
     * 0.9 × passengerDensity. For example, a density of 0.5 gives 0.45 per seat, about 4.5
     * passengers over the ten seats. Seats are 47 units apart, and each gets up to 4 units of
     * jitter toward the middle of its pair.
     */
    private fun randomisePassengers() {
        val p = train as PassengerTrain
        val passengerDensity = p.passengerDensity
        val w = landscapeView.vectorScale
        var passengerCays = w * -48f
        val chance = 0.9f * passengerDensity
        for(i in 0..4) {
            if(Random.nextFloat() < chance) addRandomPassenger((85.65f + 47f * i + 4 * Random.nextFloat()) * w, passengerCays, 2)
            if(Random.nextFloat() < chance) addRandomPassenger((114f + 47f * i - 4 * Random.nextFloat()) * w, passengerCays, 1)
        }
    }

    /**
     * Train states 1 and 3 get the applause sound; every other state gets the ouch sound.
     */
    protected override fun doTapDown() {
        val train = train
        if(train.state != 1 && train.state != 3) {
            startSound("bus_ouch", 10f)
        } else {
            startSound("bus_applause", 10f)
        }
    }

    /**
     * k is the carriage's depth relative to the projector's focal length, and it selects the
     * lighting for the body and wheels. airCt takes the "light" variant at the same depth.
     */
    protected override fun doUpdateLight() {
        val k = worldZ / landscapeView.projector.focalLength
        context.findColorTransform(lightCt, k)
        context.findColorTransform(airCt, k, "light")

        body.setColorTransform(lightCt)
        wheel1?.setColorTransform(lightCt)
        wheel2?.setColorTransform(lightCt)
        backGlass.setAlpha(0.5f)
        backGlass.setColor(0x555555)
        backWall.setColor(0x555555)

        // The glass transform is changed in place between requestColorTransform() and
        // applyColorTransform(). The tint is lighter at night (0.1) than by day (0.3), and airCt
        // is then combined into it.
        val f = glass.requestColorTransform()
        var v = this.glassTint
        if(context.skyColors.isDark()) {
            ColorTransform.tint(v, 0x8C7F41, 0.1f)
            ColorTransform.concat(v, airCt, f)
        } else {
            ColorTransform.tint(v, 0x73898C, 0.3f)
            ColorTransform.concat(v, airCt, f)
        }
        glass.applyColorTransform()
    }

    override fun randomise() {
        var t = wall.requestColorTransform()
        val p = train as PassengerTrain
        ColorTransform.setColor(t, p.carriageColor)
        wall.applyColorTransform()
        // The first carriage hides its left doorway and the last hides its right one, so the
        // train's outer ends show none.
        leftDoorway.setVisible(!first && p.haveDoorways)
        rightDoorway.setVisible(!last && p.haveDoorways)
        p.carriageColor
        randomisePassengers()
    }

    override fun tick(deltaTime: Long) {
        // Rotation is proportional to the distance travelled (vx × deltaTime), negated so the
        // wheels turn the way the train moves.
        val dr = -train.vx * deltaTime * dxToAngleFactor
        wheel1RotatedPart?.let { it.rotation = it.rotation + dr }
        wheel2RotatedPart?.let { it.rotation = it.rotation + dr }
        super.tick(deltaTime)
    }
}
