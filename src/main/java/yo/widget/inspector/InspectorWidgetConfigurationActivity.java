/*
 * Configuration activity that passes kind 4 to WidgetHostActivity, as its provider does, and turns
 * on location and time.
 */
package yo.widget.inspector;

import widgethost.StyleOptions;
import widgethost.WidgetHostActivity;

public class InspectorWidgetConfigurationActivity extends WidgetHostActivity {
  public InspectorWidgetConfigurationActivity() {
    super(4);
    StyleOptions options = new StyleOptions();
    options.showLocation = true;
    options.showTime = true;
    this.setStyleOptions(options);
  }
}
