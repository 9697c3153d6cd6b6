/*
 * Declares the comment service's HTTP API for Retrofit, plus static helpers that can fill in a
 * default Origin header. Each endpoint POSTs a caller-built string body to a path relative to the
 * Retrofit base URL and sends the given Origin header. It returns an unexecuted Call<String> whose
 * response is read as a string. The helpers in WebServiceDefaults sit in front of every endpoint
 * except rootCommentList. They check a marker argument, may replace the origin with one built from
 * the current root domain, and then delegate to the matching method on the instance passed in.
 */
package yo.landcape.ui.mp.comments.server;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

import yo.lib.mp.model.YoModel;

public interface WebService
{

    /**
     * All endpoints share one shape: a path annotation, an Origin header parameter and a String
     * body. The returned Call must still be executed or enqueued by the caller before any request
     * is sent.
     */
    @POST("commenter/block")
    Call<String> blockCommenter(@Header("Origin") String origin, @Body String body);

    @POST("commenter/blockedCommenters")
    Call<String> blockedCommenters(@Header("Origin") String origin, @Body String body);

    @POST("comment/context")
    Call<String> context(@Header("Origin") String origin, @Body String body);

    @POST("comment/delete")
    Call<String> deleteComment(@Header("Origin") String origin, @Body String body);

    @POST("comment/new")
    Call<String> newComment(@Header("Origin") String origin, @Body String body);

    @POST("comment/rootlist")
    Call<String> rootCommentList(@Header("Origin") String origin, @Body String body);

    @POST("commenter/self")
    Call<String> self(@Header("Origin") String origin, @Body String body);

    @POST("comment/subtreelist")
    Call<String> subTreeCommentList(@Header("Origin") String origin, @Body String body);

    @POST("commenter/unblock")
    Call<String> unblockCommenter(@Header("Origin") String origin, @Body String body);

    // Default-argument helpers: bit 0 of the mask selects the default Origin header.
    public abstract class WebServiceDefaults
    {
        /**
         * The mask says which arguments to default. With mask 1 the passed origin is ignored and
         * replaced; with mask 0 or 2 it is sent unchanged, and higher bits have no effect here.
         * The body is never defaulted.
         */
        public static Call blockCommenterDefault(WebService webService, String origin, String body, int mask, Object marker)
        {
            // Only a null marker is accepted; any non-null value makes the call fail before a Call
            // is created.
            if(marker != null)throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockCommenter");
            // The root domain is read from YoModel on every call rather than cached, so each
            // request uses its current value.
            if((mask & 1) != 0)origin = "http://landscape." + YoModel.getRootDomain();
            return webService.blockCommenter(origin, body);
        }

        public static Call blockedCommentersDefault(WebService webService, String origin, String body, int mask, Object marker)
        {
            if(marker != null)throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockedCommenters");
            if((mask & 1) != 0)
                origin = "http://landscape." + YoModel.getRootDomain();
            return webService.blockedCommenters(origin, body);
        }

        public static Call contextDefault(WebService webService, String origin, String body, int mask, Object marker)
        {
            if(marker != null)throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: context");
            if((mask & 1) != 0)
                origin = "http://landscape." + YoModel.getRootDomain();
            return webService.context(origin, body);
        }

        public static Call deleteCommentDefault(WebService webService, String origin, String body, int mask, Object marker)
        {
            if(marker != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteComment");
            if((mask & 1) != 0)origin = "http://landscape." + YoModel.getRootDomain();
            return webService.deleteComment(origin, body);
        }

        public static Call newCommentDefault(WebService webService, String origin, String body, int mask, Object marker)
        {
            if(marker != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newComment");
            // Built with a StringBuilder here, but the result is the same string that the
            // concatenation in the helpers above produces.
            if((mask & 1) != 0)
                origin = (new StringBuilder()).append("http://landscape.").append(YoModel.getRootDomain()).toString();
            return webService.newComment(origin, body);
        }

        public static Call selfDefault(WebService webService, String origin, String body, int mask, Object marker)
        {
            if(marker != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: self");
            if((mask & 1) != 0)
                origin = (new StringBuilder()).append("http://landscape.").append(YoModel.getRootDomain()).toString();
            return webService.self(origin, body);
        }

        public static Call subTreeCommentListDefault(WebService webService, String origin, String body, int mask, Object marker)
        {
            if(marker != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: subTreeCommentList");
            if((mask & 1) != 0)
                origin = (new StringBuilder()).append("http://landscape.").append(YoModel.getRootDomain()).toString();
            return webService.subTreeCommentList(origin, body);
        }

        public static Call unblockCommenterDefault(WebService webService, String origin, String body, int mask, Object marker)
        {
            if(marker != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unblockCommenter");
            if((mask & 1) != 0)
                origin = (new StringBuilder()).append("http://landscape.").append(YoModel.getRootDomain()).toString();
            return webService.unblockCommenter(origin, body);
        }


    }

}
