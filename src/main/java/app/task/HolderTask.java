package app.task;

import rs.lib.mp.task.Task2;

/**
 * A task that carries a location payload, set and read by callers, and null until setPayload
 * runs.
 */
public abstract class HolderTask extends Task2 {

   private GeoLocation payload;

   public final GeoLocation getPayload() {
      return this.payload;
   }

   public final void setPayload(GeoLocation payload) {
      this.payload = payload;
   }
}
