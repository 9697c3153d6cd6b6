/*
 * Signal that keeps a current value. setValue stores it and dispatches it on every call, even when
 * the value is unchanged, and dispatchValue re-sends the stored value.
 */
package rs.lib.mp.event;

public final class ValueEvent<T> extends Signal<T> {
   private T value;

   public ValueEvent(T value) {
      super();
      this.value = value;
   }

   public final void dispatchValue() {
      this.dispatch(this.value);
   }

   public final T getValue() {
      return this.value;
   }

   public final void setValue(T value) {
      this.value = value;
      this.dispatchValue();
   }
}
