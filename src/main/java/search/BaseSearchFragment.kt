package search

import android.content.Intent
import android.os.Bundle
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.SpeechRecognitionCallback

/**
 * The TV search screen (leanback's search bar over rows of results). Voice search runs through
 * the system's speech recognizer activity, whose answer comes back to onActivityResult under
 * [REQUEST_SPEECH]; the subclass hands it on to [handleSpeechResult].
 */
abstract class BaseSearchFragment : SearchSupportFragment() {
    /** Gives the results' rows and hears the query as it is typed and when it is submitted. */
    interface SearchListener : SearchResultProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        setSpeechRecognitionCallback(SpeechRecognitionCallback {
            startActivityForResult(recognizerIntent, REQUEST_SPEECH)
        })
    }

    fun setSearchProvider(listener: SearchListener) = setSearchResultProvider(listener)

    fun setItemClickedListener(listener: OnItemViewClickedListener) = setOnItemViewClickedListener(listener)

    /** Asks the speech recognizer for the query. */
    fun startVoiceSearch() = startRecognition()

    /** Puts the recognizer's best match into the search bar, and searches it when [submit]. */
    fun handleSpeechResult(data: Intent?, submit: Boolean) = setSearchQuery(data, submit)

    companion object {
        const val REQUEST_SPEECH = 16
    }
}
