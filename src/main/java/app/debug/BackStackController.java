/*
 * Records location selections on a back stack so going back returns to earlier locations. goBack
 * pops the stack, and the pop listener selects the new top's location, or the root location once
 * the stack is empty. It then applies the change and refreshes the landscape. A reset from the
 * host clears the history.
 */
package app.debug;

import app.host.startup.AppContext;

import setup.Initializer;

import rs.lib.mp.event.EventListener;

import yo.app.MainActivity2;
import yo.lib.mp.model.location.LocationManager;

import util.Check;
import core.Logger;

/**
 * Manages the location back stack.
 * When the stack runs empty, the root location is selected again.
 */
public class BackStackController {
	private BackStack backStack = new BackStack();
	private MainActivity2 host;
	private String rootLocation = "#home";
	private final EventListener clearListener = new EventListener() {
		public void onEvent(Object event) {
			BackStackController.this.backStack.clear();
		}
	};
	/**
	 * Items of other types are ignored. For location items, the root is only a fallback when the
	 * id is null.
	 */
	private EventListener popListener = new EventListener() {
		public void onEvent(Object event) {
			BackStack.PopEvent e = (BackStack.PopEvent) event;
			if (e.item instanceof BackStack.LocationItem || e.item == null) {
				String locationId = BackStackController.this.rootLocation;
				if (e.item != null) {
					String locationId_ = ((BackStack.LocationItem) e.item).locationId;
					if (locationId_ != null) {
						locationId = locationId_;
					}
				}
				Logger.info("YoBackStackController", "onBackStackPop: " + "switching location to " + locationId);
				LocationManager manager = AppContext.getInstance().getModel().getLocationManager();
				manager.selectLocation(locationId, true);
				manager.apply();
				BackStackController.this.host.updateLandscape(true);
			}
		}
	};

	public BackStackController(MainActivity2 host) {
		this.host = host;
		this.backStack.popEvent.add(this.popListener);
		this.host.resetEvent.add(this.clearListener);
	}

	/**
	 * When the top entry already names the new root, the oldest entry is dropped.
	 */
	public void setRootLocation(String location) {
		Logger.info("YoBackStackController", "changeRootLocation: " + location);
		Initializer.checkThread();
		Check.checkNotNull(location, "location id can not be null");
		this.rootLocation = location;
		if (backStack.isEmpty()) {
			return;
		}

		BackStack.BackStackItem top = backStack.peek();
		if (top instanceof BackStack.LocationItem && location.equals(((BackStack.LocationItem) top).locationId)) {
			this.backStack.removeBottom();
		}
	}

	/**
	 * Nulls the stack and the host, so no other method may be called afterwards.
	 */
	public void dispose() {
		this.backStack.popEvent.remove(this.popListener);
		if (this.host != null) {
			this.host.resetEvent.remove(this.clearListener);
		}
		this.host = null;
		this.backStack = null;
	}

	/**
	 * "#home" is rejected because the root is reached by emptying the stack. With emptyLandscape
	 * set, nothing is recorded while the stack is empty, and reselecting the top location is
	 * skipped: selecting "a" twice leaves one entry.
	 */
	public void selectLocation(String locationId, boolean emptyLandscape) {
		Logger.info("YoBackStackController", "onLocationSelect: " + locationId);
		Initializer.checkThread();
		Check.checkNotNull(locationId, "locationId can't be null");
		Check.checkTrue(!"#home".equals(locationId), "Home not allowed here");
		BackStack.BackStackItem top = this.backStack.peek();
		if (emptyLandscape && top == null) {
			Logger.info("YoBackStackController", "onLocationSelect: skipping");
			return;
		}
		BackStack.LocationItem locationItem = new BackStack.LocationItem(locationId);
		if (locationItem.equals(top)) {
			Logger.info("YoBackStackController", "onLocationSelect: skipping");
			return;
		}
		this.backStack.push(locationItem);
	}

	public boolean goBack() {
		Initializer.checkThread();
		return this.backStack.pop();
	}
}
