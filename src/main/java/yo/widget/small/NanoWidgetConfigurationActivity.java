/*
 * Configuration activity that passes kind 2 to WidgetHostActivity, as its provider does, and shows
 * time only.
 */
package yo.widget.small;

import widgethost.StyleOptions;
import widgethost.WidgetHostActivity;

public class NanoWidgetConfigurationActivity extends WidgetHostActivity {
  public NanoWidgetConfigurationActivity() {
    super(2);
    StyleOptions options = new StyleOptions();
    options.showTime = true;
    this.setStyleOptions(options);
  }
}
