/*
 * Retrofit declarations of HTTP calls that return a raw ResponseBody. An authorize POST sends user
 * and password as query parameters. The capabilities, legend and tile GETs pass the access token
 * in the Authorization header.
 */
package rs.weather.radar.rallelix;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import okhttp3.ResponseBody;

public interface RallelixWebService {
    @GET("api/v1/capabilities")
    Call<ResponseBody> getCapabilities(@Header("Authorization") String accessToken);

    @POST("authorize/token")
    Call<ResponseBody> authorize(@Query("user") String user, @Query("password") String password);

    @GET("api/v1/legend/{colorscheme}/{id}")
    Call<ResponseBody> getLegend(@Path("colorscheme") int colorscheme, @Path("id") int id, @Header("Authorization") String accessToken);

    /**
     * Streaming leaves the tile body unbuffered, so the caller reads it as a stream and must close
     * it.
     */
    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @Streaming
    Call<ResponseBody> getTile(@Path("z") int z, @Path("x") int x, @Path("y") int y, @Path("time") String time, @Path("id") int id, @Header("Authorization") String accessToken);
}
