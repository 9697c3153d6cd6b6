/*
 * Shows a one-time egg-hunt welcome dialog as a timed startup guide and finishes the guide once
 * the dialog goes away. showEggHuntDialog logs an analytics event, marks the welcome as seen and
 * inflates a shared layout. It fills in the title and description, hides the caption, and makes
 * both the button and the image close the dialog.
 */
package app.feature;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import app.bridge.Analytics;
import app.debug.MainFragment;

import java.util.HashMap;
import java.util.Map;

import i18n.Strings;

import yo.app.R;
import yo.app.MainActivity2;
import yo.lib.mp.model.options.EggHuntOptions;

public class EggHuntGuide extends TimedLaunchController {

    public EggHuntGuide(StartupGuideController host) {
        super(host);
    }

    @Override
    protected void launch() {
        // The dismiss listener is the only path to finishGuide. The button, the image and the back
        // key all close the dialog, so each of them ends the guide.
        showEggHuntDialog(this::onDialogDone);
    }

    private void onDialogDone() {
        finishGuide();
    }

    public void showEggHuntDialog(Runnable onDismissed) {
        Map<String, String> props = new HashMap<>();
        props.put("action", "welcome");
        Analytics.logEvent("eggHunt", props);
        MainFragment mainFragment = ((StartupGuideController) getHost()).getMainFragment();
        MainActivity2 activity = (MainActivity2) getWindow();
        // The flag is set before the dialog is built, so the welcome counts as seen even if
        // showing it fails later.
        EggHuntOptions.INSTANCE.setWelcomeSeen(true);
        String title = Strings.get("Easter egg hunt");
        // The {0} placeholder is filled with "15".
        String description = Strings.format("Try to find {0} eggs we have hidden in YoWindow", "15");

        View layout = LayoutInflater.from(mainFragment.getContext()).inflate(R.layout.new_feature_dialog_layout, null);

        TextView titleView = layout.findViewById(R.id.title);
        titleView.setText(title);
        TextView descriptionView = layout.findViewById(R.id.description);
        descriptionView.setText(description);

        TextView captionView = layout.findViewById(R.id.caption);
        captionView.setVisibility(View.GONE);

        AlertDialog.Builder b = new AlertDialog.Builder(activity.getContext());

        // Cancelling through the back key also dismisses the dialog, which still runs the dismiss
        // listener below.
        b.setView(layout).setCancelable(true);

        // The dialog is created before the click handlers so their lambdas can capture it.
        Dialog dialog = b.create();

        Button dismissButton = layout.findViewById(R.id.button);
        dismissButton.setText(Strings.get("Start"));
        dismissButton.setOnClickListener((View v) -> {
            dialog.dismiss();
        });

        ImageView imageView = layout.findViewById(R.id.image);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(mainFragment.getResources(), R.drawable.egg_hunt_512, null));
        imageView.setOnClickListener((View v) -> {
            dialog.dismiss();
        });

        // Taps outside the dialog are ignored, so the guide only ends through the button, the
        // image or the back key.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnDismissListener((DialogInterface d) -> {
            // Callers may pass null when they need no callback.
            if (onDismissed != null) onDismissed.run();
        });

        dialog.show();
    }
}
