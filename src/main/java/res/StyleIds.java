/*
 * Holds one style id as a non-final static that any code may reassign.
 */
package res;

public abstract class StyleIds {
    public static int styleA = 2131886455;
}
