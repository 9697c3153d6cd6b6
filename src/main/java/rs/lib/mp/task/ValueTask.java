/*
 * Async task on the clock's task thread controller; subclasses supply compute.
 */
package rs.lib.mp.task;

import core.Clock;

public abstract class ValueTask extends AsyncTask {
   public ValueTask() {
      super(Clock.getTaskThreadController());
   }

   public abstract Object compute();
}
