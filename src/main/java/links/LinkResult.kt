package links

/**
 * A resolved shared link: the deep link it carries, or null when it carries none.
 */
class LinkResult(@JvmField val link: String?)
