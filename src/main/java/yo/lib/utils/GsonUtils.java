/*
 * Parses JSON with a new Gson for each call. Any exception is logged and turned into null, so null
 * may mean bad input as well as a JSON null.
 */
package yo.lib.utils;

import core.Logger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class GsonUtils {
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * The TypeToken overload handles generic targets such as lists, which a plain Class cannot
     * express.
     */
    public static <T> T fromJson(String json, TypeToken<T> token) {
        try {
            return new Gson().fromJson(json, token.getType());
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }
}
