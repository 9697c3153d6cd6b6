package alarms;

import android.net.Uri;

/**
 * The alarms of the device's clock app, as its content provider names them. The clock widget
 * watches them to show the next alarm.
 */
public final class AlarmsProvider {
    private AlarmsProvider() {
    }

    public static final class Alarms {
        public static final Uri CONTENT_URI = Uri.parse("content://com.android.deskclock/alarm");

        private Alarms() {
        }
    }
}
