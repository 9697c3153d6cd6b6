package yo.comments.google.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The token endpoint's answer to an authorization code exchange.
 */
@Serializable
class TokenResponse(
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long = 0,
    @SerialName("token_type") val tokenType: String? = null,
    @SerialName("scope") val scope: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("id_token") val idToken: String? = null
)
