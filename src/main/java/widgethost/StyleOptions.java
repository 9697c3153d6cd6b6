package widgethost;

/**
 * Which optional sections and switches a widget configuration screen shows. Each widget kind's
 * configuration activity fills the ones that apply to it.
 */
public class StyleOptions {
    /** The widget shows its location's name. */
    public boolean showLocation;
    /** The widget shows the time. */
    public boolean showTime;
    /** The font section (bold font) is offered. */
    public boolean hasFontSection = true;
    /** The "Show Location" switch is offered. */
    public boolean hasLocationSwitch;
    /** The "Show controls" switch is offered. */
    public boolean hasControlsSwitch = true;
    /** At least one widget of the app is placed on the home screen. */
    public boolean hasActiveWidget;
}
