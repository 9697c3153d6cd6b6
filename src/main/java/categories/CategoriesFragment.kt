/*
 * Shows one category's title and its landscapes as rows of text, with the current one marked
 * selected. onCreate starts the view model from the arguments, and then onCreateView builds the
 * list. The list's adapter reads its rows straight from the view model's category. A tap passes
 * the row's position to the view model and redraws every row.
 */
package categories

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import categorymodel.CategoriesViewModel
import yo.app.R

/**
 * A category's own screen inside the organizer: the category's title and all its landscapes, one
 * a row. A tap chooses the landscape (the organizer's controller takes it from the view model).
 * Arguments: "categoryItem" (the category as the organizer wrote it) and "selectedLandscapeId".
 */
class CategoriesFragment : Fragment() {
    private lateinit var viewModel: CategoriesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(CategoriesViewModel::class.java)
        // Category stays null until start has read one, so a view model kept across recreation is
        // not started again. It is started again only if the JSON gave no category.
        if (viewModel.category == null) {
            // Missing arguments read as an empty bundle, so start gets nulls.
            val args = arguments ?: Bundle.EMPTY
            viewModel.start(args.getString("categoryItem"), args.getString("selectedLandscapeId"))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.landscape_category_screen, container, false)
        val title: TextView = root.findViewById(R.id.category_title)
        title.text = viewModel.category?.title ?: ""
        val list: RecyclerView = root.findViewById(R.id.category_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = Adapter()
        return root
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = viewModel.category?.landscapes?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.landscape_category_screen_item, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = viewModel.category?.landscapes?.get(position) ?: return
            val text = holder.itemView as TextView
            text.text = item.name ?: item.shortId
            text.isSelected = item.selected
            text.setOnClickListener {
                // bindingAdapterPosition is the row's current position, not the one it was bound
                // at; a -1 finds no item in the view model's getOrNull and is ignored. The whole
                // list is redrawn because the selection can move between rows.
                viewModel.onItemClick(holder.bindingAdapterPosition)
                notifyDataSetChanged()
            }
        }
    }
}
