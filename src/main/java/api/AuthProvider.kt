package api

import yo.lib.mp.model.radar.AuthenticationData

/**
 * Gives the radar server's access token in place of the server's token service.
 */
interface AuthProvider {
    fun getAuthenticationData(): AuthenticationData
}
