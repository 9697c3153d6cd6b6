/*
 * Lets code name RsBitmap as PixelBitmap; both names denote one type.
 */
package app.image

typealias PixelBitmap = RsBitmap
