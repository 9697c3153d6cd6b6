/*
 * Keeps a last-in-first-out list of items. Push skips an item equal to the current top, and pop
 * removes the top and dispatches a PopEvent carrying the new top, or null once the list is empty.
 * Items compare by key, and location items also by location id.
 */
package app.debug;

import setup.Initializer;

import rs.lib.mp.event.Signal;

import rs.lib.mp.event.Event;

import java.util.LinkedList;
import java.util.List;

import util.Check;
import core.Logger;

/**
 * Keeps history of the location selection
 */
public class BackStack {
	private List items = new LinkedList();
	public Signal popEvent = new Signal();

	public void clear() {
		Initializer.checkThread();
		Logger.info("YoBackStack", "clear");
		items.clear();
	}

	/**
	 * Returns null on an empty stack instead of throwing.
	 */
	public BackStackItem peek() {
		return items.isEmpty() ? null : (BackStackItem) items.get(items.size() - 1);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * Returns false without dispatching when empty. Listeners receive the item that is now on top,
	 * not the one removed.
	 */
	public boolean pop() {
		Initializer.checkThread();
		Logger.infoFormat("YoBackStack", "popItem: count=%d", new Object[] {items.size()});
		if (items.isEmpty()) {
			return false;
		} else {
			items.remove(items.size() - 1);

			BackStackItem newTop = null;
			if (!items.isEmpty()) {
				newTop = (BackStackItem)items.get(items.size() - 1);
			}

			PopEvent e = new PopEvent(newTop);
			popEvent.dispatch(e);
			return true;
		}
	}

	public void push(BackStackItem item) {
		Initializer.checkThread();
		int before = items.size();
		Logger.infoFormat("YoBackStack", "putItem: %s", item);
		// Only the top is compared, so an item equal to a deeper entry is still added.
		if (!items.isEmpty() && ((BackStackItem)items.get(items.size() - 1)).equals(item)) {
			return;
		}
		items.add(item);
		Logger.infoFormat("YoBackStack", "putItem: items before %d, after %d", before, items.size());
	}

	/**
	 * Removes the oldest entry; on an empty list, List.remove(0) throws IndexOutOfBoundsException.
	 */
	public void removeBottom() {
		Logger.info("YoBackStack", "removeBottomItem");
		items.remove(0);
	}

	public abstract static class BackStackItem {
		public String key;

		public BackStackItem(String key) {
			this.key = key;
		}

		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			if (this == o) {
				return true;
			}

			BackStackItem item = (BackStackItem)o;
			return this.key.equals(item.key);
		}

		public String toString() {
			return key;
		}
	}

	public static class PopEvent extends Event {

		public BackStack.BackStackItem item;

		public PopEvent(BackStack.BackStackItem item) {
			super(Event.Companion.getDefaultType());
			this.item = item;
		}
	}

	public static class LocationItem extends BackStackItem {
		public String locationId;

		public LocationItem(String locationId) {
			super("location");
			Check.checkNotNull(locationId, "locationId can't be null");
			this.locationId = locationId;
		}

		/**
		 * A matching key alone is not enough: the other object must also be a location item with
		 * the same location id.
		 */
		public boolean equals(Object o) {
			if (!super.equals(o)) {
				return false;
			}

			if (!(o instanceof LocationItem)) {
				return false;
			}

			LocationItem other = (LocationItem)o;
			return this.locationId.equals(other.locationId);
		}

		public String toString() {
			return super.toString() + String.format(", location=%s", new Object[]{this.locationId});
		}
	}
}
