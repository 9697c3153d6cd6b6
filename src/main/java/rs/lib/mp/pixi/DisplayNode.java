/*
 * Base for display nodes that are also tasks. Each node carries an index (-1 until set), a type (2
 * by default), a depth, an enabled flag and a public container texture. requireContainer returns
 * the container or throws, and startNewCoroutineTask hands work to the async thread as a child
 * task.
 */
package rs.lib.mp.pixi;

import rs.lib.mp.RsError;
import rs.lib.mp.task.ManualTask;
import rs.lib.mp.task.TaskBase;
import rs.lib.mp.thread.ThreadController;

public abstract class DisplayNode extends TaskBase {
   private int depth;
   private boolean enabled;
   private int index;
   public PixiTexture container;
   private int type;

   protected DisplayNode() {
      super();
      this.type = 2;
      this.index = -1;
   }

   public final int getIndex() {
      return this.index;
   }

   public final int getType() {
      return this.type;
   }

   public final int getDepth() {
      return this.depth;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   /**
    * Throws IllegalStateException while container is unset, so callers that need it stop here
    * instead of dereferencing null.
    */
   public final PixiTexture requireContainer() {
      PixiTexture container = this.container;
      if (container == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         return container;
      }
   }

   public final void setIndex(int index) {
      this.index = index;
   }

   public final void setType(int type) {
      this.type = type;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final void setDepth(int depth) {
      this.depth = depth;
   }

   /**
    * Runs block on the async thread controller as a child task, which finishes on this node's
    * thread once block returns (with an error if block throws), so the node waits for it.
    */
   protected final void startNewCoroutineTask(Runnable block) {
      // Captured on the calling thread because the outcome is reported back on this node's
      // controller, not on the async one.
      ThreadController owner = getThreadController();
      ManualTask task = new ManualTask();
      add(task);
      if (!task.isStarted()) task.start();
      core.Clock.INSTANCE.asyncThreadController().post(() -> {
         RuntimeException failure = null;
         try {
            block.run();
         } catch (RuntimeException e) {
            failure = e;
         }
         // The lambda below needs a final copy to capture.
         final RuntimeException error = failure;
         owner.post(() -> {
            // If the task has already finished some other way, the outcome is dropped, so the task
            // never finishes twice.
            if (task.isFinished()) return;
            if (error != null) {
               // String.valueOf turns a null message into the text "null".
               task.errorFinish(new RsError("error", String.valueOf(error.getMessage())));
            } else {
               task.done();
            }
         });
         // Rethrown only after the report is posted, so the owner still learns of the failure and
         // the async thread sees the exception too.
         if (error != null) throw error;
      });
   }

   /**
    * Produces new DisplayNode instances through create.
    */
   public abstract static class Factory {
      public abstract DisplayNode create();
   }
}
