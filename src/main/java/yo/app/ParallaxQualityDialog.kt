/*
 * Shows a single-choice dialog for parallax quality. It preselects the current value passed as
 * tag, hands the picked value to the repository's select method, then closes.
 */
package yo.app

import android.app.AlertDialog
import android.content.DialogInterface
import model.RecentCategoryRepository

internal class ParallaxQualityDialog(private val activity: MainActivity2) : (Int, RecentCategoryRepository) -> Unit {
    override fun invoke(tag: Int, callback: RecentCategoryRepository) {
        val builder = AlertDialog.Builder(activity.context)
        builder.setTitle("Parallax quality")
        // The first item is "Default", reported to the callback as -1
        val listener = DialogInterface.OnClickListener { dialog, which ->
            callback.select(if (which == 0) -1 else which)
            dialog.dismiss()
        }
        // Tag -1 preselects "Default" at index 0; any other tag is used as the index, so tag 2
        // checks "2".
        builder.setSingleChoiceItems(arrayOf<CharSequence>("Default", "1", "2", "3", "4", "5"), if (tag == -1) 0 else tag, listener)
        val dialog = builder.create()
        dialog.show()
    }
}
