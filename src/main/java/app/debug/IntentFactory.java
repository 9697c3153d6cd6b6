/*
 * Builds explicit intents for MainActivity; the location intent adds locationId, date and time
 * string extras to the plain one.
 */
package app.debug;

import android.content.Context;
import android.content.Intent;

import yo.activity.MainActivity;

public abstract class IntentFactory {

	public static Intent createMainIntent(Context context) {
		return new Intent(context, MainActivity.class);
	}

	public static Intent createLocationIntent(Context context, String locationId, String date, String time) {
		Intent result = createMainIntent(context);
		result.putExtra("locationId", locationId);
		result.putExtra("date", date);
		result.putExtra("time", time);
		return result;
	}

}
