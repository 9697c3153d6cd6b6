/*
 * Drives an interactive tutorial drawn over the GL landscape screen: a finger sprite animates
 * across a swipe arrow, and a hint label with a close button tells the user what to do. The stages
 * run swipe, second swipe, live, then done. Two forward swipes of at least two hours are counted
 * from the landscape swipe events, then the LIVE button is highlighted, and returning to the live
 * moment ends the tutorial. start builds the sprites, subscribes to swipe, moment, locale and
 * layout events, and starts a 16 ms timer. Each timer tick checks the 10-second idle deadline and
 * animates the finger, and any user activity pushes that deadline back. dispose removes everything
 * according to the stage it was in and dispatches signal, while finished tells the listener
 * whether the tutorial was completed.
 */
package app.feature;

import config.FeatureFlags;

import timer.DelayTimer;

import app.layout2.Control;
import app.layout2.ButtonControl;
import app.layout2.ControlSkin;
import app.layout2.UiManager;

import app.gl.GlView;
import app.screen.Screen;
import app.tutorial.TutorialParams;

import rs.lib.mp.event.Signal;


import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import rs.lib.mp.pixi.MutablePoint;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.SpriteTree;
import rs.lib.mp.pixi.TextureBitmap;

import rs.lib.mp.time.Moment;

import core.Logger;

import tooltip.ChildLayoutContainer;

import i18n.Strings;

import yo.app.MainActivity2;
import yo.lib.mp.gl.landscape.core.LandscapeEvents;

public class TimeSwipeTutorialController {
    private long timeAtStart;
    private TextureBitmap fingerImage;
    private TextureBitmap swipeArrow;
    private ButtonControl hintLabel;
    private float scale;
    public Signal signal = new Signal();
    /**
     * The public stage uses its own constants and only changes to STAGE_TIMED_OUT when the idle
     * deadline passes. It is separate from currentStage.
     */
    public int stage = STAGE_INITIAL;
    public boolean fullAlpha = false;
    private ButtonControl closeButton;

    /**
     * There are two numbering sets with overlapping values: STAGE_INITIAL and STAGE_TIMED_OUT go
     * with the public stage, and the rest go with currentStage. Compare values only within one
     * set.
     */
    private static int STAGE_INITIAL = 0;
    private static int STAGE_TIMED_OUT = 1;
    private static int STAGE_NONE = 0;
    private static int STAGE_SWIPE = 1;
    private static int STAGE_SECOND_SWIPE = 2;
    private static int STAGE_LIVE = 3;
    private static int STAGE_DONE = 4;
    private MainActivity2 app;
    private int currentStage = STAGE_NONE;
    private int swipeCount = 0;
    public boolean finished = false;
    private long idleDeadline = 0L;
    private DelayTimer timer;
    private boolean started;

    private EventListener onMomentChanged = new EventListener() {
        @Override
        public void onEvent(Object event) {
            extendIdleTimeout();
            // Any moment change counts as activity. In the live stage, returning to the live
            // moment completes the tutorial.
            if (currentStage == STAGE_LIVE && app.getGlModel().getMomentModel().getMoment().isLive()) {
                enterFinalStage();
            }
        }
    };
    private EventListener onOptionsChanged = new EventListener() {
        @Override
        public void onEvent(Object event) {
            refreshOverlay((Event) event);
        }

        public void refreshOverlay(Event event) {
            // Locale changes can arrive off the GL thread, so the hint text and layout are updated
            // through a post to the GL thread.
            app.getGlThreadController().post(() -> updateAfterChange());
        }

        private void updateAfterChange() {
            updateHint();
            layout();
        }
    };
    private EventListener onMomentLive = new EventListener() {
        @Override
        public void onEvent(Object event) {
            // This runs on swipe start. It hides the finger during the drag and records the
            // moment's local time, which onLiveSwipe measures against.
            extendIdleTimeout();
            fingerImage.setVisible(false);
            Moment moment = app.getGlModel().getMomentModel().getMoment();
            lastLiveCheck = moment.getLocalTime();
        }
    };
    private EventListener onLiveSwipe = new EventListener() {
        @Override
        public void onEvent(Object event) {
            extendIdleTimeout();
            // A swipe end with no recorded start is ignored. The finger is shown again before the
            // distance test.
            if (lastLiveCheck == 0L) return;
            fingerImage.setVisible(true);
            Moment moment = app.getGlModel().getMomentModel().getMoment();
            // Integer division means the difference must be at least 2 units of 3600000. A
            // difference of 9,000,000 gives 2 and counts, 5,400,000 gives 1 and is ignored, and
            // any negative difference, meaning a backward swipe, is also ignored.
            if ((moment.getLocalTime() - lastLiveCheck)/3600000 < 2) return;
            // The first counted swipe switches to the "one more time" hint. The second moves on to
            // the live stage unless the moment is already live, which has no live step, so the
            // tutorial is dropped.
            if (swipeCount == 0) {
                currentStage = STAGE_SECOND_SWIPE;
                extendIdleTimeout();
                updateHint();
                layout();
            }
            swipeCount++;
            if (swipeCount >= 2) {
                if (!moment.isLive()) {
                    detachSwipeArrow();
                    enterLiveStage();
                } else {
                    Logger.error("TutorialTimeSwipeController, live step missing");
                    dispose();
                }
            }
        }
    };
    private long lastLiveCheck;
    private EventListener onLayoutChanged = e -> onLayoutEvent((Event) e);

    private EventListener onSwipeDone = new EventListener() {
        @Override
        public void onEvent(Object event) {
            finished = true;
            dispose();
        }
    };

    private EventListener onTimerTick = e -> onTimerEvent((Event) e);

    private EventListener onLiveTick = e -> onDisposeEvent((Event) e);

    public TimeSwipeTutorialController(MainActivity2 mainActivity) {
        this.app = mainActivity;
    }

    private void dispose() {
        // The stage is saved before the reset because the cleanup below depends on it.
        int wasStage = currentStage;
        currentStage = STAGE_NONE;
        // timer is set only by start and is nulled below, so a second dispose, or a dispose before
        // start, stops here without sending the signal again.
        if (timer == null) return;
        timer.stop();
        timer.timerEvent.remove(onTimerTick);
        timer = null;
        app.getGlView().getScreen().getOnAfterLayout().remove(onLayoutChanged);
        // The arrow is removed only in swipe stages, because entering the live stage already
        // detached it.
        if (wasStage == STAGE_SWIPE || wasStage == STAGE_SECOND_SWIPE) {
            detachSwipeArrow();
        }
        if (wasStage == STAGE_LIVE) {
            resetLiveButton();
        }
        if (fingerImage != null) {
            fingerImage.getParent().removeChild(fingerImage);
            fingerImage = null;
        }
        if (hintLabel != null) {
            hintLabel.getParent().removeChild(hintLabel);
            hintLabel = null;
            // The close button is created together with the hint label, so it is removed under the
            // same check.
            closeButton.getPressed().remove(onSwipeDone);
            closeButton.getParent().removeChild(closeButton);

        }
        app.getGlModel().getMomentModel().getMoment().onChange.remove(onMomentChanged);
        Strings.localeChangeEvent.remove(onOptionsChanged);
        // The signal is sent last, after teardown, so a listener reading finished sees the final
        // state.
        signal.dispatch(null);
    }

    private void onLayoutEvent(Event e) {
        layout();
    }

    private void onTimerEvent(Event e) {
        checkIdleTimeout();
    }

    private void onDisposeEvent(Event e) {
        dispose();
    }

    private void layout() {
        GlView view = app.getGlView();
        Screen landscapeView = view.getScreen();
        Stage stage = view.getRenderer().getStage();
        float density = stage.getHelper().getPixelRatio();
        int stageWidth = (int) stage.getWidth();

        boolean isPortrait = stage.getWidth() < stage.getHeight();
        // In the live stage, the finger points just below the LIVE button container, 35*density
        // from its left. The point is converted from the container's parent coordinates to global
        // coordinates and then into the finger's parent coordinates.
        if (currentStage == STAGE_LIVE) {
            Control overlay = landscapeView.getLiveButtonController().getContainer();
            fingerImage.setVisible(overlay != null);
            if (fingerImage.isVisible()) {
                overlay.validate();
                MutablePoint p =  new MutablePoint(35 * density, overlay.getY() + overlay.getHeight());
                MutablePoint p2 = overlay.getParent().localToGlobal(p, p);
                p2 = fingerImage.getParent().globalToLocal(p2);
                fingerImage.setX(p2.x);
                fingerImage.setY(p2.y + 5 * density);
            }
        }
        hintLabel.apply();
        // The label width is capped at min(stage width − 10*density, 300*density). For example,
        // density 2 and width 500 give min(480, 600) = 480. The second apply measures the label
        // again with the new limit.
        hintLabel.getTextField().setMaxWidth(Math.min(stage.getWidth() - 10 * density, 300 * density));
        hintLabel.invalidate();
        hintLabel.apply();
        boolean isSwipe = currentStage == STAGE_SWIPE || currentStage == STAGE_SECOND_SWIPE;
        int x = 0;
        int y = 0;
        // Swipe stages centre the label under the HUD. In landscape, the bottom is instead taken
        // from the time bar plus 25*density or 45*density, depending on the size flag. For
        // example, time bar bottom 200, density 2 and the large flag give 250, so y = HUD y + 250
        // + 10, and then 40 more is added below.
        if (isSwipe) {
            x = (int) (stage.getWidth() / 2 - hintLabel.getWidth() / 2);
            Control hudController = landscapeView.getHud();
            float hudVerticalOffset = hudController.getY();
            int hudBottom = (int) hudController.getHeight();
            if (!isPortrait) {
                // timeline
                Control stripe = landscapeView.getTimeBarController().getContainer();
                int dy = (int) (stripe.getY() + stripe.getHeight());
                FeatureFlags flags = FeatureFlags.INSTANCE;
                if ( flags.isLarge()) {
                    hudBottom = dy + (int) (density * 25);
                } else if (flags.isMedium()) {
                    hudBottom = dy + (int) (density * 45);
                }
            }
            y = (int)(hudVerticalOffset + hudBottom);
            y += 5 * density;
            if (fullAlpha) {
                y -= 5 * density;
            }
        } else if (currentStage == STAGE_LIVE) {
            x = (int)(fingerImage.getX() - fingerImage.getPivotX() * fingerImage.getScale());
            y = (int) ( fingerImage.getY() + fingerImage.getHeight() + 5 * density );
            if (!isPortrait) {
                x = (int) (fingerImage.getX() - fingerImage.getPivotX() * fingerImage.getScale() + fingerImage.getWidth());
                y = (int) (fingerImage.getY());
            }
        }
        // In the done stage the label keeps its place while it fades out, and the close button
        // follows it.
        if (currentStage != STAGE_DONE) {
            y += 20 * density;
            hintLabel.setX(x);
            hintLabel.setY(y );
        } else {
            x = (int) hintLabel.getX();
            y = (int) hintLabel.getY();
        }
        closeButton.apply();
        // The close button overlaps the label's top-right corner: it sits a quarter of its width
        // past the right edge and three quarters of its height above the top.
        closeButton.setX(x + hintLabel.getWidth() - closeButton.getWidth()/4);
        closeButton.setY(y - closeButton.getHeight() * 3 / 4);

        int ty = (int) (y + hintLabel.getHeight() + 5 * density);
        if (currentStage == STAGE_SWIPE || currentStage == STAGE_SECOND_SWIPE) {
            swipeArrow.setY(ty);
            swipeArrow.setX(stageWidth / 2.0f);
            // Layout also runs the idle check, so a layout pass can end an idle tutorial.
            checkIdleTimeout();
        }
    }

    private void extendIdleTimeout() {
        // Each call moves the idle deadline to 10000 ms from now.
        idleDeadline = System.currentTimeMillis() + 10000;
    }

    private void checkIdleTimeout() {
        long now = System.currentTimeMillis();
        // Done is reached through enterFinalStage, which sets a 3000 ms delay, so the tick that
        // follows removes the tutorial.
        if (currentStage == STAGE_DONE) {
            timer.stop();
            dispose();
            return;
        }
        if ((currentStage == STAGE_SWIPE ||
                currentStage == STAGE_SECOND_SWIPE ||
                currentStage == STAGE_LIVE ) &&
                now > idleDeadline) {
            // After an idle timeout, dispose resets currentStage to none, so the animation step
            // below is skipped.
            stage = STAGE_TIMED_OUT;
            dispose();
        }
        if (currentStage == STAGE_SWIPE || currentStage == STAGE_SECOND_SWIPE) {
            updateFingerAnimation();
        }
    }

    private void updateFingerAnimation() {
        Stage stage = app.getGlView().getRenderer().getStage();
        UiManager helper = stage.getHelper();
        int stageWidth = (int) stage.getWidth();
        float density = helper.getPixelRatio();
        long tm = System.currentTimeMillis() % 1000;

        // The arrow alpha pulses once per second: tm 0 gives 1.0, 500 gives 0.5 and 750 gives
        // 0.75. fullAlpha keeps it fully opaque.
        float phase = (0.5F + 0.5f * (2 * (Math.abs(tm/1000.0F - 0.5f) ) ));
        float arrowAlpha = fullAlpha ? 1.0f : phase;
        swipeArrow.setAlpha(arrowAlpha);
        long now = System.currentTimeMillis();
        long dt = now - timeAtStart;
        if (fingerImage.isVisible()) {
            float animLength = 4000;
            // Over a 4000 ms cycle, the finger presses at 1.3 scale at the start for 5%, shrinks
            // to 1.0 by 10%, slides to the end by 70%, grows back to 1.3 by 75% and then holds.
            // For example, dt 2000 gives phase 0.5 and puts the finger two thirds of the way
            // along. fullAlpha freezes it at the end at scale 1.0.
            phase = Math.abs((dt % animLength) / animLength);
            if (fullAlpha) phase = 0.7f;
            float startValue = swipeArrow.getX() - swipeArrow.getWidth() / 2;
            // Both ends of the slide are shifted 20*density to the right of the arrow's edges.
            startValue += 20 * density;
            float endValue = swipeArrow.getX() + swipeArrow.getWidth() / 2;
            endValue += 20 * density;
            float ty = swipeArrow.getY() + swipeArrow.getHeight() / 2;

            float tx;
            float scale;

            if (phase < 0.05) {
                tx = startValue;
                scale = 1.3f;
            } else if (phase < 0.1) {
                tx = startValue;
                scale = 1.3f - (phase - 0.05f) / 0.05f * 0.3f;
            } else if (phase < 0.7) {
                tx = startValue + (endValue - startValue) * (phase - 0.1f) / 0.6f;
                scale = 1.0f;
            } else if (phase < 0.75) {
                tx = endValue;
                scale = 1.0f + (phase - 0.7f) / 0.05f * 0.3f;
            } else {
                tx = endValue;
                scale = 1.3f;
            }
            // Right-to-left locales mirror the x position around the stage width, which matches
            // the arrow flipped in start.
            float fx = Strings.rtl ? stageWidth - tx : tx;
            fingerImage.setX(fx);
            fingerImage.setY(ty);
            // The animation scale is multiplied by the tutorial scale and the pixel density.
            fingerImage.setScaleX(scale * this.scale * density);
            fingerImage.setScaleY(scale * this.scale * density);
        }
    }

    private void updateHint() {
        // The none and done stages both fall through to the closing text.
        String hint = currentStage == STAGE_SWIPE ? Strings.get("Swipe the screen to see weather changes over time") :
                currentStage == STAGE_SECOND_SWIPE ? Strings.get("And one more time") :
                        currentStage == STAGE_LIVE ? Strings.get("Press the 'LIVE' button to return to current time") :
                                Strings.get("Watch weather with pleasure");
        hintLabel.setText(hint);
    }

    private void enterFinalStage() {
        Screen landscapeView = app.getGlView().getScreen();
        ((ControlSkin)landscapeView.getLiveButtonController().getButton().getUpSkin()).stopHighlight();
        if (fingerImage != null) {
            fingerImage.getParent().removeChild(fingerImage);
            fingerImage = null;
        }
        finished = true;
        currentStage = STAGE_DONE;
        landscapeView.showMessage(Strings.get("Watch weather with pleasure"));
        hintLabel.setAlphaAnimated(0.0f);
        hintLabel.setAnimationDuration(1000);
        layout();
        timer.stop();
        // The timer is changed from 16 ms ticks to a single 3000 ms wait, and checkIdleTimeout
        // then disposes because the stage is done.
        timer.setDelay(3000);
        timer.start();
    }

    private void enterLiveStage() {
        GlView view = app.getGlView();
        Screen overlay = view.getScreen();
        Stage stage = view.getRenderer().getStage();
        float density = stage.getHelper().getPixelRatio();
        currentStage = STAGE_LIVE;
        extendIdleTimeout();
        // The finger drops the 30° swipe tilt and returns to its base scale so it can point at the
        // LIVE button.
        fingerImage.setRotation(0);
        fingerImage.setScaleX(scale * density);
        fingerImage.setScaleY(scale * density);
        ((ControlSkin)overlay.getLiveButtonController().getButton().getUpSkin()).startHighlight();

        // At this point swipeArrow has already been detached and set to null, and layout only
        // touches the arrow in swipe stages.
        updateHint();
        layout();
    }

    private void detachSwipeArrow() {
        GlView view = app.getGlView();
        // Removing the swipe listeners means later swipes no longer advance the stages.
        LandscapeEvents screenEvents = view.getScreen().getLandscapeHost().getLandscape().getRequiredView().getEvents();
        screenEvents.onSwipeStart.remove(onMomentLive);
        screenEvents.onSwipeEnd.remove(onLiveSwipe);
        swipeArrow.getParent().removeChild(swipeArrow);
        swipeArrow = null;
    }

    private void resetLiveButton() {
        GlView view = app.getGlView();
        Screen overlay = view.getScreen();
        ((ControlSkin)overlay.getLiveButtonController().getButton().getUpSkin()).stopHighlight();
    }

    public void start() {
        if (started) {
            Logger.warn("TutorialTimeSwipeController start() for the second time");
        }
        started = true;
        // A start while a tutorial is running is ignored. After dispose the stage is none again,
        // so start rebuilds everything.
        if (currentStage != STAGE_NONE) {
            Logger.info("TutorialTimeSwipeController is running");
            return;
        }
        GlView view = app.getGlView();
        Screen landscapeView = view.getScreen();
        Stage stage = view.getRenderer().getStage();
        UiManager helper = stage.getHelper();

        float density = helper.getPixelRatio();

        scale = TutorialParams.INSTANCE.getScale();
        SpriteTree atlas = view.getRenderer().getStage().getUiAtlas();
        fingerImage = (TextureBitmap) atlas.requireDisplayObject("finger");
        fingerImage.setPivotX(72.0F);
        fingerImage.setPivotY(7.0F);
        // The initial rotation is π/6, a 30° tilt used during the swipe stages.
        fingerImage.setRotation((float) Math.PI/6.0f);
        fingerImage.setScaleX(scale * density);
        fingerImage.setScaleY(scale * density);

        landscapeView.addChild(fingerImage);

        swipeArrow = (TextureBitmap) atlas.requireDisplayObject("swipe_arrow");
        swipeArrow.setPivotX(swipeArrow.getWidth()/2.0f);
        swipeArrow.setScaleX(scale * density);
        // In right-to-left locales, a negative x scale mirrors the arrow.
        if (Strings.rtl) swipeArrow.setScaleX(-scale * density);
        swipeArrow.setScaleY(scale * density);
        landscapeView.addChild(swipeArrow);

        hintLabel = new ButtonControl();
        hintLabel.setAlphaKey("alpha");
        hintLabel.setColorKey("color");
        hintLabel.setEnabled(false);

        hintLabel.fontStyle = helper.getRequiredController().getMediumFontStyle();
        hintLabel.setModel(landscapeView.getHudReadConflict());
        landscapeView.addChild(hintLabel);

        closeButton = new ButtonControl();
        closeButton.setName("close-button");
        closeButton.initialize();
        closeButton.setContentWidth(50.0F * density); closeButton.setContentHeight(50.0F * density);
        landscapeView.addChild(closeButton);
        closeButton.getPressed().add(onSwipeDone);

        landscapeView.getOnAfterLayout().add(onLayoutChanged);

        currentStage = STAGE_SWIPE;

        extendIdleTimeout();
        swipeCount = 0;
        updateHint();
        // The label fades in from fully transparent.
        hintLabel.setAlpha(0.0f);
        hintLabel.setAlphaAnimated(1.0f);
        LandscapeEvents screenEvents = landscapeView.getLandscapeHost().getLandscape().getRequiredView().getEvents();
        screenEvents.onSwipeStart.add(onMomentLive);
        screenEvents.onSwipeEnd.add(onLiveSwipe);
        app.getGlModel().getMomentModel().getMoment().onChange.add(onMomentChanged);
        Strings.localeChangeEvent.add(onOptionsChanged);
        layout();
        timeAtStart = System.currentTimeMillis();
        // With fullAlpha the timer never starts, so there is no idle timeout and no animation. The
        // single checkIdleTimeout call above the start places the finger once at its frozen
        // position.
        timer = new DelayTimer(16);
        timer.timerEvent.add(onTimerTick);
        checkIdleTimeout();
        if (!fullAlpha) timer.start();
    }

    public void stop() {
        // stop and cancel both just dispose, and they differ from each other in no way.
        dispose();
    }

    public void cancel() {
        dispose();
    }


}
