package intents

import android.content.Intent
import events.ActivityResult
import screen.ScreenArgs
import app.device.toMap

/** Reads what an activity returned (its data uri and extras) into an [ActivityResult]. */
object ResultExtras {
    @JvmStatic
    fun readInto(result: ActivityResult, intent: Intent?) {
        if (intent == null) return
        intent.data?.let { result.data = it.toString() }
        intent.extras?.let { result.args = ScreenArgs(it.toMap()) }
    }
}
