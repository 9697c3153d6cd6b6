/*
 * Shows a holiday icon, with a day count, around December 24th, or December 31st for CIS
 * locations. The constructor and both moment-model listeners run updateHolidayState. That method
 * measures the distance to this year's holiday date and dispatches BadgeChangedEvent when the
 * active state flips, and isActive reports that state.
 */
package app.badges

import app.menu.TextField
import app.menu.TextFieldFactory
import app.model.AppWindow
import time.TimeUtils
import app.weather.landscape.WeatherStage
import java.util.Calendar
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.DropShadow
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.model.location.moment.MomentModelDelta

class HolidayBadge(private val win: AppWindow) : Badge() {
    private val icon: TextureBitmap
    private val label: TextField
    private var holiday: Boolean = false

    private val targetHeight: Float

    private val dayChangeListener =
        EventListener<DeltaEvent> {
            updateHolidayState()
        }
    /**
     * Runs only for deltas flagged all, whereas the listener above runs on every change.
     */
    private val moonChangeListener =
        EventListener<DeltaEvent> {
            if (((it as DeltaEvent).value as MomentModelDelta).all) {
                updateHolidayState()
            }
        }

    init {
        val atlas = checkNotNull(WeatherStage.getInstance().uiAtlas)

        icon = TextureBitmap(atlas.getRegion("holy"))
        addChild(icon)

        val skinRegistry = WeatherStage.getInstance().uiManager.getRequiredController()
        label = TextFieldFactory.create(skinRegistry.mediumFontStyle)
        label.setText("?")
        label.alignment = 0
        val color = DropShadow(color = 0x888888, alpha = 0.8f)
        color.offsetY = 2f
        color.offsetX = 2f
        label.setColorTransform(color)
        addChild(label)
        // The icon is scaled so that 80% of its height equals 89% of the label height. For
        // example, a label 30 high and an icon 100 high give a target of 26.7 and a scale of about
        // 0.33.
        targetHeight = label.getHeight() * 0.89f
        val scale = targetHeight / (icon.getHeight() * 0.8f)
        icon.setScaleX(scale)
        icon.setScaleY(scale)

        win.glModel.momentModel.onChange.add(moonChangeListener)
        win.glModel.momentModel.onChange.add(dayChangeListener)
        updateHolidayState()
    }

    override fun doDispose() {
        win.glModel.momentModel.onChange.remove(dayChangeListener)
        win.glModel.momentModel.onChange.remove(moonChangeListener)
        super.doDispose()
    }

    override fun doLayout() {
        icon.setX(0f)
        icon.setY(0f)

        // The label is centred at 45% of the icon width and raised by 20% of the icon height. The
        // badge size counts only the icon.
        label.setX(icon.getWidth() * 0.45f - label.getWidth() / 2)
        label.setY(-icon.getHeight() * 0.2f)

        setSize(icon.getWidth(), icon.getHeight())
    }

    override fun isActive(): Boolean {
        return holiday
    }

    private fun updateHolidayState() {
        val model = win.glModel.momentModel
        val timeZone = model.moment.timeZone
        val todayMoment = TimeUtils.getLocalTime(timeZone)

        // December 24th, or December 31st for CIS locations
        val c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
        c.clear()
        // Starting from today's local time keeps the current year, so the holiday date is this
        // year's, never next year's (last year's for CIS locations on January 1st).
        c.setTimeInMillis(TimeUtils.getLocalTime(timeZone))
        // Must be read before the month and day are overwritten below.
        val isNewYearDay = c.get(Calendar.DAY_OF_YEAR) == 1
        // Calendar months start at zero, so 11 is December.
        c.set(Calendar.MONTH, 11)
        c.set(Calendar.DAY_OF_MONTH, 24)
        if (model.location.requireInfo().isCis) {
            c.set(Calendar.MONTH, 11)
            c.set(Calendar.DAY_OF_MONTH, 31)
            if (isNewYearDay) c.add(Calendar.YEAR, -1)
        }
        val time = c.getTimeInMillis()

        val daysTillHoliday = TimeUtils.getDaysBetween(time, todayMoment)
        val wasHoliday = holiday
        // Active while daysTillHoliday is from -1 to 7 inclusive, but the number shows only from 1
        // to 7. For example, 3 shows the icon and "3", 0 shows the icon alone, and 8 hides both.
        holiday = daysTillHoliday >= -1 && daysTillHoliday <= 7
        icon.setVisible(holiday)
        val labelVisible = 1L <= daysTillHoliday && daysTillHoliday < 8
        label.setVisible(labelVisible)
        if(labelVisible) {
            label.setText(daysTillHoliday.toString())
        }
        invalidate()
        // The bar shows or hides the badge when the day comes or goes on a running screen.
        if (holiday != wasHoliday) onBadgeChange.dispatch(BadgeChangedEvent(this))
    }

    companion object {
    }
}
