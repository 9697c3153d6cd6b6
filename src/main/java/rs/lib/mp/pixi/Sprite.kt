/*
 * Sprite is another name for TextureBitmap, not a separate type.
 */
package rs.lib.mp.pixi

typealias Sprite = TextureBitmap
