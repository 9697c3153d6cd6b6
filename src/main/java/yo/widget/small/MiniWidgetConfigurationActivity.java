/*
 * Configuration activity that passes kind 1 to WidgetHostActivity, as its provider does, and shows
 * time only.
 */
package yo.widget.small;

import widgethost.StyleOptions;
import widgethost.WidgetHostActivity;

public class MiniWidgetConfigurationActivity extends WidgetHostActivity {
  public MiniWidgetConfigurationActivity() {
    super(1);
    StyleOptions options = new StyleOptions();
    options.showTime = true;
    this.setStyleOptions(options);
  }
}
