/*
 * Widget provider that only passes 4 to BaseWidgetProvider, matching its configuration activity.
 */
package yo.widget.inspector;

import widgethost.BaseWidgetProvider;

public class InspectorWidgetProvider extends BaseWidgetProvider {
  public InspectorWidgetProvider() {
    super(4);
  }
}
