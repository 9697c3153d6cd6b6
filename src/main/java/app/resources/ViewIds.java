/*
 * Single public static int field set to a fixed integer constant and left non-final.
 */
package app.resources;

public abstract class ViewIds {
    public static int view = 2131362336;
}
