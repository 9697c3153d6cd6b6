/*
 * Builds one forecast day cell as RemoteViews from the layout in cellType. The cell gets a day
 * name, temperature and weather icon, a background, an optional click intent, a selected tint and
 * the selector section. Callers set the fields through the setters and the shared WidgetCell
 * fields, then call createViews; each call builds fresh views from the current values. When hidden
 * is set, colour changes are skipped so the layout's theme colours stay.
 */
package app.forecast;

import system.AppHolder;

import app.device.DimensionUtils;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import app.widget.util.RemoteViewTint;
import app.widget2.IconSetStyler;
import yo.app.AppResources;
import yo.widget.WidgetController;

public class DayCell extends WidgetCell {
    /**
     * Attached to day_container; when null, the cell gets no click action.
     */
    protected PendingIntent clickIntent;
    private boolean current;
    protected CharSequence dayName;
    /**
     * Size in dip, applied only when the slot check in bindDayViews passes.
     */
    protected int dayNameSize = 10;
    public String iconName;
    /**
     * Added to the icon set's default value to choose the icon level.
     */
    public int iconOffset;
    private int highlightColor;
    public boolean showIcon = true;
    private boolean selectorVisible;
    protected boolean selected;
    /**
     * Painted as the day view's background when the cell is selected and not hidden.
     */
    protected int selectedColor;
    protected int slot = 0;
    protected int temperatureSize = 12;
    protected CharSequence temperatureText;
    /**
     * A dp value; bindDayViews converts it to pixels and compares it with slot.
     */
    protected int timeOffset = -1;
    private boolean useHighlightColor;

    /**
     * Order matters: text and icon first, then background, click and selected tint, then the
     * selector, which appends a child view to selector_section.
     */
    @Override // WidgetCell
    public RemoteViews createViews() {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), this.cellType);
        bindDayViews(views);
        applyBackground(views, this.selected);
        PendingIntent pendingIntent = this.clickIntent;
        if (pendingIntent != null) {
            views.setOnClickPendingIntent(AppResources.id.day_container, pendingIntent);
        }
        if (this.selected && !this.hidden) {
            RemoteViewTint.setBackgroundColor(views, AppResources.id.day, this.selectedColor);
        }
        applySelector(views);
        return views;
    }

    public void setDayName(CharSequence text) {
        this.dayName = text;
    }

    /**
     * isToday is just slot compared with timeOffset converted from dp to pixels. The custom text
     * sizes are applied only when it holds. Otherwise the layout's sizes stay.
     */
    private void bindDayViews(RemoteViews views) {
        boolean isToday = this.slot < DimensionUtils.dpToPx(this.context, this.timeOffset);
        applyTextColor(views, AppResources.id.day_name);
        views.setTextViewText(AppResources.id.day_name, this.dayName);
        if (isToday) {
            RemoteViewTint.setTextViewTextSizeDip(views, AppResources.id.day_name, this.dayNameSize);
        }
        views.setTextViewText(AppResources.id.day_temperature, this.temperatureText);

        if (!this.hidden) {
            // The temperature always uses defaultColor, even when the day name takes the highlight
            // colour.
            views.setTextColor(AppResources.id.day_temperature, this.defaultColor);
        }
        views.setViewVisibility(AppResources.id.day_temperature, View.VISIBLE);
        if (isToday) {
            RemoteViewTint.setTextViewTextSizeDip(views, AppResources.id.day_temperature, this.temperatureSize);
        }

        // Zero is View.VISIBLE; the icon is made invisible rather than gone, so the cell keeps its
        // space.
        int visibility = this.showIcon ? 0 : View.INVISIBLE;
        views.setViewVisibility(AppResources.id.day_weather_icon, visibility);
        if (visibility == 0) {
            String iconResName = this.iconName;
            // The icon level is the icon set's default value plus iconOffset, so an offset of 0
            // shows the default level.
            IconSetStyler.INSTANCE.applyIconSet(views, AppResources.id.day_weather_icon, iconResName, IconSetStyler.INSTANCE.getDefaultValue() + this.iconOffset);
        }
    }

    /**
     * highlightColor replaces defaultColor only when useHighlightColor is set; hidden cells keep
     * the layout colour.
     */
    protected void applyTextColor(RemoteViews view, int viewId) {
        int color = this.defaultColor;
        if (this.useHighlightColor) {
            color = this.highlightColor;
        }
        if (!this.hidden) {
            view.setTextColor(viewId, color);
        }
    }

    public void setHighlightColor(int fontColor) {
        this.highlightColor = fontColor;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public void setSlot(int slotNumber) {
        this.slot = slotNumber;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setClickIntent(PendingIntent clickIntent) {
        this.clickIntent = clickIntent;
    }

    public void setSelectorVisible(boolean selectorVisible) {
        this.selectorVisible = selectorVisible;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSelectedColor(int selectedFontColor) {
        this.selectedColor = selectedFontColor;
    }

    public void setTemperatureText(CharSequence temperatureString) {
        this.temperatureText = temperatureString;
    }

    public void setUseHighlightColor(boolean useHighlightColor) {
        this.useHighlightColor = useHighlightColor;
    }

    /**
     * The section shows when the cell is hidden or the widget is in selector mode, but a selector
     * layout is added only in selector mode. Inside it, the selector mark is visible only for the
     * selected cell.
     */
    protected final void applySelector(RemoteViews view) {
        boolean isShowSelector = this.hidden || WidgetController.selectorMode;
        RemoteViewTint.setViewVisibleOrGone(view, AppResources.id.selector_section, isShowSelector);
        if (WidgetController.selectorMode) {
            Context context = AppHolder.get().getContext();
            RemoteViews selector = new RemoteViews(context.getPackageName(), AppResources.layout.forecast_widget_day_cell_selector);
            RemoteViewTint.setViewVisibleOrInvisible(selector, AppResources.id.selector, this.selected);
            // From API 31, hidden cells take the theme attributes colorAccent and
            // textColorPrimary, so the selector follows the device theme. Otherwise both parts use
            // defaultColor.
            if (this.hidden && Build.VERSION.SDK_INT >= 31) {
                selector.setColorAttr(AppResources.id.selector, "setColorFilter", android.R.attr.colorAccent);
                selector.setColorAttr(AppResources.id.divider, "setBackgroundColor", android.R.attr.textColorPrimary);
            } else {
                RemoteViewTint.setColorFilter(selector, AppResources.id.selector, this.defaultColor);
                RemoteViewTint.setBackgroundColor(selector, AppResources.id.divider, this.defaultColor);
            }
            view.addView(AppResources.id.selector_section, selector);
        }
    }

    /**
     * Same scheme as the buttons cell, but on the day view and day_container. Alpha 0.25 gives
     * image alpha 63, and the tint is textColor forced opaque.
     */
    protected void applyBackground(RemoteViews view, boolean selected) {
        if (this.hidden) {
            return;
        }
        if (this.useBackground) {
            int backgroundId = AppResources.id.day;
            float f = this.alpha;
            view.setInt(backgroundId, "setBackgroundColor", 0);
            RemoteViewTint.setImageAlpha(view, backgroundId, (int) (255.0f * f));
            RemoteViewTint.setColorFilter(view, backgroundId, 0xFF000000 | this.textColor);
            view.setImageViewResource(backgroundId, this.iconResId);
            return;
        }
        RemoteViewTint.setBackgroundColor(view, AppResources.id.day_container, this.textColor);
    }
}
