/*
 * Renders one forecast cell into RemoteViews. The caller sets the public fields first; createViews
 * then inflates the cellType layout and fills the time text, temperature text, weather icon and
 * background from them. Accent colors come from the system theme only on API 31+, where
 * RemoteViews.setColorAttr and resource-based setColor exist.
 */
package app.forecast;

import android.app.PendingIntent;
import android.os.Build;
import android.widget.RemoteViews;

import app.widget.util.RemoteViewTint;

import app.widget2.IconSetStyler;

import yo.app.AppResources;

public class ForecastCell extends WidgetCell {
	public PendingIntent clickIntent;
	public CharSequence timeText;
	public String iconName;
	public CharSequence tempText;
	public int iconLevel;
	public int iconResource;
	public boolean emptyCell = false;
	public boolean timeAccented = false;
	public boolean tempAccented = false;
	public boolean emptyAccented = false;
	public Integer timeColor;
	public Integer tempColor;

	@Override
	public RemoteViews createViews() {
		RemoteViews rv = new RemoteViews(context.getPackageName(), cellType);
		fillTime(rv);
		fillTemp(rv);
		fillIcon(rv);
		fillBackground(rv);
		rv.setOnClickPendingIntent(AppResources.id.cell, clickIntent);
		// Once fillBackground has set their image, non-empty cells get a transparent (0) view
		// background on the cell.
		if (!emptyCell) {
			RemoteViewTint.setBackgroundColor(rv, AppResources.id.cell, 0);
		}
		return rv;
	}

	private void fillTemp(RemoteViews rv) {
		if (tempText != null) {
			rv.setTextViewText(AppResources.id.t, tempText);
			if (tempColor != null) {
				rv.setTextColor(AppResources.id.t, tempColor.intValue());
			}

			if (tempAccented && Build.VERSION.SDK_INT >= 31) {
				rv.setColorAttr(AppResources.id.t, "setTextColor", android.R.attr.colorAccent);
			}

			// 0 is View.VISIBLE. A null temperature leaves the view INVISIBLE (4), so it keeps its
			// space.
			rv.setViewVisibility(AppResources.id.t, 0);
			return;
		}
		rv.setViewVisibility(AppResources.id.t, 4);
	}

	private void fillTime(RemoteViews rv) {
		// The view is GONE (8) only when the text equals ""; a null text is not equal, so the view
		// stays visible.
		rv.setViewVisibility(AppResources.id.time, !"".equals(this.timeText) ? 0 : 8);
		rv.setTextViewText(AppResources.id.time, this.timeText);
		if (timeColor != null) {
			rv.setTextColor(AppResources.id.time, timeColor.intValue());
		}

		if (timeAccented && Build.VERSION.SDK_INT >= 31) {
			rv.setColorAttr(AppResources.id.time, "setTextColor", android.R.attr.colorAccent);
		}

	}

	private void fillIcon(RemoteViews rv) {
		// A level of 0 or less hides the icon but keeps its slot (INVISIBLE).
		boolean isIconVisible = iconLevel > 0;
		rv.setViewVisibility(AppResources.id.i, isIconVisible ? 0 : 4);
		if (isIconVisible) {
			IconSetStyler.INSTANCE.applyIconSet(rv, AppResources.id.i, iconName, iconLevel);
		}
	}

	protected void fillBackground(RemoteViews rv) {
		int contentId = AppResources.id.cell;
		// Empty cells keep the layout's background and switch to the dynamic selector color only
		// when accented on API 31+.
		if (emptyCell) {
			if (emptyAccented && Build.VERSION.SDK_INT >= 31) {
				rv.setColor(contentId, "setBackgroundColor", AppResources.color.dynamic_selector_color);
			}

		} else {
			// Scales the alpha fraction to 0–255, e.g. 0.5 gives 127 after the int cast.
			rv.setInt(contentId, "setAlpha", (int) (alpha * 255));
			// Forces an opaque alpha byte onto textColor, so any alpha it carries does not affect
			// the tint.
			rv.setInt(contentId, "setColorFilter", 0xFF000000 | textColor);
			rv.setImageViewResource(contentId, iconResource);
		}
	}
}
