/*
 * Widget provider that only passes 5 to BaseWidgetProvider, matching its configuration activity.
 */
package yo.widget.clock;

import widgethost.BaseWidgetProvider;

public final class ClockWidgetProvider extends BaseWidgetProvider {
  public ClockWidgetProvider() {
    super(5);
  }
}
