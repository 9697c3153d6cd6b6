package tooltip

import app.layout.LayoutTransformer

/**
 * A panel of controls placed by [layout], e.g. the alarm prompt's buttons in a row.
 */
class TooltipPanel(layout: LayoutTransformer) : ChildLayoutContainer(layout)
