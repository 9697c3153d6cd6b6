/*
 * Builds the station scene: it configures the view and projector, then fills a season book with
 * street life, sky traffic, seasonal props, ground layers, trains and distant scenery. It also
 * creates a wind model and a sound controller, and keeps their play state in step with the
 * landscape's. The lateinit fields are assigned only in doInit, so reading them earlier throws
 * UninitializedPropertyAccessException. Screenshot and track requests rebuild the street crowd at
 * full debug density.
 */
package app.station

import balloon.BalloonsPart
import airplane.AirplaneSpawner
import newyear.ChristmasTree
import projection.Projector
import app.bridge.FloatRange
import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.CrowFlock
import yo.lib.gl.town.street.Street
import yo.lib.sound.station.StationSoundController

class StationLandscape : Landscape() {
    lateinit var streetLife: StationStreet
    lateinit var houseLine: HouseLine
    lateinit var balloons: BalloonsPart
    lateinit var windModel: WindModel
    lateinit var trainsPart: TrainsPart
    private var soundController: StationSoundController? = null

    /**
     * The wind model and sound controller are released before the base class disposal. The
     * controller is nulled so a later doPlayChange skips it.
     */
    override fun doDispose() {
        windModel.dispose()
        this.soundController?.let {
            it.dispose()
            this.soundController = null
        }
        super.doDispose()
    }

    /**
     * Clears the street, then fills it again at density 1 together with the trains, and runs the
     * callback synchronously once that is done.
     */
    override fun requestScreenshot(shotId: String, callback: Runnable) {
        streetLife.clear()
        // Throws IllegalStateException if the street has no men controller.
        val mc = checkNotNull(streetLife.menController)
        mc.densityController.debugDensity = 1f
        mc.populate()
        trainsPart.populate()
        callback.run()
    }

    /**
     * Repopulates the street crowd the same way as requestScreenshot, but leaves the trains as
     * they are.
     */
    override fun selectTrack(trackId: String) {
        streetLife.clear()
        val mc = checkNotNull(streetLife.menController)
        mc.densityController.debugDensity = 1f
        mc.populate()
    }

    override fun doInit() {
        val view = LandscapeView(this)
        view.setFitLandWidthFactor(1.0666667f)
        view.setVectorOffset(30f, 10f)
        view.setMinDistance(1f)
        view.setMaxDistance(700f)
        setView(view)

        val projector = Projector()
        projector.setPoints(1240.5334f, 842.6667f, 1250.1334f, 829.8667f)
        // Both names refer to the same Projector, so the scale, distance and disabled state are
        // set on the projector assigned to the view. Scale follows vectorScale, so a vectorScale
        // of 2 gives about 14.47.
        val altProjector = projector
        altProjector.scale = 7.2352943f * view.vectorScale
        altProjector.setDistance(810.6667f)
        altProjector.setEnabled(false)
        view.projector = projector

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        // The season book reads its data from this landscape's app data at index 0. Every part
        // added below is placed either inside it or inside streetLife.
        seasonBook.useAppdataLandscape(this, 0)
        view.landscapeDisplay.add(seasonBook)

        windModel = WindModel()
        windModel.setContext(this.context)
        windModel.setPlay(this.isPlay())

        val streetLife = StationStreet("streetLife")
        this.streetLife = streetLife
        // The house line is bound to the first road of the street, cast to Street, and that cast
        // throws if the road is of another type.
        houseLine = HouseLine(streetLife, streetLife.getRoadsArray()[0] as Street)
        streetLife.add(houseLine)
        streetLife.parallaxDistance = 700f
        seasonBook.add(streetLife)

        val birds = CrowFlock(300f, "birds", "streetLife")
        // Parallax distance is set to NaN for the birds, unlike the fixed distances used by the
        // other parts.
        birds.parallaxDistance = Float.NaN
        birds.birdName = "crow"
        seasonBook.add(birds)
        birds.setVectorHeight(150f)

        val flight = AirplaneSpawner()
        flight.heightRange = FloatRange(500f, 980f)
        flight.distanceRange = FloatRange(500f, 2500f)
        seasonBook.add(flight)

        val balloons = BalloonsPart("balloons", "streetLife")
        balloons.heightRange = FloatRange(350f, 1200f)
        val altBalloons = balloons
        // The ground level scales with the view, so a vectorScale of 2 puts it at 1980.
        altBalloons.setGroundY(990 * view.vectorScale)
        seasonBook.add(balloons)
        this.balloons = balloons

        val tree = ChristmasTree(169f, "newyearTree", null)
        tree.vectorX = 325f
        tree.vectorY = 1155.1f
        streetLife.add(tree)

        val snowman = SnowmanPart("snowman")
        snowman.vectorX = 709f
        snowman.vectorY = 1161.1f
        snowman.distance = 169f
        // The snowman's scale also follows vectorScale, giving 0.6 at a vectorScale of 1.
        snowman.scale = 0.6f * view.vectorScale
        streetLife.add(snowman)

        val notableDateDecor = NotableDateDecor()
        streetLife.add(notableDateDecor)

        // The extra street life part is added only when the context reports fun as enabled.
        if (this.context.isFunEnabled()) {
            streetLife.add(StreetLifeExtra())
        }

        val tunnelFront = TappableMaterialPart("tunnelFront", 10f)
        tunnelFront.parallaxDistance = 700f
        tunnelFront.snowAlways = true
        seasonBook.add(tunnelFront)

        val asphalt = TappableMaterialPart("asphalt", 170f)
        asphalt.parallaxDistance = 700f
        seasonBook.add(asphalt)

        val rails = TappableMaterialPart("rails", 10f)
        rails.parallaxDistance = 700f
        seasonBook.add(rails)

        val tunnelBack = TappableMaterialPart("tunnelBack", 10f)
        tunnelBack.parallaxDistance = 700f
        seasonBook.add(tunnelBack)

        val trains = TrainsPart()
        this.trainsPart = trains
        trains.parallaxDistance = 700f
        seasonBook.add(trains)

        val bigWindTurbine = WindTurbine("windTurbineBig", 1500f)
        bigWindTurbine.parallaxDistance = 1000f
        seasonBook.add(bigWindTurbine)

        val smallWindTurbine = WindTurbine("windTurbineSmall", 2000f)
        smallWindTurbine.parallaxDistance = 1000f
        seasonBook.add(smallWindTurbine)

        val riverValley = TappableMaterialPart("riverValley", 1000f)
        riverValley.parallaxDistance = 2000f
        riverValley.snowInWinter = true
        seasonBook.add(riverValley)

        val river = TappableMaterialPart("river", 2000f)
        river.parallaxDistance = 2000f
        river.snowInWinter = true
        seasonBook.add(river)

        seasonBook.add(Logger())

        // The sound controller is created last because it takes the wind model made above. Its
        // play state is set before start() so it begins in step with the landscape.
        val sc = StationSoundController(this.context, windModel)
        sc.setPlay(this.isPlay())
        sc.start()
        this.soundController = sc
    }

    override fun doPlayChange(isPlay: Boolean) {
        windModel.setPlay(isPlay)
        soundController?.setPlay(isPlay)
    }
}
