/*
 * Checks that the options JSON carries the notification flags and that reading it puts them back.
 * HostOptions is built only after the application context is attached and the main thread is
 * registered. The flags live on the shared NotificationOptions object, so the options object only
 * copies that state into its document and back out of it.
 */
package options

import core.AppContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import notification.NotificationOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.registerMainThread

@RunWith(RobolectricTestRunner::class)
class HostOptionsTest {
    @Test
    fun theNotificationSettingsAreKeptInTheOptionsDocument() {
        AppContext.attach(RuntimeEnvironment.getApplication())
        registerMainThread()
        val options = HostOptions()
        NotificationOptions.isOngoingNotificationEnabled = false
        NotificationOptions.temperatureOptions.isEnabled = false
        // toString gives the JSON text, whose "notification" object holds "enable" for the ongoing
        // notification and a nested "temperature" object with its own "enable".
        val text = options.toString()

        val notification = Json.parseToJsonElement(text).jsonObject.getValue("notification").jsonObject
        assertFalse(notification.getValue("enable").jsonPrimitive.boolean)
        assertFalse(notification.getValue("temperature").jsonObject.getValue("enable").jsonPrimitive.boolean)

        // read back after the settings changed: the document's values come back
        NotificationOptions.isOngoingNotificationEnabled = true
        NotificationOptions.temperatureOptions.isEnabled = true
        options.readJson(Json.parseToJsonElement(text) as JsonObject)
        assertEquals(false, NotificationOptions.isOngoingNotificationEnabled)
        assertEquals(false, NotificationOptions.temperatureOptions.isEnabled)
    }
}
