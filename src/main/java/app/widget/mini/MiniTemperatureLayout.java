/*
 * Computes the text height for a mini widget's temperature. Callers set availableWidth and
 * temperatureText, call layout, then read getTextHeight. The text is measured at the maximum font
 * size next to an icon and margins. If the row is too wide, the font shrinks toward a minimum, and
 * the final size is scaled into textHeight.
 */
package app.widget.mini;

import system.AppHolder;

import clockwidget.TextWidthMeasurer;

import app.device.DimensionUtils;

import android.content.Context;

public class MiniTemperatureLayout {
    public int availableWidth;
    private Context context;
    public String temperatureText;
    private int textHeight;
    private final TextWidthMeasurer textMeasurer;

    public MiniTemperatureLayout() {
        Context context = AppHolder.get().getContext();
        this.context = context;
        this.textMeasurer = new TextWidthMeasurer(context);
    }

    public void layout() {
        int maxFontSize = this.context.getResources().getDimensionPixelSize(yo.app.R.dimen.mini_widget_temperature_max_font_size);
        // With no width known, the scaled maximum size is used and the text is not measured.
        if (this.availableWidth <= 0) {
            this.textHeight = DimensionUtils.getScaledSize(this.context, maxFontSize);
            return;
        }
        int halfMargin = this.context.getResources().getDimensionPixelSize(yo.app.R.dimen.half_content_margin);
        int iconWithMargin = this.context.getResources().getDimensionPixelSize(yo.app.R.dimen.mini_widget_icon_size) + halfMargin;
        // Resetting to the maximum on every call keeps an earlier shrink from carrying into this
        // one.
        this.textMeasurer.setTextSize(this.context.getResources().getDimensionPixelSize(yo.app.R.dimen.mini_widget_temperature_max_font_size));
        // The row is the icon plus three half margins plus the text; for example icon 40, half
        // margin 8 and text 100 give 164.
        int measureWidth = iconWithMargin + halfMargin + this.textMeasurer.measureWidth(this.temperatureText) + halfMargin;
        int availableWidth = this.availableWidth;
        if (measureWidth > availableWidth) {
            // Shrink the font by the overflow, but not below the minimum size
            int overflow = Math.abs(availableWidth - measureWidth);
            int minFontSize = this.context.getResources().getDimensionPixelSize(yo.app.R.dimen.mini_widget_temperature_min_font_size);
            TextWidthMeasurer textWidthMeasurer = this.textMeasurer;
            // The font drops by the overflow plus one half margin, with no re-measuring. Example:
            // measured 164 against 150, half margin 8, font 60 gives 60 - (14 + 8) = 38, or the
            // minimum if that is larger.
            textWidthMeasurer.setTextSize(Math.max(textWidthMeasurer.getTextSize() - (overflow + halfMargin), minFontSize));
        }
        this.textHeight = DimensionUtils.getScaledSize(this.context, this.textMeasurer.getTextSize());
    }

    public int getTextHeight() {
        return this.textHeight;
    }
}
