package yo.activity

/**
 * The intent that opened the app asks for something that cannot be opened.
 */
class YoActivityInputException(message: String) : Exception(message)
