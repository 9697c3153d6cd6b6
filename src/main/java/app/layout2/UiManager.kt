package app.layout2

import app.Screen
import app.bridge.Callback2
import core.Clock
import app.bridge.ErrorReporter.Debug
import log.Log2
import settings.AppSettings
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DensityBuckets
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.Validator

/**
* Central context for a control tree.
* Owns focus navigation ([FocusNavigator] by default), an optional [Logger]
* and a shared properties map. Controls schedule deferred validation through
* [schedule]; a thread task drains the pending queue and calls [RsControl.validate]
* on each scheduled control tree, starting from its topmost [RsControl] ancestor.
*/
open class UiManager(stage:Stage){

	private var stage:Stage?;

	var controller:SkinRegistry? = null;

	var navigator:NavigatorBase? = FocusNavigator(this);

	private var validationThread:Validator? = null;

	private var pendingControls:ArrayList<RsControl>? = null;

	var changedEvent = Signal<Event>();

	private var properties = HashMap<String, Any>();
	
	init{
		this.stage = stage;
	}

	/** Releases the navigator, the validation task and the pending validation queue. */
	open fun dispose() {
		stage = null;
		navigator?.clear();
		navigator = null;
		validationThread?.cancel();
		validationThread = null;
		pendingControls?.clear();
		pendingControls = null;
	}

	/** Drains the pending validation queue and runs `validate()` on every scheduled control tree. */
	private val validationTask = object: Callback2 {
		override fun run() {
			// Queue is detached before draining, so controls scheduled during validation start a
			// fresh queue and run.
			val controlsToValidate = pendingControls_ ?: return;
			pendingControls_ = null;
			if(controlsToValidate.size == 0) return;
			var count = 200;
			var reported = false;
			while(true) {
				val control = controlsToValidate[0];
				// Validation starts at the topmost control ancestor so a whole tree is validated
				// once, removing each of its queued members.
				val currentControl = findRoot(control);
				validateControlTree(controlsToValidate, currentControl);
				controlsToValidate.remove(control);
				if(controlsToValidate.size == 0) break;
				count--;
				// From the 20th pass on, each extra pass is reported as a warning.
				if(count <= 180) {
					Debug.report(IllegalStateException("WARNING: UiManager.validateAllControls(), too many iterations, count=${200 - count}"));
					reported = true;
				}
				// Hard stop after 200 passes to prevent endless loops when validation keeps
				// rescheduling.
				if(count == 0) {
					Debug.report(IllegalStateException("Infinite loop, terminated"));
					break;
				}
			}
			if(reported) Log2.info("validateAllControls done")
		}
	}

	private fun validateControlTree(pendingControls:ArrayList<RsControl>, control:RsControl?) {
		// Removed from the queue before disposal is checked, so disposed controls never stay
		// queued.
		val index = pendingControls.indexOf(control);
		if(index != -1) pendingControls.removeAt(index);
		if(control == null) {
			Log2.warn("RsControl.validateControlTree(), control is null");
			return;
		}
		if(control.isDisposed) return;
		control.validate();
		val size = control.children.size;
		for (i in 0 until size) {
			val child = control.children[i];
			if (child is RsControl) validateControlTree(pendingControls, child);
		}
	}

	private fun findRoot(control:RsControl):RsControl {
		var root:RsControl = control;
		var node:DisplayObjectContainer? = root;
		while(node != null) {
			// Climbs while parents are controls and stops at the first non-control container.
			node = node.parent;
			if(node is RsControl) root = node
			else break;
		}
		return root;
	}

	/**
	* The `Stage` this UI manager is attached to, or `null` if disposed.
	*/
	val value_stage: Stage? get() = stage;

	/** The optional `Logger` controller, or `null` if not set. */
	var value_controller: SkinRegistry? get() = controller; set(value) { controller = value }

	fun getRequiredController(): SkinRegistry {
		return checkNotNull(controller);
	}

	/** Screen density of the device. */
	fun getScreenDensity(): Int {
		return Screen.density();
	}

	/** Pixels per density-independent pixel of the device's screen. */
	val dpiScale: Float get() = AppSettings.getDpiScale();

	/** Scale factor for the device's screen density. */
	val pixelRatio: Float get() = DensityBuckets.scaleFor(getScreenDensity());

	/** The active `NavigatorBase`, or `null` if disposed. Defaults to a new `FocusNavigator`. */
	val value_navigator: NavigatorBase? get() = navigator;

	fun scheduleValidation(control: RsControl) {
		var task = validationThread;
		if(task == null) {
			task = Validator(validationTask, "RsControl.validateAllControls(), thread=${Clock.currentThreadName()}");
			validationThread = task;
		}
		var controls = pendingControls;
		if(controls == null) {
			controls = ArrayList();
			pendingControls = controls;
		}

		// Duplicate requests are ignored, so a control is queued once per pass.
		val index = controls.indexOf(control);
		if(index != -1) return;

		controls.add(control);
		task.invalidate();
	}

	open fun dispatchChanged() {
		changedEvent.dispatch(Event(Event.CHANGE));
	}

	/** Signal dispatched by [dispatchChanged]. */
	val value_changedEvent: Signal<Event> get() = changedEvent;

	/**
	* Reads a `Float` from the manager's shared properties.
	* Returns `NaN` for a `null` key or a value that is not a `Float`, and 1 if the key is absent.
	*/
	fun getFloatProperty(key:String?):Float {
		if(key == null) return Float.NaN;
		// An absent key gives 1, unlike a wrong-typed value, which gives NaN.
		val v = getProperty(key) ?: return 1f;
		return if(v is Float) v else Float.NaN;
	}

	/**
	* Reads an `Int` from the manager's shared properties.
	* Returns -1 for a `null` key, an absent key or a value that is not an `Int`.
	*/
	open fun getIntProperty(key:String?):Int {
		if(key == null) return -1;
		val v = getProperty(key);
		return if(v is Int) v else -1;
	}

	var pendingControls_:ArrayList<RsControl>? get() = pendingControls; set(value) { pendingControls = value }
	/** Arbitrary key-value map for sharing configuration across controls. */
	var value_properties:HashMap<String, Any> get() = properties; set(value) { properties = value }
	/**
	* Reads a raw value from the shared properties map by key.
	* Returns `null` if the key is absent.
	*/
	fun getProperty(key: String): Any? = properties[key];
}
