package app.screen

import app.layout2.Control
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObjectContainer

/*
 * The parts of the tablet (TV) screen that AppTabletScreenController lays out on the screen's
 * root panel: the label line, the divider stripe, the panel background and the hint row.
 */

/** The label line under the moment; hidden while it has no text. */
class ScreenLabels {
    val label = Label()

    class Label : Control() {
        val changeEvent = Signal()
        var text = ""
            set(value) {
                if (field == value) return
                field = value
                setVisible(value.isNotEmpty())
                changeEvent.dispatch(null)
            }

        init {
            setVisible(false)
        }
    }

    fun dispose() {
        label.dispose()
    }
}

/** The thin stripe under the title, drawn from [leftOffset] to its width. */
class Dividers {
    val stripeLayer = DisplayObjectContainer()
    val stripe = Stripe()

    init {
        stripeLayer.addChild(stripe)
    }

    class Stripe : Control() {
        private val line = ColorRect()
        var leftOffset = 0f

        init {
            line.setColor(0xffffff)
            addChild(line)
            height = 2f
        }

        override fun doLayout() {
            line.x = leftOffset - x
            line.setSize(width - line.x, height)
        }
    }

    fun dispose() {
        stripeLayer.dispose()
    }
}

/** The darkened panel behind the screen's content, with the inspector's place in it. */
class BackgroundLayer {
    private val background = Background()
    val inspector = Inspector()

    fun getBackground(): Background = background

    class Background : Control() {
        private val fill = ColorRect()
        private var padding = 0

        init {
            fill.setColor(0)
            fill.setAlpha(0.3f)
            addChild(fill)
        }

        fun setPadding(value: Int) {
            padding = value
            invalidate()
        }

        override fun doLayout() {
            fill.x = padding.toFloat()
            fill.setSize(width - 2 * padding, height)
        }
    }

    class Inspector {
        var isInspectorVisible = false
            private set

        fun setInspectorVisible(value: Boolean) {
            isInspectorVisible = value
        }
    }

    fun dispose() {
        background.dispose()
    }
}

/** The row of hints over the content; none is shown until one is set. */
class Hints {
    var hintRow: Control? = null
}

/** The screen's two pages (0 the content, 1 the idle page), turned by [scroller]. */
class Pager {
    val scroller = app.layout2.ListScroller()
}

/** The tablet screen's title line (the location's name) at its text size. */
class TitleControl : Control() {
    var isClickable = true
    var textSize = 0f
        private set

    fun setTextSize(value: Float) {
        textSize = value
        invalidate()
    }
}

/** The details line under the title, above the stripe it is given. */
class DetailsControl : Control() {
    var stripe: Dividers.Stripe? = null
        private set
    var isMultiline = false
    var paddingTop = 0
    var paddingLeft = 0
    var isAutoSize = true

    fun setStripe(value: Dividers.Stripe) {
        stripe = value
    }
}
