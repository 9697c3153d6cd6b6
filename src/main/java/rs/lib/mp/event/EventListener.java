/*
 * Callback interface whose single method, onEvent, receives a value of type T, so a lambda can
 * implement it.
 */
package rs.lib.mp.event;

public interface EventListener<T> {
   void onEvent(T e);
}
