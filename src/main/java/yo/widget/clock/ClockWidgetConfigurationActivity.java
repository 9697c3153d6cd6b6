/*
 * Configuration activity that passes kind 5 to WidgetHostActivity, as its provider does, and turns
 * on location and time.
 */
package yo.widget.clock;

import widgethost.StyleOptions;
import widgethost.WidgetHostActivity;

public final class ClockWidgetConfigurationActivity extends WidgetHostActivity {
  public ClockWidgetConfigurationActivity() {
    super(5);
    StyleOptions options = new StyleOptions();
    options.showLocation = true;
    options.showTime = true;
    this.setStyleOptions(options);
  }
}
