package res;

/**
 * Layout resource id, matched to the packaged layout.
 */
public abstract class LayoutIds {
    public static int layoutA = 2131427422;
}
