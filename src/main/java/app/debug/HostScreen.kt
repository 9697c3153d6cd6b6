package app.debug

import android.app.Activity
import app.model.GameController
import rs.lib.mp.thread.ThreadController
import yo.app.MainActivity2
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * The main window's screen as the surprise menu plays on it: the activity, the GL thread that the
 * landscape lives on, the window's game controller and the landscape on screen.
 */
class HostScreen(private val window: MainActivity2) {
    val activity: Activity
        get() = window.activity

    val threadController: ThreadController
        get() = window.glThreadController

    val gameController: GameController
        get() = window.gameController

    val landscapeScreen: LandscapeScreen
        get() = LandscapeScreen(window)

    class LandscapeScreen(private val window: MainActivity2) {
        /** Read on the GL thread. */
        val landscapeView: LandscapeView
            get() = window.glView.scene.landscapeHost.landscape.requiredView
    }
}

/**
 * The surprises a landscape plays: each is a special event that the landscape's parts handle by
 * its id ("fiesta", "amelie" or an id from the landscape's manifest). Call on the GL thread.
 */
class LandscapeGames(private val view: LandscapeView) {
    fun startGame(id: String) {
        view.landscape.sendSpecialEvent(id)
    }
}

val LandscapeView.gameController: LandscapeGames
    get() = LandscapeGames(this)
