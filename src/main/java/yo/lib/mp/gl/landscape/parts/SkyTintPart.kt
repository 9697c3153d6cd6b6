/*
 * Fills a color rectangle with the sky color at full alpha, or with the fog color when the sky is
 * overcast. It listens to the context's change events only while on stage and recolors on every
 * event and when added.
 */
package yo.lib.mp.gl.landscape.parts

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorRect
import yo.lib.mp.gl.landscape.core.LandscapeView

class SkyTintPart(private val landscapeView: LandscapeView) : ColorRect() {
  private val changeListener = object : EventListener<DeltaEvent> {
    override fun onEvent(e: DeltaEvent) {
      updateColor()
    }
  }

  private fun updateColor() {
    val context = landscapeView.context
    val forecast = context.momentModel.weather
    val color: Int
    if (!forecast.sky.isOvercast()) {
      // withAlpha forces the sky color opaque, so the tint fully covers what lies beneath it.
      color = ColorUtil.withAlpha(context.skyColors.getColor(), 1f)
    } else {
      color = context.fog.color
    }
    setColor(color)
  }

  override fun doStageAdded() {
    landscapeView.context.changeEvent.add(changeListener)
    updateColor()
  }

  override fun doStageRemoved() {
    landscapeView.context.changeEvent.remove(changeListener)
  }
}
