/*
 * Empty abstract base class with no members; subclasses supply all behaviour.
 */
package rs.lib.mp.spine;

public abstract class SpineAnimationStateListener {
}
