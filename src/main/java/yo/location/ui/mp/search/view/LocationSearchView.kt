/*
 * Presents a location search panel: a text editor with back, voice and clear buttons, a suggestion
 * list, and progress, error, no-results and hint sections whose visibility follows a SearchState.
 * User actions leave the view only through the public Signal fields, while the caller drives what
 * is shown through setState, showItems, showError, showNoResults and the item notification
 * methods. initialize() has to run before anything that shows items, because it builds the
 * SearchHelper that each new adapter receives. Whether the soft keyboard is open is tracked by the
 * view itself in keyboardState, not read back from the system. release() disposes the adapter and
 * helper, drops every listener and then resets the panel.
 */
package yo.location.ui.mp.search.view

import res.BoolIds
import res.DimenIds
import res.ViewIds
import core.Logger
import suggestions.SearchAdapter
import suggestions.SearchItems
import suggestions.SearchViewHolder
import suggestions.SearchViewItemCallback
import threading.checkThread
import util.Check
import ads.SearchHelper
import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rs.lib.mp.event.Signal
import signals.ValueSignal
import com.google.android.material.button.MaterialButton
import app.bridge.BuildFlags
import i18n.Strings
import yo.lib.mp.ui.view.EditTextWithBackListener
import yo.location.ui.mp.search.state.SearchState

/**
 * Child views are found by id each time one of the private getters is read, with no caching, so
 * the inflated layout must already contain every id used here.
 */
class LocationSearchView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {
    // events
    @JvmField
    var backClicks = Signal<Unit?>()
    @JvmField
    var queryChanges = Signal<String>()
    @JvmField
    var voiceClicks = Signal<Unit?>()
    @JvmField
    var resetEvents = Signal<Unit?>()
    @JvmField
    var retryClicks = Signal<Unit?>()
    @JvmField
    var locationClicks = Signal<Unit?>()
    /**
     * Updated only by this class: set true when the editor is clicked or the show task runs, and
     * set false on IME back or hideKeyboard. If the keyboard opens any other way, this value stays
     * false.
     */
    private var keyboardState = ValueSignal<Boolean>(false)
    private var initialized = false
    private var voiceEnabled = false
    /**
     * Starts as STATE_NOT_SET, which setState refuses as a target, so the first setState call
     * never hits the same-state early return.
     */
    private var state = SearchState.STATE_NOT_SET
    /**
     * Read only when initialize() builds the SearchHelper, so setPersonalizedAdsEnabled has an
     * effect only if it is called before initialize().
     */
    private var personalizedAdsEnabled: Boolean = false

    private var itemTouchHelper: ItemTouchHelper? = null
    private val searchViewItemCallback = SearchViewItemCallback()
    private var requestingFocus = false
    /**
     * Created in initialize() and disposed in release(). showItems needs it to be non-null.
     */
    private var _searchHelper: SearchHelper? = null
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        // Any text swaps the voice button for the clear button, and empty text puts the voice
        // button back according to voiceEnabled. Programmatic setText calls (reset, clearEditor,
        // setText) also run this code, so they too fire queryChanges, for example with "".
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            if (charSequence.isNotEmpty()) {
                showClearButton()
            } else {
                updateVoiceButton()
            }
            myHintSection.visibility = View.GONE
            queryChanges.fire(charSequence.toString())
        }

        override fun afterTextChanged(editable: Editable) {}
    }

    private val imeBackListener: EditTextWithBackListener.ImeBackListener =
        object : EditTextWithBackListener.ImeBackListener() {
            override fun onImeBack(ctrl: EditTextWithBackListener, text: String): Boolean {
                keyboardState.value = false
                return false
            }
        }
    private val scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, scrollState: Int) {
                // Only a user drag closes the keyboard. Flings that are settling and programmatic
                // scrolls report other states and leave it open.
                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (keyboardState.value) {
                        // Hide the virtual keyboard
                        hideKeyboard(true)
                    }
                }
            }
        }
    /**
     * Marks the keyboard as open as soon as showSoftInput is asked, whether or not the IME
     * actually appears.
     */
    private val showKeyboardTask = Runnable {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(myEditor, InputMethodManager.SHOW_IMPLICIT)
        keyboardState.value = true
    }

    /**
     * setText("") goes back through the text watcher, which calls updateVoiceButton again and
     * fires queryChanges("").
     */
    private fun clearEditor() {
        updateVoiceButton()
        myEditor.setText("")
    }

    private val myClearButton: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(ViewIds.clearButton)

    private val myEditor: EditTextWithBackListener
        get() = findViewById(ViewIds.editor)

    private val myErrorMessage: TextView
        @SuppressLint("WrongViewCast")
        get() = findViewById(ViewIds.errorMessage)

    private val myErrorSection: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(ViewIds.errorSection)

    private val myHintSection: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(ViewIds.hintSection)

    /**
     * The message is looked up inside the no-results section, not in the whole layout.
     */
    private val myNoResultsMessage: TextView
        get() {
            val view = myNoResultsSection.findViewById<View>(ViewIds.noResultsMessage)
            return view as TextView
        }

    private val myNoResultsSection: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(ViewIds.noResultsSection)

    private val myProgressSection: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(ViewIds.progressSection)

    private val mySeparator: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(ViewIds.separator)

    private val mySuggestionList: RecyclerView
        get() {
            val view = findViewById<View>(ViewIds.suggestionList)
            return view as RecyclerView
        }

    private val mySuggestionsSection: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(ViewIds.suggestionsSection)

    private val myVoiceButton: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(ViewIds.voiceButton)

    private fun showClearButton() {
        myVoiceButton.visibility = View.GONE
        myClearButton.visibility = View.VISIBLE
    }

    /**
     * The 100 ms delay posts the task on the editor. Each call posts it once more, so two quick
     * calls run showSoftInput twice.
     */
    fun showKeyboard() {
        checkThread()
        Logger.info("LocationSearchView", "showKeyboard:")
        myEditor.postDelayed(
            showKeyboardTask,
            100L
        )
    }

    fun isInitialized() = initialized

    fun getKeyboardState() = keyboardState

    /**
     * Gives -1 while no adapter has been set yet, which tells "nothing shown" apart from an empty
     * list (0).
     */
    val itemCount: Int get() = mySuggestionList.adapter?.itemCount ?: -1

    fun getSearchViewItemCallback(): SearchViewItemCallback = searchViewItemCallback

    fun getState() = state

    /**
     * A non-negative position notifies a single insertion, a negative one a full refresh.
     */
    fun onItemInserted(position: Int) {
        // For example, 3 animates one new row at index 3, while -1 rebinds every row.
        if (position >= 0) {
            mySuggestionList.adapter?.notifyItemInserted(position)
        } else {
            mySuggestionList.adapter?.notifyDataSetChanged()
        }
    }

    fun onItemMoved(fromPosition: Int, toPosition: Int) {
        checkThread()
        mySuggestionList.adapter?.notifyItemMoved(fromPosition, toPosition)
    }

    fun onItemRemoved(position: Int) {
        mySuggestionList.adapter?.notifyItemRemoved(position)
    }

    /**
     * The keyboard is hidden first. Clearing the text fires queryChanges(""). The two explicit
     * GONE lines still apply when the state is already DEFAULT, because setState then returns
     * early without touching visibility.
     */
    fun reset() {
        checkThread()
        hideKeyboard(true)
        myEditor.setText("")
        setState(SearchState.STATE_DEFAULT)
        mySuggestionsSection.visibility = View.GONE
        mySeparator.visibility = View.GONE
        updateVoiceButton()
    }

    fun setDefaultHint() {
        myEditor.hint = Strings.get("Location Search")
    }

    /**
     * The text is set before the state, so it is updated even when the view is already in
     * STATE_ERROR and setState does nothing.
     */
    fun showError(message: String?) {
        checkThread()
        myErrorMessage.text = message
        setState(SearchState.STATE_ERROR)
    }

    fun showHint(text: String?) {
        myHintSection.visibility = View.VISIBLE
        myHintSection.findViewById<TextView>(ViewIds.hintText).text = text
    }

    /**
     * Each call installs a new SearchAdapter over the given list instead of updating the current
     * one. checkNotNull throws IllegalStateException if initialize() has not run. The state is
     * left unchanged, so the suggestions section and separator are made visible here directly.
     */
    fun showItems(aItems: List<*>) {
        Logger.debugFormat("LocationSearchView", "showItems: count=%d", aItems.size)
        checkThread()
        val items = ItemsList(aItems)
        val suggestionList = mySuggestionList
        val adapter = SearchAdapter(searchViewItemCallback, checkNotNull(_searchHelper), items)
        // Dragging only starts if setItemTouchHelper has supplied a helper. The holder's dragging
        // flag is set 100 ms later on the view's handler.
        adapter.onStartDrag = { viewHolder: SearchViewHolder ->
            itemTouchHelper?.startDrag(viewHolder)
            handler.postDelayed({ viewHolder.setDragging(true) }, 100L)
        }
        suggestionList.adapter = adapter
        mySuggestionsSection.visibility = View.VISIBLE
        mySeparator.visibility = View.VISIBLE
    }

    /** The row that shows [item], while it is on screen. */
    fun findItemView(item: Any): View? =
        (0 until mySuggestionList.childCount).map { mySuggestionList.getChildAt(it) }
            .firstOrNull { (mySuggestionList.getChildViewHolder(it) as? SearchViewHolder)?.item === item }

    /**
     * As with showError, the message is set even when the state is already STATE_NO_RESULTS.
     */
    fun showNoResults(message: String?) {
        checkThread()
        myNoResultsMessage.text = message
        setState(SearchState.STATE_NO_RESULTS)
    }

    /**
     * This only notifies the list. Because ItemsList keeps the caller's list without copying it,
     * the caller must already have reordered that list.
     */
    fun swapItems(fromPosition: Int, toPosition: Int) {
        Logger.debugFormat("LocationSearchView", "swapItems: %d -> %d", fromPosition, toPosition)
        mySuggestionList.adapter?.notifyItemMoved(fromPosition, toPosition)
    }

    fun onItemChanged(position: Int) {
        checkThread()
        mySuggestionList.adapter?.notifyItemChanged(position)
    }

    fun focusEditor(flag: Boolean) {
        requestingFocus = flag
        checkThread()
        myEditor.requestFocus()
        requestingFocus = false
    }

    /**
     * The helper is attached to the list and then kept, so that onStartDrag in later adapters can
     * start drags through it.
     */
    fun setItemTouchHelper(helper: ItemTouchHelper) {
        helper.attachToRecyclerView(mySuggestionList)
        this.itemTouchHelper = helper
    }

    /**
     * Run by the clear button. It returns to DEFAULT, empties the editor (firing
     * queryChanges("")), replaces any "Home" hint with the default one and finally fires
     * resetEvents.
     */
    fun resetSearch() {
        setState(SearchState.STATE_DEFAULT)
        clearEditor()
        setDefaultHint()
        resetEvents.fire(null)
    }

    /**
     * The signals are cleared before reset(), so the queryChanges("") that reset's text clearing
     * fires reaches no listener.
     */
    fun release() {
        val adapter = mySuggestionList.adapter
        if (adapter is SearchAdapter) {
            adapter.dispose()
        }
        locationClicks.clear()
        backClicks.clear()
        resetEvents.clear()
        queryChanges.clear()
        voiceClicks.clear()
        retryClicks.clear()
        searchViewItemCallback.clear()
        keyboardState.clear()
        _searchHelper?.dispose()
        reset()
    }

    private val myBackButton: ImageButton
        @SuppressLint("WrongViewCast")
        get() = findViewById<View>(ViewIds.backButton) as ImageButton

    private val myButton: Button
        get() = mySuggestionsSection.findViewById<View>(ViewIds.locationButton) as Button

    /**
     * With force false, nothing happens. With force true, it still does nothing unless
     * keyboardState says the keyboard is open.
     */
    fun hideKeyboard(force: Boolean) {
        Logger.debugFormat("LocationSearchView", "hideKeyboard: force=%b", force)
        if (!force) {
            return
        }
        if (!keyboardState.value) {
            return
        }
        myEditor.clearFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            myEditor.windowToken,
            0
        )
        getKeyboardState().value = false
    }

    /**
     * Returning true from the touch listener consumes touches that land on the panel's own
     * background.
     */
    fun initialize() {
        initialized = true
        setOnTouchListener { v, event -> true }
        val themedEditor = myEditor
        setDefaultHint()
        themedEditor.setOnEditTextImeBackListener(imeBackListener)
        themedEditor.setOnClickListener { getKeyboardState().value = true }
        themedEditor.addTextChangedListener(textWatcher)
        themedEditor.onFocusChangeListener = themedEditor.onFocusChangeListener

        // back button
        myBackButton.setOnClickListener { backClicks.fire(null) }
        // On right-to-left layouts, the back icon is mirrored horizontally.
        if (context.resources.getBoolean(BoolIds.isRtl)) {
            myBackButton.rotationY = 180.0f
        }

        // voice button
        myVoiceButton.setOnClickListener { voiceClicks.fire(null) }

        // clear button
        myClearButton.setOnClickListener { resetSearch() }

        // current location button
        val myButton = myButton
        myButton.text = Strings.get("Use current location")
        myButton.setOnClickListener {
            // The button disables itself on click, and entering STATE_HOME_SEARCH enables it
            // again.
            it.isEnabled = false
            locationClicks.fire()
        }
        (myButton as MaterialButton).setIconPadding(
            context.resources.getDimensionPixelSize(
                DimenIds.buttonIconPadding
            )
        )
        val suggestionList = mySuggestionList
        suggestionList.setLayoutManager(LinearLayoutManager(context, RecyclerView.VERTICAL, false))
        suggestionList.addOnScrollListener(scrollListener)
        val retryButton = findViewById<Button>(ViewIds.retryButton)
        retryButton.text = Strings.get("Retry")
        retryButton.setOnClickListener {
            retryClicks.fire(
                null
            )
        }
        myErrorMessage.text = Strings.get("Error")
        // The state is still NOT_SET at this point, so this call always applies the DEFAULT
        // visibility set.
        setState(SearchState.STATE_DEFAULT)
        // The helper takes personalizedAdsEnabled as it is at this moment.
        val searchHelper = SearchHelper(personalizedAdsEnabled)
        searchHelper.setSearchSource("locations")
        searchHelper.setAdsFlag(BuildFlags.adsFlag)
        this._searchHelper = searchHelper
    }

    fun setEditorHint(hint: String?) {
        myEditor.hint = hint
    }

    fun setPersonalizedAdsEnabled(flag: Boolean) {
        personalizedAdsEnabled = flag
    }

    /**
     * Setting the same state again is a no-op, and STATE_NOT_SET is asserted against. The state is
     * stored only after its branch finishes, so an unknown value throws and leaves the old state
     * in place.
     */
    fun setState(state: SearchState) {
        checkThread()
        Check.assertFalse(state == SearchState.STATE_NOT_SET, "Invalid state")
        if (this.state == state) {
            return
        }
        when (state) {
            SearchState.STATE_DEFAULT -> {
                myErrorSection.visibility = View.GONE
                myProgressSection.visibility = View.GONE
                myNoResultsSection.visibility = View.GONE
                mySuggestionsSection.visibility = View.GONE
                myHintSection.visibility = View.GONE
                mySeparator.visibility = View.GONE
                myButton.visibility = View.GONE
            }

            SearchState.STATE_PROGRESS -> {
                myErrorSection.visibility = View.GONE
                myProgressSection.visibility = View.VISIBLE
                myNoResultsSection.visibility = View.GONE
                mySuggestionsSection.visibility = View.GONE
                myHintSection.visibility = View.GONE
                mySeparator.visibility = View.VISIBLE
                myButton.visibility = View.GONE
            }

            SearchState.STATE_ERROR -> {
                myErrorSection.visibility = View.VISIBLE
                myProgressSection.visibility = View.GONE
                myNoResultsSection.visibility = View.GONE
                mySuggestionsSection.visibility = View.GONE
                myHintSection.visibility = View.GONE
                mySeparator.visibility = View.VISIBLE
                myButton.visibility = View.GONE
            }

            SearchState.STATE_NO_RESULTS -> {
                myErrorSection.visibility = View.GONE
                myProgressSection.visibility = View.GONE
                myNoResultsSection.visibility = View.VISIBLE
                mySuggestionsSection.visibility = View.GONE
                myHintSection.visibility = View.GONE
                mySeparator.visibility = View.VISIBLE
                myButton.visibility = View.GONE
            }

            // This branch leaves the error, progress, no-results and hint sections as they were.
            // showItems with an empty list makes the suggestions section and separator visible,
            // and it needs initialize() to have run.
            SearchState.STATE_HOME_SEARCH -> {
                setEditorHint(Strings.get("Home"))
                showItems(ArrayList<Any?>())
                myButton.isEnabled = true
                myButton.visibility = View.VISIBLE
            }

            // Only the location button is shown, so every other section keeps its current
            // visibility.
            SearchState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION -> {
                myButton.visibility = View.VISIBLE
            }

            else -> {
                throw IllegalArgumentException("Unknown state %s".format(state))
            }
        }
        this.state = state
    }

    /**
     * setText fires queryChanges through the watcher. For non-empty text the cursor is then moved
     * to the end, for example to index 5 for "Paris".
     */
    fun setText(text: String) {
        checkThread()
        myEditor.setText(text)
        if (text.isNotEmpty()) {
            val themedEditor = myEditor
            val s = myEditor.text
            themedEditor.setSelection(s?.length ?: 0)
        }
    }

    /**
     * The stored flag is also used by updateVoiceButton each time the text becomes empty.
     */
    fun setVoiceEnabled(enabled: Boolean) {
        checkThread()
        voiceEnabled = enabled
        myVoiceButton.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    private fun updateVoiceButton() {
        myVoiceButton.visibility = if (this.voiceEnabled) View.VISIBLE else View.GONE
        myClearButton.visibility = View.GONE
    }

    /**
     * Wraps the caller's list without copying it, so later changes to that list show up in the
     * adapter.
     */
    private class ItemsList(private val items: List<*>) : SearchItems {
        override fun getItems(): List<*> {
            return items
        }
    }
}
