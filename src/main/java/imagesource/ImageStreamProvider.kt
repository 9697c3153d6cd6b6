package imagesource

import java.io.InputStream

/** Opens the picture to read anew on each call (a content uri, a file); the caller closes it. */
fun interface ImageStreamProvider {
    fun open(): InputStream?
}
