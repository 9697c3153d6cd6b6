package server

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import i18n.Strings
import yo.lib.mp.model.options.GeneralSettings

/**
 * Lets the user point the app at another root domain of its servers; an empty entry goes back to
 * the domain the server gave.
 */
object ServerDomainDialog {
    fun show(context: Context) {
        val input = EditText(context)
        input.setSingleLine()
        input.setText(GeneralSettings.getUserRootDomain() ?: GeneralSettings.getServerRootDomain() ?: "")
        AlertDialog.Builder(context)
            .setTitle(Strings.translate("Server"))
            .setView(input)
            .setPositiveButton(Strings.translate("OK")) { _, _ ->
                val domain = input.text.toString().trim()
                GeneralSettings.setUserRootDomain(domain.ifEmpty { null })
            }
            .setNegativeButton(Strings.translate("Cancel"), null)
            .show()
    }
}
