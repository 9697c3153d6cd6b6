/*
 * Shares ShaderProgram instances by file path and macro set, using reference counts. acquire
 * either returns a matching program and raises its count, or compiles a new one with count 1.
 * release lowers the count and destroys the GL program when the last reference goes, either
 * immediately or posted to the renderer. clear and reset drop the bookkeeping without releasing
 * any program.
 */
package particles

import rs.lib.mp.pixi.MpPixiRenderer

class ShaderFactory {
    /**
     * Pair is immutable, so counts are changed by replacing the entry with copy().
     */
    private val entries = mutableListOf<Pair<ShaderProgram, Int>>()

    fun reset() {
        clear()
    }

    fun clear() {
        entries.clear()
    }

    fun acquire(renderer: MpPixiRenderer, filePath: String, macros: Set<String> = emptySet()): ShaderProgram {
        val count = entries.size

        for (i in 0 until count) {
            val shader = entries[i].first

            // Set equality makes macro order irrelevant to the match.
            if (shader.getFilePath() == filePath && shader.getMacros() == macros) {
                entries[i] = entries[i].copy(second = entries[i].second + 1)

                return entries[i].first
            }
        }

        val shader = ShaderProgram(renderer, filePath, macros)

        entries.add(Pair(shader, 1))

        return shader
    }

    /**
     * Returns true only when this call destroyed the program; null input and a remaining reference
     * both return false.
     */
    fun release(shader: ShaderProgram?, deferred: Boolean = false): Boolean {
        if (shader == null) {
            return false
        }

        val count = entries.size

        for (i in 0 until count) {
            val entry = entries[i]

            if (entry.first.getFilePath() == shader.getFilePath() && entry.first.getMacros() == shader.getMacros()) {
                if (entry.second == 1) {
                    if (deferred) {
                        // Deferred release runs later through the program's renderer rather than
                        // in the current call.
                        entry.first.getRenderer().post { entry.first.release() }
                    } else {
                        entry.first.release()
                    }

                    entries.removeAt(i)

                    return true
                }

                // Other holders remain, so only the count drops and the program stays alive.
                entries[i] = entries[i].copy(second = entries[i].second - 1)
            }
        }

        return false
    }
}
