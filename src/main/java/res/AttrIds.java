/*
 * Holds three attribute ids as non-final statics, so none can be a switch case label.
 */
package res;

public abstract class AttrIds {
    public static int attrA = 2130968627;
    public static int attrB = 2130969282;
    public static int attrC = 2130969487;
}
