package yo.lib.mp.model.landscape

import json.JsonHelper
import kotlinx.serialization.json.Json
import rs.lib.mp.json.JsonUtils

/**
 * A landscape bundled with the app, described by relaxed JSON (unquoted keys, quoted values).
 */
class NativeLandscapeDescription(private val text: String) {
    fun createInfo(): LandscapeInfo {
        val json = JsonHelper.asObject(relaxedJson.parseToJsonElement(text))
        val id = checkNotNull(JsonUtils.getString(json, "id"))
        val manifest = LandscapeManifest()
        manifest.readJson(json)
        manifest.seal()
        val info = LandscapeInfo(id)
        info.manifest = manifest
        // its files are in its folder of the assets, as a manifest load names an assets:// landscape's
        info.localPath = "landscape/" + NativeLandscapeIds.findShortId(id)
        return info
    }

    private companion object {
        val relaxedJson = Json { isLenient = true }
    }
}
