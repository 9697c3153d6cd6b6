/*
 * Single public static int field set to a fixed integer constant and left non-final.
 */
package app.resources;

public abstract class LayoutIds {
    public static int layout = 2130969611;
}
