/*
 * Serves location suggestion queries through the parent provider only when the TV device profile
 * is set; otherwise query returns a null cursor. The flag is logged on every query.
 */
package yo.tv;

import android.database.Cursor;
import android.net.Uri;

import core.DeviceProfile;
import core.Logger;

import yo.host.ui.location.organizer.LocationSuggestionProvider;

public class TvLocationSuggestionProvider extends LocationSuggestionProvider {

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Logger.log("TvLocationSuggestionProvider.query(), DeviceProfile.isTv=" + (DeviceProfile.isTv ? "true" : "false"));
		if (!DeviceProfile.isTv) {
			// queries are only served on TV
			return null;
		}

		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
