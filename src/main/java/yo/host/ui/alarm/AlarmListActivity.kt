/*
 * Every change follows one path: it writes to the alarm store through the content resolver, asks
 * AlarmStateManager to set up or delete the alarm's instances, and then calls reload. Reload
 * copies the store into the activity's list, which the inner adapter reads to build each row. Rows
 * call back into setAlarmEnabled and deleteAlarm, and the time picker calls addAlarm. Because
 * onResume also reloads, alarms changed elsewhere show up when the screen returns.
 */
package yo.host.ui.alarm

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import deskclock.Alarm
import i18n.Strings
import java.util.Calendar
import yo.alarm.lib.AlarmStateManager
import yo.app.R

/**
 * The alarm clock's screen: the alarms listed by their time; an alarm is added with a time
 * picker, switched on or off, or deleted. Each change sets up the alarm's next instance.
 */
class AlarmListActivity : AppCompatActivity() {
    /**
     * The adapter reads this list, and reload refills it in place, so a row's position is only
     * good until the next reload.
     */
    private val alarms = ArrayList<Alarm>()
    private lateinit var adapter: AlarmAdapter
    private lateinit var emptyView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alarm_list_activity)
        title = Strings.translate("Alarm Clock")
        adapter = AlarmAdapter()
        val list: ListView = findViewById(R.id.alarm_list)
        list.adapter = adapter
        emptyView = findViewById(R.id.alarm_list_empty)
        emptyView.text = Strings.translate("No alarms")
        val addButton: Button = findViewById(R.id.alarm_add)
        addButton.text = Strings.translate("Add alarm")
        addButton.setOnClickListener { showTimePicker() }
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    private fun reload() {
        alarms.clear()
        alarms.addAll(Alarm.getAlarms(contentResolver))
        // The "No alarms" text appears only while the store returns no alarms.
        emptyView.visibility = if (alarms.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
    }

    private fun showTimePicker() {
        val now = Calendar.getInstance()
        val dialog = TimePickerDialog(
            this,
            { _, hour, minutes -> addAlarm(hour, minutes) },
            now.get(Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(this)
        )
        dialog.show()
    }

    fun addAlarm(hour: Int, minutes: Int): Alarm {
        // The alarm returned by the store, not the one built here, is set up and returned.
        val alarm = Alarm.addAlarm(contentResolver, Alarm(hour, minutes))
        AlarmStateManager.setupAlarmInstance(this, alarm)
        reload()
        return alarm
    }

    fun setAlarmEnabled(alarm: Alarm, enabled: Boolean) {
        // Returns early when nothing changes, so the store is not written and the instance is not
        // set up again.
        if (alarm.enabled == enabled) {
            return
        }
        alarm.enabled = enabled
        Alarm.updateAlarm(contentResolver, alarm)
        AlarmStateManager.setupAlarmInstance(this, alarm)
        reload()
    }

    fun deleteAlarm(alarm: Alarm) {
        // Instances are cleared by the alarm's id before the alarm itself is deleted from the
        // store.
        AlarmStateManager.deleteInstances(this, alarm.id)
        Alarm.deleteAlarm(contentResolver, alarm.id)
        reload()
    }

    private inner class AlarmAdapter : BaseAdapter() {
        override fun getCount(): Int = alarms.size

        override fun getItem(position: Int): Alarm = alarms[position]

        override fun getItemId(position: Int): Long = alarms[position].id

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused, so every view in it is rebound below.
            val view = convertView ?: layoutInflater.inflate(R.layout.alarm_list_item, parent, false)
            val alarm = getItem(position)
            // Only the hour and minute are set on today's calendar. For 7 and 30, the format gives
            // 7:30 AM or 07:30, depending on the device's 12 or 24 hour setting.
            val time = Calendar.getInstance()
            time.set(Calendar.HOUR_OF_DAY, alarm.hour)
            time.set(Calendar.MINUTE, alarm.minutes)
            val timeView: TextView = view.findViewById(R.id.alarm_time)
            timeView.text = DateFormat.getTimeFormat(this@AlarmListActivity).format(time.time)
            val labelView: TextView = view.findViewById(R.id.alarm_label)
            labelView.text = alarm.label
            val enabledView: CompoundButton = view.findViewById(R.id.alarm_enabled)
            // The old listener belongs to whichever alarm last used this row. It is removed first,
            // so setting isChecked does not call setAlarmEnabled for that alarm.
            enabledView.setOnCheckedChangeListener(null)
            enabledView.isChecked = alarm.enabled
            enabledView.setOnCheckedChangeListener { _, checked -> setAlarmEnabled(alarm, checked) }
            val deleteView: View = view.findViewById(R.id.alarm_delete)
            deleteView.contentDescription = Strings.translate("Delete")
            deleteView.setOnClickListener { deleteAlarm(alarm) }
            return view
        }
    }

    companion object {
        /**
         * Opens the list from the main window's menu.
         */
        @JvmStatic
        fun open(activity: Activity) {
            start(activity)
        }

        /**
         * Opens the list, reusing one that already stands in the task.
         */
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, AlarmListActivity::class.java)
            // If the list is already in the task, the activities above it are closed.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
        }
    }
}
