/*
 * Gathers resource ids into nested classes named like R's own inner classes. A reference such as
 * AppResources.layout.notification_layout therefore reads like R.layout.notification_layout and
 * yields the same id. R here is the class in this package, since there is no import. Each field is
 * assigned straight from the R field of the same name and kind, so the values follow R without any
 * edit here. The class holds no state and cannot be instantiated.
 */
package yo.app;

/**
 * The app's resource ids under the name part of the code imports them by: each member is the
 * matching {@code R} id (a compile-time constant), so both names reach the same resource. Only the
 * ids that importers use are listed; add a line here when an importer needs another one.
 */
public final class AppResources {
    /**
     * Private, so the class serves only as a namespace for its static members.
     */
    private AppResources() {
    }

    /**
     * Ids of boolean resources, not their values. The value is read at runtime through
     * Resources.getBoolean, so it follows whichever resource variant the current configuration
     * resolves to.
     */
    public static final class bool {
        public static final int isNightMode = R.bool.isNightMode;
        public static final int large_screen = R.bool.large_screen;
    }

    /**
     * Color resource ids, not color ints. Callers resolve them through the resources, for example
     * ContextCompat.getColor, before drawing.
     */
    public static final class color {
        public static final int dynamic_background_color = R.color.dynamic_background_color;
        public static final int weather_icon_shape_tint = R.color.weather_icon_shape_tint;
        /**
         * Day and night primary colors are separate ids, and choosing between them is up to the
         * caller.
         */
        public static final int primary_color = R.color.primary_color;
        public static final int primary_color_night = R.color.primary_color_night;
        public static final int weather_notification_lock_color = R.color.weather_notification_lock_color;
        public static final int dynamic_selector_color = R.color.dynamic_selector_color;
    }

    /**
     * Dimension ids. Their pixel size depends on the display density and is obtained through
     * getDimension or getDimensionPixelSize.
     */
    public static final class dimen {
        public static final int base_content_margin = R.dimen.base_content_margin;
        public static final int forecast_time_cell_width = R.dimen.forecast_time_cell_width;
        public static final int half_content_margin = R.dimen.half_content_margin;
        public static final int forecast_cell_width = R.dimen.forecast_cell_width;
        public static final int forecast_day_cell_icon_size = R.dimen.forecast_day_cell_icon_size;
        public static final int forecast_live_cell_date_size = R.dimen.forecast_live_cell_date_size;
        public static final int forecast_widget_narrow_view_time_cell_width = R.dimen.forecast_widget_narrow_view_time_cell_width;
        public static final int small_clock_widget_lower_day_cell_icon_size = R.dimen.small_clock_widget_lower_day_cell_icon_size;
        public static final int small_clock_widget_lower_day_cell_temperature_size = R.dimen.small_clock_widget_lower_day_cell_temperature_size;
        public static final int widget_config_button_touch_width = R.dimen.widget_config_button_touch_width;
    }

    /**
     * Drawable ids, loaded through the resources when a view or remote view needs the image.
     */
    public static final class drawable {
        public static final int weather_icons_color_bright_large_10 = R.drawable.weather_icons_color_bright_large_10;
        public static final int widget_theme_background = R.drawable.widget_theme_background;
        public static final int ic_alarm_gray600_24dp = R.drawable.ic_alarm_gray600_24dp;
        public static final int ic_yowindow_circle_icon = R.drawable.ic_yowindow_circle_icon;
        public static final int open_any_landscape = R.drawable.open_any_landscape;
        public static final int sky_opaque = R.drawable.sky_opaque;
        public static final int sky_semi_transp_opaque_gradient = R.drawable.sky_semi_transp_opaque_gradient;
        public static final int sky_trasp_semi_transp_gradient = R.drawable.sky_trasp_semi_transp_gradient;
        public static final int widget_rect_background = R.drawable.widget_rect_background;
        /**
         * Six variants sit beside widget_rect_background, named by which side and which corners
         * are rounded; callers pick one by name, and this class does not choose.
         */
        public static final int widget_rect_background_left_bottom_rounded = R.drawable.widget_rect_background_left_bottom_rounded;
        public static final int widget_rect_background_left_rounded = R.drawable.widget_rect_background_left_rounded;
        public static final int widget_rect_background_left_top_rounded = R.drawable.widget_rect_background_left_top_rounded;
        public static final int widget_rect_background_right_bottom_rounded = R.drawable.widget_rect_background_right_bottom_rounded;
        public static final int widget_rect_background_right_rounded = R.drawable.widget_rect_background_right_rounded;
        public static final int widget_rect_background_right_top_rounded = R.drawable.widget_rect_background_right_top_rounded;
    }

    /**
     * View ids for finding views inside inflated layouts. An id here finds a view only in a layout
     * that declares it, and notification_layout exists both as this view id and as a separate
     * layout id.
     */
    public static final class id {
        public static final int fragment_container = R.id.fragment_container;
        public static final int background_color = R.id.background_color;
        public static final int color_bright_icon_item = R.id.color_bright_icon_item;
        public static final int color_icon_item = R.id.color_icon_item;
        public static final int config_section = R.id.config_section;
        public static final int content_container = R.id.content_container;
        public static final int dark_theme_item = R.id.dark_theme_item;
        public static final int dark_with_color_theme_item = R.id.dark_with_color_theme_item;
        public static final int device_theme_container = R.id.device_theme_container;
        public static final int device_theme_item = R.id.device_theme_item;
        public static final int device_theme_title = R.id.device_theme_title;
        public static final int icon = R.id.icon;
        public static final int icon_colors_items = R.id.icon_colors_items;
        public static final int light_theme_item = R.id.light_theme_item;
        public static final int predefined_themes = R.id.predefined_themes;
        public static final int shape_icon_item = R.id.shape_icon_item;
        public static final int text_color = R.id.text_color;
        public static final int toolbar = R.id.toolbar;
        public static final int show_water_temperature = R.id.show_water_temperature;
        public static final int show_uv_index = R.id.show_uv_index;
        public static final int show_rain_chance = R.id.show_rain_chance;
        public static final int report_weather_button = R.id.report_weather_button;
        public static final int location_provider_property = R.id.location_provider_property;
        public static final int forecast_provider_property = R.id.forecast_provider_property;
        public static final int current_provider_property = R.id.current_provider_property;
        public static final int alert_checkbox = R.id.alert_checkbox;
        public static final int background_holder = R.id.background_holder;
        public static final int bottom = R.id.bottom;
        public static final int cell = R.id.cell;
        public static final int configure = R.id.configure;
        public static final int configure_iv = R.id.configure_iv;
        public static final int current_weather = R.id.current_weather;
        public static final int current_weather_section = R.id.current_weather_section;
        public static final int enable_button = R.id.enable_button;
        public static final int forecast_row1 = R.id.forecast_row1;
        public static final int geo_location_error_txt = R.id.geo_location_error_txt;
        public static final int geo_location_setup_text = R.id.geo_location_setup_text;
        public static final int i = R.id.i;
        public static final int left_background = R.id.left_background;
        public static final int left_foreground = R.id.left_foreground;
        public static final int no_geo_location_access = R.id.no_geo_location_access;
        public static final int notification_container = R.id.notification_container;
        public static final int notification_layout = R.id.notification_layout;
        public static final int offer = R.id.offer;
        public static final int offer_background = R.id.offer_background;
        public static final int precipitation_chance = R.id.precipitation_chance;
        public static final int purchase_text = R.id.purchase_text;
        public static final int refresh_image = R.id.refresh_image;
        public static final int right_background = R.id.right_background;
        public static final int right_foreground = R.id.right_foreground;
        public static final int t = R.id.t;
        public static final int temperature = R.id.temperature;
        public static final int text = R.id.text;
        public static final int time = R.id.time;
        public static final int timeBar_row = R.id.timeBar_row;
        public static final int top = R.id.top;
        public static final int weather_icon = R.id.weather_icon;
        public static final int weather_icon_background = R.id.weather_icon_background;
        public static final int wind_arrow = R.id.wind_arrow;
        public static final int additional_row = R.id.additional_row;
        public static final int cell_background = R.id.cell_background;
        public static final int cell_container = R.id.cell_container;
        public static final int configuration = R.id.configuration;
        public static final int day = R.id.day;
        public static final int day_container = R.id.day_container;
        public static final int day_name = R.id.day_name;
        public static final int day_temperature = R.id.day_temperature;
        public static final int day_weather_icon = R.id.day_weather_icon;
        public static final int divider = R.id.divider;
        public static final int location_name = R.id.location_name;
        public static final int selector = R.id.selector;
        public static final int selector_section = R.id.selector_section;
        public static final int today_date = R.id.today_date;
        public static final int today_name = R.id.today_name;
    }

    /**
     * Layout ids for inflation. Layout notification_layout is distinct from the view id of the
     * same name above, because each comes from a different R class.
     */
    public static final class layout {
        public static final int landscape_card_activity = R.layout.landscape_card_activity;
        public static final int widget_configuration_layout = R.layout.widget_configuration_layout;
        public static final int widget_settings_layout = R.layout.widget_settings_layout;
        public static final int weather_settings_activity = R.layout.weather_settings_activity;
        public static final int alert_check_box = R.layout.alert_check_box;
        public static final int forecast_day_cell_layout = R.layout.forecast_day_cell_layout;
        public static final int forecast_live_day_cell_layout = R.layout.forecast_live_day_cell_layout;
        public static final int forecast_notification_layout = R.layout.forecast_notification_layout;
        public static final int forecast_notification_time_cell = R.layout.forecast_notification_time_cell;
        public static final int forecast_notification_time_cell_background = R.layout.forecast_notification_time_cell_background;
        public static final int notification_layout = R.layout.notification_layout;
        public static final int standard_notification_layout = R.layout.standard_notification_layout;
        public static final int forecast_buttons_cell_layout = R.layout.forecast_buttons_cell_layout;
        public static final int forecast_widget_day_cell = R.layout.forecast_widget_day_cell;
        public static final int forecast_widget_day_cell_no_time_bar = R.layout.forecast_widget_day_cell_no_time_bar;
        public static final int forecast_widget_day_cell_selector = R.layout.forecast_widget_day_cell_selector;
        public static final int forecast_widget_day_cell_smaller = R.layout.forecast_widget_day_cell_smaller;
        public static final int forecast_widget_layout = R.layout.forecast_widget_layout;
        public static final int forecast_widget_live_day_cell = R.layout.forecast_widget_live_day_cell;
        public static final int forecast_widget_live_day_cell_no_time_bar = R.layout.forecast_widget_live_day_cell_no_time_bar;
        public static final int forecast_widget_live_day_cell_smaller = R.layout.forecast_widget_live_day_cell_smaller;
        public static final int forecast_widget_time_cell = R.layout.forecast_widget_time_cell;
        public static final int forecast_widget_time_cell_smaller = R.layout.forecast_widget_time_cell_smaller;
    }

    /**
     * An id for a resource in the xml folder, parsed at runtime through the resources.
     */
    public static final class xml {
        public static final int units_settings = R.xml.units_settings;
    }

    /**
     * A style id, applied by reference and resolved against the current theme's resources.
     */
    public static final class style {
        public static final int NotificationText = R.style.NotificationText;
    }
}
