package screen

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import core.AsyncAccess
import core.Logger

/**
 * An activity whose content needs the app's model: the content (doCreate) and the screen's
 * fragment (doCreateFragment) are made once [access] is ready; doBeforeCreate runs before the
 * platform's onCreate, at once. The fragment is placed in the view [containerId].
 */
abstract class BaseScreenActivity @JvmOverloads constructor(
    private val access: AsyncAccess,
    private val containerId: Int = android.R.id.content,
) : AppCompatActivity() {
    /** Whether fragment changes may be committed after the state was saved. */
    var allowStateLoss = true

    var currentFragment: Fragment? = null
        private set

    var isContentCreated = false
        private set

    private var savedState: Bundle? = null

    protected open fun doBeforeCreate(bundle: Bundle?) {}

    protected open fun doCreate(bundle: Bundle?) {}

    protected open fun doCreateFragment(bundle: Bundle?): Fragment? = null

    protected open fun doDestroy() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        log("onCreate")
        doBeforeCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        access.whenReady { createContent() }
    }

    private fun createContent() {
        if (isFinishing || isDestroyed) return
        log("createContent")
        isContentCreated = true
        doCreate(savedState)
        // After a restart the fragment manager has already put the previous fragment back.
        val restored = supportFragmentManager.findFragmentById(containerId)
        if (restored != null) {
            currentFragment = restored
            return
        }
        val fragment = doCreateFragment(savedState) ?: return
        showFragment(fragment)
    }

    fun showFragment(fragment: Fragment) {
        log("showFragment: $fragment")
        currentFragment = fragment
        val transaction = supportFragmentManager.beginTransaction().replace(containerId, fragment)
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss()
        } else {
            transaction.commit()
        }
    }

    fun findCurrentFragment(): Fragment? = supportFragmentManager.findFragmentById(containerId)

    override fun onDestroy() {
        log("onDestroy")
        if (isContentCreated) {
            doDestroy()
        }
        super.onDestroy()
    }

    private fun log(message: String) {
        if (logEnabled) Logger.info(javaClass.simpleName, message)
    }

    companion object {
        @JvmField
        var logEnabled = true
    }
}
