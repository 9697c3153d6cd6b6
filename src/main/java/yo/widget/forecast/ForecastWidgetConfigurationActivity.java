/*
 * Configuration activity that passes kind 3 to WidgetHostActivity, as its provider does, and shows
 * location only.
 */
package yo.widget.forecast;

import widgethost.StyleOptions;
import widgethost.WidgetHostActivity;

public class ForecastWidgetConfigurationActivity extends WidgetHostActivity {
  public ForecastWidgetConfigurationActivity() {
    super(3);
    StyleOptions options = new StyleOptions();
    options.showLocation = true;
    this.setStyleOptions(options);
  }
}
