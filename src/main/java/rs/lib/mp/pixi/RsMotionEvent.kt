/*
 * RsMotionEvent is another name for PixiEvent, not a separate type.
 */
package rs.lib.mp.pixi

typealias RsMotionEvent = PixiEvent
