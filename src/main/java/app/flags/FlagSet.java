/*
 * Abstract holder of four public boolean fields, each false by default.
 */
package app.flags;

public abstract class FlagSet {
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    public boolean flagD;
}
