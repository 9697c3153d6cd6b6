/*
 * Serves location search suggestions by querying a location server over HTTP and returning matches
 * as a search-manager cursor. query caches the server URL and language on first use, checks the
 * query length, the render-flag lock and connectivity, then downloads and parses a JSON array.
 * Each entry becomes a seven-column suggestion row. Failures turn into a single error row, except
 * for authorities containing ".tv", which get an empty cursor instead. The write operations do
 * nothing.
 */
package yo.host.ui.location.organizer;

import app.config.ConnectivityMonitor;
import app.config.HttpClientFactory;
import app.config.RenderFlag;

import system.AppHolder;
import core.Logger;

import util.TextBreaker;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import suggest.IntentDataBuilder;

import app.bridge.BuildFlags;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.RsError;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import i18n.Strings;

import yo.app.R;
import yo.lib.mp.model.server.LocationServer;
import yo.lib.mp.model.server.YoServer;

public class LocationSuggestionProvider extends ContentProvider {
    /**
     * Set on the first query together with myLanguage; null before then.
     */
    private String myServerUrl;
    private String myLanguage;

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.debug("LocationSuggestionProvider.query()");
        // Runs only until a URL is obtained; if the lookup yields null, it is retried on the next
        // query and this one returns null below.
        if (myServerUrl == null) {
            myServerUrl = YoServer.getLocationServerUrl();
            myLanguage = Strings.languageCode(Strings.currentLocale());
        }

        // Every row added below must follow this order: id, title, subtitle, intent data, icon,
        // card image, content type.
        String[] columns = new String[]{BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                SearchManager.SUGGEST_COLUMN_CONTENT_TYPE
        };

        MatrixCursor matrix = new MatrixCursor(columns);
        int defaultIcon = R.drawable.ic_yowindow_card;

        // The typed text arrives as the last path segment and is lower-cased with the device
        // locale.
        String query = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
        if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) {
            // case if no actual search text entered. For example, when suggestion appears as a card after voice input
            query = "";
        }
        // Authorities containing ".tv" are treated as voice search, where no error or "nothing
        // found" row is added.
        boolean forSpeech = uri.getAuthority().indexOf(".tv") != -1;
        try {
            URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Logger.exception(e);
            return null;
        }

        Exception error = null;
        boolean isOnline;
        JSONArray jarray = null;
        if (myServerUrl == null) {
            Logger.warning("serverUrl is null");
            return null;
        }
        boolean isAsian = TextBreaker.INSTANCE.isAsianText(query);
        // Non-Asian text needs at least three characters before any request: "par" is searched,
        // while "pa" returns an empty cursor. Text that TextBreaker judges Asian skips this length
        // rule.
        if (!(isAsian || query.length() > 2)) {
            return matrix;
        }
        String urlString = LocationServer.composeLocationSearchUrl(myServerUrl, query, myLanguage, 20, "full_search");
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        // While the render flag is enabled, network access counts as locked and no request is
        // made. isOnline is then false, so the error row reads "Network not available".
        if (RenderFlag.isEnabled()) {
            RsError lockError = new RsError("internetAccessLocked", "No connection");
            error = lockError;
            lockError.setDetails("InternetAccessLock");
        }
        if (error == null) {
            isOnline = ConnectivityMonitor.INSTANCE.isConnected();
            if (!isOnline) {
                error = new RsError("noConnection", "No connection");
            }
        } else {
            isOnline = false;
        }

        if (error == null) {
            Logger.debug("LocationSuggestionProvider.query(): " + "urlString=" + urlString);
            // execute() below runs synchronously on the calling thread, so these limits cap how
            // long a lookup can block: 2 seconds to connect and 5 seconds to read or write.
            OkHttpClient.Builder httpClientBuilder = HttpClientFactory.createClientBuilder(true);
            httpClientBuilder
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS);
            OkHttpClient httpClient = httpClientBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            Request request = requestBuilder.url(urlString).build();
            try {
                Response response = httpClient.newCall(request).execute();
                if (response != null) {
                    Logger.debug(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));
                    if (response.isSuccessful()) {
                        // The whole body is buffered in memory and then decoded as UTF-8 before
                        // JSON parsing.
                        inputStream = new BufferedInputStream(response.body().byteStream());
                        outputStream = new ByteArrayOutputStream();
                        copy(inputStream, outputStream);
                        byte[] outputData = outputStream.toByteArray();
                        Logger.debug(String.format("LocationSuggestionProvider.query(): response bytes " + "read %d", outputData.length));
                        try {
                            String jsonString = new String(outputData, "UTF-8");
                            jarray = new JSONArray(jsonString);
                        } catch (Exception e) {
                            // A body that is not a JSON array is kept as the error, so the user
                            // sees the network-error row.
                            error = e;
                        }
                    } else {
                        error = new RsError("httpError", "Http error " + response.code());
                        response.close();
                    }
                } else {
                    Logger.debug("LocationSuggestionProvider.query(): response null!");
                    error = new Exception("response null!");
                }
            } catch (IOException e) {
                // Timeouts and connection failures also end up as the generic network-error row.
                error = e;
            } finally {
                // Both streams are closed whether reading or parsing succeeded or failed.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (error == null) {
            // An empty array means the search succeeded with no matches. It is shown as one row
            // with id "0" and intent data "error", or as an empty cursor for speech.
            if (jarray.length() == 0) {
                if (forSpeech) {
                    return matrix;
                }
                String text = Strings.format("Nothing was found for \"{0}\"", query);
                matrix.addRow(new Object[]{"0", text, "", "error", R.drawable.ic_action_about, defaultIcon, "application/mime"});
                return matrix;
            }
            for (int i = 0, n = jarray.length(); i < n; i++) {
                JSONObject jobject;
                try {
                    // The geoname id becomes the row id, "name" the title, and IntentDataBuilder
                    // builds the intent data from the whole entry.
                    jobject = (JSONObject) jarray.get(i);
                    String gid = jobject.getString("geoname_id");
                    String text1 = jobject.getString("name");
                    // With this build flag on, the title carries the quoted id, for example Paris
                    // "123".
                    if (BuildFlags.showGeoNameId) {
                        text1 += " \"" + gid + "\"";
                    }
                    String text = jobject.getString("value");
                    String country = "";
                    // The subtitle is everything after the first ", " in value, so "Paris, Texas,
                    // USA" gives "Texas, USA". Without ", " it stays empty.
                    int k = text.indexOf(", ");
                    if (k != -1) country = text.substring(k + 2);
                    matrix.addRow(new Object[]{gid, text1, country, IntentDataBuilder.buildIntentData(jobject), R.drawable.ic_empty, defaultIcon, "application/mime"});
                } catch (JSONException e) {
                    Logger.exception(e);
                    // A malformed entry stops the loop, but rows added before it are still
                    // returned.
                    break;
                }
            }
        } else {
            if (forSpeech) {
                return matrix;
            }
            String text = Strings.localize("Network error");
            // isOnline is false only for the render lock or a failed connectivity check. HTTP, IO
            // and parse failures happen while online and read "Network error".
            if (!isOnline) {
                text = Strings.localize("Network not available");
            }
            matrix.addRow(new Object[]{"0", text, "", "error", R.drawable.ic_action_about, defaultIcon, "application/mime"});
        }
        return matrix;
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 4 KB chunks until read returns -1 at end of stream.
        byte[] buffer = new byte[4 * 1024];
        int n = -1;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // The provider is read-only, so insert, update and delete change nothing.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
