package app.services

import links.LinkResult

/**
 * Resolves a shared short link to the link it stands for.
 */
interface DynamicLinks {
    fun getLink(url: String): LinkResult
}
