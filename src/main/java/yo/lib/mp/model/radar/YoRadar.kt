package yo.lib.mp.model.radar

import core.Clock

/**
 * The radar part of the model. The radar's screens keep their own state; the model only holds
 * this part so that they share one instance: the radar server's access token, shared by the
 * radar's tile loaders.
 */
class YoRadar {
    @Volatile
    var authenticationData: AuthenticationData? = null

    /** True while the shared access token's lifetime has not passed. */
    fun isAuthenticationDatValid(): Boolean {
        val data = authenticationData ?: return false
        return data.isValid(Clock.now())
    }

    companion object {
        /**
         * A remote config value as the radar uses it: surrounding blanks and quotes dropped.
         */
        fun parseConfigString(value: String): String {
            return value.trim().removeSurrounding("\"").trim()
        }
    }
}
