/*
 * Acts on an intent opened from a notification. The notification id is logged to analytics, then
 * checks run in a fixed order, each returning once handled. A newer required version shows the
 * update dialog, and a landscape extra shows the link dialog; otherwise the id picks a guide to
 * launch or a URL to open. Call it only while attached, since detach clears the host.
 */
package app.debug;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.bridge.Analytics;
import app.device.DeviceUtils;
import app.feature.EggHuntGuide;
import app.feature.PhotoLandscapeGuide;
import app.feature.StartupGuideController;
import app.feature.SubscriptionGuide;
import i18n.Strings;
import util.Check;
import notification.SubscriptionState;
import core.Logger;

import java.util.HashMap;
import java.util.Map;

import yo.lib.mp.model.YoModel;

public class DeepLinkHandler {
	private MainFragment host;
	private static String photoLandscapeAction = "photoLandscape";
	private static String easterEggAction = "easterEggHunt";
	private static String saleAction = "sale";
	private static String urlAction = "url";

	public DeepLinkHandler(MainFragment host) {
		this.host = host;
	}

	public void detach() {
		this.host = null;
	}

	public void handleIntent(Intent intent) {
		String title = intent.getStringExtra(NotificationExtras.TITLE_KEY);
		String text = intent.getStringExtra(NotificationExtras.MESSAGE_KEY);
		String id = intent.getStringExtra(NotificationExtras.ID_KEY);
		Map<String, String> data = new HashMap<>();
		data.put("id", id);
		Analytics.logEvent("notifications", data);
		int buildVersion = -1;
		try {
			// A missing or non-numeric versionCode makes parseInt throw NumberFormatException,
			// which is logged and leaves -1, so no update check happens. Example: "120" with
			// installed version 115 triggers the update dialog.
			String s = intent.getStringExtra("versionCode");
			buildVersion = Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			Logger.error(nfe);
		}
		boolean updateApp = buildVersion != -1 && DeviceUtils.getVersionCode(host.getActivity()) < buildVersion;
		StartupGuideController controller = (StartupGuideController)(host.getAppWindow().getGuideController());
		if (updateApp) {
			controller.showUpdateRequiredDialog(title);
			return;
		}

		String landscapeId = intent.getStringExtra("landscape");
		if (landscapeId != null) {
			controller.showLinkDialog(title, text, landscapeId);
			return;
		}

		if (id == null) {
			return;
		}
		if (Check.areEqual(id, photoLandscapeAction)) {
			PhotoLandscapeGuide guide = new PhotoLandscapeGuide(controller);
			guide.setLaunchOnStart(true);
			guide.start();
		}
		else if (Check.areEqual(id, saleAction)) {
			// The sale guide appears only when the user has not tried the introductory
			// subscription and the license manager cannot unlock.
			if (!SubscriptionState.getHasUserTriedIntroductorySubscription() && !YoModel.INSTANCE.getLicenseManager().getCanUnlockForPeople()) {
				SubscriptionGuide guide = new SubscriptionGuide(controller);
				guide.setLaunchOnStart(true);
				guide.start();
			}
		}
		else if (Check.areEqual(id, easterEggAction)) {
			EggHuntGuide guide = new EggHuntGuide(controller);
			guide.setLaunchOnStart(true);
			guide.start();
		} else if (Check.areEqual(id, urlAction)) {
			String url = intent.getStringExtra("url");
			if (url == null) {
				return;
			}
			Activity activity = host.getActivity();
			Intent actionViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			actionViewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			try {
				activity.startActivity(actionViewIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, Strings.get("Error"), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}
}
