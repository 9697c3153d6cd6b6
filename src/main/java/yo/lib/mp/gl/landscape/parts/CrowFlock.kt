/*
 * Shows one animated flying bird above the horizon, tinted for its distance, while the sky is not
 * dark and the weather allows it. update() runs on attach and on light or full context changes. It
 * picks a bird count, creates or disposes the bird through setBirdPresent, and then reapplies the
 * color transform and variant. createBird reads vectorHeight and verticalOffset only when it
 * builds the bird, so their setters must run before the bird is created to take effect.
 */
package yo.lib.mp.gl.landscape.parts

import app.weather.landscape.WeatherStage
import landscape2.ChangeFlags
import rand.Random2
import bird.FlyingBird
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.floor
import kotlin.math.min

class CrowFlock(private val baseDistance: Float, name: String?, nameOverride: String?) : LandscapePart(name, nameOverride) {
  private var vectorHeight = 0f
  private var verticalOffset = 0f
  private var bird: FlyingBird? = null
  private var birdCount = 0
  var birdName: String = "crow"

  override fun doAttach() {
    update()
  }

  override fun doDetach() {
    setBirdPresent(false)
  }

  private fun createBird() {
    val scale = vectorScale
    val container = container
    val horizonY = view.getHorizonLevelPx()
    val landWidth = view.landWidth
    val birdWidth = 20 * scale
    // birdHeight sets only the vertical start and the range height; the sprite itself is drawn 20
    // by 20 units times scale.
    val birdHeight = vectorHeight * scale
    // Example: horizon 300, vectorHeight 50, verticalOffset 10 and scale 2 give 300 - 100 + 20 =
    // 220.
    val birdY = horizonY - birdHeight + verticalOffset * scale
    // Walks up the parent chain to the nearest SpriteTreeSeasonBook; first() throws if there is
    // none.
    val spriteTree = generateSequence(parent) { it.parent }.filterIsInstance<SpriteTreeSeasonBook>().first().spriteTree ?: error("Required value was null.")
    val birdImages = spriteTree.requireTextures("SimpleBird")
    val flyingBird = FlyingBird(birdImages, soundManager)
    flyingBird.setName(birdName)
    flyingBird.width = birdWidth
    flyingBird.height = birdWidth
    flyingBird.variant = birdCount
    // Speed falls as the part gets farther away: scale 1 at baseDistance 100 gives 2.
    flyingBird.speed = 200 * scale / baseDistance
    flyingBird.setX(0f)
    flyingBird.setY(birdY)
    flyingBird.setRange(landWidth, birdHeight)
    flyingBird.start()
    container.addChild(flyingBird)
    // Play state is copied after the bird is added, so a paused landscape adds a paused bird.
    flyingBird.isPlay = isPlay()
    bird = flyingBird
    layoutBird()
  }

  private fun layoutBird() {
    val flyingBird = bird ?: error("Required value was null.")
    val colorTransform = flyingBird.colors
    context.findColorTransform(colorTransform, baseDistance)
    flyingBird.ctvUpdated()
  }

  override fun doLandscapeContextChange(delta: ChangeFlags) {
    if (delta.allChanged || delta.lightChanged) {
      update()
    }
  }

  /**
   * Does nothing when the bird's presence already matches, so repeated updates neither recreate
   * nor re-dispose it.
   */
  private fun setBirdPresent(present: Boolean) {
    val hasBird = bird != null
    if (hasBird == present) {
      return
    }
    if (!present) {
      if (bird != null) {
        bird!!.dispose()
      }
      bird = null
      return
    }
    createBird()
  }

  private fun calculateBirdCount(): Int {
    val baseCount = 4f
    // Random2.nextFloat() in [0,1) gives a count from 4 to 7, and a 2% roll overrides it with 12.
    var value = floor(baseCount + baseCount * Random2.nextFloat()).toInt()
    if (Random2.nextFloat() < 0.02) {
      value = 12
    }
    val weather = context.momentModel.weather
    // Without weather data the random count is kept unchanged.
    if (!weather.have) return value
    val temp = weather.temperature.value
    // A NaN temperature skips this check; otherwise below -6 or above 30 means no birds.
    if (!temp.isNaN() && (temp < -6 || temp > 30)) return 0
    val wind = weather.wind.speed.value
    // Wind above 15 removes the birds, and wind from just over 10 up to 15 sets the count to
    // exactly 5, replacing even 12.
    if (wind > 10) {
      if (wind > 15) return 0
      value = 5
    }
    // Light precipitation caps the count at 5 but never raises it.
    if (weather.sky.precipitation.have() && "light" == weather.sky.precipitation.intensity) {
      value = min(value, 5)
    }
    return value
  }

  private fun update() {
    var isPresent: Boolean
    // A dark sky, or a computed count of zero, leaves no bird.
    isPresent = !context.skyColors.isDark()
    this.birdCount = 0
    if (isPresent) {
      this.birdCount = this.calculateBirdCount()
    }
    if (this.birdCount == 0) {
      isPresent = false
    }
    this.setBirdPresent(isPresent)
    if (!isPresent) {
      return
    }
    val bird = this.bird
    if (bird == null) {
      return
    }
    this.layoutBird()
    // The bird survives across updates, so its variant is refreshed to the new count here.
    bird.variant = this.birdCount
  }

  override fun doPlay(play: Boolean) {
    val bird = bird ?: return
    bird.isPlay = isPlay()
  }

  fun setVerticalOffset(verticalOffset: Float) {
    this.verticalOffset = verticalOffset
  }

  fun setVectorHeight(vectorHeight: Float) {
    this.vectorHeight = vectorHeight
  }

  companion object {
  }

  init {
    // Parallax follows the same distance that drives the speed and the color lookup.
    parallaxDistance = baseDistance
  }
}
