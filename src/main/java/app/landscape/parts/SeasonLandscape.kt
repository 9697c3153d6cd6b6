/*
 * Assembles a Mediterranean seaside landscape. doInit builds a view and a season book root, adds
 * every scene part beneath the book, then starts the sound controller. Parts are added to the book
 * in a fixed order. The egg hunt part is added last among the parts and only when the hunt is
 * enabled, and it looks up the front land ground, so FrontLand must already be in the book. Play
 * changes and disposal are forwarded to the sound controller, which exists only after doInit has
 * run.
 */
package app.landscape.parts

import airplane.AirplaneSpawner
import app.bridge.FloatRange
import app.village.Village
import balloon.BalloonsPart
import gull.Gull
import seaside.Sea
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.CrowFlock
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.location.climate.ClimateUtil

class SeasonLandscape : Landscape() {
    /**
     * Holds the Sea part created in doInit; because it is lateinit, reading it before doInit
     * throws.
     */
    lateinit var seasonBook: Sea
    private lateinit var soundController: SoundController

    override fun doDispose() {
        // soundController is lateinit, so disposing a landscape whose doInit never ran throws
        // here.
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        setViewId(ClimateUtil.MEDITERRANIAN)
        val view = LandscapeView(this)
        view.setMinDistance(1f)
        view.setMaxDistance(200f)
        setView(view)

        val bookPart = SpriteTreeSeasonBook("seasonBook")
        bookPart.useAppdataLandscape(this, 0)
        view.landscapeDisplay.add(bookPart)
        bookPart.add(MountainsLand())


        val frontLand = FrontLand()
        bookPart.add(frontLand)

        val farBackPart = BackLand()
        farBackPart.parallaxDistance = 300f
        bookPart.add(farBackPart)

        val village = Village()
        village.parallaxDistance = 500f
        bookPart.add(village)

        val sea = Sea()
        bookPart.add(sea)
        seasonBook = sea

        val birds = CrowFlock(300f, "birds", "sea_mc")
        birds.birdName = "seagull"
        bookPart.add(birds)
        birds.setVectorHeight(20f)

        val planeSpawner = AirplaneSpawner()
        planeSpawner.heightRange = FloatRange(400f, 750f)
        planeSpawner.distanceRange = FloatRange(1000f, 2500f)
        planeSpawner.perspectiveDistance = 1000f
        planeSpawner.identityScale = 0.2f
        planeSpawner.color = 0xffffff

        bookPart.add(planeSpawner)

        val balloons = BalloonsPart("balloons", "backLand_mc")
        val vectorScale = view.vectorScale
        // The balloon position is given in vector units and multiplied by the view's vector scale.
        balloons.setPosition(855 * vectorScale)
        bookPart.add(balloons)

        val gull = Gull(200f)
        gull.u = 677f
        gull.v = 943f
        gull.speed = 0.1f
        gull.scale = 0.75f
        bookPart.add(gull)

        // Optional part: it is added only when the context reports the egg hunt as enabled.
        val eggHunt = context.eggHunt
        if (eggHunt.isEnabled) {
            bookPart.add(EggHuntPart())
        }

        soundController = SoundController(context)
        // Play state is set before start, so the first applyState inside start already uses it.
        soundController.setPlay(isPlay())
        soundController.start()
    }

    override fun doPlayChange(value: Boolean) {
        soundController.setPlay(value)
    }

    companion object {
    }
}
