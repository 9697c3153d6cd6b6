/*
 * Displays the title of the selected location and keeps it current by listening to the location
 * manager. start subscribes locationListener to onChange and stop unsubscribes that same instance,
 * so the two calls must be paired. Each change posts work to the host's thread controller, which
 * invalidates the host and reruns update.
 */
package app.weather.details

import app.menu.TextField
import app.menu.TextFieldFactory
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.location.LocationInfoCollection

class LocationTitlePanel : Log2() {
    private val labelLazy = lazy {
        val label = TextFieldFactory.create(getHost().getFontStyle())
        label.alignment = 0
        label
    }

    private fun applyColors() {
        label.setMultColor(getHost().getTextColor());
        label.setAlpha(getHost().getTextAlpha());
    }

    override fun start() {
        getHost().momentModel.location.getLocationManager().onChange.add(locationListener)
    }

    override fun stop() {
        getHost().momentModel.location.getLocationManager().onChange.remove(locationListener)
    }

    override fun getContainer(): DisplayObject {
        return label;
    }

    override fun onThemeChanged() {
        applyColors()
    }

    override fun update() {
        val manager = getHost().momentModel.location.getLocationManager()
        // The selected id is first passed through resolveId. A lookup miss in
        // LocationInfoCollection throws rather than showing an empty title.
        val id = manager.resolveId(manager.selectedId)
        val info = LocationInfoCollection.getOrNull(id)
                ?: throw RuntimeException("info missing for locationId=$id")
        val text = info.formatTitle();
        label.setText(text)
        applyColors();
    }

    /**
     * Kept in a field so stop can remove the exact listener that start added.
     */
    private val locationListener = EventListener<DeltaEvent> {
        getHost().getThreadController().post {
            getHost().invalidate()
            update()
        }
    }

    private val label: TextField by labelLazy
}
