/*
 * Widget provider that only passes 6 to BaseWidgetProvider, matching its configuration activity.
 */
package yo.widget.clock;

import widgethost.BaseWidgetProvider;

public final class ClockSmallWidgetProvider extends BaseWidgetProvider {
  public ClockSmallWidgetProvider() {
    super(6);
  }
}
