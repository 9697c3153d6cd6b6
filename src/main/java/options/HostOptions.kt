package options

import notification.NotificationOptions
import notification.WallpaperOptions
import notification.WidgetsOptions
import yo.lib.mp.model.options.Options

/**
 * The app's options tree: the model's options and the host's own nodes, stored as one document.
 */
class HostOptions : Options() {
    init {
        addChild(NotificationOptions)
        addChild(WallpaperOptions)
        addChild(WidgetsOptions)
    }
}
