/*
 * Mutable appearance settings for the forecast time bar, read field by field by the widget;
 * equality compares only some of them.
 */
package app.forecast2;

public class TimeBarStyle {
    public int iconSize;
    public int gravity;
    public int labelSize;
    public int cellWidth;
    public int cellHeight;
    public String fontName;
    public boolean italic;
    public boolean bold;
    public Integer textColor;

    public boolean showIcons = true;
    public Integer offerColor = 0;
    public boolean showOffer = true;
    public int alphaPercent = 75;

    public int marginDp = 12;
    public int paddingDp = 10;

    public int baseColor;

    @Override
    public boolean equals(Object obj) {
        // Identity comparison; any other object falls through to field checks, and a
        // null or non-TimeBarStyle argument is not equal.
        if (super.equals(obj)) return true;
        if (!(obj instanceof TimeBarStyle)) return false;
        TimeBarStyle other = (TimeBarStyle) obj;
        // alphaPercent is always compared. iconSize, the sizes, gravity, italic, bold, margins,
        // padding, baseColor, showIcons and showOffer are not compared at all.
        if (other.alphaPercent != alphaPercent) return false;

        String otherFontName = other.fontName;
        // A null font name on either side skips this check, so null matches any name; offerColor
        // and textColor below follow the same rule.
        if (fontName != null && otherFontName != null && !fontName.equals(otherFontName)) return false;

        Integer otherOfferColor = other.offerColor;
        if (offerColor != null && otherOfferColor != null && offerColor.intValue() != otherOfferColor.intValue()) return false;

        Integer otherTextColor = other.textColor;
        if (textColor != null && otherTextColor != null && textColor.intValue() != otherTextColor.intValue()) return false;
        // All compared fields match.
        return true;
    }
}
