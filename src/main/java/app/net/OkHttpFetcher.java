package app.net;

import app.config.RenderFlag;
import app.config.HttpClientHolder;
import core.Logger;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import w1.D_2;
import w1.G_2;
import w1.I_2;

public abstract class OkHttpFetcher {
	/**
	 * Returns the body stream of a successful response, or null on any failure; the caller owns
	 * and must close the stream.
	 */
	public static InputStream openUriStream(Uri uri) {
		logOkHttp("fromOKHttp: uri=%s", uri);
		try {
			D_2 client = HttpClientHolder.getClient();
			URL url = new URL(uri.toString());
			G_2 request = new G_2.a_2().p(url).b();

			// When the render flag is set no request is executed and null is returned.
			if (RenderFlag.isEnabled()) {
				return null;
			}

			I_2 response = client.a(request).execute();
			if (response == null) {
				logOkHttp("fromOKHttp: response null");
				return null;
			}

			// Non-2xx responses are logged with their code and treated as no data.
			if (!response.Q()) {
				logOkHttp("fromOKHttp: response code=%d, success=%b", response.s(), response.Q());
				return null;
			}

			return response.c().byteStream();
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
