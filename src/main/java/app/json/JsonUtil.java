package app.json;

import org.json.JSONException;
import org.json.JSONObject;

import core.Logger;

public abstract class JsonUtil {
    /**
     * A null object gives null, not the text "null".
     */
    public static String toJsonString(JSONObject jSONObject) {
        if (jSONObject == null) {
            return null;
        }
        return jSONObject.toString();
    }

    public static String getString(JSONObject jSONObject, String str) {
        return getStringOrDefault(jSONObject, str, null);
    }

    /**
     * str2 is returned for a null object, an absent key or a failed read; only the failed read is
     * logged.
     */
    public static String getStringOrDefault(JSONObject jSONObject, String str, String str2) {
        if (jSONObject == null) {
            return str2;
        }
        if (!jSONObject.has(str)) {
            return str2;
        }
        try {
            return jSONObject.getString(str);
        } catch (JSONException e) {
            Logger.logError(e);
            return str2;
        }
    }
}
