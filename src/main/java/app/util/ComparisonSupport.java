/*
 * Adds no members to NullSafeCompareBase; being package-private, only app.util classes can extend
 * it.
 */
package app.util;

abstract class ComparisonSupport extends NullSafeCompareBase {
}
