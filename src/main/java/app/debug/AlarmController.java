/*
 * Drives an alarm while the main screen is open. An incoming alarm id is looked up, the alarm
 * screen is shown on the UI thread, and a prompt is shown on the GL thread; the prompt's result
 * comes back to the UI thread to snooze or dismiss. The current alarm is held in alarmInstance,
 * and every ending path clears it. A receiver registered at start ends the alarm when an
 * ALARM_DONE broadcast arrives. A wake timer releases the activity's alarm wake lock once the
 * system screen-off timeout has passed since the last resume.
 */
package app.debug;

import app.host.startup.AppContext;

import timer.DelayTimer;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.bridge.BuildFlags;
import app.bridge.ErrorReporter;
import util.Check;
import setup.Initializer;
import app.wakelock.Tracer;

import java.util.concurrent.TimeUnit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;

import calendar.CalendarEvent;
import app.alarm.AlarmPromptController;
import yo.app.MainActivity2;
import app.screen.AlarmScreen;

public class AlarmController {
	private final MainFragment host;
	private AlarmScreen alarmScreen;
	/**
	 * Null when no alarm is active. Snooze, dismiss and the done broadcast each clear it, so later
	 * prompt results and done broadcasts do nothing.
	 */
	private CalendarEvent alarmInstance;
	private DelayTimer wakeTimer;
	private long wakeTimeoutMillis = 10000L;
	/**
	 * Non-null exactly while registered, so registering and unregistering are both idempotent.
	 */
	private BroadcastReceiver alarmReceiver;
	private final EventListener alarmPromptListener = new EventListener() {
		// Result 1 snoozes and finishes the activity, and 2 dismisses; any other value leaves the
		// alarm running.
		private void onPromptResult(final int result) {
			if (AlarmController.this.host.isFinished()) {
				return;
			}

			if (AlarmController.this.alarmInstance == null) {
				return;
			}

			if (result == 1) {
				AlarmController.this.snoozeAlarm("MAIN_DIALOG");
				AlarmController.this.getMainActivity().finish();
			} else if (result == 2) {
				AlarmController.this.dismissAlarm("MAIN_DIALOG");
			}
		}

		public void onEvent(Object event) {
			AlarmPromptController c = AlarmController.this.getApp().getAndroidGlView().getScreen().getAlarmPromptController();
			// The listener is removed first, so each shown prompt reports only once.
			c.dismissedEvent.remove2(AlarmController.this.alarmPromptListener);

			int result = c.pendingAction;
			AlarmController.this.log("onAlarmPromptFinish: result=%d", result);
			AlarmController.this.getMainActivity().runOnUiThread(() -> onPromptResult(result));
		}

	};
	private EventListener wakeTimerListener = new EventListener() {
		// Stopping first leaves wakeTimer null, so a tick that arrives after a stop is ignored by
		// the guard above. Example: with a 30000 ms timeout and a resume 12000 ms ago, the timer
		// restarts for 18000 ms instead of releasing the lock.
		public void onWakeTimerTick(Event event) {
			if (AlarmController.this.wakeTimer == null) {
				return;
			}
			AlarmController.this.log("onWakeTimerTick::onEvent");
			AlarmController.this.stopWakeTimer();

			if (AlarmController.this.getMainActivity().isWakeLockHeld()) {
				long sinceLastResumeMillis = System.currentTimeMillis() - AlarmController.this.host.getLastResumeTimestamp();
				if (sinceLastResumeMillis >= AlarmController.this.wakeTimeoutMillis) {
					AlarmController.this.getMainActivity().releaseAlarmWakeLock();
				} else {
					AlarmController.this.startWakeTimer(AlarmController.this.wakeTimeoutMillis - sinceLastResumeMillis);
				}
			}
		}

		public void onEvent(Object event) {
			onWakeTimerTick((Event) event);
		}
	};

	public AlarmController(MainFragment host) {
		this.host = host;
		this.alarmScreen = new AlarmScreen(host.getActivity());
		ContentResolver resolver = getMainActivity().getContentResolver();
		// The -1 default marks a missing setting, which falls back to one minute.
		this.wakeTimeoutMillis = Settings.System.getLong(resolver, "screen_off_timeout", -1);
		if (this.wakeTimeoutMillis == -1) {
			this.wakeTimeoutMillis = TimeUnit.MINUTES.toMillis(1);
		}
	}

	private void log(String message, Object... args) {
		Tracer.trace("MainAlarmController::" + message, args);
	}

	/**
	 * Unregistering comes first, so no further done broadcasts arrive. If the alarm was already
	 * snoozed or dismissed, nothing else happens; otherwise the prompt is reset on the GL thread
	 * and the screen and wake lock are released.
	 */
	private void onAlarmDone(Intent intent) {
		log("onAlarmDone: %s", intent.getStringExtra("reason"));
		unregisterReceiver();
		if (alarmInstance == null) {
			log("onAlarmDone: NO current alarm running!");
			return;
		}

		alarmInstance = null;

		getApp().getGlThreadController().post(this::completeAlarmInstance);
		alarmScreen.hide();

		if (getMainActivity().isWakeLockHeld()) {
			getMainActivity().releaseAlarmWakeLock();
		}
	}

	private void registerReceiver() {
		if (alarmReceiver != null) {
			return;
		}
		log("registerReceiver");
		alarmReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if ("deskclock.ALARM_DONE".equals(intent.getAction())) {
					AlarmController.this.onAlarmDone(intent);
				}
			}
		};

		FragmentActivity activity = host.requireActivity();
		IntentFilter filter = new IntentFilter("deskclock.ALARM_DONE");
		ContextCompat.registerReceiver(activity, alarmReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
	}

	private void snoozeAlarm(String who) {
		log("snoozeAlarm: %s", who);
		Initializer.checkThread();

		alarmScreen.hide();

		if (getMainActivity().isWakeLockHeld()) {
			getMainActivity().releaseAlarmWakeLock();
		}

		// The intent is built from alarmInstance before the field is cleared. The tag becomes, for
		// example, "SNOOZE_MAIN_DIALOG" or "SNOOZE_PAUSE".
		Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "SNOOZE_" + who, alarmInstance, 4);
		alarmInstance = null;
		getMainActivity().sendBroadcast(intent);
	}

	private void startWakeTimer(long timeoutMs) {
		log("startWakeTimer: %d sec", timeoutMs / 1000);
		// Any running timer is stopped and unsubscribed first, so only one timer feeds the
		// listener at a time.
		stopWakeTimer();
		this.wakeTimer = new DelayTimer(timeoutMs, 1);
		this.wakeTimer.tickEvent.add2(this.wakeTimerListener);
		this.wakeTimer.start();
	}

	private void stopWakeTimer() {
		if (wakeTimer != null) {
			log("stopWakeTimer");
			wakeTimer.stop();
			this.wakeTimer.tickEvent.remove2(this.wakeTimerListener);
			wakeTimer = null;
		}
	}

	private void unregisterReceiver() {
		if (alarmReceiver == null) {
			return;
		}
		log("unRegisterReceiver");
		host.getActivity().unregisterReceiver(alarmReceiver);
		alarmReceiver = null;
	}

	private void completeAlarmInstance() {
		if (host.isFinished()) {
			return;
		}

		AlarmPromptController c = getApp().getAndroidGlView().getScreen().getAlarmPromptController();
		if (c.isVisible()) {
			c.reset();
		}
	}

	/**
	 * Unlike snooze, a held wake lock is kept and the wake timer started, so the lock is released
	 * only after the screen-off timeout.
	 */
	private void dismissAlarm(String who) {
		log("dismissAlarm()");
		Initializer.checkThread();
		alarmScreen.hide();

		Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "DISMISS_" + who, alarmInstance, 7);
		alarmInstance = null;
		getMainActivity().sendBroadcast(intent);

		if (getMainActivity().isWakeLockHeld()) {
			startWakeTimer(wakeTimeoutMillis);
		}
	}

	private MainActivity getMainActivity() {
		return (MainActivity) host.getActivity();
	}

	private MainActivity2 getApp() {
		return host.getAppWindow();
	}

	/**
	 * The receiver is registered before the lookup, so it stays registered even when no alarm
	 * matches the id. The screen is queued on the UI thread before the GL content check, so it can
	 * appear even when the prompt is never posted.
	 */
	private void handleAlarmStart(long instanceId) {
		registerReceiver();

		alarmInstance = CalendarEvent.query(getMainActivity().getContentResolver(), instanceId);

		log("handleAlarmStart(), myAlarmInstance=" + this.alarmInstance + ", alarmInstanceId=" + instanceId);
		if (this.alarmInstance == null) {
			return;
		}

		Check.checkNotNull(this.getApp().getGlThreadController(), "GL thread controller is null");
		getMainActivity().runOnUiThread(this::showAlarmScreen);
		if (!getApp().getContentActive()) {
			ErrorReporter.Debug.report(new IllegalStateException("GL thread is not ready yet"));
			return;
		}
		this.getApp().getGlThreadController().post(this::startAlarm);
	}

	private void showAlarmScreen() {
		alarmScreen.show(alarmInstance);
	}

	private void startAlarm() {
		if (host.isFinished()) {
			return;
		}

		AlarmPromptController c = getApp().getAndroidGlView().getScreen().getAlarmPromptController();
		c.dismissedEvent.add2(alarmPromptListener);
		c.show();
	}

	public boolean isAlarmServiceRunning() {
		return AlarmService.isRunning();
	}

	public void closeMainActivity() {
		if (getMainActivity().isWakeLockHeld()) {
			getMainActivity().releaseAlarmWakeLock();
		}
	}

	/**
	 * An alarm still running when paused is snoozed with the tag "PAUSE".
	 */
	public void pauseAlarm() {
		stopWakeTimer();
		unregisterReceiver();
		if (alarmInstance != null) {
			snoozeAlarm("PAUSE");
			getApp().getGlThreadController().post(this::completeAlarmInstance);
		}
	}

	public void dispose() {
		if (BuildFlags.debug) {
			log("dispose");
		}
		alarmScreen.hide();
		alarmScreen.release();
		stopWakeTimer();
		unregisterReceiver();
	}

	/**
	 * Both entry points throw unless app startup has finished. An intent without "_id" is ignored,
	 * so the -1 default is never used.
	 */
	public void handleAlarmIntent(Intent intent) {
		if (!AppContext.getInstance().isStartupFinished()) {
			throw new IllegalStateException("HostModel is not loaded yet");
		}
		if (!intent.hasExtra("_id")) {
			this.log("handleAlarmIntent(), alarm intent has NO alarm instance id");
			return;
		}

		this.handleAlarmStart(intent.getLongExtra("_id", -1));
	}

	public void handleAlarmInstance(CalendarEvent instance) {
		if (!AppContext.getInstance().isStartupFinished()) {
			throw new IllegalStateException("HostModel is not loaded yet");
		}

		handleAlarmStart(instance.id);
	}
}
