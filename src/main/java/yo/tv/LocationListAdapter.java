/*
 * Shows a mutable list of locations in a RecyclerView, one row per LocationItem with a home icon
 * and a text label, and reports row clicks and focus changes to a LocationCallback. The adapter
 * keeps the list reference passed to its constructor and getItems returns that same list.
 * removeItem, insertItem and moveItem change the list first and then notify the RecyclerView, so
 * positions stay in step. Each row's label comes from LocationItem.toString, which uses cachedName
 * or else looks up the location in LocationInfoCollection.
 */
package yo.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;

import util.Check;

public class LocationListAdapter extends RecyclerView.Adapter {
	private final LocationCallback callback;
	private List items;
	/**
	 * Shared by every inflated row: it reports the focus change to the callback first, then chains
	 * to the listener the row's view had before the adapter replaced it.
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			callback.onFocusChanged(v, hasFocus);
			if (previousFocusListener != null) {
				previousFocusListener.onFocusChange(v, hasFocus);
			}
		}
	};
	/**
	 * Overwritten on each onCreateViewHolder call, so it holds the listener captured from the most
	 * recently inflated row.
	 */
	private View.OnFocusChangeListener previousFocusListener;

	/**
	 * The index must lie in 0..size-1; the list is changed before notifying so the RecyclerView
	 * sees the new count.
	 */
	public void removeItem(int index) {
		items.remove(index);
		notifyItemRemoved(index);
	}

	@Override
	public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_location_item, parent, false);
		// Read before setOnFocusChangeListener replaces it, otherwise the existing listener would
		// be lost.
		previousFocusListener = view.getOnFocusChangeListener();
		view.setOnFocusChangeListener(focusChangeListener);
		return new LocationViewHolder(view);
	}

	public LocationListAdapter(@NonNull LocationCallback callback, @NonNull List items) {
		this.callback = callback;
		this.items = items;
	}

	private void onItemClicked(LocationItem item, View v) {
		callback.onLocationClicked(item);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindItem((LocationViewHolder) holder, position);
	}

	@NonNull
	public LocationItem getItem(int position) {
		// The list must hold only LocationItem objects; any other element makes this cast throw
		// ClassCastException.
		return (LocationItem) items.get(position);
	}

	@NonNull
	public List getItems() {
		return items;
	}

	/**
	 * notifyItemMoved gets the raw target, and the item is inserted at that same index after the
	 * removal, so it ends at the target. Example: moving from 1 to 4 removes index 1
	 * and inserts at 4.
	 */
	public void moveItem(int from, int to) {
		// Equal positions need no change, so no move notification is sent.
		if (to == from) {
			return;
		}
		LocationItem item = getItem(from);
		items.remove(from);
		items.add(to, item);
		notifyItemMoved(from, to);
	}

	public void bindItem(@NonNull LocationViewHolder holder, int position) {
		LocationItem li = getItem(position);
		holder.homeIcon.setVisibility(li.isHome ? View.VISIBLE : View.INVISIBLE);
		holder.label.setText(li.toString());

		// Set again on every bind, capturing the item for this position, so a recycled row view
		// reports the item it now shows.
		holder.itemView.setOnClickListener((view -> {
			onItemClicked(li, view);
		}));
	}

	public class LocationViewHolder extends RecyclerView.ViewHolder {
		public final ImageView homeIcon;
		public TextView label;

		public LocationViewHolder(@NonNull View itemView) {
			super(itemView);
			this.homeIcon = itemView.findViewById(R.id.location_home_icon);
			this.label = itemView.findViewById(R.id.location_label);
		}
	}

	/**
	 * Linear search comparing ids with Check.matches; returns the first matching position, or -1
	 * when none match or the list is empty.
	 */
	public int indexOfLocation(String locationId) {
		for (int i = 0, n = items.size(); i < n; i++) {
			LocationItem li = getItem(i);
			if (Check.matches(li.locationId, locationId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Valid indices run from 0 to size inclusive; inserting at size appends.
	 */
	public void insertItem(@NonNull LocationItem item, int index) {
		items.add(index, item);
		notifyItemInserted(index);
	}

	public static class LocationItem {
		public String cachedName;
		public String locationId;
		public boolean isHome;

		public LocationItem(String locationId) {
			this.locationId = locationId;
		}

		/**
		 * Special ids have no entry in LocationInfoCollection, so null is returned for them
		 * without a lookup.
		 */
		public LocationInfo getLocationInfo() {
			if (isSpecial()) {
				return null;
			}
			return LocationInfoCollection.get(this.locationId);
		}

		/**
		 * A set cachedName takes precedence; a special item therefore needs cachedName, because
		 * getLocationInfo returns null for it.
		 */
		public String getName2() {
			if (this.cachedName != null) {
				return this.cachedName;
			}

			return this.getLocationInfo().getName();
		}

		public boolean isSpecial() {
			// True only when the id starts with "#": "#abc" gives index 0 and is special, "a#bc"
			// gives 1 and is not.
			return this.locationId.indexOf("#") == 0;
		}


		@Override
		public String toString() {
			return this.getName2();
		}
	}
}
