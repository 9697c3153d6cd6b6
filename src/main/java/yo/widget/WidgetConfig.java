package yo.widget;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonUtils;

/**
 * The appearance that the app's widgets share (theme, background colour and alpha, text colour,
 * weather icon set, rounded corners, bold font, controls) and the entry of each placed widget.
 * The configuration screen edits a clone() and copies the result back; save() keeps it in the
 * app's preferences, load() reads it back.
 */
public class WidgetConfig implements Cloneable {
    /** Widget themes; id is what the theme pickers keep in their views' tags. */
    public enum ThemeType {
        THEME_CUSTOM(0), THEME_DARK(1), THEME_DARK_COLOR(2), THEME_LIGHT(3), THEME_DEVICE(4);

        public final int id;

        ThemeType(int id) {
            this.id = id;
        }

        static ThemeType byId(int id) {
            for (ThemeType type : values()) {
                if (type.id == id) return type;
            }
            return THEME_DARK;
        }
    }

    private static final String PREFS = "widget_config";
    private static final String KEY = "config";

    public ThemeType theme = ThemeType.THEME_DARK;
    public int backgroundColor = -16639698;
    public int textColor = -1;
    public boolean roundedCorners;
    public boolean boldFont;
    public boolean showControls = true;
    private float backgroundAlpha = 0.4f;
    /** Weather icon set: "shape", "color" or "colorBright". */
    private String iconKey = "shape";
    private List<WidgetEntry> entries = new ArrayList<>();

    public float getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(float alpha) {
        backgroundAlpha = Math.max(0f, Math.min(1f, alpha));
    }

    /** The background alpha, as the theme presets name it. */
    public void setOpacity(float opacity) {
        setBackgroundAlpha(opacity);
    }

    public String getIconKey() {
        return iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    /** The icon set, as the theme presets name it. */
    public void setIconSet(String iconKey) {
        setIconKey(iconKey);
    }

    /** The icon set that the widgets draw their weather icons in. */
    public String getIconStyle(Context context) {
        return iconKey;
    }

    /** The entry of the widget, null when the widget has none (as the controllers name it). */
    public WidgetEntry findEntry(int widgetId) {
        return getWidgetEntry(widgetId);
    }

    /** The entry of the widget, null when the widget has none. */
    public WidgetEntry getWidgetEntry(int widgetId) {
        for (WidgetEntry entry : entries) {
            if (entry.widgetId == widgetId) return entry;
        }
        return null;
    }

    /** Adds the entry, replacing the one of the same widget id. */
    public void addWidgetEntry(WidgetEntry entry) {
        removeWidgetEntry(entry.widgetId);
        entries.add(entry);
    }

    public void removeWidgetEntry(int widgetId) {
        entries.remove(getWidgetEntry(widgetId));
    }

    public List<WidgetEntry> getWidgetEntries() {
        return new ArrayList<>(entries);
    }

    /** A copy whose entries are copies too, so editing it leaves this config as it is. */
    @Override
    public Object clone() {
        try {
            WidgetConfig copy = (WidgetConfig) super.clone();
            copy.entries = new ArrayList<>();
            for (WidgetEntry entry : entries) {
                copy.entries.add(entry.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public void save(Context context) {
        prefs(context).edit().putString(KEY, toJson().toString()).apply();
    }

    /** The saved config, or the defaults when none was saved or it can't be read. */
    public static WidgetConfig load(Context context) {
        WidgetConfig config = new WidgetConfig();
        String text = prefs(context).getString(KEY, null);
        if (text == null) return config;
        try {
            JSONObject json = new JSONObject(text);
            config.theme = ThemeType.byId(json.optInt("theme", config.theme.id));
            config.backgroundColor = json.optInt("backgroundColor", config.backgroundColor);
            config.textColor = json.optInt("textColor", config.textColor);
            config.roundedCorners = json.optBoolean("roundedCorners");
            config.boldFont = json.optBoolean("boldFont");
            config.showControls = json.optBoolean("showControls", true);
            config.backgroundAlpha = (float) json.optDouble("backgroundAlpha", config.backgroundAlpha);
            config.iconKey = json.optString("iconKey", config.iconKey);
            JSONArray items = json.optJSONArray("entries");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                WidgetEntry entry = new WidgetEntry(item.getInt("widgetId"), item.getInt("type"), item.getString("locationId"));
                entry.setShowControls(item.optBoolean("showControls", true));
                config.entries.add(entry);
            }
        } catch (JSONException e) {
            return new WidgetConfig();
        }
        return config;
    }

    private JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("theme", theme.id);
            json.put("backgroundColor", backgroundColor);
            json.put("textColor", textColor);
            json.put("roundedCorners", roundedCorners);
            json.put("boldFont", boldFont);
            json.put("showControls", showControls);
            json.put("backgroundAlpha", (double) backgroundAlpha);
            json.put("iconKey", iconKey);
            JSONArray items = new JSONArray();
            for (WidgetEntry entry : entries) {
                JSONObject item = new JSONObject();
                item.put("widgetId", entry.widgetId);
                item.put("type", entry.type);
                item.put("locationId", entry.locationId);
                item.put("showControls", entry.isShowControls());
                items.put(item);
            }
            json.put("entries", items);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the fields that writeJson wrote, as the options tree keeps them; a missing key (or a
     * null json) gives the default.
     */
    public void readJson(JsonObject json) {
        WidgetConfig defaults = new WidgetConfig();
        theme = ThemeType.byId(JsonUtils.getInt(json, "theme", defaults.theme.id));
        backgroundColor = JsonUtils.getInt(json, "backgroundColor", defaults.backgroundColor);
        textColor = JsonUtils.getInt(json, "textColor", defaults.textColor);
        roundedCorners = JsonUtils.getBoolean(json, "roundedCorners", defaults.roundedCorners);
        boldFont = JsonUtils.getBoolean(json, "boldFont", defaults.boldFont);
        showControls = JsonUtils.getBoolean(json, "showControls", defaults.showControls);
        setBackgroundAlpha(JsonUtils.getFloat(json, "backgroundAlpha", defaults.backgroundAlpha));
        iconKey = JsonUtils.getString(json, "iconKey", defaults.iconKey);
        entries.clear();
        JsonArray items = JsonUtils.getJsonArray(json, "entries");
        if (items == null) return;
        for (JsonElement element : items) {
            if (!(element instanceof JsonObject)) continue;
            JsonObject item = (JsonObject) element;
            WidgetEntry entry = new WidgetEntry(JsonUtils.getInt(item, "widgetId", 0),
                    JsonUtils.getInt(item, "type", 0), JsonUtils.getString(item, "locationId", null));
            entry.setShowControls(JsonUtils.getBoolean(item, "showControls", true));
            entries.add(entry);
        }
    }

    /**
     * Writes the fields into the options node's map, under the same keys as save().
     */
    public void writeJson(Map<String, JsonElement> parent) {
        JsonUtils.putInt(parent, "theme", theme.id);
        JsonUtils.putInt(parent, "backgroundColor", backgroundColor);
        JsonUtils.putInt(parent, "textColor", textColor);
        JsonUtils.putBoolean(parent, "roundedCorners", roundedCorners);
        JsonUtils.putBoolean(parent, "boldFont", boldFont);
        JsonUtils.putBoolean(parent, "showControls", showControls);
        JsonUtils.putFloat(parent, "backgroundAlpha", backgroundAlpha);
        JsonUtils.put(parent, "iconKey", iconKey);
        List<JsonElement> items = new ArrayList<>();
        for (WidgetEntry entry : entries) {
            Map<String, JsonElement> item = new LinkedHashMap<>();
            JsonUtils.putInt(item, "widgetId", entry.widgetId);
            JsonUtils.putInt(item, "type", entry.type);
            JsonUtils.put(item, "locationId", entry.locationId);
            JsonUtils.putBoolean(item, "showControls", entry.isShowControls());
            items.add(new JsonObject(item));
        }
        JsonUtils.putElement(parent, "entries", new JsonArray(items));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
