/*
 * Widget provider that only passes 2 to BaseWidgetProvider, matching its configuration activity.
 */
package yo.widget.small;

import widgethost.BaseWidgetProvider;

public class NanoWidgetProvider extends BaseWidgetProvider {
  public NanoWidgetProvider() {
    super(2);
  }
}
