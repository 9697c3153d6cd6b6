/*
 * Shows the About screen: the activity inflates its layout, reads a bundled HTML page from the app
 * assets and loads it into a WebView with JavaScript enabled, with a progress dialog shown while
 * the page loads. The page calls back into Java through an object registered as javaApi. That
 * object supplies the version label and locale-dependent text snippets, and it can flip debug
 * mode. ProgressChromeClient and doDestroy share the progressDialog field: load progress updates
 * it, and either reaching 100 or destruction dismisses it.
 */
package yo.host.ui.options;

import app.host.startup.AppContext;

import screen.BaseScreenActivity;

import kotlin.Unit;

import system.AppHolder;

import util.Check;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.bridge.BuildFlags;

import java.io.IOException;
import java.io.InputStream;

import core.Logger;

import info.AppInfo;

import i18n.Strings;

import view.ViewUtil;

import yo.app.R;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.options.GeneralSettings;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends BaseScreenActivity {

    /**
     * Created only after the layout inflates, so it stays null when doCreate exits early;
     * doDestroy checks for that.
     */
    private ProgressDialog progressDialog;
    private boolean destroyed;

    public AboutActivity() {
        super(AppContext.getInstance().getHost());
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        // An inflation failure closes the screen rather than crashing it; a native link error is
        // dropped silently, and other exceptions are logged first.
        try
        {
            setContentView(R.layout.about_activity);
        }
        catch (UnsatisfiedLinkError e)
        {
            finish();
            return;
        } catch (Exception error) {
            Logger.logException(error);
            finish();
            return;
        }

        ViewUtil.setupRootView(this, findViewById(R.id.about_layout));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Strings.translate("About"));
        WebView webView = (WebView) findViewById(R.id.web_content);
        InputStream stream = null;
        try {
            stream = getAssets().open("about/about.html");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String s = Check.readText(stream);
        webView.setWebChromeClient(new ProgressChromeClient());
        AboutJsInterface anInterface = new AboutJsInterface(getApplicationContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts call AboutJsInterface as javaApi; only its @JavascriptInterface methods are
        // exposed to them.
        webView.addJavascriptInterface(anInterface, "javaApi");

        // Forced dark rendering of the page needs API 29 and is allowed only when the night-mode
        // resource flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getResources().getBoolean(R.bool.isNightMode)) {
            webView.setForceDarkAllowed(true);
        }
        // The dialog stays up until the chrome client reports 100% progress or the activity is
        // destroyed.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(Strings.translate("Please wait..."));
        progressDialog.setProgress(0);
        progressDialog.show();
        // Using the asset path as base URL lets relative references in the HTML resolve inside the
        // about asset folder.
        webView.loadDataWithBaseURL("file:///android_asset/about/about.html", s, "text/html", "utf-8", null);
    }

    @Override
    protected void doDestroy() {
        destroyed = true;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        WebView webView = (WebView) findViewById(R.id.web_content);
        if (webView != null) {
            webView.destroy();
        }
    }

    private final class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            progressDialog.setProgress(newProgress);
            // Progress 100 means the page finished loading, so the dialog closes here (doDestroy
            // also dismisses it).
            if (newProgress == 100) {
                progressDialog.dismiss();
            }
            super.onProgressChanged(webView, newProgress);
        }
    }

    private final class AboutJsInterface {

        public AboutJsInterface(Context context) {
        }

        @JavascriptInterface
        public void enableDebug() {
            // The toggle is posted to the app handler instead of running on the bridge thread that
            // calls this method; the screen then closes.
            AppHolder.get().getHandler().post(() -> toggleDebugMode());
            AboutActivity.this.finish();
        }

        private static Unit toggleDebugMode() {
            DebugOptions debugOptions = DebugOptions.INSTANCE;
            debugOptions.setDebugMode(!debugOptions.isDebugMode());
            return null;
        }

        @JavascriptInterface
        public String getBuildVersion() {
            String label = AppInfo.Companion.getVersionLabel();

            // The client id follows an HTML line break, so the page has to insert the result as
            // HTML.
            if (BuildFlags.showClientId) {
                label += "\n<br/>cid=" + GeneralSettings.getClientId();
            }

            return label;
        }

        @JavascriptInterface
        public String getForPdaString() {
            // A Russian contact paragraph with a forum link goes only to Russian locales; others
            // get an empty string so nothing is shown.
            if (Strings.isRussian()) {
                return "Задайте нам вопрос или сообщите о проблеме.\n<a href=\"http://4pda.to/forum/index.php?showtopic=566120\" target=\"_blank\">Погода ExampleWeather на 4PDA</a><br/>\n<br/>\n";
            }
            return "";
        }

        @JavascriptInterface
        public String getMessageFromRussia() {
            if (Strings.isRussian()) {
                return "Сделано в России, с любовью.";
            }
            return "Made in Russia with Love.";
        }

        @JavascriptInterface
        public String getFacebookString() {
            // Returns the follow link unless the strings layer marks it hidden, in which case the
            // empty string leaves that spot blank.
            if (!Strings.isFacebookHidden()) {
                return "Follow the project: <a href=\"http://facebook.com/exampleweather\" target=\"_blank\">facebook.com/exampleweather</a><br/>\n";
            }
            return "";
        }
    }
}
