/*
 * Builds the endpoint URLs and the Origin header for a comment server's API, which lives under the
 * commento subdomain of the model's root domain. Every URL is a getter computed on each read, so a
 * changed rootDomain is picked up at once. The two callback builders append their tokens to the
 * matching OAuth callback path as query parameters.
 */
package app.commento

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

object CommentoUrls {
    private val contentType = "application/json"
    private val originHeader = "Origin"

    /**
     * Scheme, then "commento.", the root domain and "/api/"; every endpoint below is a path
     * appended to this.
     */
    private val baseUrl: String
        get() = YoServer.COMMENTO_URL_SCHEME + "commento." + YoModel.rootDomain + "/api/"

    private val callbackUrl: String
        get() = baseUrl + "oauth/example/callback"

    private val huaweiCallbackUrl: String
        get() = baseUrl + "oauth/example/huawei_callback"

    /**
     * Returns a new map on each call, holding only the Origin header set to landscapeOrigin.
     */
    internal fun getHeaders(): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        result.put(originHeader, landscapeOrigin)
        return result
    }

    internal fun buildGoogleCallbackUrl(
        commenterToken: String,
        googleAccessToken: String,
    ): String {
        // The commenter token comes first, then the access token, both inserted exactly as given.
        return callbackUrl +
                "?commenterToken=" + commenterToken +
                "&googleAccessToken=" + googleAccessToken
    }

    internal fun buildHuaweiCallbackUrl(
        commenterToken: String,
        huaweiIdToken: String,
    ): String {
        return huaweiCallbackUrl +
                "?commenterToken=" + commenterToken +
                "&idToken=" + huaweiIdToken
    }

    /**
     * A relative path with no host; the caller supplies the domain.
     */
    fun landscapeLink(shortLandscapeId: String): String {
        return "/l/$shortLandscapeId"
    }

    val banUrl: String
        get() = baseUrl + "commenter/ban"

    val bannedUrl: String
        get() = baseUrl + "commenter/banned"

    val newTokenUrl: String
        get() = baseUrl + "commenter/token/new"

    /**
     * Built on its own rather than from baseUrl: fixed http scheme and the landscape subdomain.
     */
    val landscapeOrigin: String
        get() = "http://landscape." + YoModel.rootDomain

    val rootListUrl: String
        get() = baseUrl + "comment/rootlist"

    val selfUrl: String
        get() = baseUrl + "commenter/self"

    val unbanUrl: String
        get() = baseUrl + "commenter/unban"

    val updateNameUrl: String
        get() = baseUrl + "commenter/update-name"
}
