/*
 * Shows a small set of decorative scene items on notable dates and removes them otherwise. The
 * flag shown records whether the items currently exist, and updateForDate compares it with the
 * landscape day so items are only built or disposed when the date status actually flips. Attach
 * and day or full context changes run that check, while detach tears the items down
 * unconditionally.
 */
package app.station

import decor.SceneItem
import landscape2.ChangeFlags as LandscapeContextDelta
import random.MathUtil
import yo.lib.mp.gl.landscape.core.LandscapePart

class NotableDateDecor : LandscapePart() {
    private var shown = false
    private val decorItems = ArrayList<SceneItem>()

    private fun addDecorations() {
        // The cast throws ClassCastException unless this part is attached to a StationLandscape,
        // and checkNotNull throws IllegalStateException if no projector has been set yet.
        view.landscape as StationLandscape
        checkNotNull(view.projector)
        val worldZ = vectorScale * 790

        // each item is tilted randomly by up to 10 degrees either way
        var item = createItem()
        item.setWorldZ(worldZ)
        item.screenX = vectorScale * 283.45f
        item.screenY = vectorScale * 1161.35f
        // Degrees become radians here: a roll of 5 gives PI * 5 / 180, about 0.0873.
        item.rotation = (Math.PI * MathUtil.randomBetween(-10f, 10f) / 180).toFloat()
        item.setScale(0.6f)
        addItem(item)

        item = createItem()
        item.setWorldZ(worldZ)
        item.screenX = vectorScale * 712.6f
        item.screenY = vectorScale * 1161.35f
        item.rotation = (Math.PI * MathUtil.randomBetween(-10f, 10f) / 180).toFloat()
        item.setScale(0.6f)
        addItem(item)

        item = createItem()
        item.setWorldZ(worldZ)
        item.screenX = vectorScale * 849.25f
        item.screenY = vectorScale * 1135.4f
        item.rotation = (Math.PI * MathUtil.randomBetween(-10f, 10f) / 180).toFloat()
        item.setScale(0.4f)
        addItem(item)
    }

    private fun addItem(item: SceneItem) {
        container.addChild(item)
        decorItems.add(item)
    }

    private fun createItem(): SceneItem {
        val item = SceneItem(view)
        item.isZOrderUpdateEnabled = true
        return item
    }

    /**
     * Each item is disposed before the list is emptied, so a later addDecorations starts from an
     * empty list.
     */
    private fun removeItems() {
        for (item in decorItems) {
            item.dispose()
        }
        decorItems.clear()
    }

    private fun updateForDate() {
        val context = landscape.context
        val isNotable = context.getDay().isNotableDate(1)
        // Returning when nothing changed keeps a second true result from adding a duplicate set of
        // items.
        if (shown == isNotable) return
        shown = isNotable
        if (shown) {
            addDecorations()
        } else {
            removeItems()
        }
    }

    override fun doAttach() {
        updateForDate()
    }

    override fun doDetach() {
        if (shown) {
            // Resetting the flag lets a later attach add the items again.
            shown = false
            removeItems()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Only day or full context changes can change the notable date status.
        if (!delta.allChanged && !delta.dayChanged) return
        updateForDate()
    }
}
