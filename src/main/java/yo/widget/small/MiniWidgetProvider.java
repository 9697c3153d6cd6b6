/*
 * Widget provider that only passes 1 to BaseWidgetProvider, matching its configuration activity.
 */
package yo.widget.small;

import widgethost.BaseWidgetProvider;

public class MiniWidgetProvider extends BaseWidgetProvider {
  public MiniWidgetProvider() {
    super(1);
  }
}
