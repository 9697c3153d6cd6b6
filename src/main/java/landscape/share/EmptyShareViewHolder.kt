/*
 * A share list row whose bind does nothing, so its view stays as inflated.
 */
package landscape.share

import android.view.View

class EmptyShareViewHolder(itemView: View) : BaseShareViewHolder(itemView) {
    override fun bind() {}
}
