/*
 * Gives DisplayObjectContainer the shorter name Container; both name one class.
 */
package rs.lib.mp.pixi

typealias Container = DisplayObjectContainer
