package res;

/**
 * View ids inside the layouts of res.Layouts.
 */
public abstract class Ids {
    public static final int container = R.id.container;
    public static final int radioButton = R.id.radio_button;
    public static final int title = R.id.title;
    public static final int summary = R.id.summary;
}
