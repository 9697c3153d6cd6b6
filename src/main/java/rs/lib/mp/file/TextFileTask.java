/*
 * Task2 base holding a text result and a noFileOk flag. Only subclasses can set the text, which
 * stays null until then; anyone may set the flag, which is false by default.
 */
package rs.lib.mp.file;

import rs.lib.mp.task.Task2;

public abstract class TextFileTask extends Task2 {
    private String text;
    private boolean noFileOk;

    protected final void setText(String value) {
        this.text = value;
    }

    public final String getText() {
        return this.text;
    }

    public final boolean isNoFileOk() {
        return this.noFileOk;
    }

    public final void setNoFileOk(boolean value) {
        this.noFileOk = value;
    }
}
