/*
 * Shows an egg icon with the number of eggs still missing in the egg hunt. A tap either prompts
 * where to look next or, once no eggs are missing, asks the app model to replay the hunt. The
 * moment and enabled-state subscriptions last from construction until doDispose. The egg change
 * and egg-found subscriptions last only while the widget is on stage. Each change in the count
 * stops the glow overlay and restarts the timer, and the timer's tick turns the glow back on.
 * refreshState keeps the enabled flag and the label in step with the model.
 */
package app.badges

import app.bridge.Analytics
import core.Clock
import i18n.Strings
import app.menu.TextField
import app.menu.TextFieldFactory
import app.model.AppWindow
import settings.AppSettings
import timer.DelayTimer
import app.bridge.Callback2
import tooltip.Tooltip
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.MutablePoint
import app.weather.landscape.WeatherStage
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.DropShadow
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

class EggHuntWidget(private val win: AppWindow): Badge() {
    private val eggIcon: TextureBitmap
    private val label: TextField
    /**
     * The glow overlay is built from the landscape context's "egg-glow" atlas region on first
     * access, and that first access happens in init.
     */
    val landscapeStats by lazy {
        val c = win.glView.scene.landscapeHost.context
        EggHintIcon(c.stage.uiAtlas?.getRegion("egg-glow"))
    }
    private val eggHuntModel: EggHuntModel
        get() = win.glView.scene.landscapeHost.context.eggHunt

    /**
     * Stays 0 until doStageAdded reads the model. At 0 the label is hidden and a tap becomes a
     * replay request.
     */
    private var missingEggs = 0
    /**
     * Holds the last isEnabled value seen. isActive returns it, and a change in it dispatches
     * BadgeChangedEvent.
     */
    private var enabled = false
    private val timer = DelayTimer(16L, 1)
    private val interactiveRegion = TapListener()
    /**
     * While eggs are missing, a tap shows a tooltip if the next missing egg is in another
     * landscape. If it is in this landscape, or none is found, the tap hands a hint to the app
     * model.
     */
    private val tapHandler = object: TapListener.Handler2() {
        override fun handle(e: PixiEvent?) {
            if(missingEggs == 0) {
                Clock.mainThread().post { win.appModel.onEggHuntReplay.invoke() }
                return
            }
            val currentLandscapeId = currentLandscapeId()
            val nextLandscape = eggHuntModel.findNextMissingEgg(currentLandscapeId)
            if(nextLandscape == null || nextLandscape.landscapeId == currentLandscapeId) {
                showNextEggLandscapeInfo()
            }
            else {
                launchNextEggLandscape()
            }
        }
    }

    /**
     * Runs on each timer tick and switches the glow animation on. The glow is switched off again
     * on every count change and on stage removal.
     */
    private val stageListener = EventListener<rs.lib.mp.event.Event> {
        landscapeStats.setAnimating(true)
    }

    /**
     * Runs on every moment-model change, not only when the day changes.
     */
    private val dayChangeListener = EventListener<rs.lib.mp.event.DeltaEvent> {
        refreshState()
    }

    private val enabledListener = EventListener<Any?> {
        refreshState()
    }

    init {
        val atlas = checkNotNull(WeatherStage.getInstance().uiAtlas)
        val textureScale = WeatherStage.getInstance().uiManager.pixelRatio
        val eggWidth = AppSettings.getDpiScale() * 48
        minHeight = eggWidth
        minWidth = eggWidth
        eggIcon = TextureBitmap(atlas.getRegion("egg"))
        // The egg's scale is the pixel ratio times 0.34 on large screens, or 0.2 otherwise. For
        // example, a ratio of 2 on a large screen gives 0.68.
        val scale = textureScale * if (AppSettings.isLargeScreen()) 0.34f else 0.2f
        eggIcon.setScaleX(scale)
        eggIcon.setScaleY(scale)
        addChild(eggIcon)

        val skinRegistry = WeatherStage.getInstance().uiManager.getRequiredController()
        label = TextFieldFactory.create(skinRegistry.mediumFontStyle)
        label.setText("?")
        label.alignment = 0
        val color = DropShadow(color = 0x888888, alpha = 0.8f)
        color.offsetY = 2f
        color.offsetX = 2f
        label.setColorTransform(color)
        addChild(label)

        // The glow is added last and given the egg's scale so that it overlays the egg. It stays
        // still until the timer first fires.
        addChild(landscapeStats.icon)
        val landscapeStatsScale = eggIcon.getScale()
        landscapeStats.icon.setScaleX(landscapeStatsScale)
        landscapeStats.icon.setScaleY(landscapeStatsScale)
        landscapeStats.setAnimating(false)

        timer.onTick.add(stageListener)

        isInteractive = true
        interactiveRegion.attach(this, tapHandler)

        win.glModel.momentModel.onChange.add(dayChangeListener)
        eggHuntModel.onEnabledChange.add(enabledListener)
    }

    private fun findNextEggLandscapeId(): String? {
        val currentLandscapeId = currentLandscapeId()
        return eggHuntModel.findNextMissingEgg(currentLandscapeId)?.landscapeId
    }

    /**
     * Returns null when the collection has no such landscape, and throws when the landscape's
     * manifest has no name. Otherwise the translated name fills the placeholder.
     */
    private fun getLandscapeDescription(landscapeId: String): String? {
        val landscapeInfo = LandscapeInfoCollection.get(landscapeId) ?: return null
        val landscapeName = landscapeInfo.manifest.name ?: error("Required value was null.")
        return Strings.format(
            "Look for eggs in {0} landscape",
            Strings.translate(landscapeName)
        )
    }

    private object FirstEggFoundAction : () -> Unit {
        override fun invoke() {
            val events = HashMap<String, String>()
            events["action"] = "firstEggFound"
            Analytics.logEvent("eggHunt", events)
        }
    }

    /**
     * Throws when there is no next missing egg. The description is built in a post to Clock's
     * thread controller. The tooltip is then created in a second post to the widget's own thread
     * controller and anchored to the widget's global rectangle.
     */
    private fun launchNextEggLandscape() {
        val landscapeId = findNextEggLandscapeId() ?: error("Required value was null.")
        Clock.threadController().post(Callback2 {
            val landscapeDescription = getLandscapeDescription(landscapeId)
            val toastMessage = landscapeDescription ?: ":("
            getThreadController().post {
                val t = requireStage()
                val tooltip = Tooltip()
                tooltip.setText(toastMessage)
                t.addChild(tooltip)
                val p = localToGlobal(MutablePoint(), MutablePoint())
                tooltip.attachTo(Rect2(p.x, p.y, width, height))
                tooltip.show()
            }
        })
    }

    /**
     * Unlike launchNextEggLandscape, this accepts a null id and sends the text through onShowHint
     * instead of drawing a tooltip.
     */
    private fun showNextEggLandscapeInfo() {
        val landscapeId = findNextEggLandscapeId()
        Clock.threadController().post(Callback2 {
            val landscapeDescription = landscapeId?.let { getLandscapeDescription(it) }
            val toastMessage = landscapeDescription ?: ":("
            win.appModel.onShowHint.invoke(toastMessage)
        })
    }

    /**
     * Called on stage add and after each count change. The delay of 30000 set here replaces the
     * one passed to the constructor.
     */
    private fun startTimerLoop() {
        timer.reset()
        timer.setDelay(30000)
        timer.start()
    }

    /**
     * Dispatches BadgeChangedEvent only when isEnabled flips, so repeated refreshes send nothing.
     * With 3 eggs missing the label shows "3".
     */
    private fun refreshState() {
        val enabled = eggHuntModel.isEnabled
        if(this.enabled != enabled) {
            this.enabled = enabled
            onBadgeChange.dispatch(BadgeChangedEvent(this))
        }
        val visible = missingEggs != 0
        label.setVisible(visible)
        if(visible) {
            label.setText("" + missingEggs)
        }
        invalidate()
    }

    override fun doDispose() {
        win.glModel.momentModel.onChange.remove(dayChangeListener)
        eggHuntModel.onEnabledChange.remove(enabledListener)
        interactiveRegion.detach()
        super.doDispose()
    }

    /**
     * The egg is raised by 2.5 times the pixel ratio. The label sits to its right and the glow at
     * its left edge, both centred on the egg's vertical middle. The widget's size is the egg width
     * plus the label width, by the egg height.
     */
    override fun doLayout() {
        val textureScale = requireStage().uiManager.pixelRatio
        eggIcon.setX(0f)
        eggIcon.setY(-2.5f * textureScale)
        val labelDx = 0 * textureScale
        label.setX(eggIcon.getWidth() + labelDx)
        label.setY(eggIcon.getY() + eggIcon.getHeight()/2f - label.getHeight()/2f)
        val stats = landscapeStats.icon
        stats.setX(eggIcon.getX())
        stats.setY(eggIcon.getY() + eggIcon.getHeight()/2f - stats.getHeight()/2f)

        setSize(eggIcon.getWidth() + labelDx + label.getWidth(), eggIcon.getHeight())

        super.doLayout()
    }

    override fun doStageAdded() {
        val eggHunt = eggHuntModel
        eggHunt.onChange.add(eggsChangeListener)
        eggHunt.onEggFound.add(eggFoundListener)
        missingEggs = eggHunt.findMissingEggsCount()
        if (missingEggs != 0) {
            startTimerLoop()
        }
        refreshState()
    }

    override fun doStageRemoved() {
        eggHuntModel.onChange.remove(eggsChangeListener)
        eggHuntModel.onEggFound.remove(eggFoundListener)
        landscapeStats.setAnimating(false)

        timer.stop()
    }

    override fun start() {
        refreshState()
    }

    override fun isActive(): Boolean {
        return enabled
    }

    /**
     * Returns early when the count has not changed, so the completion and first-egg actions run
     * once per transition. At 0, the posted work resets the trial start, signals completion and
     * logs it.
     */
    private val eggsChangeListener = EventListener<Any?> {
        val missing = eggHuntModel.findMissingEggsCount()
        if(missingEggs == missing) {
            return@EventListener
        }

        missingEggs = missing
        timer.stop()
        if(missing != 0) {
            startTimerLoop()
        }

        landscapeStats.setAnimating(false)

        if (missing == 0) {
            Clock.threadController().post(Callback2 {
                YoModel.licenseManager.resetTrialStart()
                win.appModel.onEggHuntComplete.invoke()
                val events = HashMap<String, String>()
                events["action"] = "complete"
                Analytics.logEvent("eggHunt", events)
            })
        }
        // 14 eggs still missing means the first egg has just been found
        else if(missing == 14) {
            Clock.threadController().post(Callback2 { FirstEggFoundAction.invoke() })
        }
        refreshState()
    }

    /**
     * After an egg is found, a tooltip points to the next missing egg only when that egg lies in
     * another landscape.
     */
    private val eggFoundListener = EventListener<Any?> {
        val currentLandscapeId = currentLandscapeId()
        val nextLandscape = eggHuntModel.findNextMissingEgg(currentLandscapeId)
        if(nextLandscape != null && nextLandscape.landscapeId != currentLandscapeId) {
            launchNextEggLandscape()
        }
    }

    /** The id of the landscape on show in the window. */
    private fun currentLandscapeId(): String? = win.glView.scene.landscapeHost.landscape.getLandscapeInfo()?.id

    companion object {
    }
}
