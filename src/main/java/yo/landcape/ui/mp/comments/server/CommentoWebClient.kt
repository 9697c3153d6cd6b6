/*
 * Wraps a comment server's JSON API in blocking calls that each return a parsed response object or
 * null. Construction builds one Retrofit service over the shared HTTP client, and every method
 * then follows the same path: fill a request object, turn it into a JSON string, send it with the
 * current Origin header, log the status code, and parse the body. HTTP errors, empty bodies and
 * parse failures all come back as null, so callers cannot tell these cases apart.
 */
package yo.landcape.ui.mp.comments.server

import app.retrofit.converter.asConverterFactory
import comments.BlockCommenterRequest
import comments.BlockCommenterResponse
import comments.BlockedCommentersRequest
import comments.BlockedCommentersResponse
import app.comments.CommenterCredentials
import comments.DeleteCommentRequest
import comments.DeleteCommentResponse
import app.comments.LoginResponse
import comments.PostCommentRequest
import app.comments.ReplyRequest
import comments.RequestContextRequest
import comments.RequestContextResponse
import comments.SelfRequest
import comments.SubTreeCommentListResponse
import comments.UnblockCommenterResponse
import app.comments.CommentResponse
import app.config.HttpClientHolder
import app.log2.CommentLog
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import rs.lib.mp.json.JsonUtils
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import util.Strings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

class CommentoWebClient {
    /**
     * Created once in init and reused for every call, so the base URL and converters stay fixed
     * for this instance.
     */
    private val webService: WebService
    // The Origin header of every request: the landscape site of the current root domain.
    private val origin: String
        get() = "http://landscape." + YoModel.rootDomain

    init {
        // Used only by the kotlinx converter. With ignoreUnknownKeys set, response fields this
        // model does not know are skipped rather than failing the conversion.
        val json = Json {
            isLenient = true
            ignoreUnknownKeys = true
        }
        // The literal is a valid media type, so the non-null assertion below cannot fail on it.
        val mediaType = "application/json".toMediaTypeOrNull()
        val converterFactory = json.asConverterFactory(mediaType!!)
        // Retrofit asks converter factories in the order they were added. Scalars comes first so
        // String bodies, already JSON text from JsonUtils.stringify, are sent and received raw
        // rather than being quoted again. The base URL reads the root domain once here, while
        // origin is read again on each call.
        val retrofit = Retrofit.Builder()
            .client(HttpClientHolder.client)
            .baseUrl(YoServer.COMMENTO_URL_SCHEME + "commento." + YoModel.rootDomain + "/api/")
            .addConverterFactory(ScalarsConverterFactory.create()) // For JSON as plain String
            .addConverterFactory(converterFactory)
            .build()
        webService = retrofit.create(WebService::class.java)
    }

    /**
     * Unlike the other calls, the commenter hex is not passed in. It is derived from the stored
     * login, so a client must be logged in before posting.
     */
    fun postComment(token: String, path: String, comment: String, parentCommentHex: String): CommentResponse? {
        val request = PostCommentRequest()
        // Throws IllegalStateException when no login is stored, before any request is built or
        // sent.
        val login = checkNotNull(Strings.getLogin())
        request.commenterHex = Strings.toCommenterHex(login)
        request.token = token
        request.path = path
        request.comment = comment
        request.parentCommentHex = parentCommentHex
        val jsonRequest = JsonUtils.stringify(request.toJsonObject())
        // execute() runs the request on the calling thread and returns only after the server
        // answers. I/O failures are thrown to the caller because nothing here catches them.
        val response = webService.newComment(origin, jsonRequest).execute()
        CommentLog.logComment("CommentoWebClient", "postComment: response code=${response.code()}")
        if (!response.isSuccessful) {
            // Reading the error body with string() consumes it, so it can be logged only once.
            response.errorBody()?.let { value -> CommentLog.logComment("CommentoWebClient", "postComment: error ${value.string()}") }
            return null
        }
        try {
            // A successful response with no body yields null, the same result as an HTTP error.
            val jsonResponse = response.body() ?: return null
            val json = JsonUtils.parse(jsonResponse)
            // The top-level JSON value must be an object. A non-object value makes the cast throw
            // ClassCastException, which the catch below does not handle.
            return CommentResponse.fromJson(json as JsonObject)
        }
        catch(e: SerializationException) {
            CommentLog.info("CommentoWebClient", "postComment: error parsing response")
        }
        return null
    }

    /**
     * The request carries no commenter hex, only token, page path and the parent comment hex whose
     * subtree is wanted.
     */
    fun subTreeCommentList(token: String, path: String, parentHex: String): SubTreeCommentListResponse? {
        val request = ReplyRequest()
        request.token = token
        request.path = path
        request.parentHex = parentHex
        val jsonRequest = JsonUtils.stringify(request.toJsonObject())
        val response = webService.subTreeCommentList(origin, jsonRequest).execute()
        CommentLog.logComment("CommentoWebClient", "subTreeCommentList: response code=${response.code()}")
        if (!response.isSuccessful) {
            response.errorBody()?.let { value -> CommentLog.logComment("CommentoWebClient", "subTreeCommentList: error ${value.string()}") }
            return null
        }
        try {
            val jsonResponse = response.body() ?: return null
            val json = JsonUtils.parse(jsonResponse)
            return SubTreeCommentListResponse.fromJson(json as JsonObject)
        }
        catch(e: SerializationException) {
            CommentLog.info("CommentoWebClient", "subTreeCommentList: error parsing response")
        }
        return null
    }


    /**
     * The server finds the comment to delete from commentHex alone, with the token as the only
     * proof of who is asking.
     */
    fun deleteComment(token: String, commentHex: String): DeleteCommentResponse? {
        val request = DeleteCommentRequest()
        request.token = token
        request.commentHex = commentHex
        val jsonRequest = JsonUtils.stringify(request.toJsonObject())
        val response = webService.deleteComment(origin, jsonRequest).execute()
        CommentLog.logComment("CommentoWebClient", "deleteComment: response code=${response.code()}")
        if (!response.isSuccessful) {
            response.errorBody()?.let { value -> CommentLog.logComment("CommentoWebClient", "deleteComment: error ${value.string()}") }
            return null
        }
        try {
            val jsonResponse = response.body() ?: return null
            val json = JsonUtils.parse(jsonResponse)
            return DeleteCommentResponse.fromJson(json as JsonObject)
        }
        catch(e: SerializationException) {
            CommentLog.info("CommentoWebClient", "deleteComment: error parsing response")
        }
        return null

    }


    /**
     * Sends both the commenter to block and the comment hex, so the server gets the comment the
     * block was started from.
     */
    fun blockCommenter(token: String, commenterHex: String, commentHex: String): BlockCommenterResponse? {
        val request = BlockCommenterRequest()
        request.token = token
        request.commenterHex = commenterHex
        request.commentHex = commentHex
        val jsonRequest = JsonUtils.stringify(request.toJsonObject())
        val response = webService.blockCommenter(origin, jsonRequest).execute()
        CommentLog.logComment("CommentoWebClient", "blockCommenter: response code=${response.code()}")
        if (!response.isSuccessful) {
            response.errorBody()?.let { value -> CommentLog.logComment("CommentoWebClient", "blockCommenter: error ${value.string()}") }
            return null
        }
        try {
            val jsonResponse = response.body() ?: return null
            val json = JsonUtils.parse(jsonResponse)
            return BlockCommenterResponse.fromJson(json as JsonObject)
        }
        catch(e: SerializationException) {
            CommentLog.info("CommentoWebClient", "blockCommenter: error parsing response")
        }
        return null

    }

    /**
     * Builds a CommenterCredentials rather than its own request type, and the token goes into
     * commenterToken instead of a token field.
     */
    fun unblockCommenter(token: String, commenterHex: String): UnblockCommenterResponse? {
        val request = CommenterCredentials()
        request.commenterToken = token
        request.commenterHex = commenterHex
        val jsonRequest = JsonUtils.stringify(request.toJsonObject())
        val response = webService.unblockCommenter(origin, jsonRequest).execute()
        CommentLog.logComment("CommentoWebClient", "unblockCommenter: response code=${response.code()}")
        if (!response.isSuccessful) {
            response.errorBody()?.let { value -> CommentLog.logComment("CommentoWebClient", "unblockCommenter: error ${value.string()}") }
            return null
        }
        try {
            val jsonResponse = response.body() ?: return null
            val json = JsonUtils.parse(jsonResponse)
            return UnblockCommenterResponse.fromJson(json as JsonObject)
        }
        catch(e: SerializationException) {
            CommentLog.info("CommentoWebClient", "unblockCommenter: error parsing response")
        }
        return null

    }

    /**
     * Sends only the token, so the server decides whose block list comes back.
     */
    fun blockedCommenters(token: String): BlockedCommentersResponse? {
        val request = BlockedCommentersRequest()
        request.token = token
        val jsonRequest = JsonUtils.stringify(request.toJsonObject())
        val response = webService.blockedCommenters(origin, jsonRequest).execute()
        CommentLog.logComment("CommentoWebClient", "blockedCommenters: response code=${response.code()}")
        if (!response.isSuccessful) {
            response.errorBody()?.let { value -> CommentLog.logComment("CommentoWebClient", "blockedCommenters: error ${value.string()}") }
            return null
        }
        try {
            val jsonResponse = response.body() ?: return null
            val json = JsonUtils.parse(jsonResponse)
            return BlockedCommentersResponse.fromJson(json as JsonObject)
        }
        catch(e: SerializationException) {
            CommentLog.info("CommentoWebClient", "blockedCommenters: error parsing response")
        }
        return null

    }

    /**
     * The only call here that sends no token. The request holds nothing but the comment hex.
     */
    fun requestContext(commentHex: String): RequestContextResponse? {
        val request = RequestContextRequest()
        request.commentHex = commentHex
        val requestJson = JsonUtils.stringify(request.toJsonObject())
        val response = webService.context(origin, requestJson).execute()
        CommentLog.logComment("CommentoWebClient", "requestContext: response code=${response.code()}")
        if (!response.isSuccessful) {
            response.errorBody()?.let { value -> CommentLog.logComment("CommentoWebClient", "requestContext: error ${value.string()}") }
            return null
        }
        try {
            val jsonResponse = response.body() ?: return null
            val json = JsonUtils.parse(jsonResponse)
            return RequestContextResponse.fromJson(json as JsonObject)
        }
        catch(e: SerializationException) {
            CommentLog.info("CommentoWebClient", "requestContext: error parsing response")
        }
        return null
    }

    /**
     * The request object is built through its constructor, not by setting fields. The reply is
     * parsed as a LoginResponse.
     */
    fun getSelf(token: String): LoginResponse? {
        val request = SelfRequest(token)
        val requestJson = JsonUtils.stringify(request.toJsonObject())
        val response = webService.self(origin, requestJson).execute()
        // Log lines for this method use the tag "self", not the method's name, so searches for
        // getSelf will not match them.
        CommentLog.logComment("CommentoWebClient", "self: response code=${response.code()}")
        if (!response.isSuccessful) {
            response.errorBody()?.let { value -> CommentLog.logComment("CommentoWebClient", "self: error ${value.string()}") }
            return null
        }
        try {
            val jsonResponse = response.body() ?: return null
            val json = JsonUtils.parse(jsonResponse)
            return LoginResponse.fromJson(json as JsonObject)
        }
        catch(e: SerializationException) {
            CommentLog.info("CommentoWebClient", "self: error parsing response")
        }
        return null
    }

}
