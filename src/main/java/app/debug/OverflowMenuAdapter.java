/*
 * Supplies overflow menu rows from ListItem entries, using each item's groupId as the view type
 * and kind as its id. Group 1 inflates a separator, group 2 its own layout, and every other group
 * the plain item layout. On first inflation, a row's default text colors, background and typeface
 * are saved in tags, so recycled rows can be restored when an item sets no override.
 */
package app.debug;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.bridge.ErrorReporter;
import app.device.DrawableUtils;
import i18n.Strings;

import java.util.List;

import yo.app.R;
import yo.lib.mp.model.YoModel;

public class OverflowMenuAdapter extends BaseAdapter {
	private final Activity activity;
	private final List items;
	private LayoutInflater inflater;

	public OverflowMenuAdapter(Activity activity, List items) {
		this.activity = activity;
		this.items = items;
		this.inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	private View inflateItem(ViewGroup parent, int itemType) {
		switch (itemType) {
			case 1:
				return this.inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
			case 2:
				return this.inflater.inflate(R.layout.buy_unlimited_menu_list_item, parent, false);
			case 3:
				return this.inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
			default:
				return this.inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
		}
	}

	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return this.items.get(position);
	}

	public long getItemId(int position) {
		return ((ListItem) this.items.get(position)).kind;
	}

	public int getItemViewType(int position) {
		return ((ListItem) this.items.get(position)).groupId;
	}

	/**
	 * Must exceed the largest groupId, because groupId is returned directly as the view type;
	 * values 0 to 3 fit.
	 */
	public int getViewTypeCount() {
		return 4;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = (ListItem) this.items.get(position);
		View view = convertView;
		if (view == null) {
			view = inflateItem(parent, item.groupId);
		}
		if (this.activity == null) {
			ErrorReporter.Debug.report(new RuntimeException("Activity null"));
			return view;
		}
		// Only groups 0, 2 and 3 have their content bound; separators and other groups are
		// returned as inflated.
		if (!(item.groupId == 0 || item.groupId == 2) && item.groupId != 3) {
			return view;
		}
		View itemView = view;
		TextView label = (TextView) itemView.findViewById(R.id.title);
		TextView subLabel = (TextView) itemView.findViewById(R.id.summary);
		ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);
		TextView emoji = (TextView) itemView.findViewById(R.id.emoji);
		// Defaults are captured only on a fresh inflation; a recycled view already carries its
		// tags.
		if (convertView == null) {
			itemView.setTag(R.id.title, label.getTextColors());
			itemView.setTag(R.id.icon, itemView.getBackground());
			label.setTag(R.id.title, label.getTypeface());
		}
		// A value other than -1 from getEndMillis sets the background color, and likewise
		// getStartMillis sets the text color; -1 restores the saved default.
		if (item.getEndMillis() != -1) {
			itemView.setBackgroundColor((int) item.getEndMillis());
		} else {
			itemView.setBackground((Drawable) itemView.getTag(R.id.icon));
		}
		if (item.getStartMillis() != -1) {
			label.setTextColor((int) item.getStartMillis());
		} else {
			label.setTextColor((ColorStateList) itemView.getTag(R.id.title));
		}
		if (item.enabled) {
			// Style 1 is Typeface.BOLD, used for enabled items.
			label.setTypeface(null, 1);
		} else {
			label.setTypeface((Typeface) label.getTag(R.id.title));
		}
		label.setText(item.label);
		if (subLabel != null) {
			subLabel.setText(item.subtitle);
		}
		boolean isAd = false;
		if (item.kind == 16) {
			isAd = !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad");
		}
		if (item.groupId == 2 || isAd) {
			TextView adMark = (TextView) itemView.findViewById(R.id.ad_mark);
			if (adMark != null) {
				String ad = Strings.get("Advertising");
				// When the lookup returns the key unchanged, the shorter "Ad" label is shown
				// instead.
				if ("Advertising".equals(ad)) {
					ad = "Ad";
				}
				adMark.setText(ad);
			}
		}
		// A non-null title is shown as emoji text and hides the icon; 8 is View.GONE and 0 is
		// View.VISIBLE.
		iconView.setVisibility(item.title != null ? 8 : 0);
		if (emoji != null) {
			emoji.setVisibility(item.title == null ? 8 : 0);
		}
		// A position of -1 means no icon resource. Otherwise position is an icon resource id:
		// drawn untinted for selected items, non-zero groups and kinds 101 and 16, and tinted with
		// the default icon color for the rest.
		if (item.position == -1) {
			if (item.title == null || emoji == null) {
				iconView.setImageDrawable(null);
			} else {
				emoji.setText(item.title);
			}
		} else if (item.selected || item.groupId != 0 || item.kind == 101 || item.kind == 16) {
			iconView.setImageResource(item.position);
		} else {
			iconView.setImageDrawable(DrawableUtils.getTintedDrawableRes(this.activity, item.position, R.color.default_icon_color));
		}
		return view;
	}
}
