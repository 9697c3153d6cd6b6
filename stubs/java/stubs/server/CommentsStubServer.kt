// Stand-in for the app's comments server (commento.ROOT_DOMAIN/api/): keeps commenters, comments and blocks in memory while it runs.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * The comments server of the landscape pages, as the app calls it: a commenter signs in with a
 * name and gets a token; comments of a page ("/l/SHORT_ID") are listed, posted, replied to and
 * deleted by their author; a commenter blocks other commenters, whose comments he then no longer
 * sees, and unblocks them. Every request is a POST of a JSON body, answered with JSON.
 */
class CommentsStubServer private constructor() {
    private class Commenter(val hex: String, val name: String)

    private class Comment(
        val hex: String,
        val commenterHex: String,
        val path: String,
        val parentHex: String,
        val markdown: String,
        val creationDate: String,
    ) {
        var deleted = false
    }

    private val commentersByToken = HashMap<String, Commenter>()
    private val commentersByHex = HashMap<String, Commenter>()
    private val comments = ArrayList<Comment>()
    private val blocks = HashMap<String, MutableSet<String>>()
    private val banned = HashSet<String>()

    private fun handle(ex: HttpExchange) {
        val endpoint = ex.requestURI.path.removePrefix("/api/")
        val body = runCatching { Json.parseToJsonElement(String(ex.requestBody.readAllBytes(), Charsets.UTF_8)) as JsonObject }
            .getOrNull()
        val answer = if (body == null || ex.requestMethod != "POST") null else synchronized(this) { answer(endpoint, body) }
        if (answer == null) {
            send(ex, 404, JsonObject(mapOf("success" to JsonPrimitive(false), "message" to JsonPrimitive("unknown request"))))
        } else {
            send(ex, 200, answer)
        }
    }

    private fun answer(endpoint: String, body: JsonObject): JsonObject? {
        val me = body.string("commenterToken")?.let { commentersByToken[it] }
        return when (endpoint) {
            "commenter/signin" -> signIn(body.string("name"))
            "commenter/self" -> if (me == null) failure("no such commenter") else ok("commenter" to commenterJson(me))
            "comment/list" -> list(me, body.string("path") ?: "", body.string("offset")?.toIntOrNull() ?: 0)
            "comment/new" -> post(me, body)
            "comment/delete" -> delete(me, body.string("commentHex"))
            "comment/context" -> comments.firstOrNull { it.hex == body.string("commentHex") && !it.deleted }
                ?.let { ok("path" to JsonPrimitive(it.path), "parentHex" to JsonPrimitive(it.parentHex)) }
                ?: failure("no such comment")
            "comment/subtreelist" -> subtree(me, body.string("path") ?: "", body.string("parentHex") ?: "root")
            "commenter/block" -> block(me, body.string("commenterHex"))
            "commenter/unblock" -> if (me == null) failure("not signed in") else {
                blocks[me.hex]?.remove(body.string("commenterHex"))
                ok()
            }
            "commenter/blockedCommenters" -> if (me == null) failure("not signed in") else
                ok("commenters" to JsonArray(blocks[me.hex].orEmpty().mapNotNull { commentersByHex[it] }.map(::commenterJson)))
            "commenter/ban" -> failure("not a moderator")
            else -> null
        }
    }

    private fun signIn(name: String?): JsonObject {
        if (name.isNullOrBlank()) return failure("name missing")
        val hex = sha256(name)
        val commenter = commentersByHex.getOrPut(hex) { Commenter(hex, name) }
        val token = UUID.randomUUID().toString().replace("-", "")
        commentersByToken[token] = commenter
        return ok("commenterToken" to JsonPrimitive(token), "commenter" to commenterJson(commenter))
    }

    /** The comments [me] may see on [path]: not deleted, and not by a commenter he blocked or one banned. */
    private fun visible(me: Commenter?, path: String): List<Comment> {
        val blocked = me?.let { blocks[it.hex] }.orEmpty()
        return comments.filter { it.path == path && !it.deleted && it.commenterHex !in blocked && it.commenterHex !in banned }
    }

    private fun list(me: Commenter?, path: String, offset: Int): JsonObject {
        val all = visible(me, path)
        val page = all.drop(offset).take(PAGE_SIZE)
        return ok(
            "comments" to JsonArray(page.map(::commentJson)),
            "commenters" to commentersJson(page),
            "total" to JsonPrimitive(all.size),
            "isModerator" to JsonPrimitive(false),
        )
    }

    private fun subtree(me: Commenter?, path: String, parentHex: String): JsonObject {
        val all = visible(me, path)
        val under = HashSet<String>().apply { add(parentHex) }
        val page = all.filter { c -> (c.parentHex in under).also { if (it) under.add(c.hex) } }
        return ok("comments" to JsonArray(page.map(::commentJson)), "commenters" to commentersJson(page))
    }

    private fun post(me: Commenter?, body: JsonObject): JsonObject {
        if (me == null) return failure("not signed in")
        val text = body.string("markdown")?.trim()
        if (text.isNullOrEmpty()) return failure("comment empty")
        val parentHex = body.string("parentHex") ?: "root"
        if (parentHex != "root" && comments.none { it.hex == parentHex && !it.deleted }) return failure("no such comment")
        val comment = Comment(
            sha256(UUID.randomUUID().toString()),
            me.hex,
            body.string("path") ?: "",
            parentHex,
            text,
            DATE.format(Instant.now()),
        )
        comments.add(comment)
        return ok("commentHex" to JsonPrimitive(comment.hex), "html" to JsonPrimitive("<p>" + escape(text) + "</p>"))
    }

    private fun delete(me: Commenter?, hex: String?): JsonObject {
        if (me == null) return failure("not signed in")
        val comment = comments.firstOrNull { it.hex == hex && !it.deleted } ?: return failure("no such comment")
        if (comment.commenterHex != me.hex) return failure("not the author")
        comment.deleted = true
        return ok()
    }

    private fun block(me: Commenter?, hex: String?): JsonObject {
        if (me == null) return failure("not signed in")
        if (hex == null || commentersByHex[hex] == null) return failure("no such commenter")
        if (hex == me.hex) return failure("cannot block oneself")
        blocks.getOrPut(me.hex) { HashSet() }.add(hex)
        return ok()
    }

    private fun commentJson(c: Comment) = JsonObject(
        mapOf(
            "commentHex" to JsonPrimitive(c.hex),
            "commenterHex" to JsonPrimitive(c.commenterHex),
            "markdown" to JsonPrimitive(c.markdown),
            "html" to JsonPrimitive("<p>" + escape(c.markdown) + "</p>"),
            "parentHex" to JsonPrimitive(c.parentHex),
            "creationDate" to JsonPrimitive(c.creationDate),
            "state" to JsonPrimitive("approved"),
        )
    )

    private fun commenterJson(c: Commenter) =
        JsonObject(mapOf("commenterHex" to JsonPrimitive(c.hex), "name" to JsonPrimitive(c.name)))

    private fun commentersJson(list: List<Comment>) =
        JsonObject(list.map { it.commenterHex }.distinct().mapNotNull { commentersByHex[it] }.associate { it.hex to commenterJson(it) })

    private fun ok(vararg pairs: Pair<String, JsonElement>) =
        JsonObject(mapOf<String, JsonElement>("success" to JsonPrimitive(true)) + pairs)

    private fun failure(message: String) =
        JsonObject(mapOf("success" to JsonPrimitive(false), "message" to JsonPrimitive(message)))

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.jsonPrimitive?.content

    private fun send(ex: HttpExchange, status: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val PAGE_SIZE = 50

        /** The server's time format, UTC with milliseconds. */
        private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        /** Answers the comments API (/api/comment/..., /api/commenter/...) on [server]. */
        @JvmStatic
        fun register(server: HttpServer): CommentsStubServer {
            val stub = CommentsStubServer()
            server.createContext("/api/comment/") { stub.handle(it) }
            server.createContext("/api/commenter/") { stub.handle(it) }
            return stub
        }

        private fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

        private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }
}
