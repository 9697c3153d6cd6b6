/*
 * Sets up the host's primary button as a more-options button that opens the menu when pressed.
 * initialize() sets its padding, width, icon and AlphaSkin and registers the press and
 * added-to-stage listeners. On its first stage add, the button is checked against license and
 * option state and may be highlighted. Once refreshSkin() has set the refreshing flag, the posted
 * highlight and menu actions return early.
 */
package app.tooltip

import app.weather.landscape.WeatherStage
import app.bridge.BuildFlags
import core.Clock
import log.Log2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class OverflowButtonController(private val host: ButtonBar) {

    private var refreshing = false

    // highlights the button while a sale offer has not been seen yet
    private val addedToStageListener: EventListener<Any?> = EventListener<Any?> {
        // Removes itself, so the check runs only on the first add.
        findButton().onAddedToStage.remove2(addedToStageListener)
        Clock.threadController().post {
            // Outside sale mode this is false; in sale mode a missing feature id counts as seen.
            val landscapeSaleSeen =
                if (YoModel.licenseManager.isSaleMode) {
                    val featureId = YoModel.licenseManager.discountSaleFeatureId
                    if (featureId == null) true else GeneralOptions.wasFeatureSeen(featureId)
                } else false
            if (
                YoModel.licenseManager.isFree
                && GeneralOptions.isTutorialComplete
                && GeneralOptions.wasLandscapeButtonTapped
                && YoModel.licenseManager.isSaleMode
                && !landscapeSaleSeen
            ) {
                // Posted again to the host thread, so refreshing is checked when the highlight is
                // about to start.
                host.threadController.post {
                    if (refreshing) return@post
                    val skin = findButton().upSkin as AlphaSkin
                    skin.startHighlight()
                }
            }
        }
    }

    /**
     * A press stops any highlight at once, but the menu action is posted and is skipped if a
     * refresh has begun by then.
     */
    private val skinListener = EventListener<Any?> {
        val skin = findButton().upSkin as AlphaSkin
        if (skin.isHighlighted()) {
            skin.stopHighlight()
        }
        Clock.threadController().post {
            if (refreshing) return@post
            host.screen.win.appModel.menuAction.invoke()
        }
    }


    private fun findButton() = host.primaryButton


    /**
     * The flag is set before the stage check, so even a call while off stage suppresses pending
     * posted actions.
     */
    fun refreshSkin() {
        refreshing = true
        if (findButton().stage == null) {
            return
        }
        val skin = findButton().upSkin as AlphaSkin
        if (skin.isHighlighted()) {
            try {
                skin.stopHighlight()
            } catch (e: Exception) {
                val message = "\n                        Unexpected crash, cause...\n                        ${Log2.formatException(e)}\n                        ".trimIndent()
                // Debug builds rethrow a failure to stop the highlight; other builds only log it.
                val keep = BuildFlags.isDebug
                if (keep) {
                    throw IllegalStateException(message)
                } else {
                    Log2.log(message)
                }
            }
        }
    }

    fun initialize() {
        val stage = host.screen.requireStage()
        val scale = stage.uiManager.dpiScale
        // checkNotNull throws IllegalStateException if the atlas is not loaded yet.
        val atlas = checkNotNull(WeatherStage.getInstance().uiAtlas)
        // In window mode 2 the button is hidden but still fully configured below.
        if (host.screen.win.windowMode == 2) {
            findButton().setVisible(false)
        }
        // Padding is scaled by dpiScale but width is not: spacing 8 at scale 2 gives 16 on each
        // side.
        findButton().leftPadding = host.spacing * scale
        findButton().rightPadding = host.spacing * scale
        findButton().setWidth(host.buttonSize.toFloat())
        findButton().icon = TextureBitmap(atlas.requireRegion("ic_more_vert_white_24dp"))
        findButton().upSkin = AlphaSkin()
        findButton().pressed.add2(skinListener)
        findButton().onAddedToStage.add2(addedToStageListener)
    }


}
