/*
 * Stateless helper, used through INSTANCE, that returns the largest or smallest of four floats by
 * pairing Math.max or Math.min calls; a NaN among them yields NaN.
 */
package rs.lib.mp.pixi;

public final class FloatMath {
   public static final FloatMath INSTANCE = new FloatMath();

   private FloatMath() {
   }

   public final float max(float a, float b, float c, float d) {
      return Math.max(Math.max(a, b), Math.max(c, d));
   }

   public final float min(float a, float b, float c, float d) {
      return Math.min(Math.min(a, b), Math.min(c, d));
   }
}
