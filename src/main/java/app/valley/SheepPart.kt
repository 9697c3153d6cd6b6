package app.valley

import geometry.Polygon
import projection.Projector
import yo.lib.gl.effects.sheep.Sheep
import yo.lib.gl.effects.sheep.SheepArea
import yo.lib.gl.effects.sheep.SheepFlock
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The valley's sheep flock, grazing on the meadow behind the horses' strip. Its container stands on
 * the meadow's near line; the meadow runs up from there towards the horizon, where the flock's
 * projector puts the far end. Each sheep is the season tree's "Sheep" symbol.
 */
class SheepPart : LandscapePart("sheep_mc") {
    var flock: SheepFlock? = null
        private set

    init {
        vectorY = NEAR_LINE
    }

    override fun doAttach() {
        // Art without the symbol has no sheep, as the gulls and the runway's cars do.
        if (buildDobForKeyOrNull(SYMBOL) == null) return
        val vectorScale = view.vectorScale
        val projector = Projector()
        projector.setCenterX(500f * vectorScale)
        projector.setEyeY(HORIZON * vectorScale)
        val area = SheepArea()
        area.outline = Polygon(MEADOW)
        val flock = SheepFlock(landscape, container, area)
        flock.vectorScale = vectorScale
        flock.projector = projector
        flock.actorFactory = object : SheepFlock.ActorFactory {
            override fun create(): Sheep {
                val sheep = Sheep(flock, view, buildDobForKey(SYMBOL))
                sheep.projector = projector
                return sheep
            }
        }
        this.flock = flock
        flock.populate(COUNT)
    }

    override fun doDetach() {
        flock?.dispose()
        flock = null
    }

    companion object {
        private const val SYMBOL = "Sheep"
        private const val COUNT = 6

        /** The meadow's near line, just behind the horses' (vector units). */
        private const val NEAR_LINE = 980f

        /** The horizon, above the near line. */
        private const val HORIZON = -300f

        /** The meadow, from the near line up to 200 units under the horizon, x and y pairs. */
        private val MEADOW = floatArrayOf(150f, -20f, 850f, -20f, 750f, -200f, 250f, -200f)
    }
}
