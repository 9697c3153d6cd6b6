// Stand-in for the account chooser of the Google sign-in: it asks for the commenter's name and
// hands it back as the account, which the comments server's sign-in by name takes.
package helper

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import comments.CommenterSession
import i18n.Strings
import inputdialog.TextInputDialogBuilder

class SignInActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val builder = TextInputDialogBuilder(this)
        builder.onOk = { name ->
            setResult(RESULT_OK, Intent().putExtra(ActivityHelper.EXTRA_EMAIL, name))
            finish()
        }
        builder.onCancel = { finish() }
        builder.create(Strings.get("Enter your name"), Strings.get("Name"), CommenterSession.login() ?: "", 16).show()
    }
}
