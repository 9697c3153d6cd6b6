/*
 * Sends a blocking GET for a URI through the shared OkHttp client and hands back the body stream.
 * It returns null when the render flag is on, when the status fails, or on an error, which is only
 * logged.
 */
package app.net;

import app.config.RenderFlag;
import app.config.HttpClientHolder;
import core.Logger;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class OkHttpFetcher {
	public static InputStream openUriStream(Uri uri) {
		logOkHttp("fromOKHttp: uri=%s", uri);
		try {
			OkHttpClient client = HttpClientHolder.getClient();
			URL url = new URL(uri.toString());
			Request request = new Request.Builder().url(url).build();

			// The request is built but not sent while the render flag is on.
			if (RenderFlag.isEnabled()) {
				return null;
			}

			Response response = client.newCall(request).execute();
			if (response == null) {
				logOkHttp("fromOKHttp: response null");
				return null;
			}

			if (!response.isSuccessful()) {
				logOkHttp("fromOKHttp: response code=%d, success=%b", response.code(), response.isSuccessful());
				// Closing releases a non-2xx response, since its body is never handed out.
				response.close();
				return null;
			}

			// The caller owns this stream, and closing it releases the response.
			return response.body().byteStream();
		} catch (MalformedURLException exception) {
			Logger.error(exception);
		} catch (IOException exception) {
			Logger.error(exception);
		}
		return null;
	}

	private static void logOkHttp(String message, Object... args) {
		Logger.info(String.format("OkHttpUtil: " + message, args));
	}

}
