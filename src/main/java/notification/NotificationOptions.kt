/*
 * Holds the notification settings as a singleton options node named "notification", with three
 * child nodes for temperature, temperature leap and rain. Each boolean setting is an observable
 * delegate that passes the property, its old value and its new value to invalidateOnChange on
 * every assignment, including the assignments made while reading JSON. doReadJson fills the fields
 * from a JSON object and falls back to a default for each missing key. doWriteJson puts the values
 * back under the same keys, so the key strings in both methods must stay in step. The theme is not
 * copied straight from the JSON but goes through parseTheme, which applies device and API-level
 * rules.
 */
package notification

import android.os.Build
import config.AppFlags
import app.bridge.BuildFlags
import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.OptionsNode

object NotificationOptions : OptionsNode("notification") {
  @JvmStatic
  var isOngoingNotificationEnabled: Boolean by Delegates.observable(true) { property, oldValue, newValue ->
    invalidateOnChange(property, oldValue, newValue)
  }

  @JvmStatic
  var isOnLockScreenEnabled: Boolean by Delegates.observable(true) { property, oldValue, newValue ->
    invalidateOnChange(property, oldValue, newValue)
  }

  @JvmStatic
  var isForecastEnabled: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
    invalidateOnChange(property, oldValue, newValue)
  }

  @JvmStatic
  var isOngoingNotificationSystemBlocked: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
    invalidateOnChange(property, oldValue, newValue)
  }

  @JvmStatic
  var isLandscapeNotificationsEnabled: Boolean by Delegates.observable(true) { property, oldValue, newValue ->
    invalidateOnChange(property, oldValue, newValue)
  }

  /**
   * A plain field rather than an observable delegate, so changing it never calls
   * invalidateOnChange.
   */
  @JvmField
  var theme: String = "default"

  @JvmField
  val temperatureOptions = TemperatureOptions()
  @JvmField
  val temperatureLeapOptions = TemperatureLeapOptions()
  @JvmField
  val rainOptions = RainOptions()

  /**
   * Runs after the three child vals above are initialized, because Kotlin runs property
   * initializers and init blocks in declaration order; moving this block above them would pass
   * null children to addChild.
   */
  init {
    addChild(temperatureOptions)
    addChild(temperatureLeapOptions)
    addChild(rainOptions)
  }

  /**
   * Parsed as (isFree && isTrial) || ONE_PACK, because && binds tighter than ||; for example, a
   * free license that is not a trial, without ONE_PACK, gives false.
   */
  private val isForecastAllowed: Boolean
    get() {
      val licenseManager = YoModel.licenseManager
      return licenseManager.isFree && licenseManager.isTrial || AppFlags.ONE_PACK
    }

  override fun doReadJson(json: JsonObject?) {
    this.isOngoingNotificationEnabled = JsonUtil.getBoolean(json, "enable", true)
    this.isOnLockScreenEnabled = JsonUtil.getBoolean(json, "enableOnLockScreen", true)
    // The default here depends on the license, so a JSON object without "enableForecast" turns the
    // forecast on only when isForecastAllowed is true.
    this.isForecastEnabled = JsonUtil.getBoolean(json, "enableForecast", isForecastAllowed)
    this.isOngoingNotificationSystemBlocked = JsonUtil.getBoolean(json, "systemBlocked", false)
    this.isLandscapeNotificationsEnabled = JsonUtil.getBoolean(json, "enableLandscapeNotifications", true)

    theme = parseTheme(json)
  }

  override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
    JsonUtil.setBooleanWithDefault(parent, "enable", isOngoingNotificationEnabled, true)
    JsonUtil.setBooleanWithDefault(parent, "enableOnLockScreen", isOnLockScreenEnabled, true)
    JsonUtil.setBoolean(parent, "enableForecast", isForecastEnabled)
    JsonUtil.setBoolean(parent, "systemBlocked", isOngoingNotificationSystemBlocked)
    JsonUtil.setBooleanWithDefault(parent, "enableLandscapeNotifications", isLandscapeNotificationsEnabled, true)
    JsonUtil.setString(parent, "theme", theme)
  }

  fun parseTheme(json: JsonObject?): String {
    var theme = JsonUtil.getString(json, "theme", "default")
    // Matches any manufacturer whose lower-cased name contains "huawei", but excludes models whose
    // name contains "Nexus" or a capital "Y" anywhere.
    val isHuawei = Build.MANUFACTURER.lowercase().contains("huawei".lowercase()) &&
      !Build.MODEL.contains("Nexus") && !Build.MODEL.contains("Y")
    val slowDevice =
      Build.MANUFACTURER.lowercase().let { s ->
        s.contains("letv") ||
          s.contains("coolpad") ||
          s.contains("asus") ||
          s.contains("lemobile") ||
          s.contains("nubia")
      }

    // On these devices (and flagged builds before API 28) a missing theme falls back to "day"
    val isTooSlow = (BuildFlags.DEBUG && Build.VERSION.SDK_INT < 28) || isHuawei || slowDevice
    if (isTooSlow && theme == null) {
      theme = "day"
    }
    // On API 29 and above this overrides both the stored theme and the "day" fallback, so on those
    // versions the method always returns "default".
    if (Build.VERSION.SDK_INT >= 29) {
      theme = "default"
    }
    return theme ?: "default"
  }

  class RainOptions : OptionsNode("rain") {
    var isEnabled: Boolean by Delegates.observable(true) { property, oldValue, newValue ->
      invalidateOnChange(property, oldValue, newValue)
    }

    /**
     * Rain and temperature leap use the key "enabled" while TemperatureOptions uses "enable"; each
     * class must use the same key for reading and writing, or stored values will not survive a
     * write and a later read.
     */
    override fun doReadJson(json: JsonObject?) {
      this.isEnabled = JsonUtil.getBoolean(json, "enabled", true)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
      JsonUtil.setBooleanWithDefault(parent, "enabled", isEnabled, true)
    }

    companion object {
    }
  }

  class TemperatureOptions : OptionsNode("temperature") {
    var isEnabled: Boolean by Delegates.observable(true) { property, oldValue, newValue ->
      invalidateOnChange(property, oldValue, newValue)
    }

    override fun doReadJson(json: JsonObject?) {
      this.isEnabled = JsonUtil.getBoolean(json, "enable", true)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
      JsonUtil.setBooleanWithDefault(parent, "enable", isEnabled, true)
    }

    companion object {
    }
  }

  class TemperatureLeapOptions : OptionsNode("temperature_leap") {
    var isEnabled: Boolean by Delegates.observable(true) { property, oldValue, newValue ->
      invalidateOnChange(property, oldValue, newValue)
    }

    override fun doReadJson(json: JsonObject?) {
      this.isEnabled = JsonUtil.getBoolean(json, "enabled", true)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
      JsonUtil.setBooleanWithDefault(parent, "enabled", isEnabled, true)
    }

    companion object {
    }
  }
}
