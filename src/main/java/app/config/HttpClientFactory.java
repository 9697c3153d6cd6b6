package app.config;

import app.bridge.BuildFlags;

import settings.AppSettings;

import java.util.concurrent.TimeUnit;

import n0.a_2;

import w1.D_2;

public final class HttpClientFactory {
    public static final HttpClientFactory INSTANCE = new HttpClientFactory();

    private HttpClientFactory() {
    }

    /**
     * All four timeouts are read from NetworkTimeouts when the builder is made; later changes
     * affect only new builders.
     */
    public static final D_2.b_2 createClientBuilder(boolean withLogging) {
        D_2.b_2 builder = new D_2.b_2();
        builder.f(NetworkTimeouts.connectTimeout, TimeUnit.MILLISECONDS);
        builder.e(NetworkTimeouts.readTimeout, TimeUnit.MILLISECONDS);
        builder.g(NetworkTimeouts.writeTimeout, TimeUnit.MILLISECONDS);
        builder.h(NetworkTimeouts.callTimeout, TimeUnit.MILLISECONDS);
        // Every request carries the app version in its User-Agent, read at build time of the
        // client.
        builder.a(new UserAgentInterceptor("YoWindow " + AppSettings.FeatureFlags.getVersionName() + " Android"));
        if (withLogging) {
            a_2 loggingInterceptor = new a_2();
            a_2.a_3 level = a_2.a_3.HEADERS;
            // Release builds fall back to NONE, so headers are logged only when BuildFlags.isDebug
            // is set.
            if (!BuildFlags.isDebug) {
                level = null;
            }
            if (level == null) {
                level = a_2.a_3.NONE;
            }
            loggingInterceptor.c(level);
            builder.a(loggingInterceptor);
        }
        return builder;
    }

    // Applies the default (true) for withLogging when bit 0 of mask is set.
    public static D_2.b_2 createClientBuilder$default(boolean withLogging, int mask, Object obj) {
        if ((mask & 1) != 0) {
            withLogging = true;
        }
        return createClientBuilder(withLogging);
    }
}
