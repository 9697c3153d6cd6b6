package shading

/**
 * The macro flags that shaders are built with by default (see ShaderFactory.acquire); none are
 * set unless a caller adds its own.
 */
object ShaderFlags {
    @JvmStatic
    fun defaultFlags(): Set<String> = emptySet()
}
