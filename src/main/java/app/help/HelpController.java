/*
 * Shows a small tree of help pages as a chain of AlertDialogs, one dialog per page. show requests
 * current weather, rebuilds the page tree under a root list page, locks orientation when supported
 * and opens the root. openPage closes any earlier dialog without its dismiss callback, builds a
 * new one for the page and records it in pendingPage. A list row opens that child, the back key
 * reopens the parent, and each path that ends help unlocks orientation and fires selection with
 * null. Dialog building, orientation changes and every listener read host, which detach clears.
 */
package app.help;

import yo.lib.mp.model.location.weather.WeatherUpdater;

import app.bridge.Analytics;

import app.debug.MainFragment;

import app.host.startup.AppContext;

import rs.lib.mp.event.Signal;

import settings.AppSettings;

import core.Logger;

import i18n.Strings;

import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.StationInfo;
import yo.lib.mp.model.weather.WeatherManager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class HelpController {
    /**
     * Root of the page tree; only buildPages assigns it, so it stays the root while child pages
     * are open.
     */
    private HelpPage currentPage;
    /**
     * Dialog now on screen, or null; openPage replaces it and dismissDialog clears it.
     */
    private AlertDialog dialog;
    /**
     * Page whose dialog was opened last; goBack climbs from it, and onDialogDismiss compares
     * against it to decide whether to unlock orientation.
     */
    private HelpPage pendingPage;
    /**
     * Current-weather updater captured in show; both Change listeners refresh it once their
     * settings screens return.
     */
    WeatherUpdater weatherRequester;
    MainFragment host;
    /**
     * Reached only when a dialog closes with its callback still attached, for example a user
     * dismissal, because dismissDialog removes the callback first.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            HelpController.this.selection.fire(null);
        }
    };
    /**
     * One shared instance per button type; each holds this controller to reach host, the dialog
     * and weatherRequester.
     */
    private View.OnClickListener weatherChangeListener = new CurrentWeatherChangeListener(this);
    private View.OnClickListener forecastChangeListener = new ForecastChangeListener(this);
    /**
     * Ends help fully (dismiss, unlock, notify) before the host opens location search.
     */
    private View.OnClickListener locationSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Analytics.logEvent("help_wrong_location_search_home", null);
            HelpController.this.closeDialog();
            HelpController.this.host.openLocationSearch(true);
        }
    };
    /**
     * Fired with null when the help flow ends, either from closeDialog or from a user dismissal of
     * the dialog.
     */
    public Signal selection = new Signal();

    /**
     * Node of the help tree: kind 1 is a list page whose children become rows, kind 2 a leaf;
     * openPage picks content by id (100 root, 2 current weather, 3 forecast, 4 location, 5
     * external widget article).
     */
    private static class HelpPage {
        /**
         * Created only on the first addChild, so a page without children keeps null here, and
         * showPageList needs it non-null.
         */
        private List children;
        /**
         * Drawable resource id for the row icon; 0 hides the icon.
         */
        public int iconRes;
        /**
         * Text of this page's row in its parent list; title is used as the dialog title when the
         * page opens.
         */
        public String label;
        public String title;
        public HelpPage parent;
        public int id;
        public int kind;

        /**
         * Children keep insertion order, which becomes the row order; the parent link is what
         * goBack follows.
         */
        public void addChild(HelpPage helpPage) {
            if (this.children == null) {
                this.children = new ArrayList();
            }
            this.children.add(helpPage);
            helpPage.parent = this;
        }

        @Override
        public String toString() {
            return super.toString() + String.format(": type=%d, title=%s", Integer.valueOf(this.kind), this.title);
        }
    }

    public HelpController(MainFragment host) {
        this.host = host;
    }

    /**
     * -1 is SCREEN_ORIENTATION_UNSPECIFIED, which hands orientation back to the system; unlike
     * lockOrientation, this does not check the feature flag.
     */
    private void unlockOrientation() {
        Logger.log("HelpController", "unlockOrientationIfPossible:");
        this.host.getActivity().setRequestedOrientation(-1);
    }

    /**
     * Fills the builder with the current-weather page. It shows general reasons by default, or a
     * warning when the location's main station is a personal weather station, in which case the
     * station name replaces the provider name.
     */
    private void showCurrentWeatherHelp(AlertDialog.Builder builder) {
        Location location = getLocation();
        View content = LayoutInflater.from(this.host.getActivity()).inflate(yo.app.R.layout.help_page_weather_provider, (ViewGroup) null);
        TextView textView = content.findViewById(yo.app.R.id.text);
        String intro = Strings.translate("Usually, the weather doesn't match when:");
        // Stays false when the station info is null, so a missing station gives the default text
        // and provider name.
        boolean pws = false;
        String message = (((intro + "\n• ") + Strings.translate("The closest weather station is far away.")) + "\n• ") + Strings.translate("The weather often changes during the day.");
        StationInfo stationInfo = location.getMainInfo().getStationInfo();
        if (stationInfo != null) {
            pws = stationInfo.isPws();
        }
        if (pws) {
            message = Strings.translate("The weather is reported from a Private Weather Station.") + " " + Strings.translate("This station may not be reliable.") + "\n\n" + Strings.translate("We strongly advise you to change the weather source.");
        }
        textView.setText(message);
        // The provider id is resolved for the location's main id in the current-weather category,
        // then turned into a display name.
        String providerName = WeatherManager.getProviderName("current", location.getLocationManager().resolveProviderId(location.getMainId(), "current"));
        // stationInfo is non-null inside this branch because pws can only become true from it. The
        // text set just after is parsed as HTML so the name shows bold, and the separate provider
        // view is hidden (8 is View.GONE).
        if (pws) {
            providerName = stationInfo.getName();
        }
        ((TextView) content.findViewById(yo.app.R.id.location)).setText(Html.fromHtml(getLocationTitle() + ". " + Strings.translate("Current weather") + ": <b>" + providerName + "</b>"));
        ((TextView) content.findViewById(yo.app.R.id.provider)).setVisibility(8);
        // Change goes to the shared listener, which opens current-weather settings and refreshes
        // the updater afterwards.
        Button button = content.findViewById(yo.app.R.id.button);
        button.setText(Strings.translate("Change"));
        button.setOnClickListener(this.weatherChangeListener);
        builder.setView(content);
    }

    /**
     * Same layout as the current-weather page, but with fixed forecast text and the forecast
     * provider resolved for the location's main id; its Change button uses the forecast listener.
     */
    private void showForecastHelp(AlertDialog.Builder builder) {
        Location location = getLocation();
        View content = LayoutInflater.from(this.host.getActivity()).inflate(yo.app.R.layout.help_page_weather_provider, (ViewGroup) null);
        TextView textView = content.findViewById(yo.app.R.id.text);
        textView.setText(Strings.translate("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.") + "\n\n" + Strings.translate("If the weather forecast is constantly wrong, try to change the weather service."));
        String providerName = WeatherManager.getProviderName("forecast", location.getLocationManager().resolveProviderId(location.getMainId(), "forecast"));
        ((TextView) content.findViewById(yo.app.R.id.location)).setText(Html.fromHtml(getLocationTitle() + ". " + Strings.translate("Weather forecast") + ": <b>" + providerName + "</b>"));
        ((TextView) content.findViewById(yo.app.R.id.provider)).setVisibility(8);
        Button button = content.findViewById(yo.app.R.id.button);
        button.setText(Strings.translate("Change"));
        button.setOnClickListener(this.forecastChangeListener);
        builder.setView(content);
    }

    /**
     * Fills the builder with a list page: one row per child through an inline adapter, and a row
     * click opens that child. helpPage.children must be non-null.
     */
    private void showPageList(AlertDialog.Builder builder, final HelpPage helpPage) {
        ArrayList titles = new ArrayList();
        for (HelpPage child : (List<HelpPage>) helpPage.children) {
            titles.add(child.title);
        }
        titles.toArray(new CharSequence[titles.size()]);
        View content = LayoutInflater.from(this.host.getActivity()).inflate(yo.app.R.layout.help_page_list, (ViewGroup) null);
        // Reads helpPage.children on every call, so the rows always follow that list and its
        // order.
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public HelpPage getItem(int i) {
                return (HelpPage) helpPage.children.get(i);
            }

            @Override
            public int getCount() {
                return helpPage.children.size();
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Inflates a row only when the list has no recycled view to reuse.
                if (view == null) {
                    view = LayoutInflater.from(HelpController.this.host.getActivity()).inflate(yo.app.R.layout.help_page_list_item, viewGroup, false);
                }
                HelpPage item = getItem(i);
                ((TextView) view.findViewById(yo.app.R.id.title)).setText(item.label);
                ImageView imageView = view.findViewById(yo.app.R.id.icon);
                // An icon id of 0 makes the view INVISIBLE (4), which keeps its space; any other
                // id leaves it VISIBLE (0), and only positive ids get an image set.
                imageView.setVisibility(item.iconRes == 0 ? 4 : 0);
                int iconRes = item.iconRes;
                if (iconRes > 0) {
                    imageView.setImageResource(iconRes);
                }
                return view;
            }
        };
        ListView listView = content.findViewById(yo.app.R.id.list);
        listView.setAdapter(adapter);
        // position matches the child index because the adapter maps rows to children one to one.
        listView.setOnItemClickListener((adapterView, view, position, id) -> onPageItemClick(helpPage, adapterView, view, position, id));
        // 1 is ListView.CHOICE_MODE_SINGLE.
        listView.setChoiceMode(1);
        builder.setView(content);
        // Only the root (id 100) shows the report-issue section; tapping it closes help and sends
        // a report through the host.
        if (helpPage.id == 100) {
            View actionSection = content.findViewById(yo.app.R.id.action_section);
            actionSection.setVisibility(0);
            actionSection.setOnClickListener(view -> onReportClick(view));
            ((ImageView) content.findViewById(yo.app.R.id.icon)).setImageResource(yo.app.R.drawable.ic_send_grey600_24dp);
            ((TextView) content.findViewById(yo.app.R.id.title)).setText(Strings.translate("Report issue"));
        }
    }

    /**
     * Rebuilds the tree each time show runs, with root id 100 and kind 1. Current-weather and
     * forecast leaves are added every time, the location leaf only when geolocation is enabled,
     * and the widget leaf only for Russian. Titles are translated here, so each open uses the
     * language active at that moment.
     */
    private void buildPages() {
        HelpPage root = new HelpPage();
        this.currentPage = root;
        root.id = 100;
        root.kind = 1;
        root.title = Strings.translate("What happened?");
        String weatherTitle = Strings.translate("Weather on screen doesn't match weather outside");
        HelpPage weatherPage = new HelpPage();
        weatherPage.id = 2;
        weatherPage.kind = 2;
        weatherPage.title = weatherTitle;
        weatherPage.label = weatherTitle;
        weatherPage.iconRes = yo.app.R.drawable.ic_cloud_queue_grey_24dp;
        // currentPage is the new root here, so every leaf becomes a direct child of the root.
        this.currentPage.addChild(weatherPage);
        String forecastTitle = Strings.translate("Forecast doesn't come true");
        HelpPage forecastPage = new HelpPage();
        forecastPage.id = 3;
        forecastPage.kind = 2;
        forecastPage.title = forecastTitle;
        forecastPage.label = forecastTitle;
        forecastPage.iconRes = yo.app.R.drawable.ic_cloud_queue_grey_24dp;
        this.currentPage.addChild(forecastPage);
        if (AppContext.getInstance().getModel().getLocationSettings().isGeoLocationEnabled()) {
            String locationTitle = Strings.translate("Location is wrong");
            HelpPage locationPage = new HelpPage();
            locationPage.id = 4;
            locationPage.kind = 2;
            locationPage.title = locationTitle;
            locationPage.label = locationTitle;
            locationPage.iconRes = yo.app.R.drawable.ic_my_location_grey_24dp;
            this.currentPage.addChild(locationPage);
        }
        if (Strings.isRussian()) {
            HelpPage widgetPage = new HelpPage();
            widgetPage.id = 5;
            widgetPage.kind = 2;
            // No icon is set, so iconRes stays 0 and this row's icon is hidden.
            widgetPage.title = "Виджет не обновляется";
            widgetPage.label = "Виджет не обновляется";
            this.currentPage.addChild(widgetPage);
        }
    }

    /**
     * One text and one action: the button ends help and opens manual location search.
     */
    private void showLocationHelp(AlertDialog.Builder builder) {
        View content = LayoutInflater.from(this.host.getActivity()).inflate(yo.app.R.layout.help_page_text_with_action, (ViewGroup) null);
        ((TextView) content.findViewById(yo.app.R.id.text)).setText(Strings.translate("Unfortunately, automatic location search may be incorrect.") + "\n\n" + Strings.translate("Try to find your place manually."));
        Button button = content.findViewById(yo.app.R.id.button);
        button.setText(Strings.translate("Find your location"));
        button.setOnClickListener(this.locationSearchListener);
        builder.setView(content);
    }

    /**
     * Ends the help flow. Dismissing first removes the dismiss callback, so selection fires once,
     * from the last step here, and orientation is unlocked here rather than in onDialogDismiss.
     */
    private void closeDialog() {
        dismissDialog();
        unlockOrientation();
        this.selection.fire(null);
    }

    /**
     * Removes the dismiss callback before dismissing, so a close from code neither unlocks
     * orientation nor fires selection. Does nothing when no dialog is open. The change listeners
     * call it too.
     */
    final void dismissDialog() {
        Dialog dialog = this.dialog;
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    /**
     * Read fresh from the host window's GL model on every call, so it reflects the location
     * current at that moment.
     */
    private Location getLocation() {
        return this.host.getAppWindow().getGlModel().getLocation();
    }

    private String getLocationTitle() {
        return this.host.getAppWindow().getGlModel().getLocation().getMainInfo().formatTitle();
    }

    /**
     * Opens the parent of the last opened page. At the root it only clears pendingPage, so when
     * the dialog then closes through its default back handling, onDialogDismiss sees null and
     * unlocks orientation.
     */
    private void goBack() {
        HelpPage helpPage = this.pendingPage;
        if (helpPage == null) {
            return;
        }
        HelpPage parent = helpPage.parent;
        if (parent == null) {
            this.pendingPage = null;
        } else {
            openPage(parent);
        }
    }

    // Releasing the back key returns to the parent page
    private boolean onKeyBack(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // 1 and 4 are KeyEvent.ACTION_UP and KEYCODE_BACK, so one back press is acted on once, at
        // release.
        if (keyEvent.getAction() == 1 && keyEvent.getKeyCode() == 4) {
            goBack();
        }
        // Returning false leaves the back key to the dialog as well; at the root that is what
        // closes it.
        return false;
    }

    /**
     * Unlocks only when the closed dialog belongs to the last opened page, or when goBack has
     * cleared pendingPage at the root.
     */
    private void onDialogDismiss(HelpPage helpPage, DialogInterface dialogInterface) {
        Logger.logFormat("HelpController", "onDismiss: %s", helpPage);
        HelpPage shownPage = this.pendingPage;
        if (shownPage == helpPage || shownPage == null) {
            unlockOrientation();
        }
    }

    private void onPageItemClick(HelpPage helpPage, AdapterView adapterView, View view, int position, long id) {
        openPage((HelpPage) helpPage.children.get(position));
    }

    /**
     * Closes help completely before the host sends a report.
     */
    private void onReportClick(View view) {
        Analytics.logEvent("report_issue", null);
        closeDialog();
        this.host.getSupportController().sendReport();
    }

    /**
     * 12 is SCREEN_ORIENTATION_USER_PORTRAIT; the lock is applied only when the feature flag
     * allows it.
     */
    private void lockOrientation() {
        if (AppSettings.FeatureFlags.isOrientationLockSupported()) {
            Logger.log("HelpController", "lockOrientation:");
            this.host.getActivity().setRequestedOrientation(12);
        }
    }

    /**
     * Replaces the shown dialog with one for the given page. Content is chosen by id 2, 3 or 4,
     * otherwise a kind 1 page becomes a list; a page matching none gets only its title. Each new
     * dialog gets the back-key handler and a dismiss callback bound to this page.
     */
    private void openPage(HelpPage helpPage) {
        Logger.logFormat("HelpController", "openPage: %s", helpPage);
        dismissDialog();
        int pageId = helpPage.id;
        if (pageId == 5) {
            // The widget problem page is an external article
            Analytics.logEvent("help_widget_update_problem", null);
            AppSettings.FeatureFlags.openUrl("https://support.example/widget-update-problem");
            // The external article ends the flow at once, unlocking orientation and firing
            // selection.
            closeDialog();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getActivity());
        // A page with an empty or null title gets no dialog title.
        if (!TextUtils.isEmpty(helpPage.title)) {
            builder.setTitle(helpPage.title);
        }
        int id = helpPage.id;
        if (id == 2) {
            Analytics.logEvent("help_current", null);
            showCurrentWeatherHelp(builder);
        } else if (id == 3) {
            Analytics.logEvent("help_forecast", null);
            showForecastHelp(builder);
        } else if (id == 4) {
            Analytics.logEvent("help_wrong_location", null);
            showLocationHelp(builder);
        } else if (helpPage.kind == 1) {
            showPageList(builder, helpPage);
        }
        builder.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> onKeyBack(dialogInterface, keyCode, keyEvent));
        AlertDialog newDialog = builder.create();
        this.dialog = newDialog;
        // The orientation check runs before selection fires, both only when the dialog closes with
        // this callback attached.
        newDialog.setOnDismissListener(dialogInterface -> {
            onDialogDismiss(helpPage, dialogInterface);
            this.dismissListener.onDismiss(dialogInterface);
        });
        // Set before show so that key and dismiss events from this dialog already see this page.
        this.pendingPage = helpPage;
        this.dialog.show();
    }

    /**
     * Only clears host; it does not close an open dialog, whose handlers still read host.
     */
    public void detach() {
        this.host = null;
    }

    /**
     * Entry point. It captures and requests the location's current-weather updater, rebuilds the
     * pages so the geolocation and language checks are current, locks orientation, then opens the
     * root.
     */
    public void show() {
        Analytics.logEvent("help_open", null);
        WeatherUpdater updater = getLocation().weather.current;
        this.weatherRequester = updater;
        updater.request();
        buildPages();
        lockOrientation();
        openPage(this.currentPage);
    }
}
