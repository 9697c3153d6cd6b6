package mainscreen

import android.content.res.Configuration
import rs.lib.mp.event.Event

/**
 * Sent when the activity's configuration (orientation, size, night mode...) has changed.
 */
class ConfigurationChangedEvent(@JvmField val configuration: Configuration) : Event()
