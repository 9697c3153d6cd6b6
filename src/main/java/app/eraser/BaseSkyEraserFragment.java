/*
 * Abstract base fragment for the sky eraser editor screens. It connects the activity-scoped
 * EraserViewModel to the fragment: progress events, messages, landscape updates and exit requests.
 * It shows either the activity's shared progress view or a fallback progress dialog, and gets
 * photo data from the host activity as a SkyEraserDataHolder. Saving runs as a chain:
 * saveLandscapeIfAllowed checks storage state and then asks for the runtime write permission or
 * for StorageController access. It may run a StorageTask to move landscapes out of the fallback
 * store and repoint the photo URI, then calls viewModel.save. A fading hint view is timed by
 * Handler posts tied to a timestamp, and callbacks set in onCreate or on unhide are detached
 * later.
 */
package app.eraser;

import storage.StorageController;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import util.Check;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import device.ToastDurations;
import app.landscape.MoveLandscapesToPermittedStorageTask;
import app.log.SkyLog;
import app.services.Services;
import app.services.StorageState;

import dataholder.SkyEraserDataHolder;

import landscape.photo2.PhotoData;

import java.util.Map;
import java.util.Objects;

import systemui.SystemUiHelper;

import viewmodel.EraserViewModel;

import rs.lib.mp.event.EventListener;

import task.StorageTask;

import access.ActivityResultHandler;
import access.PermissionType;
import access.StorageRequest;

import navigation.NavigationBackListener;

import i18n.Strings;

import message.Log2;

import yo.app.R;
import yo.lib.android.view.ProgressView;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.ui.view.TransientNotification;

public abstract class BaseSkyEraserFragment extends Fragment {
    /**
     * Set when the view model reports a landscape update, and read back through
     * isLandscapeUpdated.
     */
    private boolean landscapeUpdated;
    /**
     * The event payload is a Boolean telling whether progress should show. The instance is kept in
     * a field so the same listener can be removed in onHiddenChanged and onDestroy.
     */
    private EventListener eventListener = visible -> onProgressToggled((Boolean) visible);

    /**
     * Receives the outcome of checkPermission, either at once or later from
     * onRequestPermissionsResult.
     */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    // Hides the hint only if no newer hint was shown since it was posted.
    private class HintTimer implements Runnable {
        private long postTime;

        @Override
        public void run() {
            // Example: a hint shown at 1000 with a 3000 ms delay, then a second hint at 2500, sets
            // hintShownAt to 2500. The first timer fires at 4000, sees 1000 != 2500, and leaves
            // the second hint up. hideHint sets hintShownAt to 0, which disarms every pending
            // timer the same way.
            if (BaseSkyEraserFragment.this.hintShownAt == postTime && BaseSkyEraserFragment.this.hintView != null) {
                BaseSkyEraserFragment.this.hideHint();
            }
        }

        private HintTimer(long postTime) {
            this.postTime = postTime;
        }
    }

    /**
     * Only one pending runtime permission request is tracked. A later checkPermission that has to
     * prompt replaces it, and the earlier callback is then never called.
     */
    private class PermissionRequest {
        private PermissionCallback callback;
        private final String permission;
        private int requestCode;

        public PermissionRequest(int requestCode, PermissionCallback callback, String permission) {
            this.callback = callback;
            this.requestCode = requestCode;
            this.permission = permission;
        }
    }

    /**
     * Request code for the write-storage permission prompt; onRequestPermissionsResult matches it
     * against the tracked request.
     */
    private static final int PERMISSION_REQUEST_STORAGE_ID = 11;
    /**
     * Installed as the view model's exitListener, so an exit request from the view model starts a
     * save with onExit set.
     */
    private final Function0 exitAction = () -> onSaveRequested();
    protected final String tag;
    /**
     * Time in ms when the latest hint was shown, or 0 after hideHint; HintTimer compares against
     * it.
     */
    private long hintShownAt;
    /**
     * The hint currently shown, or null when none is up.
     */
    private View hintView;
    /**
     * Built on the same activityResultHandler that onActivityResult feeds, so storage access
     * results reach this controller's registered callbacks.
     */
    private final StorageController storageController;
    /**
     * Created in onCreate and used for hint timers and deferred photo callbacks; it is null before
     * onCreate.
     */
    private Handler handler;
    private boolean finishOnExit;
    private PermissionRequest permissionRequest;
    /**
     * Shared progress overlay taken from SkyEraserActivity in onAttach. When it is null,
     * showProgress falls back to a ProgressDialog.
     */
    private ProgressView progressView;
    private ProgressDialog progressDialog;
    /**
     * True only when onCreate found extra_restored in the saved state.
     */
    private boolean restored;
    private boolean saveOnExit;
    /**
     * Kept in fields, like landscapeListener, so onDestroy can check by identity whether the view
     * model still holds this fragment's callback.
     */
    private final Function1 messageListener = message -> onMessage((Log2) message);
    private ActivityResultHandler activityResultHandler;
    private EraserViewModel viewModel;
    private StorageTask storageTask;
    private Navigator navigator;
    private final Function1 landscapeListener = updated -> onLandscapeParamChanged((Boolean) updated);

    /**
     * Subclasses decide whether the photo request must also supply a URI; the value is passed
     * straight to the data holder.
     */
    public abstract boolean requiresPhotoDataUri();

    protected abstract String getTitle();

    /**
     * The tag prefixes this fragment's log lines. activityResultHandler must exist before
     * StorageController is built, because the controller is given it.
     */
    public BaseSkyEraserFragment(String tag) {
        this.tag = tag;
        this.activityResultHandler = new ActivityResultHandler(11);
        this.storageController = new StorageController(this, this.activityResultHandler);
    }

    protected String getLogTag() {
        return tag;
    }

    protected boolean isOverlayEnabled() {
        return false;
    }

    /**
     * Returns true, consuming back, while the progress overlay is visible. Otherwise it discards
     * unsaved edits if the view model is dirty and returns false so back proceeds.
     */
    public boolean onBackPressed() {
        if (isProgressViewVisible()) {
            return true;
        }
        if (this.viewModel.isDirty()) {
            this.viewModel.discard();
            return false;
        }
        return false;
    }

    /**
     * Progress is shown first. It is hidden in onPhotoDataLoaded once the data holder calls back
     * with the result.
     */
    public void requestPhotoData(int miniPreviewRotation) {
        SkyLog.info(this.tag, "requestPhotoData");
        showProgress();
        getDataHolder().request(miniPreviewRotation, requiresPhotoDataUri(), photoData -> onPhotoRequestFinished(photoData));
    }

    public final void requestDefaultPhotoData() {
        requestPhotoData(0);
    }

    /**
     * If landscape storage is already permitted, the save runs at once. Otherwise a result
     * callback is registered with StorageController and access is requested. The result goes to
     * onSaveResult, which may move landscapes before saving.
     */
    private void saveLandscape(boolean onExit) {
        if (Services.landscapeStorage.isPermitted()) {
            doSave(onExit);
            return;
        }
        this.storageController.resultCallbacks.register(result -> onSaveResult(onExit, (StorageController.Result) result));
        this.storageController.request(StorageRequest.SAVE_LANDSCAPE);
    }

    /**
     * Exit callback from the view model; it saves as an on-exit save.
     */
    private Unit onSaveRequested() {
        saveLandscape(true);
        return null;
    }

    private Unit onMessage(Log2 message) {
        showMessage(message);
        return null;
    }

    /**
     * Only a true update is acted on: it is recorded as param_landscape_updated in the host's
     * params, the flag is set, and onLandscapeUpdated runs.
     */
    private Unit onLandscapeParamChanged(Boolean updated) {
        if (updated) {
            getParamsHost().setBoolean("param_landscape_updated", true);
            setLandscapeUpdated(true);
            onLandscapeUpdated();
        }
        return null;
    }

    private void onProgressToggled(Boolean visible) {
        if (visible) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    /**
     * Progress callback of storageTask, driven while landscapes are being moved.
     */
    private Unit onProgressRequested(Boolean visible) {
        updateProgress(visible);

        return null;
    }

    protected boolean isSaveOnExit() {
        return this.saveOnExit;
    }

    protected boolean isFinishOnExit() {
        return this.finishOnExit;
    }

    protected SkyEraserActivity getSkyEraserActivity() {
        return (SkyEraserActivity) getActivity();
    }

    /**
     * Returns null when the hosting activity is not a ParamsHost.
     */
    public ParamsHost getParamsHost() {
        if (getActivity() instanceof ParamsHost) {
            return (ParamsHost) getActivity();
        }
        return null;
    }

    /**
     * Called from onCreate and each time the fragment is unhidden. The view model has one slot
     * each for message, landscape and exit callbacks, so the fragment that registered last owns
     * them.
     */
    protected void registerListeners() {
        this.viewModel.events.addListener(this.eventListener);
        EraserViewModel eraserViewModel = this.viewModel;
        eraserViewModel.messageListener = this.messageListener;
        eraserViewModel.landscapeListener = this.landscapeListener;
        eraserViewModel.exitListener = this.exitAction;
    }

    /**
     * A host that does not implement SkyEraserDataHolder fails with a ClassCastException naming
     * its class. A null activity casts to null and is returned as is.
     */
    public synchronized SkyEraserDataHolder getDataHolder() {
        try {
            return (SkyEraserDataHolder) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getName() + " must implement SkyEraserDataHolder");
        }
    }

    private void updateProgress(boolean visible) {
        if (visible) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    /**
     * Runs when the migration task finishes. It repoints the photo at its moved file before
     * saving, so the save uses the new location.
     */
    private Unit onMigrationDone(boolean onExit) {
        updatePhotoUri();
        doSave(onExit);
        return null;
    }

    private void onPhotoCheckRequested() {
        checkPhotoData();
    }

    private void onPhotoRequestFinished(PhotoData photoData) {
        SkyLog.info(this.tag, "onRequestFinished");
        onPhotoDataLoaded(photoData);
    }

    /**
     * Only an OK result counts as access granted; any other result ends without saving.
     */
    private void onSaveResult(boolean onExit, StorageController.Result result) {
        checkStorageAndSave(result == StorageController.Result.OK, onExit);
    }

    /**
     * A denial shows the rationale dialog, whose Retry button asks for the permission again.
     */
    private void onPermissionResult(boolean onExit, boolean granted) {
        if (!granted) {
            showStorageRationale(onExit);
            return;
        }
        doSave(onExit);
    }

    private void doSave(boolean onExit) {
        this.viewModel.save();
    }

    /**
     * Hides the view if present and also dismisses any dialog, so it can be called when neither is
     * showing.
     */
    protected void hideProgress() {
        SkyLog.info(this.tag, "hideProgress");
        View view = this.progressView;
        if (view != null) {
            hideProgressView();
        }
        dismissProgressDialog();
    }

    protected void onLandscapeUpdated() {
        hideProgress();
    }

    public boolean isRestored() {
        return this.restored;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to activityResultHandler, which routes it to the callbacks
        // StorageController registered.
        this.activityResultHandler.handle(requestCode, resultCode, data, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a SkyEraserActivity; any other host fails here with a
        // ClassCastException.
        this.progressView = ((SkyEraserActivity) requireActivity()).getProgressView();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        SkyLog.debug(this.tag, "onCreate: state=%s", bundle);
        // Scoped to the activity, so all editor fragments in it share one view model and its
        // state.
        this.viewModel = ViewModelProviders.of(requireActivity()).get(EraserViewModel.class);
        registerListeners();
        this.handler = new Handler();
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.saveOnExit = arguments.getBoolean("arg_save_on_exit", false);
            this.finishOnExit = arguments.getBoolean("arg_finish_on_exit", false);
        }
        // extra_restored is only written by onSaveInstanceState, so this is true only after
        // recreation from saved state.
        this.restored = bundle != null && bundle.getBoolean("extra_restored", false);
        this.storageTask = new StorageTask();
        this.storageTask.progressListener = visible -> onProgressRequested(visible);
    }

    @Override
    public void onDestroy() {
        SkyLog.debug(this.tag, "onDestroy");
        // The pending activity result handlers are dropped and any running storage task is
        // cancelled before the listeners are detached.
        this.activityResultHandler.clear();
        this.storageTask.cancel();
        this.storageTask = null;
        this.viewModel.events.removeListener(this.eventListener);
        // Each slot is cleared only if it still holds this fragment's callback, so a fragment that
        // registered later keeps its own.
        if (this.viewModel.messageListener == this.messageListener) this.viewModel.messageListener = null;
        if (this.viewModel.landscapeListener == this.landscapeListener) this.viewModel.landscapeListener = null;
        if (this.viewModel.exitListener == this.exitAction) this.viewModel.exitListener = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        SkyLog.debug(this.tag, "onDestroyView");
        recycleResources();
        hideProgress();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        SkyLog.debug(this.tag, "onHiddenChanged: hidden=%s", Boolean.valueOf(hidden));
        super.onHiddenChanged(hidden);
        if (hidden) {
            this.viewModel.events.removeListener(this.eventListener);
            return;
        }
        registerListeners();
        updateTitle();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result is delivered only if it matches the tracked request's permission and request
        // code, and the request is then cleared. A grant value of 0 is PERMISSION_GRANTED, and an
        // empty array, as from a dismissed prompt, counts as denied.
        if (this.permissionRequest != null) {
            if (!Check.contains(permissions, this.permissionRequest.permission)) {
                return;
            }
            if (this.permissionRequest.requestCode == requestCode) {
                boolean granted = grantResults.length > 0 && grantResults[0] == 0;
                this.permissionRequest.callback.onResult(granted);
                this.permissionRequest = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SkyLog.info(this.tag, "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        SkyLog.debug(this.tag, "onSaveInstanceState");
        super.onSaveInstanceState(bundle);
        // Marks the saved state so the next onCreate sets restored.
        bundle.putBoolean("extra_restored", true);
    }

    @Override
    public void onStart() {
        super.onStart();
        SkyLog.info(this.tag, "onStart");
        updateTitle();
    }

    @Override
    public void onStop() {
        SkyLog.info(this.tag, "onStop");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Missing data starts a request. Otherwise the check is posted to the handler, so
        // onPhotoDataLoaded runs after this lifecycle call, including any subclass setup that
        // follows super, has returned.
        boolean isPhotoDataMissing = isPhotoDataMissing();
        SkyLog.info(this.tag, "onViewCreated: requiresPhotoData=%b", Boolean.valueOf(isPhotoDataMissing));
        if (isPhotoDataMissing) {
            requestDefaultPhotoData();
        } else {
            this.handler.post(() -> onPhotoCheckRequested());
        }
        // setupToolbar reads getView(), which is non-null inside onViewCreated.
        SystemUiHelper.apply(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), isOverlayEnabled(), false);
        setupToolbar();
    }

    /**
     * Only fragments that enable overlay may toggle it later; for the rest this does nothing.
     */
    public void updateOverlay(boolean overlay) {
        if (isOverlayEnabled()) {
            SystemUiHelper.apply(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), overlay, false);
        }
    }

    protected void recycleResources() {
        SkyLog.debug(this.tag, "recycle");
    }

    /**
     * Null data, invalid data and data without a URI all count as missing.
     */
    protected boolean isPhotoDataMissing() {
        PhotoData photoData = getPhotoData();
        return photoData == null || photoData.isInvalid() || photoData.getUri() == null;
    }

    public void onPhotoDataLoaded(PhotoData photoData) {
        SkyLog.info(this.tag, "onPhotoDataLoaded");
        hideProgress();
    }

    protected PhotoData getPhotoData() {
        // Returns null when detached or hosted by another activity instead of throwing, unlike
        // getDataHolder.
        if (getActivity() == null || !(getActivity() instanceof SkyEraserDataHolder)) {
            return null;
        }
        return ((SkyEraserDataHolder) getActivity()).getPhotoData();
    }

    /**
     * If the data is gone by the time the posted check runs, nothing happens and any progress
     * stays as it was.
     */
    private void checkPhotoData() {
        PhotoData photoData = getPhotoData();
        if (photoData != null) {
            onPhotoDataLoaded(photoData);
        }
    }

    protected LandscapeInfo getLandscapeInfo() {
        // Throws NullPointerException when the photo has no landscape info.
        return Objects.requireNonNull(getPhotoData().landscapeInfo);
    }

    /**
     * When StorageState is enabled the save goes through saveLandscape. Otherwise
     * WRITE_EXTERNAL_STORAGE is asked for first, and onPermissionResult either saves or shows the
     * rationale.
     */
    protected void saveLandscapeIfAllowed(boolean onExit) {
        if (StorageState.isEnabled()) {
            saveLandscape(onExit);
            return;
        }
        requestStoragePermission(onExit);
    }

    private void requestStoragePermission(boolean onExit) {
        checkPermission(granted -> onPermissionResult(onExit, granted), Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_STORAGE_ID);
    }

    /**
     * A false permitted value ends the chain here without saving.
     */
    private void checkStorageAndSave(boolean permitted, boolean onExit) {
        if (permitted) {
            // Landscapes stored in the fallback location are moved before saving.
            if (MoveLandscapesToPermittedStorageTask.shouldMove(StorageState.fallbackStore.forPermission(PermissionType.STORAGE))) {
                // onComplete is set before start so completion triggers onMigrationDone with the
                // captured onExit.
                this.storageTask.onComplete = () -> onMigrationDone(onExit);

                this.storageTask.start();
                return;
            }
            doSave(onExit);
        }
    }

    /**
     * Only a landscape whose id appears in the task's file map gets a new URI. Any other landscape
     * keeps its current one.
     */
    private void updatePhotoUri() {
        PhotoData photoData = getPhotoData();
        Map fileMap = this.storageTask.getFileMap();
        String id = photoData.landscapeInfo.getId();
        if (fileMap.containsKey(id)) {
            Uri uri = ((MoveLandscapesToPermittedStorageTask.LandscapeFile) fileMap.get(id)).getTargetFile().uri();
            SkyLog.info(this.tag, "updatePhotoDataUriAfterMigration: setting document path to %s", uri.toString());
            photoData.setUri(uri);
        }
    }

    /**
     * A visibility of 0 is View.VISIBLE.
     */
    protected boolean isProgressViewVisible() {
        View view = this.progressView;
        return view != null && view.getVisibility() == 0;
    }

    protected EraserViewModel getViewModel() {
        return this.viewModel;
    }

    /**
     * Skipped when detached or when the activity has no support action bar.
     */
    protected void updateTitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(getTitle());
        }
    }

    /**
     * The layout must contain R.id.toolbar. It becomes the activity's action bar with an up arrow,
     * and its navigation click goes to NavigationBackListener.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new NavigationBackListener(getActivity()));
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setHasOptionsMenu(true);
    }

    private static void doNothing(DialogInterface dialog, int which) {
    }

    /**
     * The dialog cannot be cancelled; its OK button only closes it.
     */
    public static void showOutOfMemoryDialog(Activity activity) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setMessage(Strings.localize("Not enough memory.") + "\n" + Strings.localize("Editing is not available."));
        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialog, which) -> onOkClick(dialog, which));
        builder.show();
    }

    private void onRetryClick(boolean onExit, DialogInterface dialog, int which) {
        requestStoragePermission(onExit);
    }

    /**
     * Cancel does nothing. Retry asks for the storage permission again, so the cycle repeats until
     * the user grants it or cancels.
     */
    public void showStorageRationale(boolean onExit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = Strings.localize(Strings.localize("New landscape"));
        builder.setMessage(Strings.localize("YoWindow requires a permission to store the landscape before using it.")).setCancelable(true).setTitle(title).setNegativeButton(Strings.localize("Cancel"), (dialog, which) -> BaseSkyEraserFragment.doNothing(dialog, which)).setPositiveButton(Strings.localize("Retry"), (dialog, which) -> onRetryClick(onExit, dialog, which));
        builder.create().show();
    }

    private static void onOkClick(DialogInterface dialog, int which) {
    }

    /**
     * Below API 23 permissions are granted at install, so the callback fires at once with true, as
     * it does when checkSelfPermission returns 0 (granted). Otherwise the request is recorded and
     * the system prompt shown, and the answer arrives in onRequestPermissionsResult.
     */
    public void checkPermission(final PermissionCallback callback, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT < 23) {
            callback.onResult(true);
        } else if (getActivity().checkSelfPermission(permission) == 0) {
            callback.onResult(true);
        } else {
            this.permissionRequest = new PermissionRequest(requestCode, callback, permission);
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    private void showMessage(Log2 message) {
        // The message's duration is mapped to a Toast duration by ToastDurations.
        Toast.makeText(getActivity(), message.text, ToastDurations.toDuration(message.duration)).show();
    }

    protected void showHint(ViewGroup container, String message) {
        // A delay of -1 fails the delayMs > 0 test, so no auto-hide timer is posted.
        showTransientHint(container, message, false, -1);
    }

    protected void showHintTimed(ViewGroup container, String message, long delayMs) {
        showTransientHint(container, message, false, delayMs);
    }

    /**
     * Any current hint is hidden first, which also zeroes hintShownAt. A delayMs of 0 or less
     * leaves the new hint up until hideHint. highlighted picks showHighlighted or showPlain when
     * the fade-in starts.
     */
    protected void showTransientHint(ViewGroup container, String message, boolean highlighted, long delayMs) {
        TransientNotification transientNotification;
        SkyLog.debug(this.tag, "showHint: message=%s", message);
        if (this.hintView != null) {
            hideHint();
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The notification view is inflated once and reused afterwards.
        if (container.getChildCount() == 0) {
            // Inflated with attachToRoot false and then added, so the container gets exactly one
            // child, which later calls reuse.
            transientNotification = (TransientNotification) ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.view_transient_notification, container, false);
            container.addView(transientNotification);
        } else {
            transientNotification = (TransientNotification) container.getChildAt(0);
        }
        TextView textView = (TextView) transientNotification.findViewById(R.id.message);
        textView.setText(message);
        this.hintView = transientNotification;
        // A 500 ms linear fade-in; the view is set VISIBLE when it ends.
        Animation loadAnimation = AnimationUtils.loadAnimation(transientNotification.getContext(), R.anim.fade_in);
        loadAnimation.setDuration(500);
        TransientNotification view = transientNotification;
        loadAnimation.setInterpolator(new LinearInterpolator());
        loadAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                if (highlighted) {
                    view.showHighlighted();
                } else {
                    view.showPlain();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((View) view).setVisibility(View.VISIBLE);
            }
        });
        transientNotification.startAnimation(loadAnimation);
        // Example: with delayMs 3000, the posted HintTimer hides this hint after 3 s unless
        // another hint or hideHint has changed this stamp first.
        this.hintShownAt = System.currentTimeMillis();
        if (delayMs > 0) {
            this.handler.postDelayed(new HintTimer(this.hintShownAt), delayMs);
        }
    }

    /**
     * hintShownAt is zeroed first so pending timers do nothing. The view fades out over 500 ms and
     * ends INVISIBLE but stays in its container for reuse. hintView is cleared at once, so a new
     * hint can be shown while the old one fades.
     */
    protected void hideHint() {
        this.hintShownAt = 0;
        if (this.hintView != null) {
            SkyLog.debug(this.tag, "hideToast");
            View view = this.hintView;
            Animation loadAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
            loadAnimation.setDuration(500);
            loadAnimation.setInterpolator(new LinearInterpolator());
            loadAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.INVISIBLE);
                }
            });
            view.startAnimation(loadAnimation);
            this.hintView = null;
        }
    }

    /**
     * The shared progress view is preferred; the dialog is used only when the activity supplied
     * none.
     */
    protected void showProgress() {
        SkyLog.info(this.tag, "showProgress");
        View view = this.progressView;
        if (view != null) {
            showProgressView();
        } else {
            showProgressDialog();
        }
    }

    protected void showProgressDialog() {
        FragmentActivity activity = getActivity();
        // At most one dialog is kept at a time, so repeated calls while it shows are ignored. A
        // detached fragment shows nothing.
        if (activity != null && this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setMessage(Strings.localize("Please wait..."));
            this.progressDialog.setCancelable(false);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.show();
        }
    }

    protected void dismissProgressDialog() {
        ProgressDialog dialog = this.progressDialog;
        if (dialog != null) {
            // The field is cleared so the next showProgressDialog builds a fresh dialog.
            dialog.cancel();
            this.progressDialog = null;
        }
    }

    protected void showProgressView() {
        View view = this.progressView;
        if (view != null) {
            // The indeterminate bar and the localized waiting text are set each time it is shown.
            view.setVisibility(View.VISIBLE);
            ((ProgressBar) this.progressView.findViewById(R.id.progress_bar)).setIndeterminate(true);
            ((TextView) this.progressView.findViewById(R.id.progress_text)).setText(Strings.localize("Please wait..."));
        }
    }

    protected void hideProgressView() {
        View view = this.progressView;
        if (view != null) {
            // GONE, so the hidden overlay takes no layout space.
            view.setVisibility(View.GONE);
        }
    }

    protected void setLandscapeUpdated(boolean landscapeUpdated) {
        this.landscapeUpdated = landscapeUpdated;
    }

    public boolean isLandscapeUpdated() {
        return this.landscapeUpdated;
    }

    protected boolean isPortrait() {
        // Orientation value 1 is Configuration.ORIENTATION_PORTRAIT.
        return getResources().getConfiguration().orientation == 1;
    }

    public Handler getHandler() {
        return this.handler;
    }

    /** Moves the editor on from this screen. */
    protected Navigator getNavigator() {
        if (this.navigator == null) {
            // Built on first use with the current view model, which is only set in onCreate, so
            // this must be called after onCreate.
            this.navigator = new Navigator(this, this.viewModel);
        }
        return this.navigator;
    }

    /** Whether startPhotoDataLoad asks the editor for the photo (loaded if missing) first. */
    protected boolean shouldLoadPhotoData() {
        return true;
    }

    /** Gets the photo this screen shows ready, then calls onPhotoLoaded on the main thread. */
    protected void startPhotoDataLoad() {
        if (shouldLoadPhotoData()) {
            // Rotation 0 is used. The returned photo is not passed on; subclasses read it through
            // getPhotoData.
            getDataHolder().request(0, requiresPhotoDataUri(), photoData -> onPhotoLoaded());
        } else {
            // Posted so the callback still runs later through the handler, as it does on the
            // asynchronous path.
            this.handler.post(this::onPhotoLoaded);
        }
    }

    protected void onPhotoLoaded() {
    }

    /** Stores the screen's changes in the landscape as the editor leaves it for the next step. */
    public void onPreviewExit() {
    }

    /** The landscape is being saved: the edit is ending. */
    protected boolean isSaved() {
        return this.viewModel.isSaving();
    }

    /** Leaves the screen, saving the landscape (save) or going on with the edit. */
    protected void close(boolean save) {
        // save=true saves as an on-exit save through the permission and storage chain. Otherwise
        // the navigator completes the step without saving.
        if (save) {
            saveLandscapeIfAllowed(true);
        } else {
            getNavigator().complete();
        }
    }

    /** How the previews cut the sky out of the photo (see BitmapComposer.compose). */
    protected int getBlurStyle(LandscapeInfo info) {
        // Returns 1 when the landscape's default view needs outline blur, else 0.
        return info.getManifest().getDefaultView().isOutlineBlurRequired() ? 1 : 0;
    }
}
