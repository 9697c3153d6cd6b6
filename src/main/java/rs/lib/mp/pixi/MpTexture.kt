/*
 * Gives PixiTexture a second name, MpTexture; both names denote the same type.
 */
package rs.lib.mp.pixi

typealias MpTexture = PixiTexture
