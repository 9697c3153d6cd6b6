/*
 * Builds a scrolling vertical list of category headers, each followed by its landscape rows, from
 * the items the view model publishes, and redraws it each time they change. onCreateView makes the
 * views, subscribes to the items event, draws the current value and asks for a load only when none
 * is held yet. onDestroyView unsubscribes. A tap on a row hands that landscape to the view model.
 */
package app.feature

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import items.CategoryItem
import rs.lib.mp.event.EventListener

/**
 * The list of new landscapes in the new-landscapes dialog: it asks its [NewLandscapeViewModel] for
 * the items and shows each category with its landscapes; a tap on a landscape selects it.
 */
class NewLandscapesFragment : Fragment() {
    private lateinit var viewModel: NewLandscapeViewModel
    private lateinit var list: LinearLayout

    /**
     * Kept in a field so that the same instance can be removed in onDestroyView.
     */
    private val itemsListener = EventListener<List<CategoryItem>?> { showItems(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(context)
        scroll.addView(list)
        viewModel = ViewModelProviders.of(this).get(NewLandscapeViewModel::class.java)
        viewModel.itemsEvent.add(itemsListener)
        // The view model outlives a recreated view, so items it already holds are drawn at once
        // and are not loaded again.
        showItems(viewModel.itemsEvent.value)
        if (viewModel.itemsEvent.value == null) viewModel.loadItems()
        return scroll
    }

    override fun onDestroyView() {
        viewModel.itemsEvent.remove(itemsListener)
        super.onDestroyView()
    }

    private fun showItems(items: List<CategoryItem>?) {
        // Clearing first keeps repeated events from appending duplicate rows; null leaves the list
        // empty.
        list.removeAllViews()
        if (items == null) return
        val context = requireContext()
        for (category in items) {
            val header = TextView(context)
            header.text = category.title
            list.addView(header)
            for (landscape in category.landscapes) {
                val row = TextView(context)
                // Falls back to the id when the landscape has no name.
                row.text = landscape.name ?: landscape.landscapeId
                row.setOnClickListener { viewModel.selectLandscape(landscape) }
                list.addView(row)
            }
        }
    }
}
