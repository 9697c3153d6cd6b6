/*
 * A bottom sheet that lists the app's widget types, each with a live preview of its layout.
 * Tapping a preview dismisses the sheet and passes the chosen WidgetItem to onItemClick. The
 * dialog opens fully expanded, and on large layouts it is capped at half the screen height. Items
 * come from createItems, WidgetPreviewAdapter shows them, and WidgetViewHolder binds each row.
 */
package widgetpreview

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import config.FeatureFlags
import i18n.Strings.localize
import yo.app.R
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetConfigurationActivity
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider
import yo.widget.small.NanoWidgetConfigurationActivity
import yo.widget.small.NanoWidgetProvider

class WidgetPickerSheet : BottomSheetDialogFragment() {

    /**
     * Assigned by the host and cleared in onDestroy, so a destroyed sheet no longer references the
     * host's callback.
     */
    var onItemClick: ((WidgetItem) -> Unit)? = null

    /**
     * requireView throws when the fragment has no view, so these lookups work only from
     * onViewCreated until the view is destroyed.
     */
    private fun findRecyclerView(): RecyclerView {
        return requireView().findViewById(R.id.list)
    }

    private fun findTitleView(): TextView {
        return requireView().findViewById(R.id.title)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        if (dialog is BottomSheetDialog) {
            if (FeatureFlags.isLargeLayout()) {
                // A display 2000 pixels tall gives a maximum sheet height of 1000.
                dialog.behavior.maxHeight = resources.displayMetrics.heightPixels / 2
            }
            // Together with STATE_EXPANDED, the sheet opens straight to full height and hides
            // rather than collapsing when swiped down.
            dialog.behavior.skipCollapsed = true
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.widget_preview_list_container, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        onItemClick = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findRecyclerView().layoutManager  = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // A new adapter and a fresh item list are built every time the view is created.
        findRecyclerView().adapter = WidgetPreviewAdapter(createItems()).also {
            it.setClickListener { item ->
                dismiss()
                onItemClick?.invoke(item)
            }
        }
        findTitleView().text = localize("Widgets")
    }

    companion object {
        /**
         * Returns a new list on each call, in a fixed order, with titles localized at call time.
         */
        fun createItems(): List<WidgetItem> {
            return mutableListOf<WidgetItem>().also {
                // Each entry pairs a provider with the configuration activity for that widget and
                // the layout shown as its preview.
                it += WidgetItem(
                    R.drawable.nano_widget_preview,
                    localize("Small"),
                    NanoWidgetProvider::class.java,
                    NanoWidgetConfigurationActivity::class.java,
                    R.layout.nano_widget_preview,
                )
                it += WidgetItem(
                    R.drawable.mini_widget_preview,
                    localize("Medium"),
                    MiniWidgetProvider::class.java,
                    MiniWidgetConfigurationActivity::class.java,
                    R.layout.mini_widget_preview,
                )
                it += WidgetItem(
                    R.drawable.forecast_widget_preview,
                    localize("Forecast"),
                    ForecastWidgetProvider::class.java,
                    ForecastWidgetConfigurationActivity::class.java,
                    R.layout.forecast_widget_preview,
                )
                it += WidgetItem(
                    R.drawable.inspector_widget_preview,
                    localize("Inspector"),
                    InspectorWidgetProvider::class.java,
                    InspectorWidgetConfigurationActivity::class.java,
                    R.layout.inspector_widget_preview,
                )
                it += WidgetItem(
                    R.drawable.clock_widget_preview,
                    localize("Clock"),
                    ClockWidgetProvider::class.java,
                    ClockWidgetConfigurationActivity::class.java,
                    R.layout.clock_widget_preview,
                )
                it += WidgetItem(
                    R.drawable.clock_small_widget_preview,
                    localize("Small clock"),
                    ClockSmallWidgetProvider::class.java,
                    ClockSmallWidgetConfigurationActivity::class.java,
                    R.layout.clock_small_widget_preview,
                )

            }
        }
    }
}
