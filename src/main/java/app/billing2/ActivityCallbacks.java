/*
 * Adds to the data source contract two calls: one launches an action for a SKU from an activity,
 * and one hands an incoming intent back in.
 */
package app.billing2;

import android.app.Activity;
import android.content.Intent;

public interface ActivityCallbacks extends DataSource {
    void launchAction(Activity activity, int requestCode, String sku, String itemType, String message);

    void handleIntent(Intent intent);
}
