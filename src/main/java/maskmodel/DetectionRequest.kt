package maskmodel

/** The server's handle on one sky-mask job: the id it gave the upload and the key that guards it. */
class DetectionRequest(@JvmField val id: String, @JvmField val key: String) {
    override fun toString(): String = "DetectionRequest(id=$id)"
}
