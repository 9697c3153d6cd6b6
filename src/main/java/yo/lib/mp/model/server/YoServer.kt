package yo.lib.mp.model.server

import yo.lib.mp.model.YoModel

/**
 * The app's weather server and location server. A server is reached by its name under the root
 * domain, e.g. "http://android1." + [YoModel.rootDomain] + "/"; [params] and the client id go
 * with each request.
 */
object YoServer {
    const val URL_SCHEME = "http://"
    const val ML_URL_SCHEME = "http://"
    const val COMMENTO_URL_SCHEME = "http://"

    /**
     * Client id sent as "cid"; empty until [instantiate].
     */
    @JvmField
    var clientId: String = ""

    /**
     * Version of the server protocol, sent as "v".
     */
    @JvmStatic
    var version = 2

    /**
     * Parameters sent with each request, e.g. "client" and "build".
     */
    @JvmField
    val params = ServerParams()

    private var serverName: String? = null
    private var locationServerName: String? = null

    @JvmStatic
    fun instantiate(serverName: String, clientId: String) {
        this.serverName = serverName
        this.clientId = clientId
    }

    @JvmStatic
    fun getClientId(): String = clientId

    @JvmStatic
    fun getServerName(): String = checkNotNull(serverName) { "YoServer not instantiated" }

    @JvmStatic
    fun setServerName(name: String) {
        serverName = name
    }

    @JvmStatic
    fun setLocationServerName(name: String) {
        locationServerName = name
    }

    @JvmStatic
    fun getLocationServerName(): String = checkNotNull(locationServerName) { "location server name not set" }

    /**
     * The weather server, ending with "/".
     */
    @JvmStatic
    fun getServerUrl(): String = URL_SCHEME + getServerName() + "." + YoModel.rootDomain + "/"

    /**
     * The location server, ending with "/".
     */
    @JvmStatic
    fun getLocationServerUrl(): String = URL_SCHEME + getLocationServerName() + "." + YoModel.rootDomain + "/"

    /**
     * [params], the client id and the protocol version as a query string, without the leading "&".
     */
    @JvmStatic
    fun formatParams(): String {
        val b = StringBuilder()
        for (key in params.keys) {
            val value = params[key]
            if (b.isNotEmpty()) b.append('&')
            b.append(encode(key))
            if (value != null) b.append('=').append(encode(value))
        }
        if (b.isNotEmpty()) b.append('&')
        b.append("cid=").append(encode(clientId)).append("&v=").append(version)
        return b.toString()
    }

    @JvmStatic
    fun encode(value: String): String = java.net.URLEncoder.encode(value, "UTF-8")

    /**
     * Keys in the order put; a key may be put with a null value, then it is sent without one.
     */
    class ServerParams : LinkedHashMap<String, String?>() {
        fun keys(): Iterator<String> = ArrayList(keys).iterator()
    }
}
