/*
 * Holds eleven dimension ids as public non-final statics. Ten are fixed literals, and
 * buttonIconPadding takes its value from R.dimen. Because none is final, none can be a switch case
 * label.
 */
package res;

public abstract class DimenIds {
    public static int dimenA = 2131165341;
    public static int dimenB = 2131165342;
    public static int dimenC = 2131166139;
    public static int dimenD = 2131166143;
    public static int dimenE = 2131166146;
    public static int dimenF = 2131166148;
    public static int dimenG = 2131166149;
    public static int dimenH = 2131166150;
    public static int dimenI = 2131166153;
    public static int dimenJ = 2131166154;
    // location search
    public static int buttonIconPadding = R.dimen.button_icon_padding;
}
