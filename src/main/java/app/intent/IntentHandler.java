/*
 * Abstract base whose subclasses implement handleIntent to act on an Android Intent.
 */
package app.intent;

import android.content.Intent;

public abstract class IntentHandler {

    public abstract void handleIntent(Intent intent);
}
