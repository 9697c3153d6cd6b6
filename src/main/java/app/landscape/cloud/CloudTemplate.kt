package app.landscape.cloud

/**
 * The cloud field of one cloudiness: how far the clouds keep above the horizon and how dense
 * they are.
 */
class CloudTemplate(val shift: Float, val density: Float)
