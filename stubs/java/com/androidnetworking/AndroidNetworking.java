// Stand-in for the Fast Android Networking library (not served here): only the download calls
// the app makes, carried out with OkHttp.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public final class AndroidNetworking {
    private AndroidNetworking() {
    }

    /**
     * Downloads that name no client of their own go through this one.
     */
    public static void initialize(Context context, OkHttpClient client) {
        ANRequest.setDefaultClient(client);
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
