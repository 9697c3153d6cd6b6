/*
 * Abstract DisplayNode subclass that adds no members of its own.
 */
package rs.lib.mp.pixi;

public abstract class DisplayObjectBase extends DisplayNode {
}
