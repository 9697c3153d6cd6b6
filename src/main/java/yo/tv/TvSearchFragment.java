/*
 * Lets the user pick a location on a TV screen by typed or spoken search. A query of at least
 * three characters starts a JSON download from the location server, and each result becomes a row
 * whose SearchResultItem type is "info", "error" or a result id. Clicking a result reads the id
 * and name from its JSON data; loadLocation then either finishes at once with cached LocationInfo
 * or shows a LocationInfoLoadFragment and waits for its finish signal. finishWithLocation returns
 * the normalized id and name as the activity result and closes the activity. startSearch cancels
 * the previous task before starting a new one, and onPause cancels any running search.
 */
package yo.tv;

import util.TextBreaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.RsError;
import json.JsonHelper;

import search.BaseSearchFragment;

import yo.app.R;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.server.LocationServer;

import core.Logger;
import util.Check;
import app.json.JsonUtil;
import app.bridge.BuildFlags;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import location.LocationInfoLoadFragment;
import location.LocationPresenter;
import i18n.Strings;

public class TvSearchFragment extends BaseSearchFragment implements BaseSearchFragment.SearchListener {
	private static final boolean DEBUG = BuildFlags.debug;
	private ArrayObjectAdapter rowsAdapter;
	private String query;
	private final Handler handler = new Handler();
	private LocationInfoLoadFragment locationLoadFragment;
	private JsonDownloadTask searchTask;
	private String serverUrl;
	private int searchMode = 1;
	private String language;
	private String locationName;
	private String locationId;
	/**
	 * Set when a search fails and used when the user clicks the error row to run the download
	 * again.
	 */
	private TaskEvent.Retry retryTask;
	private RsError lastError;

	/**
	 * Asks the package manager whether this app holds the permission; used only for the debug log
	 * in onCreate.
	 */
	private boolean hasPermission(final String permission) {
		Context context = getActivity();
		PackageManager pm = context.getPackageManager();
		int perm = pm.checkPermission(permission, context.getPackageName());
		return perm == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * A null info is logged and ignored, so the activity stays open.
	 */
	private void finishWithLocation(String id, LocationInfo info) {
		if (info == null) {
			Logger.info("info is null, skipped");
			return;
		}
		id = LocationId.normalizeId(id);
		Intent result = new Intent();
		result.putExtra("extraLocationId", id);
		result.putExtra("extraName", this.locationName);
		// The returned name is the stored locationName, which loadLocation sets for every pick.
		getActivity().setResult(Activity.RESULT_OK, result);
		getActivity().finish();
	}

	/**
	 * Cached locations finish immediately; otherwise id and name are stored and a load fragment
	 * replaces the search view on the back stack, so Back returns to the search.
	 */
	private void loadLocation(String id, String name) {
		LocationInfo info = LocationInfoCollection.getOrNull(id);
		if (info != null) {
			this.locationName = name;
			finishWithLocation(id, info);
			return;
		}
		this.locationId = id;
		this.locationName = name;
		// Only one load fragment may be pending at a time; locationLoadListener clears this field
		// when the load finishes.
		if (this.locationLoadFragment != null) {
			throw new RuntimeException("Another instance of LocationInfoLoadFragment is still running");
		}
		this.locationLoadFragment = new LocationInfoLoadFragment();
		this.locationLoadFragment.locationId = id;
		this.locationLoadFragment.locationName = name;
		this.locationLoadFragment.finishSignal.add(this.locationLoadListener);
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.search_fragment, this.locationLoadFragment).addToBackStack(null).commit();
	}

	/**
	 * The query is stored for the "Nothing was found" message, and the old task is cancelled
	 * before the new one so a late reply cannot overwrite the rows.
	 */
	private void startSearch(String query) {
		this.query = query;
		cancelSearch();
		String url = LocationServer.composeLocationSearchUrl(this.serverUrl, query, this.language, 100, "tv");
		// A placeholder "Loading..." row of type "info" is shown until jsonLoadListener clears the
		// rows.
		Row info = new Row(new SearchResultItem("info", Strings.get("Loading") + "...", null));
		this.rowsAdapter.add(info);
		this.searchTask = new JsonDownloadTask(url);
		this.searchTask.onFinishSignal.add(this.jsonLoadListener);
		this.searchTask.start();
	}

	@Override
	public boolean onQueryTextChange(String newQuery) {
		// Rows are cleared first, so an empty or too-short query leaves the list empty; an empty
		// query also returns true without searching.
		this.rowsAdapter.clear();
		// Queries shorter than 3 characters cancel any running search and start none.
		if (!TextBreaker.helper.isEmpty(newQuery) && newQuery.length() < 3) {
			cancelSearch();
			return false;
		}
		if (!TextUtils.isEmpty(newQuery)) {
			startSearch(newQuery);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String newQuery) {
		// Same rules as onQueryTextChange, applied when the query is submitted.
		this.rowsAdapter.clear();
		// Queries shorter than 3 characters cancel any running search and start none.
		if (!TextBreaker.helper.isEmpty(newQuery) && newQuery.length() < 3) {
			cancelSearch();
			return false;
		}
		if (!TextUtils.isEmpty(newQuery)) {
			startSearch(newQuery);
		}
		return true;
	}

	public void focusSearchBar() {
		// Needs the view created by onCreateView; before that getView is null.
		View barView = this.getView().findViewById(R.id.lb_search_bar);
		barView.requestFocus();
	}

	@Override
	public ObjectAdapter getResultsAdapter() {
		return this.rowsAdapter;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_SPEECH is the request code for the voice recognition activity; other codes are ignored.
		if (requestCode == BaseSearchFragment.REQUEST_SPEECH) {
			if (resultCode != Activity.RESULT_OK) {
				// After a cancelled voice search with no voice results, focus returns to the mic
				// orb.
				if (!this.hasVoiceResults()) {
					if (DEBUG) {
						Log.v("SearchFragment", "Voice search canceled");
					}

					// Ensure search bar mic is in focus state
					View orb = this.getView().findViewById(R.id.lb_search_bar_speech_orb);
					orb.requestFocus();
				}
			} else {
				this.handleSpeechResult(data, true);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(" - " + Strings.get("Enter at least 3 characters"));
		this.serverUrl = this.getActivity().getIntent().getStringExtra("extraLocationServerUrl");
		// The location server URL is a required intent extra; without it the fragment cannot build
		// search URLs.
		if (this.serverUrl == null) {
			throw new RuntimeException("myServerUrl is null");
		}
		this.language = this.getActivity().getIntent().getStringExtra("extraLanguage");
		this.rowsAdapter = new ArrayObjectAdapter(new LocationPresenter());
		this.setSearchProvider(this);
		this.setItemClickedListener(new TvSearchFragment.ItemClickListener());
		if (DEBUG) {
			Log.d("SearchFragment", "User is initiating a search. Do we have RECORD_AUDIO permission? " + this.hasPermission("android.permission.RECORD_AUDIO"));
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		View barView = view.findViewById(R.id.lb_search_bar);
		View editor = barView.findViewById(R.id.lb_search_text_editor);
		// Focuses the text editor so the user can type straight away.
		editor.requestFocus();
		return view;
	}

	@Override
	public void onPause() {
		// Drops pending handler work and the running search so nothing updates rows while paused.
		this.handler.removeCallbacksAndMessages(null);
		cancelSearch();
		super.onPause();
	}

	private void cancelSearch() {
		Task2 task = this.searchTask;
		if (task != null) {
			task.cancel();
		}
	}

	public boolean hasVoiceResults() {
		// True only when rows exist and voiceSearchActive is set.
		return this.rowsAdapter.size() > 0 && this.voiceSearchActive;
	}

	private boolean voiceSearchActive = false;
	private EventListener jsonLoadListener = new EventListener() {

		@Override
		public void onEvent(Object e) {
			onFinish((Event) e);
		}

		// Runs when the download task finishes; the rows, including the loading row, are cleared
		// before the outcome is checked.
		private void onFinish(Event finishEvent) {
			TaskEvent event = (TaskEvent) finishEvent;
			JsonDownloadTask jsonTask = TvSearchFragment.this.searchTask;
			Row row;
			RsError error = jsonTask.getError();
			TvSearchFragment.this.rowsAdapter.clear();
			// On error the listener stays attached and searchTask is kept; the error row and the
			// retry handle let a click repeat the download.
			if (error != null) {
				Logger.debug("onLoadFinish(), error...\n" + error.getMessage());

				event.finish();
				row = new Row(new SearchResultItem("error", Strings.get("Network error") + ". " + Strings.get("Click to try again."), null));
				TvSearchFragment.this.rowsAdapter.add(row);
				TvSearchFragment.this.retryTask = event.getRetry();
				TvSearchFragment.this.lastError = error;
				return;
			}
			// Detaching and clearing searchTask happens before the cancel check, so a cancelled
			// task leaves no reference behind.
			TvSearchFragment.this.searchTask.onFinishSignal.remove(this);
			TvSearchFragment.this.searchTask = null;
			if (jsonTask.isCancelled()) {
				return;
			}

			boolean queryEmpty = TextBreaker.helper.isEmpty(TvSearchFragment.this.query);
			JsonArray results = jsonTask.getJsonArray();
			// An empty result adds the message when the query is empty or longer than 2
			// characters, for example "Par" with 3 characters.
			if (results.size() == 0 && (queryEmpty || TvSearchFragment.this.query.length() > 2)) {
				row = new Row(new SearchResultItem("info", Strings.format("Nothing was found for \"{0}\"", TvSearchFragment.this.query), null));
				TvSearchFragment.this.rowsAdapter.add(row);
			}

			int n = results.size();

			for (int i = 0; i < n; ++i) {
				JsonElement e = results.get(i);
				// Elements that are not JSON objects are skipped without a row.
				if (!(e instanceof JsonObject)) {
					continue;
				}
				JsonObject jsonObject = (JsonObject) e;
				String id = JsonHelper.getString(jsonObject, "geoname_id");
				String name = JsonHelper.getString(jsonObject, "value");
				// The extra JSON is kept as the row's data and parsed again when the row is
				// clicked.
				String data = JsonHelper.getExtra(jsonObject);
				row = new Row(new SearchResultItem(id, name, data));
				TvSearchFragment.this.rowsAdapter.add(row);
			}

		}
	};
	private EventListener locationLoadListener = new EventListener() {

		@Override
		public void onEvent(Object e) {
			onFinish((Event) e);
		}

		// Detaches from the load fragment and clears the field so a later loadLocation may start
		// another load; without loaded info the activity is not finished.
		private void onFinish(Event event) {
			TvSearchFragment.this.locationLoadFragment.finishSignal.remove(this);
			String locationId = TvSearchFragment.this.locationLoadFragment.locationId;
			LocationInfo locationInfo = TvSearchFragment.this.locationLoadFragment.locationInfo;
			TvSearchFragment.this.locationLoadFragment = null;
			if (locationInfo == null) {
				return;
			}
			finishWithLocation(locationId, locationInfo);
		}
	};

	/**
	 * type is "info" or "error" for message rows and the result id for location rows; data is null
	 * for message rows.
	 */
	private static class SearchResultItem extends HeaderItem {
		public String type;
		public String data;
		public String label;

		public SearchResultItem(String type, String label, String data) {
			super(label);
			this.type = type;
			this.label = label;
			this.data = data; // JSON of the service response
		}

		@Override
		public String toString() {
			return this.label;
		}
	}

	private final class ItemClickListener implements OnItemViewClickedListener {
		@Override
		public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
			SearchResultItem resultItem = (SearchResultItem) item;
			// Clicking the error row asks the stored retry handle to rerun the download and clears
			// the rows.
			if (Check.matches(resultItem.type, "error")) {
				TvSearchFragment.this.retryTask.retry(true, true);
				TvSearchFragment.this.rowsAdapter.clear();
				return;
			}
			if (Check.matches(resultItem.type, "info")) {
				return;
			}
			JSONObject entry;
			try {
				entry = new JSONObject(resultItem.data);
			} catch (JSONException e) {
				Logger.error(e);
				// If the JSON does not parse, entry is null and JsonUtil reads the id and name from
				// null.
				entry = null;
			}
			// The id and name are read from the row's JSON data under "geoname_id" and "name", not
			// from the "value" text shown as its label.
			String locationId = JsonUtil.getString(entry, "geoname_id");
			locationId = LocationId.normalizeId(locationId);
			String locationName = JsonUtil.getString(entry, "name");
			TvSearchFragment.this.loadLocation(locationId, locationName);
		}
	}
}
