/*
 * Builds OkHttp client builders with shared settings. Each call creates a new builder, applies the
 * four timeouts read from NetworkTimeouts at that moment, and adds a User-Agent interceptor. When
 * asked, it also adds a logging interceptor. The builder is returned unbuilt, so callers can add
 * more settings before calling build(). The singleton instance holds no state.
 */
package app.config;

import app.bridge.BuildFlags;

import settings.AppSettings;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class HttpClientFactory {
    public static final HttpClientFactory INSTANCE = new HttpClientFactory();

    private HttpClientFactory() {
    }

    public static final OkHttpClient.Builder createClientBuilder(boolean withLogging) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Timeouts are read from mutable static fields in milliseconds, so a change to
        // NetworkTimeouts affects only builders created after it.
        builder.connectTimeout(NetworkTimeouts.connectTimeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(NetworkTimeouts.readTimeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(NetworkTimeouts.writeTimeout, TimeUnit.MILLISECONDS);
        builder.callTimeout(NetworkTimeouts.callTimeout, TimeUnit.MILLISECONDS);
        // Interceptors run in the order they are added, so the User-Agent header is already on the
        // request when the logging interceptor prints headers.
        builder.addInterceptor(new UserAgentInterceptor("YoWindow " + AppSettings.FeatureFlags.getVersionName() + " Android"));
        if (withLogging) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.HEADERS;
            // Outside debug builds the level falls back to NONE, so the interceptor is still added
            // but logs nothing; debug builds log request and response headers only.
            if (!BuildFlags.INSTANCE.isDebug()) {
                level = null;
            }
            if (level == null) {
                level = HttpLoggingInterceptor.Level.NONE;
            }
            loggingInterceptor.setLevel(level);
            builder.addInterceptor(loggingInterceptor);
        }
        return builder;
    }

    // Applies the default (true) for withLogging when bit 0 of mask is set.
    public static OkHttpClient.Builder createClientBuilder$default(boolean withLogging, int mask, Object obj) {
        if ((mask & 1) != 0) {
            withLogging = true;
        }
        return createClientBuilder(withLogging);
    }
}
