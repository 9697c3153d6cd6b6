/*
 * Exposes a WidgetConfig as the "widgets" options node and hands JSON reading and writing of this
 * node to it.
 */
package notification

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.options.OptionsNode
import yo.widget.WidgetConfig

object WidgetsOptions : OptionsNode("widgets") {

    val widgetOptions = WidgetConfig()

    override fun doReadJson(json: JsonObject?) {
        widgetOptions.readJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        widgetOptions.writeJson(parent)
    }
}
