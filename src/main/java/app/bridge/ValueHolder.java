/*
 * Wraps a value behind two abstract hooks; the final getValue and setValue forward directly to
 * readValue and writeValue, so subclasses supply only those two.
 */
package app.bridge;

public abstract class ValueHolder {
    public abstract Object readValue();

    public final Object getValue() {
        return readValue();
    }

    public final void setValue(Object value) {
        writeValue(value);
    }

    public abstract void writeValue(Object value);
}
