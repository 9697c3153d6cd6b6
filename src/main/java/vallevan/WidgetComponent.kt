/*
 * Base component that holds a Context and makes each subclass report its widget count.
 */
package vallevan

import component.BaseComponent

import android.content.Context

@Suppress("LeakingThis")
abstract class WidgetComponent (val context: Context) : BaseComponent() {

    abstract fun getWidgetCount(): Int

}
