package app.task;

import rs.lib.mp.task.Task2;

/**
 * A task that carries a repository payload, set and read by callers, and null until setPayload
 * runs.
 */
public abstract class HolderTask extends Task2 {

   private RecentCategoryRepository payload;

   public final RecentCategoryRepository getPayload() {
      return this.payload;
   }

   public final void setPayload(RecentCategoryRepository payload) {
      this.payload = payload;
   }
}
