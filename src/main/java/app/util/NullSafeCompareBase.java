/*
 * Empty package-private abstract subclass of NullSafeCompare that adds nothing.
 */
package app.util;

abstract class NullSafeCompareBase extends NullSafeCompare {
}
