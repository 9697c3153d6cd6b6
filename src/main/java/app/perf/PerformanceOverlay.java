/*
 * Shows a debug text overlay with renderer frame statistics and memory use while the FPS counter
 * debug option is on. start finds the text view, subscribes to option changes and syncs once. Each
 * sync runs updateFpsCounter, which attaches or detaches the per-frame renderer listener and posts
 * the view's visibility to the main thread. Each frame the listener copies fps, draw and quad
 * counts into fields and posts updateTextRunnable to the main handler, which formats them with
 * memory figures into reused buffers; dispose sets a flag and unsubscribes both listeners.
 */
package app.perf;

import settings.AppSettings;
import system.MemoryInfo;

import lang.Unit;

import system.AppHolder;

import android.widget.TextView;

import app.debug.MainFragment;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.thread.ThreadController;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.DebugOptions;

public class PerformanceOverlay {

   private MainFragment host;
   private EventListener rendererListener;
   private EventListener optionsListener;
   private TextView fpsTextView;
   private boolean disposed;
   /**
    * Written by the frame listener and read later by updateTextRunnable on the main thread, so the
    * text shows the counts of the latest frame seen before the runnable ran.
    */
   private int fps = 0;
   private int drawCount = 0;
   private int quadCount = 0;
   /**
    * Reused for every update: the builder is cleared with setLength(0) and copied into textChars,
    * whose 256 slots must hold the whole formatted text or getChars throws.
    */
   private StringBuilder textBuilder = new StringBuilder();
   private char[] textChars = new char[256];

   public PerformanceOverlay(MainFragment host) {
      this.optionsListener = new EventListener() {
         private Unit syncFpsCounter() {
            if (PerformanceOverlay.this.disposed) {
               return null;
            }
            PerformanceOverlay.this.updateFpsCounter();
            return null;
         }

         public void postUpdate(Event e) {
            // The sync does not run inside the notifying call; it is posted through
            // ThreadController and runs later.
            ThreadController.getInstance().post(this::syncFpsCounter);
         }

         @Override
         public void onEvent(Object o) {
            this.postUpdate((Event)o);
         }
      };
      this.rendererListener = new EventListener() {
         @Override
         public void onEvent(Object event) {
            MpPixiRenderer renderer = PerformanceOverlay.this.host.getAppWindow().getGlView().getRenderer();
            PerformanceOverlay.this.fps = renderer.getFps();
            PerformanceOverlay.this.drawCount = renderer.getDrawCount();
            PerformanceOverlay.this.quadCount = renderer.getQuadCount();
            // fpsTextView stays null until start runs, so frames before that only record the
            // counts without posting a text update.
            if (PerformanceOverlay.this.fpsTextView != null) {
               // The text view is updated on the UI thread
               AppHolder.getInstance().getMainHandler().post(PerformanceOverlay.this.updateTextRunnable);
            }

         }
      };
      this.updateTextRunnable = new Runnable() {
         @Override
         public void run() {
            if (PerformanceOverlay.this.host != null && PerformanceOverlay.this.host.getAppWindow() != null && PerformanceOverlay.this.host.getAppWindow().getController() != null) {
               MpPixiRenderer renderer = PerformanceOverlay.this.host.getAppWindow().getGlView().getRenderer();
               PerformanceOverlay.this.textBuilder.setLength(0);
               PerformanceOverlay.this.textBuilder.append("FPS: ");
               PerformanceOverlay.this.textBuilder.append(PerformanceOverlay.this.fps);
               PerformanceOverlay.this.textBuilder.append("\n");
               PerformanceOverlay.this.textBuilder.append("Draw count: ");
               PerformanceOverlay.this.textBuilder.append(PerformanceOverlay.this.drawCount);
               PerformanceOverlay.this.textBuilder.append("\n");
               PerformanceOverlay.this.textBuilder.append("Quad count: ");
               PerformanceOverlay.this.textBuilder.append(PerformanceOverlay.this.quadCount);
               PerformanceOverlay.this.textBuilder.append("\n");
               // Each figure is whole megabytes because the division by 1048576 happens in long
               // arithmetic before the cast, so 5,000,000 bytes gives 4. Used heap is the current
               // heap size minus its free part, shown against maxMemory, the heap limit.
               double totalMb = (double)(Runtime.getRuntime().totalMemory() / 1048576L);
               double freeMb = (double)(Runtime.getRuntime().freeMemory() / 1048576L);
               double used = totalMb - freeMb;
               double total = (double)(Runtime.getRuntime().maxMemory() / 1048576L);
               PerformanceOverlay.this.textBuilder.append("Memory: ");
               // Flooring to two decimals leaves whole numbers unchanged, so a used heap of 44 and
               // a limit of 256 print as "Memory: 44.0/256.0 MB".
               PerformanceOverlay.this.textBuilder.append(Math.floor(used * 100.0D) / 100.0D);
               PerformanceOverlay.this.textBuilder.append("/");
               PerformanceOverlay.this.textBuilder.append(Math.floor(total * 100.0D) / 100.0D);
               PerformanceOverlay.this.textBuilder.append(" MB");
               PerformanceOverlay.this.textBuilder.append("\n");
               PerformanceOverlay.this.textBuilder.append("Native: ");
               PerformanceOverlay.this.textBuilder.append(AppSettings.FeatureFlags.getNativeMemory() / 1048576L);
               PerformanceOverlay.this.textBuilder.append(" MB");
               PerformanceOverlay.this.textBuilder.append("\n");
               PerformanceOverlay.this.textBuilder.append("App Texture Manager: ");
               PerformanceOverlay.this.textBuilder.append("" + renderer.getTextureMemory());
               PerformanceOverlay.this.textBuilder.append(" MB");
               PerformanceOverlay.this.textBuilder.append("\n");
               PerformanceOverlay.this.textBuilder.append("Total: ");
               // Adds texture memory, MemoryInfo's allocated bytes and the current heap size, all
               // in megabytes; with 12.5, 30 and 64 the floor gives 106 and the line reads "Total:
               // 106.0 MB".
               double textureMb = renderer.getTextureMemory();
               double allocatedMb = (double)(MemoryInfo.instance.getAllocatedBytes() / 1048576L);
               double heapMb = Math.floor((double)(Runtime.getRuntime().totalMemory() / 1048576L));
               PerformanceOverlay.this.textBuilder.append(Math.floor(textureMb + allocatedMb + heapMb) * 100.0D / 100.0D);
               PerformanceOverlay.this.textBuilder.append(" MB");
               PerformanceOverlay.this.textBuilder.getChars(0, PerformanceOverlay.this.textBuilder.length(), PerformanceOverlay.this.textChars, 0);
               if (PerformanceOverlay.this.fpsTextView != null) {
                  PerformanceOverlay.this.fpsTextView.setText(PerformanceOverlay.this.textChars, 0, PerformanceOverlay.this.textBuilder.length());
               }
            }

         }
      };
      // The listeners read host only when invoked, which happens after start subscribes them, so
      // assigning it after creating them is enough.
      this.host = host;
   }

   private void updateFpsCounter() {
      MpPixiRenderer renderer = this.host.getAppWindow().getGlView().getRenderer();
      boolean fpsOn = DebugOptions.INSTANCE.isFpsCounterVisible();
      // Changes the subscription only when it differs from the option, so repeated option changes
      // never add the frame listener twice.
      if (fpsOn != renderer.onFrame.hasListener(this.rendererListener)) {
         if (fpsOn) {
            renderer.onFrame.add(this.rendererListener);
         } else {
            renderer.onFrame.remove(this.rendererListener);
         }
      }

      // Visibility goes through the main handler because this sync can run on the ThreadController
      // thread rather than the UI thread.
      AppHolder.getInstance().getMainHandler().post(() -> {
         this.setTextVisible(fpsOn);
      });
   }

   private void setTextVisible(boolean value) {
      // 0 and 4 are View.VISIBLE and View.INVISIBLE; an invisible overlay keeps its layout space.
      this.fpsTextView.setVisibility(value ? 0 : 4);
   }

   public void dispose() {
      this.disposed = true;
      // The flag guards any sync that is already queued.
      YoModel.options.onChange.remove(this.optionsListener);
      this.host.getAppWindow().getGlView().getRenderer().onFrame.remove(this.rendererListener);
   }

   /**
    * Needs the host's view to exist, since the text view is looked up in it; the first
    * updateFpsCounter call applies the current option without waiting for a change event.
    */
   public void start() {
      this.fpsTextView = (TextView)this.host.getView().findViewById(R.id.fpsTextView);
      YoModel.options.onChange.add(this.optionsListener);
      this.updateFpsCounter();
   }

   /**
    * Assigned in the constructor, before start can subscribe the frame listener that posts it.
    */
   Runnable updateTextRunnable;
}
