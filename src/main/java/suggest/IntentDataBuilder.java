package suggest;

import org.json.JSONObject;

/**
 * Builds the intent data of a location suggestion: the server's JSON entry as text, which the
 * app's intent parser reads back (it takes "geoname_id" from it).
 */
public final class IntentDataBuilder {
    private IntentDataBuilder() {
    }

    public static String buildIntentData(JSONObject entry) {
        return entry.toString();
    }
}
