/*
 * Callable that opens the alarm list screen from the main activity's context.
 */
package yo.app

import android.content.Intent
import yo.host.ui.alarm.AlarmListActivity

internal class OpenAlarmListAction(private val activity: MainActivity2) : () -> Unit {
    override fun invoke() {
        val intent = Intent(activity.context, AlarmListActivity::class.java)
        // If an alarm list screen is already in the task, the screens above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.context.startActivity(intent)
    }
}
