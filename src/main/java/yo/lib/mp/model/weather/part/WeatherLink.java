/*
 * Holds a weather link made of a url, a text and a short text. readJson fills all three from a
 * JSON object, and toJsonObject writes them back under the same keys.
 */
package yo.lib.mp.model.weather.part;

import java.util.LinkedHashMap;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

public final class WeatherLink {
    private String shortText;
    private String text;
    private String url;

    public final String getText() {
        return this.text;
    }

    public final String getUrl() {
        return this.url;
    }

    /**
     * Overwrites all three fields. A key missing from the object gives whatever
     * JsonUtils.getString returns for it.
     */
    public final void readJson(JsonObject jsonObject) {
        if (jsonObject == null) {
            url = null;
            text = null;
            shortText = null;
        }
        url = JsonUtils.getString(jsonObject, "url");
        text = JsonUtils.getString(jsonObject, "text");
        shortText = JsonUtils.getString(jsonObject, "shortText");
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final JsonObject toJsonObject() {
        // A LinkedHashMap keeps the output keys in the order url, text, shortText.
        LinkedHashMap<String, JsonElement> linkedHashMap = new LinkedHashMap<>();
        JsonUtils.put(linkedHashMap, "url", url);
        JsonUtils.put(linkedHashMap, "text", text);
        JsonUtils.put(linkedHashMap, "shortText", shortText);
        return new JsonObject(linkedHashMap);
    }

    @Override
    public String toString() {
        // Includes shortText, which has no getter, so it is visible when the object is logged.
        return "url=\"" + url + "\", text=\"" + text + "\", shortText=\"" + shortText + "\"";
    }
}
