package yo.wallpaper

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import i18n.Strings

/**
 * The wallpaper entry of the app's settings (opened with the extra "inApp"): offers to set the app
 * as the live wallpaper. Choosing it finishes with [RESULT_SET_WALLPAPER], which the settings
 * screen hands to its caller, and the caller opens the system's wallpaper screen.
 */
class WallpaperSettingsActivityForApp : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Android " + Strings.get("Wallpaper")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val button = Button(this)
        button.text = Strings.get("Set As Wallpaper")
        button.setOnClickListener {
            setResult(RESULT_SET_WALLPAPER)
            finish()
        }
        root.addView(button)
        setContentView(root)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        /** The result that asks the caller to set the app as the wallpaper. */
        const val RESULT_SET_WALLPAPER = 7
    }
}
