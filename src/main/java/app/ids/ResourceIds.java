/*
 * Holds one mutable, shared default resource id.
 */
package app.ids;

public abstract class ResourceIds {
    public static int defaultId = 2131362985;
}
