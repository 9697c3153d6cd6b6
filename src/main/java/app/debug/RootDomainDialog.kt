/*
 * Shows a single-choice dialog for the server root domain: Auto, a main domain, and a mirror added
 * when isRussianNotCisUser holds, preselecting the stored choice and saving the tapped one.
 */
package app.debug

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import i18n.Strings

object RootDomainDialog {

    fun showServerDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(Strings.translate("Server"))
        val domains = arrayListOf(
                Strings.translate("Auto"),
                "main.example")
        if (YoModel.licenseManager.isRussianNotCisUser) {
            domains.add("mirror.example")
        }
        val domain = GeneralSettings.getUserRootDomain()
        var selection = domains.indexOf(domain)
        // An unset or unlisted stored domain highlights Auto.
        if (selection == -1) {
            selection = 0
        }
        builder.setSingleChoiceItems(domains.toTypedArray(), selection) { dialog: DialogInterface, which: Int -> onDomainSelected(domains, dialog, which) }
        val dialog = builder.create()
        dialog.show()
    }

    private fun onDomainSelected(domains: ArrayList<String>, di: DialogInterface, position: Int) {
        val rootDomain = domains[position]
        // Auto at position 0 is stored as null rather than as its translated label.
        GeneralSettings.setUserRootDomain(if (position == 0) null else rootDomain)
        di.dismiss()
    }
}
