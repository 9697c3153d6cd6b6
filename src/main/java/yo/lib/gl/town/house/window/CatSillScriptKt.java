/*
 * Exposes one constant float range, 2000 to 60000, named as a delay range.
 */
package yo.lib.gl.town.house.window;

import app.bridge.FloatRange;

public final class CatSillScriptKt {
   private static final FloatRange DELAY_RANGE = new FloatRange(2000.0F, 60000.0F);

   public static final FloatRange getDELAY_RANGE() {
      return DELAY_RANGE;
   }
}
