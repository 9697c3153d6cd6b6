/*
 * Widget provider that only passes 3 to BaseWidgetProvider, matching its configuration activity.
 */
package yo.widget.forecast;

import widgethost.BaseWidgetProvider;

public class ForecastWidgetProvider extends BaseWidgetProvider {
  public ForecastWidgetProvider() {
    super(3);
  }
}
