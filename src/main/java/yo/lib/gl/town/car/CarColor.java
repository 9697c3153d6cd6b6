/*
 * Holds fixed car color palettes as int arrays, reached through one shared instance or the
 * getters. Several palettes are built by appending extra values to another palette with
 * ArraysKt.plus: BUG extends CUTE, TAXI extends BUG, and POBEDA and MUSTANG extend CALM.
 */
package yo.lib.gl.town.car;

import kotlin.collections.ArraysKt;

public final class CarColor {
   public static final CarColor INSTANCE = new CarColor();
   public static final int[] CUTE = new int[]{9797725, 11931648, 10501950, 45533, 8047326, 16763904, 4893488, 6858327, 7385694, 7563935, 16745472};
   /**
    * Static fields initialize top to bottom, so CUTE must be declared above BUG, and BUG above
    * TAXI; otherwise plus would receive null.
    */
   public static final int[] BUG = ArraysKt.plus(CUTE, new int[]{4210752, 16777215, 12234122});
   public static final int[] CALM = new int[]{7745841, 7891026, 9003344, 5733283, 4153220, 4159876, 4353339, 6660951, 4408131};
   public static final int[] POBEDA = ArraysKt.plus(CALM, new int[]{12369084, 12363916});
   public static final int[] MUSTANG = ArraysKt.plus(CALM, new int[]{10955049});
   public static final int[] TAXI = ArraysKt.plus(BUG, new int[]{13727899, 7917948});

   private CarColor() {
   }

   public final int[] getBUG() {
      return BUG;
   }

   public final int[] getCALM() {
      return CALM;
   }

   public final int[] getMUSTANG() {
      return MUSTANG;
   }

   public final int[] getPOBEDA() {
      return POBEDA;
   }

   public final int[] getTAXI() {
      return TAXI;
   }
}
