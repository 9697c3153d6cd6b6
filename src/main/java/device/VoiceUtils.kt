package device

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent

/** Voice input: whether the device has an activity that turns speech into text. */
object VoiceUtils {
    @JvmStatic
    fun isAvailable(context: Context?): Boolean {
        context ?: return false
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        return context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
    }
}
