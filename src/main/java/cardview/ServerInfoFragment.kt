/*
 * Fills a server landscape's author and id lines in a given view. newInstance writes the
 * serialized item into the arguments, and bindView reads it back, so bindView needs those
 * arguments.
 */
package cardview

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import i18n.Strings
import items.LandscapeItem
import views.setVisible
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** The card's lines about a server landscape: its author (when known) and its id on the server. */
class ServerInfoFragment : Fragment() {
    fun bindView(view: View) {
        val item = LandscapeItem.fromArgs(requireArguments().getString(ARG_ITEM))
        // Info carried by the item wins; otherwise the catalogue is looked up by landscape id.
        val info = item.info ?: LandscapeInfoCollection.get(item.landscapeId)
        val author = view.findViewById<TextView>(R.id.server_info_author)
        // With no info or no manifest, name is null and the author line is hidden.
        val name = info?.takeIf { it.hasManifest }?.manifest?.name
        author.setVisible(name != null)
        author.text = name
        view.findViewById<TextView>(R.id.server_info_id).text = Strings.format("Landscape {0}", item.shortId)
    }

    companion object {
        private const val ARG_ITEM = "item"

        fun newInstance(item: LandscapeItem): ServerInfoFragment = ServerInfoFragment().also {
            it.arguments = Bundle().apply { putString(ARG_ITEM, item.serialize()) }
        }
    }
}
