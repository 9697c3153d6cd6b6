/*
 * Holds three string ids as non-final statics, so none can be a switch case label.
 */
package res;

public abstract class StringIds {
    public static int stringA = 2131558747;
    public static int stringB = 2131558748;
    public static int stringC = 2131558756;
}
