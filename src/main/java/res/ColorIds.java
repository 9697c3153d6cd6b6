/*
 * Holds one color id as a non-final static, so any code may reassign it.
 */
package res;

public abstract class ColorIds {
    public static int colorA = 2131100326;
}
