/*
 * Location suggestion provider that returns no cursor on TV builds and otherwise runs the base
 * provider's server search unchanged.
 */
package yo.host.ui.location.organizer;

import core.Logger;
import app.bridge.BuildFlags;

import android.database.Cursor;
import android.net.Uri;

public class GlobalLocationSuggestionProvider extends LocationSuggestionProvider {
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Logger.debug("GlobalLocationSuggestionProvider.query(), DeviceProfile.isTv=" + BuildFlags.isTv);
		if (BuildFlags.isTv) {
			return null;
		}
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
