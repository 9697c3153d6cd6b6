package util

import comments.CommenterSession
import java.security.MessageDigest

/**
 * The signed-in commenter's login and the commenter id (hex) that the comments server derives from it.
 */
object Strings {
    /** The login of the signed-in commenter, null when nobody is signed in. */
    fun getLogin(): String? = CommenterSession.login()

    /** The commenter hex of a login: the SHA-256 of its text, in lower-case hex. */
    fun toCommenterHex(login: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(login.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
