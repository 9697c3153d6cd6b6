package comments

/** A message for the user, shown long when [isLong]. */
class UiMessage(val text: String, val isLong: Boolean)
