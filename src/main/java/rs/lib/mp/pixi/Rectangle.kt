/*
 * Rectangle is another name for Rect2; both name one type.
 */
package rs.lib.mp.pixi

typealias Rectangle = Rect2
