/*
 * Holds padding, top and bottom values in plain mutable ints, each with a getter and setter and no
 * validation.
 */
package app.forecast;

public final class Spacing {
	private int padding;
	private int top;
	private int bottom;

	public final int getPadding() {
		return this.padding;
	}

	public final int getBottom() {
		return this.bottom;
	}

	public final int getTop() {
		return this.top;
	}

	public final void setPadding(int i) {
		this.padding = i;
	}

	public final void setBottom(int i) {
		this.bottom = i;
	}

	public final void setTop(int i) {
		this.top = i;
	}
}
