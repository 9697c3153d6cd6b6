package rs.lib.mp.event;

/**
 * Signal that holds one value; setValue always re-dispatches, even when the new value equals the
 * old one.
 */
public final class ValueEvent extends Signal {
   private Object value;

   public ValueEvent(Object value) {
      // Super arguments are passed through unchanged; their meaning lives in Signal.
      super(false, 1, null);
      this.value = value;
   }

   public final void dispatchValue() {
      this.dispatch(this.value);
   }

   public final Object getValue() {
      return this.value;
   }

   public final void setValue(Object value) {
      this.value = value;
      this.dispatchValue();
   }
}
