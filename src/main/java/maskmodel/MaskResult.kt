package maskmodel

/** One answer of the sky-mask server: the mask image's [bytes], or a status [info] to poll on. */
class MaskResult {
    @JvmField
    var bytes: ByteArray? = null

    @JvmField
    var info: MaskInfo? = null

    override fun toString(): String = "MaskResult(bytes=${bytes?.size}, info=$info)"
}
