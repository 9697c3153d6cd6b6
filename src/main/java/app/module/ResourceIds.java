/*
 * Holds one public, mutable static resource id that any code can reassign.
 */
package app.module;

public abstract class ResourceIds {
    public static int resId = 2131886139;
}
