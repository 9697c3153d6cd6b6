/*
 * Lets code that names BitmapData use RegionImage directly, with no wrapper.
 */
package rs.lib.mp.pixi

typealias BitmapData = RegionImage
