package log

/** Keeps secrets out of the log: a token shows only its first and last characters. */
object LogRedactor {
    fun redact(secret: String?): String {
        if (secret == null) return "null"
        if (secret.length <= 8) return "***"
        return secret.take(3) + "..." + secret.takeLast(3)
    }
}
