/*
 * Drives a station's sounds from the landscape state. The constructor builds a SoundContext over
 * the landscape's sound manager with its own event queue, then creates ambient, wind, bird and
 * cricket controllers that share it. start() subscribes to landscape changes and refreshes at
 * once. After that, a refresh happens on a full change, or when an astro change moves the sun
 * elevation. dispose() unsubscribes first, then disposes the ambient and wind controllers and the
 * context.
 */
package yo.lib.sound.station;

import landscape2.LandscapeContext;
import landscape2.ChangeFlags;

import timing.Ticker;

import wind.WindModel;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.gl.sound.BirdSoundController;
import yo.lib.mp.gl.sound.CricketSoundController;
import yo.lib.mp.gl.sound.SoundContext;
import yo.lib.mp.gl.sound.WindSoundController;
import yo.lib.mp.model.location.moment.MomentModelDelta;

public class StationSoundController {
   private StationAmbientSoundController myAmbientController;
   private CricketSoundController myCricketController;
   private BirdSoundController myBirdMultiController;
   private WindSoundController myWindController;
   private SoundContext mySoundContext;
   private LandscapeContext context;
   
   /**
    * A full change always records the elevation and refreshes. A partial change refreshes only
    * when its delta includes astro and the sun elevation differs from the last one recorded.
    */
   private EventListener<DeltaEvent> onLandscapeContextChange = new EventListener<DeltaEvent>() {
      @Override
      public void onEvent(DeltaEvent event) {
         ChangeFlags lcc = (ChangeFlags) event.value;
         if (!lcc.getAllChanged()) {
            MomentModelDelta mmd = lcc.getDelta();
            if (mmd != null && mmd.astro) {
               double sunElevation = context.getMomentModel().getAstro().getSunMoonState().sun.elevation;
               if (myCurrentSunElevation != sunElevation) {
                  myCurrentSunElevation = sunElevation;
                  reflectModel();
               }
            }
         } else {
            myCurrentSunElevation = context.getMomentModel().getAstro().getSunMoonState().sun.elevation;
            reflectModel();
         }
      }
   };
   /**
    * NaN never equals any number, so the first astro delta always counts as a change and triggers
    * a refresh.
    */
   private double myCurrentSunElevation = Double.NaN;
   
   public StationSoundController(LandscapeContext lc, WindModel windModel) {
      context = lc;
      mySoundContext = new SoundContext(lc.getSoundManager(), lc);
      mySoundContext.setEventQueue(new Ticker.EventQueue());
      myAmbientController = new StationAmbientSoundController(mySoundContext);
      myWindController = new WindSoundController(mySoundContext, windModel);
      // The wind controller starts disabled, though reflectModel still calls its update.
      myWindController.isEnabled = false;
      myBirdMultiController = new BirdSoundController(mySoundContext);
      myCricketController = new CricketSoundController(mySoundContext);
   }
   
   /**
    * Updates the shared context first, then the wind, bird and cricket controllers.
    */
   private void reflectModel() {
      mySoundContext.update();
      myWindController.update();
      myBirdMultiController.update();
      myCricketController.update();
   }
   
   public void dispose() {
      // The listener is removed first, so no change event reaches controllers while they are being
      // disposed.
      context.getChangeEvent().remove(onLandscapeContextChange);
      myAmbientController.dispose();
      myAmbientController = null;
      myWindController.dispose();
      myWindController = null;
      mySoundContext.dispose();
      mySoundContext = null;
   }
   
   public void setPlay(boolean value) {
      mySoundContext.setPlay(value);
   }
   
   public void start() {
      // The refresh right after subscribing makes the sounds match the current state without
      // waiting for the first change event.
      context.getChangeEvent().add(onLandscapeContextChange);
      reflectModel();
   }
}
