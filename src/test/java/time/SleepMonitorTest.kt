/*
 * Checks that a SleepMonitor reports the state of the most recent sleep or wake event as a
 * Moment's local time changes, and that it dispatches one event for each change of state. Event
 * times are hours of the day, so 0.5 is 00:30 and 8 is 08:00.
 */
package time

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment
import timing.SleepEvent

@RunWith(RobolectricTestRunner::class)
class SleepMonitorTest {
    private val hour = 3600000L

    @Test
    fun stateFollowsTheScheduleAcrossMidnight() {
        val moment = Moment()
        val day = TimeUtils.startOfDay(TimeUtils.localNow(0f))
        moment.setLocalTime(day + 23 * hour)
        val monitor = SleepMonitor(moment)
        val seen = ArrayList<String>()
        // The listener is added before setEvents, so the first "wake" it records comes from
        // setting the events, before any apply().
        monitor.dispatcher.add(EventListener { seen.add(it!!.name) })
        monitor.setEvents(listOf(SleepEvent(0.5f, "sleep"), SleepEvent(8f, "wake")))
        // At 23:00 the resident is still up from the morning's wake.
        assertEquals("wake", monitor.state)

        // 03:00 lies after the 00:30 sleep and before the 08:00 wake.
        moment.setLocalTime(day + 3 * hour)
        moment.apply()
        assertEquals("sleep", monitor.state)

        // 05:00 is still inside the sleep span, so it adds no event; 09:00 passes the 08:00 wake.
        // That is why seen holds three names and not four.
        moment.setLocalTime(day + 5 * hour)
        moment.apply()
        moment.setLocalTime(day + 9 * hour)
        moment.apply()
        assertEquals("wake", monitor.state)
        assertEquals(listOf("wake", "sleep", "wake"), seen)
        monitor.dispose()
    }
}
