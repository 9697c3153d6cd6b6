package yo.widget;

/**
 * One placed widget as the widget settings keep it: its id, its kind (1 mini, 2 nano,
 * 3 forecast, 4 inspector, 5 clock, 6 small clock), the location it shows ("#home" or a
 * location id) and whether it shows its controls.
 */
public class WidgetEntry implements Cloneable {
    public final int widgetId;
    public final int type;
    public String locationId;
    private boolean showControls = true;

    public WidgetEntry(int widgetId, int type, String locationId) {
        this.widgetId = widgetId;
        this.type = type;
        this.locationId = locationId;
    }

    public boolean isShowControls() {
        return showControls;
    }

    /** Whether the widget's buttons (controls) show. */
    public boolean isButtonsVisible() {
        return showControls;
    }

    public void setShowControls(boolean showControls) {
        this.showControls = showControls;
    }

    @Override
    public WidgetEntry clone() {
        try {
            return (WidgetEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "widgetId=" + widgetId + ", type=" + type + ", locationId=" + locationId;
    }
}
