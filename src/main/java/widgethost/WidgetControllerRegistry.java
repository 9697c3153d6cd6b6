package widgethost;

import app.forecast.ForecastWidgetController2;
import app.widget.clock.ClockWidgetController2;
import app.widget.mini.MiniWidgetController;
import app.widget.mini.NanoWidgetController;
import widget.InspectorWidgetController;
import widgets.WidgetHost;

/**
 * Registers with the widget registry the controller factory of each widget kind whose
 * controller is in the build: 1 mini, 2 nano, 3 forecast, 4 inspector, 5 clock and 6 small
 * clock. AppContext calls it once it has made the
 * registry.
 */
public final class WidgetControllerRegistry {
    private WidgetControllerRegistry() {
    }

    public static void registerAll(WidgetHost host) {
        host.registerFactory(1, MiniWidgetController::new);
        host.registerFactory(2, NanoWidgetController::new);
        host.registerFactory(3, ForecastWidgetController2::new);
        host.registerFactory(4, InspectorWidgetController::new);
        host.registerFactory(5, ClockWidgetController2::new);
        host.registerFactory(6, ClockWidgetController2::new);
    }
}
