/*
 * Empty abstract class that only inherits from ComparisonSupport.
 */
package app.util;

public abstract class ComparableBase extends ComparisonSupport {
}
