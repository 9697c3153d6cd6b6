/*
 * Script that completes by running an optional onFinish callback. doStart restarts the timer when
 * one is set and otherwise completes at once. The listener also completes when it receives an
 * event.
 */
package rs.lib.mp.script;

import timer.DelayTimer;

import app.bridge.Callback2;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public final class ScriptStartTask extends Script {
   private final EventListener listener = new EventListener() {
      public void onCompleted(Event e) {
         ScriptStartTask.this.complete();
      }

      @Override
      public void onEvent(Object e) {
         this.onCompleted((Event) e);
      }
   };
   private Callback2 onFinish;
   private DelayTimer timer;

   public ScriptStartTask(Callback2 onFinish) {
      this.onFinish = onFinish;
   }

   /**
    * onFinish runs even when the script is cancelled; only the finish call is skipped then.
    */
   private final void complete() {
      Callback2 onFinish = this.onFinish;
      if (onFinish != null) {
         onFinish.run();
      }

      if (!this.isCancelled) {
         this.finish();
      }
   }

   @Override
   protected void doStart() {

      DelayTimer timer = this.timer;
      if (timer == null) {
         this.complete();
      } else {
         timer.reset();
         timer.start();
      }
   }
}
