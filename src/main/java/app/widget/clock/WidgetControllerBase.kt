package app.widget.clock

import android.widget.RemoteViews

/**
 * A clock widget's view builder: ClockWidgetController2 makes one per layout, attaches and
 * starts the one it shows, and disposes of it (release) at the next build.
 */
abstract class WidgetControllerBase : RemoteViewUpdater {
    abstract fun buildViews(): RemoteViews

    open fun attachController(widgetController: ClockWidgetController2) {
    }

    open fun start() {
    }

    abstract fun dispose()

    override fun release() = dispose()
}
