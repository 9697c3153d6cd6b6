/*
 * Configuration activity that passes kind 6 to WidgetHostActivity, as its provider does, and turns
 * on location and time.
 */
package yo.widget.clock;

import widgethost.StyleOptions;
import widgethost.WidgetHostActivity;

public final class ClockSmallWidgetConfigurationActivity extends WidgetHostActivity {
  public ClockSmallWidgetConfigurationActivity() {
    super(6);
    StyleOptions options = new StyleOptions();
    options.showLocation = true;
    options.showTime = true;
    this.setStyleOptions(options);
  }
}
