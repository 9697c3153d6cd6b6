/*
 * Runs the time-swipe tutorial as a startup guide, either at once or after a 5000 ms delay timer
 * fires. onStart subscribes to options changes and then either starts the tutorial directly or
 * arms the timer. startTutorial posts beginTutorial to the GL thread, which gets the tutorial
 * controller from the activity and waits once for its signal. When the signal arrives, an
 * unfinished tutorial finishes the guide, and a finished one sets the tutorial-complete option. A
 * static field allows only one live instance, and onFinished tears down the timer and throws if it
 * runs twice.
 */
package app.feature;

import kotlin.Unit;
import timer.DelayTimer;

import app.bridge.Analytics;
import app.bridge.Diagnostics;
import log.Log2;
import app.tutorial.TutorialGuide;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import system.AppHolder;
import core.Logger;

import yo.app.MainActivity2;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.GeneralOptions;

public class TimeSwipeGuide extends TutorialGuide {
    /**
     * The listeners are held in fields so the exact same objects can be removed later.
     */
    private EventListener onOptionsChanged = e -> onTutorialCompleteChanged((Event) e);
    private final EventListener onTimerTick = e -> onTimerFired((Event) e);

    private EventListener onTutorialFinished = stageEvent -> onTimeSwipeFinish((Event) stageEvent);
    public boolean startImmediately = false;
    private boolean tutorialStarted;
    private DelayTimer startDelayTimer;
    private Exception disposeException;
    private static TimeSwipeGuide instance;

    public TimeSwipeGuide(StartupGuideController host) {
        super(host);
        Logger.debug("TimeSwipeGuide()");
        // The timer delay is 5000 ms. It is started and stopped by onStart, onActivated and
        // onDeactivated.
        this.startDelayTimer = new DelayTimer(5000, 1);
        this.startDelayTimer.timerEvent.add(this.onTimerTick);
        // Creating a second guide while one is alive throws with the current stack trace.
        // onFinished clears the slot.
        if (instance != null) throw new IllegalStateException("ourInstance is not null, log...\n" + Log2.stackTraceOf(new Exception()));
        instance = this;
    }

    private Unit beginTutorial() {
        // The post to the GL thread can run after the guide has already finished, in which case
        // the tutorial is not started.
        if (isFinished()) return null;
        TimeSwipeTutorialController controller = ((MainActivity2)getWindow()).getHostHelper();
        // addOnce means one signal per started tutorial reaches onTimeSwipeFinish.
        controller.signal.addOnce(this.onTutorialFinished);
        controller.start();
        return null;
    }

    private void onTutorialCompleteChanged(Event e) {
        // The options listener ends the guide only when the complete flag is set and the guide is
        // still active.
        if (GeneralOptions.INSTANCE.isTutorialComplete() && this.isActive()) {
            finishGuide();
        }
    }

    private void onTimerFired(Event e) {
        startTutorial();
    }

    private Unit doFinishGuide() {
        finishGuide();
        return null;
    }

    private static Unit markTutorialComplete() {
        GeneralOptions.INSTANCE.setTutorialComplete(true);
        YoModel.options.apply();
        return null;
    }

    private void onTimeSwipeFinish(Event e) {
        TimeSwipeTutorialController controller = ((MainActivity2)getWindow()).getHostHelper();
        Logger.debug("onTimeSwipeTutorialFinish(), complete=" + controller.finished);
        // The controller sets finished when the tutorial reaches its last stage or the close
        // button is pressed. Otherwise, for example after an idle timeout, the guide is finished
        // directly. Both paths are posted to the app thread instead of running inside the signal
        // dispatch.
        if (!controller.finished) {
            AppHolder.get().getThread().post(() -> doFinishGuide());
        } else {
            AppHolder.get().getThread().post(() -> markTutorialComplete());
        }
    }

    private void startTutorial() {
        // The flag is set before posting, so a later onDeactivated will not re-arm the delay
        // timer.
        tutorialStarted = true;
        // The tutorial sprites come from the UI atlas, so starting without it fails early.
        if (getWindow().getGlView().getRenderer().getStage().getUiAtlas() == null) throw new RuntimeException("myApp.tutorialAtlasTask is null");
        getWindow().getGlThreadController().post(() -> this.beginTutorial());
    }

    @Override
    protected void onFinished() {
        Logger.debug("TimeSwipeGuide.doDispose()");
        instance = null;
        // disposeException is set only at the end of the first call, so a repeated call reports
        // the stack of the first one.
        if (this.disposeException != null) {
            throw new RuntimeException("second dispose\nlastDisposeException...\n" + Log2.stackTraceOf(this.disposeException));
        }
        this.startDelayTimer.stop();
        this.startDelayTimer.timerEvent.remove(this.onTimerTick);
        // startDelayTimer is null from here on, so onStop, onActivated and onDeactivated must not run
        // after onFinished().
        this.startDelayTimer = null;
        // This stores the stack of the current call for the repeated-call report.
        this.disposeException = new Exception();
    }

    @Override
    protected void onStop() {
        // This event is logged on every stop, whatever the tutorial's outcome.
        Analytics.logEvent("tutorial_complete", null);
        YoModel.options.onChange.remove(this.onOptionsChanged);
        this.startDelayTimer.stop();
    }

    @Override
    protected void onActivated() {
        // An activation pauses the countdown. onDeactivated restarts it from the full delay
        // through reset, unless the tutorial has already started.
        this.startDelayTimer.stop();
    }

    @Override
    protected void onDeactivated() {
        if (this.tutorialStarted) return;
        this.startDelayTimer.reset();
        this.startDelayTimer.start();
    }

    @Override
    protected void onStart() {
        Analytics.logEvent("tutorial_begin", null);
        YoModel.options.onChange.add(this.onOptionsChanged);
        // If the condition is already met and no immediate start is requested, nothing is started
        // here.
        if (startImmediately || getShowAtOnce()) {
            startTutorial();
            return;
        }
        if (!getConditionMet()) {
            this.startDelayTimer.start();
        }
    }
}
