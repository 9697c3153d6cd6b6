/*
 * Six public static int fields, each set to a fixed integer constant and left non-final.
 */
package app.resources;

public abstract class DrawableIds {
    public static int drawable1 = 2131165440;
    public static int drawable2 = 2131165441;
    public static int drawable3 = 2131165442;
    public static int drawable4 = 2131165474;
    public static int drawable5 = 2131165475;
    public static int drawable6 = 2131165476;
}
