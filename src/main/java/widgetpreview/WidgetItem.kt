/*
 * Holds one widget entry's preview icon, title, provider and configuration classes, and preview
 * layout.
 */
package widgetpreview

class WidgetItem(var iconRes: Int, var title: String, var providerClass: Class<*>, var activityClass: Class<*>, val layoutRes: Int) {

    override fun toString(): String {
        return super.toString() + ": p=" + providerClass
    }
}
