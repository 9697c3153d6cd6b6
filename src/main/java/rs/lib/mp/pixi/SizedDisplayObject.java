/*
 * Container that stores width and height and calls onSizeChanged when either one changes. Each
 * setter skips the callback when the new value equals the old one.
 */
package rs.lib.mp.pixi;

public abstract class SizedDisplayObject extends DisplayObjectContainer implements Sizeable {
   private float height;
   private float width;

   @Override
   public float getHeight() {
      return this.height;
   }

   @Override
   public float getWidth() {
      return this.width;
   }

   @Override
   public void setHeight(float height) {
      if (this.height != height) {
         this.height = height;
         this.onSizeChanged();
      }

   }

   /**
    * Always ends with onSizeChanged, even when nothing changed. A call that changes both values
    * fires it three times: once in each setter and once here.
    */
   @Override
   public void setSize(float width, float height) {
      this.setWidth(width);
      this.setHeight(height);
      this.onSizeChanged();
   }

   @Override
   public void setWidth(float width) {
      if (this.width != width) {
         this.width = width;
         this.onSizeChanged();
      }

   }

   protected abstract void onSizeChanged();
}
