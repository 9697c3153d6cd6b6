/*
 * Interface for objects with a width and a height. Its default setSize calls setWidth and then
 * setHeight through SizeHelper, so implementers get it from those two setters.
 */
package rs.lib.mp.pixi;

public interface Sizeable {
   float getHeight();

   float getWidth();

   void setHeight(float height);

   default void setSize(float width, float height) { SizeHelper.applySize(this, width, height); }

   void setWidth(float width);

   public abstract static class SizeHelper {
      public static void applySize(Sizeable target, float width, float height) {
         target.setWidth(width);
         target.setHeight(height);
      }
   }
}
