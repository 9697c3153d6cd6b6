package message

/** A short message for the user: its [text], shown for [duration] (0 short, 1 long). */
class Log2(@JvmField val text: String, @JvmField val duration: Int = 0)
