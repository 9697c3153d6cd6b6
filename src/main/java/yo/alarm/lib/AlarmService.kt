/*
 * Keeps an alarm ringing as a foreground service. startAlarm passes the instance id under "_id",
 * and onStartCommand reads the instance back through the content resolver, posts the ringing
 * notification, plays the alarm sound and opens the host activity. The notification's snooze and
 * dismiss actions are broadcasts to AlarmStateManager, whose state changes call stopAlarm, which
 * stops the service and broadcasts the done action. The companion's running flag is shared between
 * the service and its static callers: onStartCommand sets it, and both onDestroy and stopAlarm
 * clear it.
 */
package yo.alarm.lib

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.device.getActivityPendingIntent
import app.device.getBroadcastPendingIntent
import calendar.CalendarEvent
import clock.ClockConfig
import i18n.Strings
import yo.host.ui.alarm.AlarmListActivity

/**
 * The alarm clock's service: runs while an alarm rings. It shows the ringing alarm's
 * notification (with snooze and dismiss), plays the alarm sound and opens the host's main
 * activity over the lock screen with [ACTION_ALARM_TRIGGERED] and the instance id in "_id". When
 * the alarm is snoozed or dismissed it stops, and [ALARM_DONE_ACTION] tells the main screen why
 * ("reason"). debug turns on its extra log.
 */
class AlarmService : Service() {
    /**
     * The tone now playing, kept so that onDestroy and a second startRinging can stop it; null
     * when the device has no alarm sound.
     */
    private var ringtone: Ringtone? = null

    /**
     * A bind request gets no binder, so the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra falls back to -1, which then goes to query like any
        // other id.
        val id = intent?.getLongExtra(INSTANCE_ID_EXTRA, -1) ?: -1
        val instance = CalendarEvent.query(contentResolver, id)
        log("onStartCommand: $instance")
        // startForeground is still called before stopping, because a service launched through
        // startForegroundService must enter the foreground even when it has nothing to ring; the
        // empty notification serves only that purpose.
        if (instance == null) {
            startForeground(NOTIFICATION_ID, createEmptyNotification())
            stopSelf()
            // The system does not recreate the service with a null intent after killing it.
            return START_NOT_STICKY
        }
        // Set before the notification goes up, so isRunning reads true while the alarm shows.
        running = true
        startForeground(NOTIFICATION_ID, createNotification(instance))
        startRinging()
        // Null when the host set no main activity class; the notification's own intent then falls
        // back to AlarmListActivity.
        val activity = createAlarmActivityIntent(this, instance)
        if (activity != null) {
            // The intent carries FLAG_ACTIVITY_NEW_TASK, which starting an activity from a service
            // context requires.
            startActivity(activity)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        log("onDestroy")
        // Cleared here as well as in stopAlarm, so a stop made by the system also resets the flag.
        running = false
        ringtone?.stop()
        ringtone = null
        super.onDestroy()
    }

    /**
     * The device's alarm sound, where the device has one.
     */
    private fun startRinging() {
        // With no alarm sound set, or no tone for its uri, the alarm only shows its notification
        // and activity.
        val uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM) ?: return
        val tone = RingtoneManager.getRingtone(this, uri) ?: return
        // Stops a tone from an earlier start first; without this it would keep playing with no
        // reference left to stop it.
        ringtone?.stop()
        tone.play()
        ringtone = tone
    }

    private fun ensureChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Once the channel is created it is never rebuilt, so its
        // translated name is the one in effect at creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(CHANNEL_ID, Strings.translate("Alarm Clock"), NotificationManager.IMPORTANCE_HIGH)
            manager.createNotificationChannel(channel)
        }
    }

    private fun createEmptyNotification(): Notification {
        ensureChannel()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .build()
    }

    private fun createNotification(instance: CalendarEvent): Notification {
        ensureChannel()
        // The instance id is narrowed to an Int request code (Long.toInt keeps the low 32 bits),
        // so each instance gets its own pending intents; for example, id 5 gives code 5.
        val code = instance.id.toInt()
        val snooze = AlarmStateManager.createStateChangeIntent(this, "SNOOZE_NOTIFICATION", instance, CalendarEvent.SNOOZE_STATE)
        val dismiss = AlarmStateManager.createStateChangeIntent(this, "DISMISS_NOTIFICATION", instance, CalendarEvent.PREDISMISSED_STATE)
        // A missing host activity falls back to the alarm list, so tapping the notification always
        // opens something.
        val open = createAlarmActivityIntent(this, instance) ?: Intent(this, AlarmListActivity::class.java)
        // FLAG_UPDATE_CURRENT makes a repost for the same instance replace the extras of the
        // earlier pending intent with the same code.
        val openIntent = getActivityPendingIntent(this, code, open, PendingIntent.FLAG_UPDATE_CURRENT)
        // An empty label shows the translated "Alarm Clock" title instead.
        val title = instance.label.ifEmpty { Strings.translate("Alarm Clock") }
        // Snooze and dismiss share the request code and data uri, but their category tags differ,
        // so their intents are not filter-equal and the two pending intents stay separate. The
        // notification is ongoing, and its full-screen intent reuses the open intent.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(instance.start.time))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(openIntent)
            .setFullScreenIntent(openIntent, true)
            .addAction(0, Strings.translate("Snooze"), getBroadcastPendingIntent(this, code, snooze, PendingIntent.FLAG_UPDATE_CURRENT))
            .addAction(0, Strings.translate("Dismiss"), getBroadcastPendingIntent(this, code, dismiss, PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
    }

    companion object {
        /**
         * The action that createAlarmActivityIntent sets, by which the main activity recognises a
         * ringing alarm.
         */
        const val ACTION_ALARM_TRIGGERED = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED"
        /**
         * The broadcast from stopAlarm; its "reason" extra is, in the shown callers, "SNOOZE",
         * "DISMISS" or "DELETED".
         */
        const val ALARM_DONE_ACTION = "deskclock.ALARM_DONE"
        const val CHANNEL_ID = "alarms"
        /**
         * The same key is written by startAlarm and createAlarmActivityIntent and read back in
         * onStartCommand.
         */
        private const val INSTANCE_ID_EXTRA = "_id"
        /**
         * A fixed id, so a newly ringing alarm replaces the earlier notification rather than
         * adding a second one.
         */
        private const val NOTIFICATION_ID = 2147
        private const val TAG = "AlarmService"

        @JvmField
        var debug: Boolean = false

        /**
         * Held only in process memory and never persisted, so after the process dies it reads
         * false.
         */
        private var running = false

        private fun log(message: String) {
            if (debug) {
                Log.d(TAG, message)
            }
        }

        /**
         * True while an alarm rings.
         */
        @JvmStatic
        fun isRunning(): Boolean = running

        /**
         * The host's main activity, opened on the ringing alarm; null when the host set none.
         */
        @JvmStatic
        fun createAlarmActivityIntent(context: Context, instance: CalendarEvent): Intent? {
            val activityClass = ClockConfig.mainActivityClass ?: return null
            val intent = Intent(context, activityClass)
            intent.action = ACTION_ALARM_TRIGGERED
            intent.putExtra(INSTANCE_ID_EXTRA, instance.id)
            // FLAG_ACTIVITY_NO_USER_ACTION keeps the activity in front from treating this launch
            // as the user leaving it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            return intent
        }

        @JvmStatic
        fun startAlarm(context: Context, instance: CalendarEvent) {
            val intent = Intent(context, AlarmService::class.java)
            intent.putExtra(INSTANCE_ID_EXTRA, instance.id)
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // before that, which is why onStartCommand calls startForeground on both of its paths.
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Stops the ringing and tells the main screen that the alarm is done.
         */
        @JvmStatic
        fun stopAlarm(context: Context, reason: String) {
            // Callers snooze, dismiss or delete through this method even when nothing rings.
            // Stopping a service that is not running does nothing, but the done broadcast is still
            // sent.
            log("stopAlarm: $reason")
            context.stopService(Intent(context, AlarmService::class.java))
            // Cleared at once rather than waiting for onDestroy, so isRunning is false as soon as
            // this returns.
            running = false
            val done = Intent(ALARM_DONE_ACTION)
            // setPackage limits delivery to receivers inside this app.
            done.setPackage(context.packageName)
            done.putExtra("reason", reason)
            context.sendBroadcast(done)
        }
    }
}
