/*
 * Point is another name for MutablePoint, not a separate type.
 */
package rs.lib.mp.pixi

typealias Point = MutablePoint
