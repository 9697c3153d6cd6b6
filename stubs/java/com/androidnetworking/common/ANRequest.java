// Stand-in for the Fast Android Networking library (not served here): a file download run on
// OkHttp, written to dirPath/fileName; callbacks arrive on the main looper, none after cancel.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {
    private static OkHttpClient defaultClient;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Map<String, String> headers;
    private final Object tag;
    private final boolean noStore;
    private final OkHttpClient client;
    private volatile DownloadProgressListener progressListener;
    private volatile DownloadListener downloadListener;
    private volatile boolean cancelled;
    private Call call;

    private ANRequest(DownloadBuilder builder) {
        url = builder.url;
        dirPath = builder.dirPath;
        fileName = builder.fileName;
        headers = builder.headers;
        tag = builder.tag;
        noStore = builder.noStore;
        client = builder.client != null ? builder.client : defaultClient();
    }

    public static synchronized void setDefaultClient(OkHttpClient client) {
        defaultClient = client;
    }

    private static synchronized OkHttpClient defaultClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient();
        }
        return defaultClient;
    }

    public void setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
    }

    public void startDownload(DownloadListener listener) {
        downloadListener = listener;
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        for (Map.Entry<String, String> e : headers.entrySet()) {
            builder.addHeader(e.getKey(), e.getValue());
        }
        if (noStore) {
            builder.cacheControl(new CacheControl.Builder().noStore().build());
        }
        Call c = client.newCall(builder.build());
        synchronized (this) {
            call = c;
        }
        c.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(new ANError("connectionError", 0, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        deliverError(new ANError("responseFromServerError", response.code(), null));
                        return;
                    }
                    save(body);
                    deliver(() -> {
                        DownloadListener l = downloadListener;
                        if (l != null) l.onDownloadComplete();
                    });
                } catch (IOException e) {
                    deliverError(new ANError("connectionError", 0, e));
                }
            }
        });
    }

    private void save(ResponseBody body) throws IOException {
        File dir = new File(dirPath);
        dir.mkdirs();
        long total = body.contentLength();
        long done = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                final long bytes = done;
                deliver(() -> {
                    DownloadProgressListener l = progressListener;
                    if (l != null) l.onProgress(bytes, total);
                });
            }
        }
    }

    private void deliverError(ANError error) {
        deliver(() -> {
            DownloadListener l = downloadListener;
            if (l != null) l.onError(error);
        });
    }

    private void deliver(Runnable r) {
        mainHandler.post(() -> {
            if (!cancelled) r.run();
        });
    }

    public void cancel(boolean forceCancel) {
        cancelled = true;
        Call c;
        synchronized (this) {
            c = call;
        }
        if (c != null) c.cancel();
    }

    public void destroy() {
        progressListener = null;
        downloadListener = null;
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private Object tag;
        private OkHttpClient client;
        private boolean noStore;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public DownloadBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        /**
         * This stub ignores the priority. In the library, queued requests are ordered by it, and
         * higher priorities run first.
         */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public DownloadBuilder doNotCacheResponse() {
            noStore = true;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
