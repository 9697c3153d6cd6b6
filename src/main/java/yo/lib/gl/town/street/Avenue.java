/*
 * Models a straight road segment from (x1, z1) to (x2, z2) with a width at each end, and finds the
 * x on it for a given z by linear interpolation along z, optionally moved a quarter width to one
 * side.
 */
package yo.lib.gl.town.street;

import java.util.List;

public final class Avenue extends Road {
   /**
    * Null until setPois is called; the constructor leaves it unset.
    */
   private List<StreetLocation> pois;
   private float width1;
   private float width2;

   public Avenue(float x1, float z1, float width1, float width2, float x2, float z2) {
      super(x1, z1, x2, z2);
      this.width1 = width1;
      this.width2 = width2;
   }

   public final List<StreetLocation> getPois() {
      return this.pois;
   }

   public final float getWidth1() {
      return this.width1;
   }

   public final float getWidth2() {
      return this.width2;
   }

   public final float getXForZ(float z) {
      return this.getXForZ(z, -1);
   }

   public final void setPois(List<StreetLocation> value) {
      this.pois = value;
   }

   public final void setWidth1(float value) {
      this.width1 = value;
   }

   public final void setWidth2(float value) {
      this.width2 = value;
   }

   /**
    * middle 3 shifts both ends by plus width/4 and middle 4 by minus width/4; any other value,
    * such as the -1 passed by the one-argument overload, keeps the centerline. Example: x1 0, x2
    * 10, z1 0, z2 20, z 5 gives 0 + 5 * 10 / 20 = 2.5. Equal z1 and z2 divide by zero and yield an
    * infinite or NaN float.
    */
   public final float getXForZ(float z, int middle) {
      float x1;
      float x2;
      if (middle != 3) {
         if (middle != 4) {
            x1 = this.x1;
            x2 = this.x2;
         } else {
            x1 = this.x1 - this.width1 / 4.0F;
            x2 = this.x2 - this.width2 / 4.0F;
         }
      } else {
         x1 = this.x1 + this.width1 / 4.0F;
         x2 = this.x2 + this.width2 / 4.0F;
      }

      float z1 = this.z1;
      return x1 + (z - z1) * (x2 - x1) / (this.z2 - z1);
   }
}
