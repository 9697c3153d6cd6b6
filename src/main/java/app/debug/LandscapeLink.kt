/*
 * Mutable holder for a landscape address and its comment id.
 */
package app.debug

internal class LandscapeLink {
    var url: String = ""
    var commentId: String = ""
}
