package widgethost;

import app.widget.mini.MiniWidgetController;
import app.widget.mini.NanoWidgetController;
import widget.InspectorWidgetController;
import widgets.WidgetHost;

/**
 * Registers with the widget registry the controller factory of each widget kind whose
 * controller is in the build: 1 mini, 2 nano and 4 inspector. AppContext calls it once it has made the
 * registry.
 */
public final class WidgetControllerRegistry {
    private WidgetControllerRegistry() {
    }

    public static void registerAll(WidgetHost host) {
        host.registerFactory(1, MiniWidgetController::new);
        host.registerFactory(2, NanoWidgetController::new);
        host.registerFactory(4, InspectorWidgetController::new);
    }
}
