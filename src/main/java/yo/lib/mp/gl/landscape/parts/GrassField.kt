/*
 * Wraps the grass sprites of a season-book content container in GrassItem objects that sway with
 * the wind and are tinted for light. A WindModel is bound to the context on attach, and its change
 * events recompute a clamped wind level and push it to every item. Attaching content collects the
 * items and applies wind, play state and color, and detaching content disposes them. Weather or
 * full context changes repeat all of that, while light-only changes just reapply the color
 * transform for distance 10.
 */
package yo.lib.mp.gl.landscape.parts

import wind.WindModel
import landscape2.ChangeFlags
import rand.Random2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Stage
import grass.GrassItem
import grass.GrassMath

class GrassField(name: String) : yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook(name) {
  private var windLevel = 0f
  private var lightLevel = 0f
  private val grassItems = ArrayList<GrassItem>()
  private var windSource = WindModel()
  private val pendingItems = ArrayList<GrassItem>()
  /**
   * Registered in doAttach and removed in doDetach, so wind events reach only items of an attached
   * field.
   */
  private val windListener = object : EventListener<Any?> {
    override fun onEvent(event: Any?) {
      windLevel = computeWindValue()
      for (i in grassItems.indices) {
        val gi = grassItems[i]
        gi.setWindLevel(getWindLevel())
      }
    }
  }

  /**
   * Adds the children of every child container to grassItems.
   */
  private fun collectGrassItems() {
    val standaloneSprites = container.children
    var i = 0
    val cnt = standaloneSprites.size
    while (i < cnt) {
      // Each direct child of the container must itself be a DisplayObjectContainer; any other
      // child makes this cast throw.
      val standaloneGroup = standaloneSprites[i] as DisplayObjectContainer
      var j = 0
      val cnt2 = standaloneGroup.children.size
      while (j < cnt2) {
        val child = standaloneGroup.getChildAt(j)
        val gi = createGrassItem(child)
        grassItems.add(gi)
        j++
      }
      i++
    }
  }

  private fun computeWindValue(): Float {
    val windValue = windSource.speed
    // A NaN speed becomes 0, so the grass stays still when no wind is known.
    if (windValue.isNaN()) return 0f
    val v = windValue
    return GrassMath.clampValue(v, 1.5f)
  }

  private fun createGrassItem(child: DisplayObject): GrassItem {
    val item = GrassItem(child)
    item.setName(child.name)
    // Each item gets a random offset from 4 up to 12.
    item.setOffset(4 + Random2.nextFloat() * 8)
    item.setScale(0.9f)
    return item
  }

  private fun disposeGrassItems() {
    for (i in grassItems.indices) {
      val gi = grassItems[i]
      gi.dispose()
    }
    // Clearing after disposal lets a later content attach collect into an empty list.
    grassItems.clear()
  }

  private fun getWindLevel(): Float {
    return windLevel
  }

  private fun layoutContainer() {
    val view = view
    container.x = 0f
    // The container's top-left is placed at x 0 and at the land height.
    container.y = view.landHeight.toFloat()
  }

  private fun updateGrassItems() {
    val play = isPlay()
    val ct = stage.tempColorTransform
    // stage.tempColorTransform is a shared scratch object, filled and applied to every item within
    // this one call.
    context.findColorTransform(ct, 10f)
    for (i in grassItems.indices) {
      val grassItem = grassItems[i]
      grassItem.setPlay(play)
      // When paused, items are stopped as well as flagged as not playing.
      if (!play) grassItem.stop()
      grassItem.setWindLevel(windLevel)
      DisplayUtil.applyColorTransform(grassItem.getDisplay(), ct)
    }
  }

  private fun update() {
    windLevel = computeWindValue()
    updateGrassItems()
  }

  private fun updateLight() {
    val ct = stage.tempColorTransform
    context.findColorTransform(ct, 10f)
    for (i in grassItems.indices) {
      val grassItem = grassItems[i]
      DisplayUtil.applyColorTransform(grassItem.getDisplay(), ct)
    }
  }

  override fun doAttach() {
    windSource.setContext(context)
    // windSource is disposed only in doDispose, so a detach followed by a reattach reuses the same
    // model.
    windSource.onChange.add(windListener)
    windSource.setPlay(isPlay())
    super.doAttach()
    reflectParallax()
  }

  override fun doContentAttach() {
    collectGrassItems()
    update()
    layout()
  }

  override fun doContentDetach() {
    disposeGrassItems()
    pendingItems.clear()
  }

  override fun doDetach() {
    windSource.onChange.remove(windListener)
    super.doDetach()
  }

  override fun doDispose() {
    super.doDispose()
    windSource.dispose()
  }

  override fun doLandscapeContextChange(delta: ChangeFlags) {
    super.doLandscapeContextChange(delta)
    // A weather or full change runs the full update and returns, and that update already applies
    // the light color.
    if (delta.allChanged || delta.weatherChanged) {
      update()
      return
    }
    if (delta.lightChanged) {
      updateLight()
    }
  }

  override fun doLayout() {
    // Layout is skipped until content has made a container.
    if (!hasContainer) {
      return
    }
    layoutContainer()
  }

  override fun doPlay(play: Boolean) {
    super.doPlay(play)
    for (i in grassItems.indices) {
      grassItems[i].setPlay(play)
    }
    windSource.setPlay(play)
  }

  override fun doReflectParallax() {
    val v = view.getPanOffset(parallaxDistance)
    // Throws when the part has no display object; this must not run before one exists.
    val dob = dob ?: error("Required value was null.")
    dob.setX(v.x)
    dob.setY(v.y)
  }

  fun setLightLevel(v: Float) {
    lightLevel = v
  }

  companion object {
  }

  init {
    // The default parallax distance is 100.
    parallaxDistance = 100f
  }
}
