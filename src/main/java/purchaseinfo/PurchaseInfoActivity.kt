package purchaseinfo

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import i18n.Strings
import yo.app.R

/**
 * Tells the user of the free version how a purchase comes back: through the store account it
 * was made with, once the app is installed from that account.
 */
class PurchaseInfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.purchase_info_activity)
        title = Strings.localize("Restore purchases")
        findViewById<TextView>(R.id.purchase_info_text).text = getString(R.string.purchase_info_text)
        val close = findViewById<Button>(R.id.purchase_info_close)
        close.text = Strings.localize("Close")
        close.setOnClickListener { finish() }
    }
}
