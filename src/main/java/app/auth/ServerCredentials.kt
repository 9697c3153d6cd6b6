/*
 * Keeps one process-wide server URL, login and password, replaced together by setCredentials; only
 * login and password are readable outside.
 */
package app.auth

/**
 * Хранилище учётных данных сервера.
 */
object ServerCredentials {
    private var baseUrl: String? = null
    var login: String? = null
        private set
    var password: String? = null
        private set

    fun setCredentials(baseUrl: String, login: String, password: String) {
        this.baseUrl = baseUrl
        this.login = login
        this.password = password
    }
}
