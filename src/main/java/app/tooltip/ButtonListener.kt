/*
 * Draws a header button that shows the current location as a title line, an optional summary line,
 * a geo-location arrow and, when the window state is 1, a search icon. Stage color changes,
 * location-manager changes and GL location changes all lead to updateColors or updateLocation,
 * which pick the text and invalidate; clearLayout then fits the text into the width left over and
 * places every child. The text fields exist only after doStageAdded, so color and layout work
 * needs the button on stage first. Presses are tracked through doMotion, and a tap opens the
 * locations list on the Clock thread.
 */
package app.tooltip

import app.bridge.Analytics
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import app.menu.TextField
import app.menu.TextFieldFactory
import app.model.AppWindow
import app.weather.landscape.WeatherStage
import config.FeatureFlags
import kotlin.math.max
import i18n.Strings
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.thread.ThreadController
import tooltip.LabelControl
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo

class ButtonListener(
    private val header: ButtonBar
) : LabelControl(null) {
    /**
     * Taken from the header; loadRegion posts back onto it so that regionInHeader is written and
     * the layout recomputed on that thread.
     */
    private val threadController: ThreadController = header.threadController
    /**
     * When non-null, clearLayout shows only this text in the title field and hides the summary; a
     * non-null title from setTitleText clears it.
     */
    private var overrideText: String? = null
    private var summaryValue: String? = null
    /**
     * Set by enterHighlight and cleared by exitHighlight; a tap or any non-stub location ends it.
     */
    private var inHighlight = false
    /**
     * Remote-config value; when false, updateLocation drops the summary for the main geo location.
     */
    private var regionInHeader = false
    private var titleValue: String? = null
    private lateinit var titleTxt: TextField
    private lateinit var summaryTxt: TextField
    /**
     * Width left for text after padding and icons, computed in clearLayout; NaN until the first
     * layout.
     */
    private var textMaxWidth: Float = Float.NaN
    private var searchIcon: TextureBitmap? = null
    private val geoIcon: TextureBitmap
    /**
     * Guards text field creation so a repeated stage add does not create a second pair of fields.
     */
    private var initPending = true


    private val colorListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            updateColors()
        }
    }

    /**
     * Any location-manager change rereads the remote-config flag through loadRegion.
     */
    private val regionListener: EventListener<rs.lib.mp.event.DeltaEvent> = object : EventListener<rs.lib.mp.event.DeltaEvent> {
        override fun onEvent(event: rs.lib.mp.event.DeltaEvent) {
            loadRegion()
        }
    }

    private val locationListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // the location may change on the main thread (a landscape chosen in the organizer);
            // the button is drawn on the GL thread
            model.glThreadController.post { updateLocation() }
        }
    }

    /**
     * Resolved through the header on each access rather than cached.
     */
    val model: AppWindow
        get() {
            return header.screen.win
        }

    init {
        val helper = checkNotNull(model.glView.renderer.stage).getHelper()
        val pixelRatio = helper.pixelRatio
        val atlas = checkNotNull(WeatherStage.getInstance().uiAtlas)
        name = "location-button"
        setInteractive(true)
        tappable = true
        // Zero in the compact layout, otherwise 52 or 36 scaled by the pixel ratio and truncated
        // to whole pixels; at ratio 1.5 that gives 78 or 54.
        paddingLeft = if (FeatureFlags.isCompactLayout) 0f
        else if (FeatureFlags.isLargeLayout()) (52 * pixelRatio).toInt().toFloat()
        else (36 * pixelRatio).toInt().toFloat()
        geoIcon = TextureBitmap(atlas.getRegion("geo-location-arrow"))
        addChild(geoIcon)
        // "?" is shown until a real title arrives; setting it also clears any summary.
        setOverrideText("?")
        if (model.state == 1) {
            searchIcon = TextureBitmap(atlas.requireRegion("search"))
            addChild(searchIcon!!)
        }
        helper.changedEvent.add(colorListener)
        // The location-manager listener is added here and removed in doDispose, both on the Clock
        // thread.
        Clock.threadController.post {
            YoModel.locationManager.onChange.add(regionListener)
        }
        model.glModel.location.onChange.add(locationListener)
        // The first region read is deferred to the Clock thread and skipped if the button was
        // disposed in between.
        Clock.threadController.post {
            if (isDisposed) return@post
            loadRegion()
        }
    }

    /**
     * Ends any highlight first, then asks the app model to open the locations list on the Clock
     * thread, unless disposed by then.
     */
    private fun handleTap() {
        if (this.inHighlight) {
            exitHighlight()
        }
        Clock.threadController.post {
            if (isDisposed) return@post
            model.appModel.onOpenLocations.invoke()
        }
    }

    /**
     * The analytics event is logged even when the button is not highlighted; only the state change
     * is skipped.
     */
    private fun exitHighlight() {
        Analytics.logEvent("exit_initial_search", null)
        if (!this.inHighlight) {
            Log2.info("Not in highlight state")
            return
        }
        this.inHighlight = false
        (getDefaultSkin() as AlphaSkin).stopHighlight()
        updateLocation()
    }

    /**
     * Reads the flag on the calling thread and applies it on threadController; isDisposed is
     * checked again because disposal can happen before the posted block runs.
     */
    private fun loadRegion() {
        if (isDisposed) return
        val showRegionInHeader = YoModel.remoteConfig.getBoolean("show_region_in_header")
        threadController.post {
            if (isDisposed) return@post
            regionInHeader = showRegionInHeader
            updateLocation()
        }
    }

    private fun onPressStart() {
        setPressed(true)
    }

    /**
     * Pressed state is always cleared; a tap fires only if the release is still over the button
     * and its action is not 3.
     */
    private fun onPressEnd(event: PixiEvent) {
        setPressed(false)
        if (!isHit) return
        if (event.action == 3) return
        handleTap()
    }

    private fun onPressMove() {
        // Pressed state follows the pointer as it leaves or re-enters the button.
        setPressed(isHit)
    }

    private fun setSummaryText(value: String?) {
        // Equal values return early, so no relayout is queued.
        if (summaryValue == value) return
        summaryValue = value
        invalidate()
    }

    /**
     * True for feature code PPLX or any code starting with ADM, such as "ADM2"; false when the
     * server gives no code.
     */
    private fun isAdminArea(info: LocationInfo): Boolean {
        val featureCode = info.getServerInfo().featureCode ?: return false
        return featureCode == "PPLX" || featureCode.indexOf("ADM") == 0
    }

    private fun updateLocation() {
        val location = model.glModel.location
        val info = checkNotNull(location.getInfo())
        // Only the main geo location can hide its summary: either a district in an admin area, or
        // the region flag turned off. Other locations keep it.
        val shouldHideDistrict = if (location.isMainGeoLocation()) (info.getServerInfo().isDistrict && isAdminArea(info)) ||
                !this.regionInHeader else false
        val title = info.formatTitle()
        var summary = info.formatSubtitle()
        if (shouldHideDistrict) summary = null

        var newTitle = title
        // A stub location shows a search prompt with no summary; any real location ends the
        // highlight.
        if (location.isStubLocation()) {
            newTitle = Strings.localize("Tap to search for a location")
            summary = null
        }
        else {
            if (this.inHighlight) {
                exitHighlight()
            }
        }

        geoIcon.setVisible(location.isMainGeoLocation())
        setTitleText(newTitle)
        setSummaryText(summary)
        updateColors()
        invalidate()
        // The header is invalidated too, since a new text width can change its own layout.
        header.invalidate()
    }

    private fun updateColors() {
        // Returns quietly while off stage; updateFontColors needs both the stage and the text
        // fields from doStageAdded.
        val stage = this.getStage()?: return
        val controller = stage.getHelper()
        updateFontColors()
        val color = controller.getIntProperty("color")
        val alpha = controller.getFloatProperty("alpha")
        geoIcon.setColor(color)
        // The arrow is drawn at 70% of the theme alpha, so alpha 1.0 gives 0.7; the search icon
        // uses the full alpha.
        geoIcon.setAlpha(0.7f * alpha)
        searchIcon?.let {
            it.setColor(color)
            it.setAlpha(alpha)
        }
    }

    private fun updateFontColors() {
        val helper = requireStage().getHelper()
        val color = helper.getIntProperty("color")
        val alpha = helper.getFloatProperty("alpha")
        titleTxt.setMultColor(color)
        titleTxt.setAlpha(alpha)
        summaryTxt.setMultColor(color)
        summaryTxt.setAlpha(alpha)
    }


    /**
     * With a NaN width it reports and leaves the field untouched. Otherwise it sets the full text
     * with no wrap limit, and if that is too wide it trims one character at a time with "..."
     * appended, up to 200 tries. For example, "Springfield" becomes "Springfiel...", then
     * "Springfie...", until it fits.
     */
    private fun fitTextToWidth(textField: TextField, text: String?, maxWidth: Float) {
        var finalText = text
        if (finalText == null) finalText = ""
        if (java.lang.Float.isNaN(maxWidth)) {
            ErrorReporter.report(IllegalStateException("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN."))
            return
        }
        textField.maxWidth = Float.NaN
        textField.setText(finalText ?: "")
        if (textField.getWidth() <= maxWidth) return
        // Cut one character at a time until the text with an ellipsis fits
        var i = 0
        while (i < 200 && finalText!!.length != 0) {
            finalText = finalText.substring(0, finalText.length - 1)
            textField.setText(finalText + "...")
            if (textField.getWidth() <= maxWidth) break
            i++
        }
        // Reaching 200 means the loop stopped on its count, not because the text fit.
        if (i == 200) {
            ErrorReporter.report(IllegalStateException("HeaderLocationButton.wrapTextToField(), too many iterations."))
        }
    }

    override fun doMotion(event: PixiEvent) {
        // Motion is ignored while the button is not interactive; press, move and release each go
        // to their own handler.
        if (!isInteractive()) return
        if (event.isPress()) {
            onPressStart()
            return
        }
        if (event.isMove()) {
            onPressMove()
            return
        }
        if (event.isRelease()) {
            onPressEnd(event)
            return
        }
    }

    /**
     * Starts the skin highlight and relays out the text; updateLocation ends it again at once if
     * the location is not a stub.
     */
    fun enterHighlight() {
        Analytics.logEvent("enter_initial_search", null)
        this.inHighlight = true
        (getDefaultSkin() as AlphaSkin).startHighlight()
        updateLocation()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        if (initPending) {
            initPending = false
            // Font styles come from the stage controller, which is why the fields cannot be built
            // in init.
            val controller = stage.getHelper().getRequiredController()
            val factory = TextFieldFactory
            titleTxt = factory.create(controller.mediumFontStyle)
            if (FeatureFlags.isCompactLayout) titleTxt.alignment = 1
            addChild(titleTxt)
            summaryTxt = factory.create(controller.smallFontStyle)
            if (FeatureFlags.isCompactLayout) summaryTxt.alignment = 1
            addChild(summaryTxt)
            // The summary stays hidden until clearLayout decides to show it.
            summaryTxt.setVisible(false)
        }
    }

    /**
     * Undoes each subscription made in init, with the location-manager removal posted to the Clock
     * thread just as the addition was.
     */
    override fun doDispose() {
        val glView = model.glView
        val helper = checkNotNull(glView.renderer.stage).getHelper()
        helper.changedEvent.remove(colorListener)
        Clock.threadController.post {
            YoModel.locationManager.onChange.remove(regionListener)
        }
        model.glModel.location.onChange.remove(locationListener)
        super.doDispose()
    }

    fun setTitleText(value: String?) {
        if (titleValue == value) return
        titleValue = value
        if (value != null) {
            // A real title replaces the "?" override.
            overrideText = null
        }
        invalidate()
    }

    fun setOverrideText(value: String?) {
        if (overrideText == value) return
        overrideText = value
        if (value != null) {
            // Override text and summary are not shown together, so the summary is cleared.
            summaryValue = null
        }
        invalidate()
    }


    override fun clearLayout() {
        // Layout is skipped until the button has a width.
        if (getWidth() == 0f) {
            return
        }
        val isRtl = Strings.isRtl
        val stage = requireStage()
        val pixelRatio = stage.getHelper().pixelRatio
        val gap = 8 * pixelRatio
        // Example: width 300, padding 54 and ratio 1.5 give gap 12 and margin 18; a 30-wide search
        // icon leaves 300-54-66=180, and a 15-wide arrow leaves 180-27=153.
        var maxWidth = getWidth() - paddingLeft
        val margin = 12 * pixelRatio
        if (searchIcon != null) {
            maxWidth -= (searchIcon!!.getWidth() + 2 * margin).toFloat()
        }
        if (geoIcon.isVisible()) {
            maxWidth -= geoIcon.getWidth() + gap
        }
        textMaxWidth = maxWidth

        // A width below 10 is reported, but layout still goes on with it.
        if (maxWidth < 10f) {
            ErrorReporter.report(
                IllegalStateException(
                    "HeaderLocationButton.maxWidth is small, maxWidth=" + maxWidth
                            + ", getIconWidth()=" + getWidth() + ", gap=" + gap + ", searchIcon=" + (if (searchIcon == null) "null" else searchIcon!!.getWidth()) + ", geoLocationIcon=" + geoIcon.getWidth()
                )
            )
        }
        titleTxt.setMaxLines(2)
        // Override text and a lone title can wrap within maxWidth to two lines; when a summary is
        // shown, each line is instead truncated to a single fitted line.
        if (overrideText != null) {
            titleTxt.maxWidth = maxWidth
            titleTxt.setText(overrideText!!)
            summaryTxt.setVisible(false)
        }
        else {
            val showSummary = summaryValue != null
            summaryTxt.setVisible(showSummary)
            if (showSummary) {
                fitTextToWidth(titleTxt, titleValue, textMaxWidth)
                fitTextToWidth(summaryTxt, summaryValue, textMaxWidth)
            }
            else {
                titleTxt.maxWidth = maxWidth
                titleTxt.setText(titleValue ?: "")
            }
        }
        // The wider of the two lines sets the column width used for centering.
        var titleWidth = titleTxt.getWidth()
        if (summaryTxt.isVisible()) {
            titleWidth = max(titleWidth, summaryTxt.getWidth())
        }
        // In the compact layout this width also includes the search icon and its margins, so the
        // icon is centered together with the text.
        var contentWidth = if (geoIcon.isVisible()) geoIcon.getWidth() + gap + titleWidth else titleWidth
        if (searchIcon != null) {
            contentWidth += (searchIcon!!.getWidth() + 2 * margin).toFloat()
        }
        var x = paddingLeft.toFloat()
        // In RTL, x starts at minus the padding and moves left, and each child is placed by its
        // left edge after subtracting its width.
        if (isRtl) x = -x
        val compact = FeatureFlags.isCompactLayout
        if (compact) {
            x = getWidth() / 2 - contentWidth / 2
        }
        val y = getHeight() / 2

        // icon
        if (geoIcon.isVisible()) {
            if (isRtl) x -= geoIcon.getWidth().toFloat()
            geoIcon.setX(x)
            if (isRtl) x -= gap
            else x += (geoIcon.getWidth() + gap).toFloat()
        }
        if (isRtl) x -= titleTxt.getWidth()
        if (compact) {
            // In the compact layout the title is centered within the titleWidth column, so a
            // narrower title sits under the middle of a wider summary.
            val textX = x + titleWidth / 2
            titleTxt.setX(textX - titleTxt.getWidth() / 2)

        }
        else {
            titleTxt.setX(x)
        }
        if (summaryTxt.isVisible()) {
            // With a summary, the title sits one gap from the top and the summary 4 scaled pixels
            // below it.
            titleTxt.setY(gap)
            summaryTxt.setY(gap + titleTxt.getHeight() + 4 * pixelRatio)
            if (compact) summaryTxt.setX(x + titleWidth / 2 - summaryTxt.getWidth() / 2)
            else summaryTxt.setX(x)
            if (geoIcon.isVisible()) geoIcon.setY(titleTxt.getY() + titleTxt.getHeight() / 2 - geoIcon.getHeight() / 2)
        }
        else {
            titleTxt.setY(y - titleTxt.getHeight() / 2)
        }
        val lineHeight = titleTxt.getFont().lineHeight
        // The arrow is finally centered on the first title line whatever Y was set above, since
        // the title may wrap to two lines.
        geoIcon.setY(titleTxt.getY() + lineHeight / 2 - geoIcon.getHeight() / 2)

        if (searchIcon != null) {
            // The search icon goes to the right edge, or to the right edge of the centered block
            // in the compact layout, inset by its width plus one margin; in RTL it goes to minus
            // the width plus the margin.
            var iconX = if (compact) getWidth() / 2 + contentWidth / 2 else getWidth().toFloat()
            iconX -= (searchIcon!!.getWidth() + margin).toFloat()
            if (isRtl) iconX = -getWidth() + margin
            searchIcon!!.setX(iconX)
            searchIcon!!.setY(y - searchIcon!!.getHeight() / 2)
        }
    }
}
