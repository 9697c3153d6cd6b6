/*
 * Shows the landscape organizer: a vertical list of category rows, each holding a horizontal strip
 * or two-row grid of landscape thumbnails, plus rows for creating, random picks, banners and
 * stubs, and a footer. doCreateView builds the views, creates the view model and subscribes to its
 * signals and callbacks; onViewCreated then starts it. From there the view model's events come
 * back as row refreshes, scrolls, toolbar menus, dialogs, progress, toasts and activity launches
 * keyed by request code, while activity and permission results flow back into it. categoryViews,
 * keyed by category id, routes per-row updates to the bound inner lists.
 */
package yo.host.ui.landscape;

import permissions.PermissionHelper;
import permission.StorageFlow;

import ui.BaseFragment;

import kotlin.Unit;

import app.device.BundleMapUtils;
import app.device.BundleUtils;
import app.device.DeviceUtils;
import app.device.DimensionUtils;
import app.device.DrawableUtils;
import utils.PickerIntents;
import utils.ToastUtils;
import utils.WindowUtils;

import app.landscape.ui.BannerViewHolder;
import organizer.CategoryActionsListener;
import organizer.CreateLandscapeListener;
import app.landscape.ui.CreateLandscapeViewHolder;
import organizer.LandscapeItemListener;
import app.landscape.ui.LandscapeViewHolder;
import organizer.RandomCategoryListener;
import app.landscape.ui.RandomLandscapeViewHolder;

import landscapes.LandscapeExporter;
import app.debug.LandscapeOrganizerController;
import app.debug.ListItem;
import app.debug.OverflowMenuAdapter;
import app.debug.SurpriseDialogFactory;

import util.ListenerUtils;

import app.list.diff.ItemDiffCallback;

import app.bridge.BuildFlags;
import core.Logger;

import app.bridge.ErrorReporter;

import util.Check;
import display.DensityUtils;

import ui.ViewUtils;

import screen.ScreenArgs;

import settings.AppSettings;

import organizer.LandscapeOrganizerParams;

import access.MigrationRequest;
import permission.PermissionGrant;
import access.PermissionType;
import access.ResultDispatcher;

import storage.StoragePermissionRequester;

import views.ActionsCallback;
import views.BackClickListener;
import app.ui.controls.BaseViewHolder;
import app.ui.controls.ItemViewHolder;
import views.LandscapeActionsHelper;
import app.ui.controls.ModelViewHolder;
import views.StubLandscapeViewHolder;
import views.StubViewHolder;

import dialogs.ContentDialogBuilder;
import dialogs.CreateLandscapeDialog;
import dialogs.MenuDialogs;

import helpers.PhotoFiles;
import helpers.ShowcaseFactory;

import ads.AdsManager;
import ads.NativeBannerController;

import landscape.share.LandscapeShareController;
import share.OrganizerFooterAdapter;

import thumbnails.LandscapeIconLoader;
import landscape.thumbnail.LandscapeThumbnailLoader;
import landscape.thumbnail.ThumbnailLoader;

import menus.ItemSizeCalculator;
import menus.LandscapeMenuHelper;

import editor.LandscapeEditorIntents;

import images.BitmapTransform;

import i18n.Strings;

import results.ResultCodes;

import intents.ResultExtras;

import photo.PhotoEditorIntents;

import platform.AppFileProvider;
import platform.Permissions;

import status.PermissionResults;

import cleanup.LandscapeCleanup;

import browser.Browser;

import model.ActionButtonState;
import items.CategoryItem;
import model.CategoryState;
import model.CreateLandscapeEvent;
import model.CreateLandscapeState;
import model.ItemChangeEvent;
import model.LandscapeActionsState;
import items.LandscapeItem;
import organizer.LandscapeOrganizerViewModel;
import model.LandscapeSectionState;
import organizer.ScrollState;
import model.UnlockDialogState;

import events.ActionEvent;
import events.ActivityResult;
import events.DialogEvent;
import events.DialogMenuItem;
import events.LoadState;
import events.LoadingState;
import events.PermissionRequest;
import events.ToastMessage;
import events.ViewState;

import rs.lib.mp.pixi.FloatPoint;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

import yo.app.R;
import yo.host.ui.landscape.view.CategoryActionsView;
import yo.lib.android.view.ProgressView;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem;
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LandscapeOrganizerFragment extends BaseFragment {
    static {
        // Lets AppCompat load vector drawables referenced from resources on older platforms; the
        // static block runs once when the class loads, before any instance inflates a layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * One pool for every category row's inner list (set in CategoryViewHolder), so landscape item
     * views that leave one row can be reused by another instead of being inflated again.
     */
    private final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /**
     * Outer adapter: categoryAdapter first, then the footer adapter, in the order doCreateView
     * adds them.
     */
    private ConcatAdapter concatAdapter;
    private CategoryAdapter categoryAdapter;
    private ThumbnailLoader thumbnailLoader;
    private LandscapeIconLoader iconLoader;
    private LandscapeOrganizerViewModel viewModel;
    private View actionBarView = null;
    /**
     * Square thumbnail edge in pixels, computed once per view in doCreateView; it sizes
     * thumbnails, item widths, the toolbar icon and the scroll offsets.
     */
    private int itemSize;
    /**
     * Category id to the inner RecyclerView that showed it, written in
     * CategoryViewHolder.bindItem. Thumbnail, item, category-state and scroll updates find their
     * row here, and a missing entry means the row has not been bound, so the update is skipped.
     * Entries are removed only when a category is removed.
     */
    private final Map categoryViews = new HashMap<>();
    private Drawable keyDrawable;
    private NativeBannerController adsController;
    /**
     * Forwards the edit, done, add and restore buttons of editable category headers to the view
     * model; built in the constructor and handed to every CategoryActionsView in bindItem.
     */
    private final CategoryActionsListener actionsListener;
    /**
     * Set true once a scroll to the selected item has been done or judged unneeded; while true,
     * bindItem does not replay the stored scrollState for a newly bound row.
     */
    private boolean scrollPending;
    private LandscapeShareController shareController;
    private StorageFlow permissionFlow;
    private View contentSection;
    private Toolbar toolbar;
    private LandscapeActionsHelper actionHelper;
    private PermissionHelper permissionHelper;
    /**
     * Where the camera writes its picture: created in openCamera, kept across recreation under
     * extra_photo_file_uri, and cleared once a successful camera result has been passed on.
     */
    private Uri photoUri;
    private Drawable moreDrawable;
    /**
     * Created by startStorageMigration; once set, onActivityResult lets it claim results first,
     * and a claimed result goes nowhere else.
     */
    private ResultDispatcher resultHandler;
    private LandscapeItemListener landscapeItemListener;
    private helpers.ShowcaseTip showcaseView;
    /**
     * True from opening the landscape card until the next onResume or hide; while true, onStart
     * skips the banner refresh and onStop leaves the ads running.
     */
    private boolean cardLaunched;
    /**
     * Last scroll request, kept so that a category row bound later can still scroll to its item
     * from bindItem.
     */
    private ScrollState scrollState;
    /**
     * Dispatched with null before each view-model action event is handled.
     */
    public Signal actionSignal = new Signal();
    /**
     * Dispatched with null on every activity result, before any other handling.
     */
    public Signal activityResultSignal = new Signal();
    /** The fragment attached to and detached from its host; ready once its view and view model are set up. */
    public final Signal<Object> attachedEvent = new Signal<>();
    public final Signal<Object> detachedEvent = new Signal<>();
    public final Signal<Fragment> onReady = new Signal<>();
    /** Told before an activity opens over the organizer and after it closes (the host pauses its window meanwhile). */
    public final List<kotlin.jvm.functions.Function1<Object, Unit>> beforeActivityOpen = new ArrayList<>();
    /**
     * Called with the result intent, which may be null, at the start of every onActivityResult.
     */
    public final List<kotlin.jvm.functions.Function1<Object, Unit>> afterActivityClosed = new ArrayList<>();
    private AlertDialog alertDialog;
    private ProgressView progressView;
    private final RandomCategoryListener randomListener;
    private final CreateLandscapeListener createListener;
    private RecyclerView categoriesList;
    private View rootView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Edit buttons handed over by CategoryActionsView listeners; onResume enables each and empties
     * the list, and onDestroyView empties it too.
     */
    private List viewsToEnable;
    /**
     * Banner row holders keyed by the adapter position they were last bound at.
     */
    private SparseArray holders;
    /**
     * Asks for storage access again when onStoragePermissionResult finds it still missing; its
     * callbacks are set in onViewCreated and cleared in onDestroyView.
     */
    private StoragePermissionRequester storageRequester;

    /**
     * Rebinds the create-landscape row whenever its state changes, first scrolling it into view
     * when the state asks for that. A null state, an unloaded category list or an absent row is
     * ignored. It is removed from the view model only in doDestroy, so it stays subscribed across
     * view recreation.
     */
    private EventListener createLandscapeStateListener = new EventListener() {
        public void onStateChanged(CreateLandscapeState state) {
            if (state == null) {
                return;
            }
            List list = (List) viewModel.getCategories().getValue();
            if (list == null) {
                return;
            }
            int index = ListenerUtils.indexOf(list, new ListenerUtils.Matcher() {
                @Override
                protected boolean matches() {
                    return "create_landscape".equals(((CategoryItem) item).id);
                }
            });
            if (index < 0) {
                return;
            }
            if (state.scrollIntoView) {
                // Puts the row's top itemSize pixels below the top of the categories list; with an
                // itemSize of 300 the row starts 300 px down.
                linearLayoutManager.scrollToPositionWithOffset(index, itemSize);
            }
            categoryAdapter.notifyItemChanged(index);
        }

        @Override
        public void onEvent(Object value) {
            onStateChanged((CreateLandscapeState) value);
        }
    };

    /**
     * Builds the listeners that row and item holders get; all forward to viewModel, which exists
     * only from doCreateView until doDestroy, so they must not fire outside that span.
     */
    public LandscapeOrganizerFragment() {
        this.viewsToEnable = new ArrayList<>();
        this.holders = new SparseArray<>();
        this.actionsListener = new CategoryActionsListener() {
            @Override
            public void onEditClick() {
                viewModel.onCategoryEdit();
            }

            @Override
            public void onDoneClick() {
                viewModel.onCategoryEditDone();
            }

            @Override
            public void onAdd() {
                viewModel.onCategoryAdd();
            }

            @Override
            public void onRestore() {
                viewModel.onCategoryRestore();
            }
        };
        this.randomListener = new RandomCategoryListener() {
            @Override
            public void onRandomItemClick(int postIndex, LandscapeItem item) {
                viewModel.selectItem(postIndex, item);
            }
        };
        this.createListener = new CreateLandscapeListener() {
            // Runs when the tip is dismissed; viewModel may already be null after doDestroy.
            // Clearing showcaseView lets a later showShowcase create a new tip.
            private Unit onShowcaseDismissed() {
                if (viewModel != null) {
                    viewModel.onShowcaseDismissed();
                }
                showcaseView = null;
                return null;
            }

            @Override
            public void showShowcase(View view) {
                // Only one tip at a time: a request while one is shown is ignored.
                if (showcaseView != null) {
                    return;
                }
                showcaseView = ShowcaseFactory.create(requireActivity(), view, () -> onShowcaseDismissed());
                showcaseView.show(requireActivity());
            }

            @Override
            public void onPrimaryAction() {
                viewModel.onCreatePrimaryAction();
            }

            @Override
            public void hideShowcase() {
                if (showcaseView != null) {
                    showcaseView.hide();
                }
            }

            @Override
            public CreateLandscapeState getState() {
                return viewModel.getCreateLandscapeState().getValue();
            }

            @Override
            public void onSecondaryAction() {
                viewModel.onCreateSecondaryAction();
            }

            @Override
            public void onTertiaryAction() {
                viewModel.onCreateTertiaryAction();
            }
        };
        this.storageRequester = new StoragePermissionRequester();
        this.setUiStageTag("LandscapeOrganizerFragment");
    }

    /**
     * Pads the toolbar spacer and the categories container at the top by the combined system-bar
     * and cutout inset, and gives the spacer the brand colour; the insets are returned as
     * received. Example: a 63 px status bar gives both views a top padding of 63 px while their
     * other paddings stay.
     */
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets padding = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        View spacing = requireView().findViewById(R.id.toolbar_top_spacing);
        spacing.setPadding(spacing.getPaddingLeft(), padding.top, spacing.getPaddingRight(), spacing.getPaddingBottom());
        spacing.setBackgroundColor(ContextCompat.getColor(this.requireContext(), R.color.yobrand));
        View container = requireView().findViewById(R.id.landscape_categories_fragment);
        container.setPadding(container.getPaddingLeft(), padding.top, container.getPaddingRight(), container.getPaddingBottom());
        return insets;
    }

    /**
     * Static bridge used by the messageSignal subscription in doCreateView.
     */
    private static void forwardMessage(LandscapeOrganizerFragment fragment, String message) {
        fragment.handleMessage(message);
    }

    /** A message from the view model, shown as a short toast. */
    private void handleMessage(String message) {
        // The message is a string key translated with Strings.get; a null message or a detached
        // fragment shows nothing.
        if (message == null || getActivity() == null) {
            return;
        }
        Toast.makeText(requireActivity(), Strings.get(message), Toast.LENGTH_SHORT).show();
    }

    private boolean handleMenuItem(MenuItem item) {
        return onLandscapeMenuItemSelected(item);
    }

    /**
     * Share intents go out with request code 17, the same as the export intent; onActivityResult
     * has no case for it, so such results reach the view model only through handleActivityResult.
     */
    private Unit startIntentForResult(Intent intent) {
        startActivityForResult(intent, 17);
        return null;
    }

    /**
     * Maps an action event's request code to a launch and reuses that code for
     * startActivityForResult, so onActivityResult can route the result back by the same number.
     * Codes not listed launch nothing. onActionEventHandled runs afterwards in every case, even
     * when the launch gave up early, as when openCamera finds no camera app.
     */
    private void handleActivityAction(ActionEvent actionEvent) {
        switch (actionEvent.requestCode) {
            case 6: {
                this.openLandscapeEditor(actionEvent);
                break;
            }
            case 7: {
                this.openLandscapeGallery(actionEvent);
                break;
            }
            case 9: {
                this.openPhotoEditor(actionEvent);
                break;
            }
            case 2: {
                this.openCamera(actionEvent);
                break;
            }
            case 16: {
                this.openLandscapeCard(actionEvent);
                break;
            }
            case 3: {
                this.startEditorIntent(actionEvent.requestCode);
                break;
            }
            case 4: {
                this.startPrimarySettings(actionEvent);
                break;
            }
            // These three codes all open the document picker; the result returns under the same
            // code, which onActivityResult's switch does not list, so it reaches the view model
            // through handleActivityResult only.
            case 12:
            case 13:
            case 11: {
                this.startSecondarySettings(actionEvent.requestCode);
                break;
            }
            case 10: {
                // The event's uri is opened in a browser; no result comes back for this code.
                Browser.open(requireActivity(), Uri.parse(actionEvent.uri));
                break;
            }
        }
        viewModel.onActionEventHandled(actionEvent);
    }

    /**
     * Always a non-centered scroll.
     */
    private Unit scrollToCategoryAt(Integer category) {
        scrollToCategory(category, false);
        return null;
    }

    private Unit showDialogEvent(DialogEvent event) {
        showConfirmDialog(event);
        return null;
    }

    /**
     * A button click closes the dialog by itself, so nothing more is done.
     */
    private static void hideDialogHandler(DialogInterface dialog, int which) {
    }

    /**
     * Runs when the storage requester reports a grant, so the view model can reload.
     */
    private Unit refreshLandscapes() {
        viewModel.onStorageReady();
        return null;
    }

    private void stopAds() {
        adsController.stopAll();
    }

    /**
     * Maps the share controller's loading flag to the progress view.
     */
    private Unit showLoadingFromBoolean(Boolean value) {
        showProgress(new LoadingState(value.booleanValue()));
        return null;
    }

    /**
     * Dismiss callback of the progress dialog; forgetting it keeps updateDialog from dismissing a
     * dialog that is already gone.
     */
    private void clearAlertDialog(Object o) {
        alertDialog = null;
    }

    private void onCreateLandscapeRequested(CreateLandscapeEvent event) {
        Objects.requireNonNull(event);
        showCreateLandscapeDialog(event.dialog);
    }

    /**
     * Maps the storage requester's progress flag through LoadingState.Companion.of.
     */
    private Unit showLoadingDefault(Boolean value) {
        showProgress(LoadingState.Companion.of(value));
        return null;
    }

    /**
     * A loaded thumbnail rebinds only its own item: the event's category id finds the inner list
     * and its index gives the position. If the row is not bound, the event is logged and dropped.
     */
    private void onThumbnailReady(LandscapeThumbnailLoader.ThumbnailReadyEvent e) {
        int index = e.index;
        LandscapeItem item = e.viewItem;
        RecyclerView list = (RecyclerView) categoryViews.get(item.categoryId);
        if (list == null) {
            Logger.infoFormat("LandscapeOrganizerFragment", "onThumbnailReady: list NOT found for %s", item.categoryId);
            return;
        }
        list.getAdapter().notifyItemChanged(index);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        viewModel.handleConfigurationChange();
    }

    private void onLandscapeStateChanged(LandscapeActionsState state) {
        actionHelper.update(state);
    }

    /**
     * The picked index goes to the view model's onMenuDialogItemSelected; the event must carry
     * items or requireNonNull throws.
     */
    private void showMenuDialog(DialogEvent event) {
        DialogMenuItem[] items = event.items;
        Objects.requireNonNull(items);
        MenuDialogs.create(requireActivity(), items, choice -> applySurpriseChoice(choice)).show();
    }

    /**
     * cardLaunched is set before the launch so that onStop, which follows while the card is on
     * top, keeps the ads running. Large screens get the dialog-styled activity; the event's args
     * travel as extras, and the result is read in the code 16 case of onActivityResult.
     */
    private void openLandscapeCard(ActionEvent event) {
        cardLaunched = true;
        // The card screens are opened by name: they come into the build with the card fragment.
        Intent intent = !AppSettings.Companion.isLargeScreen() ?
                new Intent().setClassName(requireContext(), "yo.host.ui.landscape.card.LandscapeCardActivity")
                : new Intent().setClassName(requireContext(), "yo.host.ui.landscape.card.LandscapeCardDialogActivity");
        intent.putExtras(BundleMapUtils.mapToBundle(event.args.toMap()));
        startActivityForResult(intent, event.requestCode);
    }

    private void notifyCategoryChanged(Integer index) {
        categoriesList.getAdapter().notifyItemChanged(index.intValue());
    }

    private static void onDialogNoClicked(DialogInterface dialog, int which) {
    }

    private Unit refreshCategories() {
        refreshCategories2();
        return null;
    }

    /**
     * Scrolls a category's inner list so its landscape is in view. Items 0 and 1 never scroll;
     * later ones scroll only when they lie beyond the number of items the screen width holds. In
     * category 0, when the native row uses a grid, the column (two items per column) is tested
     * instead. Example: index 5 in a grid is column 2, which counts as visible when three items
     * fit, so nothing scrolls.
     */
    private void scrollToItem(int categoryIndex, int landscapeIndex) {
        boolean needScrollInCategory;
        Logger.infoFormat("LandscapeOrganizerFragment", "scrollToItem: %d -> %d", categoryIndex, landscapeIndex);
        if (this.getActivity() == null) {
            return;
        }
        needScrollInCategory = landscapeIndex >= 2 && !isItemFullyVisible(landscapeIndex);
        if (categoryIndex == 0) {
            boolean needScrollInCategories;
            RecyclerView view = (RecyclerView) categoryViews.get("native");
            if (view != null) {
                if (view.getLayoutManager() instanceof GridLayoutManager) {
                    // two rows per column in the grid
                    int columnIndex = landscapeIndex / 2;
                    needScrollInCategories = columnIndex >= 2 && !isItemFullyVisible(columnIndex);
                } else {
                    needScrollInCategories = needScrollInCategory;
                }
            } else {
                needScrollInCategories = needScrollInCategory;
            }
            needScrollInCategory = needScrollInCategories;
        }
        // A scroll judged unneeded still marks the request as handled, so bindItem will not replay
        // it.
        if (!needScrollInCategory) {
            scrollPending = true;
            Logger.info("LandscapeOrganizerFragment", "scrollToItem: scroll NOT needed");
            return;
        }
        final CategoryItem category = (CategoryItem) ((List) viewModel.getCategories().getValue()).get(categoryIndex);
        RecyclerView list = (RecyclerView) categoryViews.get(category.id);
        // The row is not bound yet; scrollPending stays as it was, so bindItem can replay the
        // stored scrollState when the row appears.
        if (list == null) {
            Logger.info("LandscapeOrganizerFragment", "scrollToItem: category NOT loaded yet");
            return;
        }
        Logger.infoFormat("LandscapeOrganizerFragment", "scrollToItem: category=%s", list.getTag());
        // The last item is only brought into view; others are placed half an item from the start
        // edge, for example 150 px with an itemSize of 300.
        if (landscapeIndex == list.getAdapter().getItemCount() - 1) {
            list.scrollToPosition(landscapeIndex);
        } else {
            float offset = (float) this.itemSize;
            scrollPending = true;
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(landscapeIndex, Math.round(offset / 2.0f));
        }
    }

    private static void onDialogCancelled(DialogInterface dialog) {
    }

    /**
     * Posted from onCategoryStateChanged once the updated row's index is known.
     */
    private void scrollToItemAfterState(int pos, CategoryState state) {
        scrollToItem(pos, state.selectedIndex);
    }

    private Unit handlePermissionRequest(PermissionRequest request) {
        showPermissionDialog(request);
        return null;
    }

    /**
     * A null bitmap leaves the previous image in place.
     */
    private static void setBitmapOrIgnore(ImageView iv, Bitmap bitmap) {
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        }
    }

    /**
     * A null error message becomes the translated Error text, shown as a short toast.
     */
    private Unit showErrorToast(String message) {
        toastResult(new ToastMessage(message == null ? Strings.get("Error") : message, false));
        return null;
    }

    /**
     * The dialog reports the position picked, which indexes the manifest's surprise children to
     * get the landscape id.
     */
    private Unit selectSurpriseItem(List list, Integer category) {
        String landscapeId = ((LandscapeSurpriseMenuItem) list.get(category)).id;
        viewModel.onSurpriseItemSelected(landscapeId);
        return null;
    }

    /**
     * Forwards the menu dialog's chosen index.
     */
    private Unit applySurpriseChoice(Integer category) {
        viewModel.onMenuDialogItemSelected(category);
        return null;
    }

    private static void setBitmapIfNotNull(ImageView view, Bitmap image) {
        if (image != null) {
            view.setImageBitmap(image);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachedEvent.dispatch(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detachedEvent.dispatch(this);
    }

    /**
     * Every launch from this fragment passes here, including startPhotoEditorForResult and the
     * settings dialogs, so beforeActivityOpen listeners see each intent first; iterating a copy
     * lets a listener remove itself while being called.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        for (kotlin.jvm.functions.Function1<Object, Unit> listener : new ArrayList<>(beforeActivityOpen)) {
            listener.invoke(intent);
        }
        super.startActivityForResult(intent, requestCode);
    }

    /** True when the organizer took the back press itself (it left a mode); false lets the host close it. */
    public boolean isBackHandled() {
        // After doDestroy the view model is gone, so false is returned and the host handles the
        // press.
        return viewModel != null && viewModel.handleBackPressed();
    }

    /**
     * Order matters: closing listeners and activityResultSignal run first, then resultHandler may
     * claim the result and stop here. Otherwise the view model receives every result, cancelled
     * ones included, with extras read in; only results that were not cancelled get the
     * code-specific handling below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        ScreenArgs screenArgs;
        ActivityResult activityResult;
        for (kotlin.jvm.functions.Function1<Object, Unit> listener : new ArrayList<>(afterActivityClosed)) {
            listener.invoke(intent);
        }
        activityResultSignal.dispatch(null);
        if (resultHandler != null && resultHandler.handleResult(requestCode, resultCode, intent, null)) {
            return;
        }
        activityResult = new ActivityResult(requestCode, ResultCodes.fromInt(resultCode));
        ResultExtras.readInto(activityResult, intent);
        viewModel.handleActivityResult(activityResult);
        // 0 is Activity.RESULT_CANCELED; the view model has already seen the result above.
        if (resultCode == 0) {
            return;
        }
        switch (requestCode) {
            // Picker, gallery and photo-editor results are parsed the same way and told apart by
            // the code.
            case 4:
            case 7:
            case 9:
                viewModel.onPhotoPicked(requestCode, PhotoEditorIntents.parseResult(intent));
                break;
            // The camera writes into photoUri, so the intent is not read. With no uri, nothing is
            // passed on; it is cleared after use so a later result cannot repeat it.
            case 2: {
                if (photoUri == null) {
                    return;
                }
                viewModel.onPhotoTaken(photoUri.toString());
                photoUri = null;
                break;
            }
            // The card result is sent a second time as its own ActivityResult carrying the
            // returned data uri and the extras as args; intent is expected to be non-null here.
            case 16: {
                activityResult = new ActivityResult(requestCode, ResultCodes.fromInt(resultCode));
                if (intent.getData() != null) {
                    activityResult.data = intent.getData().toString();
                }
                screenArgs = new ScreenArgs(BundleUtils.toMap(intent.getExtras()));
                activityResult.setArgs(screenArgs);
                viewModel.onLandscapeCardResult(activityResult);
            }
        }
    }

    /**
     * Creates the helpers that doCreateView and the row holders use: the actions helper, the
     * native banner controller and the share controller. The arguments bundle must be present;
     * personalised ads default to on when the flag is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionHelper = new LandscapeActionsHelper((AppCompatActivity) requireActivity());
        boolean usePersonalizedAds = this.getArguments().getBoolean("enable_personalized_ads", true);
        adsController = new NativeBannerController(usePersonalizedAds);
        adsController.setPlacement("landscapes");
        adsController.setTestMode(BuildFlags.test);
        shareController = new LandscapeShareController(requireActivity());
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // For transit 8194 the default animation is swapped for a 10 ms fade-out whose end stops
        // the ads; any other transit keeps the default, which may be null.
        if (transit == 8194) {
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            animation.setDuration(10L);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    stopAds();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return animation;
    }

    /**
     * Rebuilds the toolbar title, icon and buttons from the current section, like
     * onCurrentLandscapeSectionChanged but capped at three items and without click listeners.
     * Without the custom action bar view, nothing beyond hiding the default title is done.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int size;
        LandscapeActionsState landscapeState;
        LandscapeItem landscapeItem;
        menu.clear();
        AppCompatActivity act = (AppCompatActivity) requireActivity();
        ActionBar ab = act.getSupportActionBar();
        Objects.requireNonNull(ab);
        ab.setDisplayShowTitleEnabled(false);
        if (actionBarView == null) {
            return;
        }
        TextView tv = (TextView) actionBarView.findViewById(R.id.text);
        ImageView iv = (ImageView) actionBarView.findViewById(R.id.image);
        if (!viewModel.sectionVisible.getValue()) {
            tv.setText(Strings.get("Landscapes"));
            return;
        }
        LandscapeSectionState section = viewModel.currentSection.getValue();
        if (section == null) {
            tv.setText(Strings.get("Landscapes"));
            ViewUtils.setVisible(iv, false);
            return;
        }
        landscapeState = section.getActionsState();
        if (landscapeState.isVisible) {
            FragmentActivity activity = requireActivity();
            List buttons = landscapeState.buttons.getItems();
            size = buttons.size();
            for (int i = 0; i < size; i++) {
                // At most three items: with five buttons only the first three are added.
                if (menu.size() >= 3) {
                    break;
                }
                ActionButtonState buttonState = (ActionButtonState) buttons.get(i);
                if (buttonState.isIcon) {
                    LandscapeMenuHelper.Companion.addIconItem(activity, menu, landscapeState, buttonState.id);
                } else {
                    LandscapeMenuHelper.Companion.addTextItem(activity, menu, landscapeState, buttonState.id);
                }
            }
            landscapeItem = section.getSelectedItem();
            if (landscapeItem != null) {
                if (landscapeItem.getHasName()) {
                    tv.setText(landscapeItem.name);
                } else {
                    tv.setText(Strings.get("Landscape"));
                }
                // The icon loads asynchronously; the listener sets it only when a bitmap arrives.
                iconLoader.onBitmapReady.add(bitmap -> setBitmapIfNotNull(iv, bitmap));
                ViewUtils.setDisplayed(iv, true);
                iconLoader.load(landscapeItem);
            } else {
                tv.setText(Strings.get("Landscape"));
            }
            LandscapeMenuHelper.Companion.applyStyle(menu);
            resetToolbarBackground();
        }
    }

    /**
     * The view model is told first, then view-bound resources go: the toolbar stops being the
     * action bar, the thumbnail loader is disposed and the signals that reach into views are
     * emptied, since the view model outlives this view. Callbacks set by assignment in
     * doCreateView are replaced when the next view is made, and the create-state listener stays
     * until doDestroy.
     */
    @Override
    public void onDestroyView() {
        viewModel.onScreenViewDestroyed();
        ((AppCompatActivity) requireActivity()).setSupportActionBar(null);
        if (thumbnailLoader != null) {
            thumbnailLoader.dispose(false);
            thumbnailLoader.startDisposeTimer();
            thumbnailLoader = null;
        }
        viewsToEnable.clear();
        viewModel.itemChanged.clear();
        viewModel.getLandscapeActions().clear();
        viewModel.currentSection.clear();
        viewModel.createLandscapeRequest.clear();
        viewModel.menuDialog.clear();
        viewModel.storageSettingsRequest.clear();
        viewModel.messageSignal.clear();
        shareController.release();
        adsController.dispose();
        storageRequester.clear();
        super.onDestroyView();
    }

    /**
     * viewModel is null before creation and after doDestroy, so changes then are ignored. Hiding
     * resets cardLaunched; showing rebuilds the toolbar menu and rebinds the banner rows before
     * the view model is told.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.infoFormat("LandscapeOrganizerFragment", "onHiddenChanged: %s", hidden);
        if (viewModel == null) {
            return;
        }
        if (hidden) {
            cardLaunched = false;
            viewModel.onScreenHidden();
            return;
        }
        toolbar.invalidateMenu();
        refreshBanners();
        viewModel.onScreenShown();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * A result is handled only for a code the helper is waiting on or has registered (123 and 124
     * in doCreateView); any other is reported as an error and dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            if (!permissionHelper.isRequestPending(requestCode) && !permissionHelper.isRegistered(requestCode)) {
                String message = "Unexpetcted permission result for RC=" + requestCode;
                Check.isTrue(permissionHelper.isRequestPending(requestCode), message);
                ErrorReporter.Companion.submit(new Exception(message));
                return;
            }
            permissionHelper.handleResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returning to this screen ends any card launch and enables the collected edit buttons again.
     */
    @Override
    public void onResume() {
        super.onResume();
        cardLaunched = false;
        viewModel.onScreenResumed();
        for (int i = 0; i < viewsToEnable.size(); i++) {
            ((View) viewsToEnable.get(i)).setEnabled(true);
        }
        viewsToEnable.clear();
    }

    /**
     * No uri gives an error toast. With no app to take pictures, it returns quietly and leaves
     * photoUri set. The extra named output tells the camera app where to write, so the result
     * intent carries no image.
     */
    private void openCamera(ActionEvent event) {
        photoUri = PhotoFiles.createPhotoUri(requireContext());
        if (photoUri == null) {
            Toast.makeText(requireActivity(), Strings.get("Error"), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (intent.resolveActivity(requireActivity().getPackageManager()) == null) {
            return;
        }
        intent.putExtra("output", photoUri);
        startActivityForResult(intent, event.requestCode);
    }

    /**
     * The view model writes its state into ScreenArgs, stored as plain bundle entries;
     * onViewCreated turns them back into restoredArgs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        ScreenArgs args = new ScreenArgs();
        viewModel.saveState(args);
        outState.putAll(BundleMapUtils.mapToBundle(args.toMap()));
        if (photoUri != null) {
            outState.putParcelable("extra_photo_file_uri", photoUri);
        }
    }

    /**
     * While the card is open, the banners are not refreshed on return.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (cardLaunched) {
            return;
        }
        refreshBanners();
    }

    /**
     * Ads keep running while the card is on top.
     */
    @Override
    public void onStop() {
        if (!cardLaunched) {
            stopAds();
        }
        super.onStop();
    }

    /**
     * A visible event opens the progress dialog; a hidden one dismisses any open one. A null event
     * changes nothing.
     */
    private void updateDialog(final DialogEvent e) {
        if (e == null) {
            return;
        }
        if (e.isVisible) {
            showProgressDialog(e);
            return;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    /**
     * Retry asks for the permission again through showPermissionDialog; Cancel only closes the
     * dialog.
     */
    private void showRetryDialog(PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        String title = Strings.get(Strings.get("Landscapes"));
        builder.setMessage(Strings.get(request.message)).setCancelable(true).setTitle(title)
                .setNegativeButton(Strings.get("Cancel"), (dialog, which) -> hideRetryHandler(dialog, which))
                .setPositiveButton(Strings.get("Retry"), (dialog, which) -> onRetryClicked(request, dialog, which));
        builder.create().show();
    }

    /**
     * Needs doCreateView to have made the view model and toolbar. Fragment arguments become the
     * organizer params, and on recreation the saved state becomes restoredArgs (null on first
     * creation). photoUri is recovered so a pending camera result still finds its file. onReady
     * fires last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (WindowUtils.isEdgeToEdge(this.requireContext())) {
            ViewCompat.setOnApplyWindowInsetsListener(view, (insetsView, insets) -> applyWindowInsets(insetsView, insets));
        }
        // Storage grants reload landscapes; the requester's progress flag drives the progress
        // view.
        storageRequester.onGranted = () -> refreshLandscapes();
        storageRequester.onProgress = loading -> showLoadingDefault(loading);
        ScreenArgs args = new ScreenArgs(BundleUtils.toMap(requireArguments()));
        LandscapeOrganizerParams params = LandscapeOrganizerController.Companion.toLandscapeParams(args);
        ScreenArgs restoredArgs = savedInstanceState == null ? null : new ScreenArgs(BundleUtils.toMap(savedInstanceState));

        viewModel.start(params, restoredArgs);
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_photo_file_uri")) {
            photoUri = (Uri) savedInstanceState.getParcelable("extra_photo_file_uri");
        }
        toolbar.invalidateMenu();
        onReady.dispatch(this);
    }

    /**
     * Unlike isBackHandled, this expects the view model to exist.
     */
    @Override
    public boolean onBackPressed() {
        Logger.info("LandscapeOrganizerFragment", "doBackPressed");
        return viewModel.handleBackPressed();
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.landscape_organizer_fragment_layout, container, false);
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The custom title view is added to the toolbar; its icon stays hidden until a landscape
        // section is shown.
        toolbar.setNavigationOnClickListener(new BackClickListener(activity));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_v);
        actionBarView = getLayoutInflater().inflate(R.layout.landscape_organizer_actionbar, container, false);
        TextView actionbarTitle = actionBarView.findViewById(R.id.text);
        actionbarTitle.setText(Strings.get("Landscapes"));
        ImageView actionbarImage = actionBarView.findViewById(R.id.image);
        ViewUtils.setDisplayed(actionbarImage, false);
        toolbar.addView(actionBarView);
        ((Button) rootView.findViewById(R.id.test_button1)).setOnClickListener(button -> onTestButtonClicked(button));
        permissionHelper = new PermissionHelper(this);
        // Storage requests with code 123. An empty result means the request was interrupted and is
        // ignored; a grant (0 is PERMISSION_GRANTED) goes to the request's callback.
        permissionHelper.register(123, new PermissionGrant() {
            @Override
            public void onResult(int[] grantResults) {
                if (grantResults.length == 0) {
                    return;
                }
                PermissionRequest request = viewModel.getPermissionRequest();
                if (grantResults[0] == 0) {
                    request.callback.onResult(grantResults);
                    return;
                }
                // When the system would no longer show a rationale, the user is sent to the app
                // settings with request code 18; otherwise a retry dialog is shown.
                if (!DeviceUtils.shouldShowRationale(requireActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    showStoragePermissionDialog(18);
                    return;
                }
                showRetryDialog(request);
            }
        });
        // Code 124 works like 123 but uses the view model's pending request and always falls back
        // to the retry dialog.
        permissionHelper.register(124, new PermissionGrant() {
            @Override
            public void onResult(int[] grantResults) {
                if (grantResults.length == 0) {
                    return;
                }
                PermissionRequest request = viewModel.getPendingPermissionRequest();
                if (grantResults[0] == 0) {
                    request.callback.onResult(grantResults);
                    return;
                }
                showRetryDialog(request);
            }
        });
        contentSection = rootView.findViewById(R.id.content_section);
        progressView = rootView.findViewById(R.id.progress_view);
        // The thumbnail and icon loaders are sized from it, so it must be computed before they are
        // made.
        itemSize = ItemSizeCalculator.Companion.calculate(requireActivity());
        iconLoader = new LandscapeIconLoader(requireContext());
        iconLoader.setCacheEnabled(true);
        iconLoader.setTransform(new BitmapTransform());
        iconLoader.setSize(new FloatPoint(itemSize, itemSize));
        thumbnailLoader = new ThumbnailLoader(requireActivity());
        thumbnailLoader.setThumbnailSize(new FloatPoint(itemSize, itemSize));
        // Deferred-queue signals go to the view model; ready events rebind the single item.
        thumbnailLoader.deferredQueue.add(value -> handleThumbnailSignal(value));
        thumbnailLoader.requestQueue.add(event -> onThumbnailReady((LandscapeThumbnailLoader.ThumbnailReadyEvent) event));
        categoriesList = rootView.findViewById(R.id.categories_list);
        // With no animator, notifyItemChanged rebinds rows in place without a change animation.
        categoriesList.setItemAnimator(null);
        // Extra space goes below the last outer row only, which is the footer since it is added
        // last: 92 dp converted to pixels for this screen's density.
        int bottomPadding = DimensionUtils.dpToPx(requireActivity(), 92);
        categoriesList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = bottomPadding;
                } else {
                    outRect.bottom = 0;
                }
            }
        });
        // Vertical (1), not reversed.
        linearLayoutManager = new LinearLayoutManager(getActivity(), 1, false);
        categoriesList.setLayoutManager(linearLayoutManager);
        categoriesList.setNestedScrollingEnabled(true);
        // A touch down (action 0) while the list is still settling after a fling (state 2) stops
        // the fling; returning false lets the touch go on as usual.
        categoriesList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == 0) {
                    if (rv.getScrollState() == 2) {
                        Logger.debug("LandscapeOrganizerFragment", "stopScroll");
                        rv.stopScroll();
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }
        });
        // Reports only changes of state, and only the start of a drag (state 1) to the view model.
        categoriesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastState;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (lastState == newState) {
                    return;
                }
                if (newState == 1) {
                    viewModel.onCategoriesScrollStarted();
                }
                lastState = newState;
            }
        });
        // Scoped to this fragment, so the same view model serves each new view until doDestroy
        // releases it.
        viewModel = new ViewModelProvider(this, ViewModelFactory.create()).get(LandscapeOrganizerViewModel.class);
        // Isolated stable ids and view types keep the category and footer numbers from colliding.
        ConcatAdapter.Config config = new ConcatAdapter.Config.Builder()
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS).setIsolateViewTypes(true).build();
        concatAdapter = new ConcatAdapter(config);
        categoriesList.setAdapter(concatAdapter);
        // Starts empty; updateItems copies the view model's categories in when they arrive.
        categoryAdapter = new CategoryAdapter(Collections.emptyList());
        categoryAdapter.setHasStableIds(true);
        concatAdapter.addAdapter(categoryAdapter);
        OrganizerFooterAdapter footerAdapter = new OrganizerFooterAdapter();
        footerAdapter.setOnClick(() -> onAddLandscape());
        footerAdapter.setHasStableIds(true);
        concatAdapter.addAdapter(footerAdapter);
        // Wiring runs once per view; most subscriptions added here with add are emptied in
        // onDestroyView, so a new view does not get them twice.
        viewModel.getCreateLandscapeState().add(createLandscapeStateListener);
        viewModel.setOnLoadingChanged(state -> onLoadingStateChanged(state));
        viewModel.onCategoriesChanged = () -> refreshCategories();
        viewModel.messageSignal.add(message -> forwardMessage(this, message));
        viewModel.getLandscapeActions().add(state -> onLandscapeStateChanged(state));
        viewModel.itemChanged.add(event -> onItemStateChanged(event));
        viewModel.onCategoryStateChanged = state -> handleCategoryState(state);
        viewModel.onPermissionRequest = request -> handlePermissionRequest(request);
        viewModel.onActionEvent = event -> onActionEvent(event);
        viewModel.setOnToast(message -> toastResult(message));
        viewModel.setOnScrollToCategory(index -> scrollToCategoryAt(index));
        viewModel.setOnScrollToItem(state -> onScrollStateEvent(state));
        viewModel.setOnDialogStateChanged(given0 -> onDialogStateEvent((UnlockDialogState) given0));
        viewModel.setOnConfirmDialog(event -> showDialogEvent(event));
        viewModel.onStorageMigration = request -> onStorageMigrationRequested(request);
        viewModel.currentSection.add(section -> onCurrentLandscapeSectionChanged(section));
        viewModel.storageSettingsRequest.add(request -> showStoragePermissionDialog(request));
        viewModel.menuDialog.add(dialog -> showMenuDialog(dialog));
        // The footer's load state is shown as progress, error or default.
        viewModel.setOnFooterStateChanged(state -> updateAdapterState(footerAdapter, state));
        viewModel.createLandscapeRequest.add(event -> onCreateLandscapeRequested(event));
        actionHelper.setCallback(new ActionsCallback() {
            @Override
            public void onAction(int action) {
                viewModel.onActionSelected(action);
            }

            @Override
            public void onCancel() {
                viewModel.onActionsCancelled();
            }
        });
        // Placeholder for landscape items, tinted with a fixed colour.
        keyDrawable = DrawableUtils.getTintedDrawable(getActivity(), R.drawable.ic_key_24dp, -1040187393);
        moreDrawable = DrawableUtils.getTintedDrawableRes(activity, R.drawable.ic_baseline_arrow_forward_24_v, R.color.default_icon_color);
        // Ads are prepared only for the free licence.
        if (YoModel.INSTANCE.getLicenseManager().isFree()) {
            AdsManager.Companion.prepare();
        }
        return rootView;
    }

    /**
     * After this the view model is released and null, so isBackHandled returns false and
     * onHiddenChanged does nothing.
     */
    @Override
    public void doDestroy() {
        actionHelper.destroy();
        PermissionHelper helper = permissionHelper;
        if (helper != null) {
            helper.dispose();
            permissionHelper = null;
        }
        LandscapeOrganizerViewModel model = viewModel;
        if (model != null) {
            model.getCreateLandscapeState().remove(createLandscapeStateListener);
            viewModel.release();
            viewModel = null;
        }
    }

    private Unit toastResult(ToastMessage message) {
        showToast(message);
        return null;
    }

    /**
     * The picker result comes back under the same request code.
     */
    private void startSecondarySettings(int requestCode) {
        startActivityForResult(PickerIntents.createOpenDocumentIntent(), requestCode);
    }

    private void onTestButtonClicked(View view) {
        viewModel.onTestButtonClick();
    }

    private void handleThumbnailSignal(Object value) {
        viewModel.onThumbnailSignal();
    }

    /**
     * Reached only through onDialogStateEvent, so the event is an UnlockDialogState; its content
     * fills the dialog, and the dismiss listener forgets it.
     */
    private void showProgressDialog(DialogEvent e) {
        ContentDialogBuilder dialogBuilder = new ContentDialogBuilder(requireActivity());
        dialogBuilder.onDismiss.add(value -> clearAlertDialog(value));
        alertDialog = dialogBuilder.create(((UnlockDialogState) e).content);
        alertDialog.show();
    }

    /**
     * Grid for two-row category strips; predictive item animations are turned off.
     */
    public static class YoGridLayoutManager extends GridLayoutManager {
        public YoGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public YoGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * Rebuilds the toolbar for the section shown: the title is the selected landscape's name or a
     * generic word, its icon loads, and every action button becomes a menu item that calls
     * onLandscapeMenuItemSelected. A hidden section or null value resets the title; hidden actions
     * leave the menu empty and the title as it was.
     */
    private void onCurrentLandscapeSectionChanged(LandscapeSectionState value) {
        Logger.infoFormat("LandscapeOrganizerFragment", "onCurrentLandscapeSectionStatChange: %s", value);
        Menu menu = toolbar.getMenu();
        menu.clear();
        final AppCompatActivity activity = (AppCompatActivity) requireActivity();
        if (actionBarView == null) {
            return;
        }
        final TextView tv = actionBarView.findViewById(R.id.text);
        final ImageView iv = actionBarView.findViewById(R.id.image);
        if (!viewModel.sectionVisible.getValue()) {
            tv.setText(Strings.get("Landscapes"));
            return;
        }
        if (value == null) {
            tv.setText(Strings.get("Landscapes"));
            ViewUtils.setVisible(iv, false);
            return;
        }
        final LandscapeActionsState state = value.getActionsState();
        if (!state.isVisible) {
            return;
        }
        FragmentActivity context = requireActivity();
        List buttons = state.buttons.getItems();
        for (int i = 0; i < buttons.size(); i++) {
            ActionButtonState buttonState = (ActionButtonState) buttons.get(i);
            MenuItem item = buttonState.isIcon ? LandscapeMenuHelper.Companion.addIconItem(context, menu, state, buttonState.id) : LandscapeMenuHelper.Companion.addTextItem(context, menu, state, buttonState.id);
            item.setOnMenuItemClickListener(mi -> handleMenuItem(mi));
        }
        LandscapeItem viewItem = value.getSelectedItem();
        if (viewItem != null) {
            if (viewItem.getHasName()) {
                tv.setText(viewItem.name);
            } else {
                tv.setText(Strings.get("Landscape"));
            }
        } else {
            tv.setText(Strings.get("Landscape"));
        }
        if (viewItem != null) {
            iconLoader.onBitmapReady.add(item -> setBitmapOrIgnore(iv, item));
            ViewUtils.setDisplayed(iv, true);
            iconLoader.load(viewItem);
        }
        LandscapeMenuHelper.Companion.applyStyle(menu);
        resetToolbarBackground();
    }

    /**
     * A missing activity skips the scroll. The category is found by matching the state; when the
     * state asks, the outer list scrolls first, an index of -1 scrolling it to the top, and the
     * inner scroll is then skipped.
     */
    private void scrollToItemState(ScrollState state) {
        if (getActivity() == null) {
            Logger.info("LandscapeOrganizerFragment", "onItemScrollStateChanged: skipping cause activity is null!");
            return;
        }
        int categoryIndex = ListenerUtils.indexOf((List) viewModel.getCategories().getValue(), new SameIdMatcher(this, state));
        if (state.scrollCategory) {
            scrollToCategory(categoryIndex, state.centered);
        }
        if (categoryIndex >= 0) {
            scrollToItem(categoryIndex, state.itemIndex);
        }
    }

    /**
     * The state is stored first so bindItem can replay it. Non-immediate scrolls are posted to the
     * list and run after the current work on the UI thread.
     */
    private void onItemScrollStateChanged(ScrollState state) {
        Logger.infoFormat("LandscapeOrganizerFragment", "onItemScrollStateChanged: state=%s", state);
        scrollState = state;
        Runnable runnable = () -> scrollToItemState(state);
        if (state.immediate) {
            runnable.run();
        } else {
            categoriesList.post(runnable);
        }
    }

    private Unit onScrollStateEvent(ScrollState state) {
        onItemScrollStateChanged(state);
        return null;
    }

    private Unit onDialogStateEvent(UnlockDialogState state) {
        updateDialog(state);
        return null;
    }

    /**
     * Opens the app's system settings under the given code, so the result comes back through
     * onActivityResult with it. No cancel button is added.
     */
    private void showStoragePermissionDialog(final Integer requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(Strings.get("YoWindow needs an access to the Storage to restore the landscapes.") + " " + Strings.get("Enable Storage access in YoWindow system settings."));
        builder.setPositiveButton(Strings.format("Open {0}", Strings.get("Settings")), (dialog, which) -> {
            startActivityForResult(DeviceUtils.getAppSettingsIntent(requireActivity()), requestCode.intValue());
        });
        builder.create().show();
    }

    private void startPrimarySettings(ActionEvent actionEvent) {
        startActivityForResult(PickerIntents.createPickImageIntent(), actionEvent.requestCode);
    }

    private void startEditorIntent(int requestCode) {
        startActivityForResult(LandscapeEditorIntents.createPickPhotoIntent(), requestCode);
    }

    private void showToast(ToastMessage message) {
        int duration = ToastUtils.getDuration(message.isLong);
        Toast.makeText(getActivity(), message.text, duration).show();
    }

    private void onRetryClicked(final PermissionRequest request, DialogInterface dialog, int which) {
        showPermissionDialog(request);
    }

    private static void hideRetryHandler(DialogInterface dialog, int which) {
    }

    /**
     * The args must name a landscape known to LandscapeInfoCollection, or requireNonNull throws.
     * Its file is handed to the editor through the app's file provider authority.
     */
    private void openLandscapeEditor(final ActionEvent event) {
        ScreenArgs args = event.args;
        Objects.requireNonNull(args);
        String landscapeId = args.getString("landscapeId");
        LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
        Objects.requireNonNull(info);
        Uri data = LandscapeEditorIntents.getLandscapeUri(requireContext(), info, AppFileProvider.authority);
        Intent intent = LandscapeEditorIntents.createEditIntent(data);
        startActivityForResult(intent, event.requestCode);
    }

    private void openLandscapeGallery(ActionEvent event) {
        ScreenArgs args = event.args;
        Objects.requireNonNull(args);
        Bundle bundle = BundleMapUtils.mapToBundle(args.toMap());
        startPhotoEditorForResult(this, Uri.parse(event.uri), event.requestCode, bundle);
    }

    /**
     * Goes through fragment.startActivityForResult, which for this fragment is the override that
     * notifies beforeActivityOpen.
     */
    public static void startPhotoEditorForResult(Fragment fragment, Uri uri, int requestCode, Bundle bundle) {
        fragment.startActivityForResult(PhotoEditorIntents.createIntent(fragment.requireContext(), uri, bundle), requestCode);
    }

    /**
     * The intent is limited to this app's package; if nothing there handles the action the launch
     * throws, the error is reported and a dialog says the feature is missing.
     */
    private void openPhotoEditor(ActionEvent event) {
        Intent intent = new Intent("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setPackage(requireContext().getPackageName());
        intent.setData(Uri.parse(event.uri));
        ScreenArgs args = event.args;
        Objects.requireNonNull(args);
        intent.putExtras(BundleMapUtils.mapToBundle(args.toMap()));
        try {
            startActivityForResult(intent, event.requestCode);
        } catch (Exception e) {
            ErrorReporter.report(e);
            showFeatureMissingDialog();
        }
    }

    private void showFeatureMissingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(Strings.get("Error"));
        builder.setMessage(Strings.get("Feature is missing"));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> hideDialogHandler(dialog, which));
        builder.show();
    }

    /**
     * A request whose code is already pending is ignored. Only the storage type is accepted, and
     * anything else throws. The platform's write-storage permission is asked under the request's
     * own code, and the answer returns through onRequestPermissionsResult.
     */
    private void showPermissionDialog(PermissionRequest request) {
        if (permissionHelper.isRequestPending(request.requestCode)) {
            Logger.info("LandscapeOrganizerFragment", "showPermissionDialog: permission dialog already shown");
            return;
        }
        if (request.permissions[0] != PermissionType.STORAGE) {
            throw new RuntimeException("Unsupported permission " + request.permissions[0]);
        }
        permissionHelper.request(request.requestCode, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
    }

    /**
     * Copies the categories afresh and rebinds every row.
     */
    private void refreshCategories2() {
        categoryAdapter.updateItems();
        categoryAdapter.notifyDataSetChanged();
    }

    private void onAddLandscape() {
        viewModel.onFooterClick();
    }

    /**
     * Listeners hear of the action before it is launched.
     */
    private Unit onActionEvent(ActionEvent e) {
        actionSignal.dispatch(null);
        handleActivityAction(e);
        return null;
    }

    /**
     * Calls back with the index of each category whose id is banner; nothing happens when
     * categories are not loaded.
     */
    private void forEachBanner(DataCallback callback) {
        if (viewModel.getCategories().getValue() == null) {
            return;
        }
        List categories = (List) viewModel.getCategories().getValue();
        for (int i = 0; i < categories.size(); i++) {
            if ("banner".equals(((CategoryItem) categories.get(i)).id)) {
                callback.accept(i);
            }
        }
    }

    private static Unit updateAdapterState(OrganizerFooterAdapter adapter, LoadState state) {
        // Loading is checked before error, so a state that is both shows progress.
        adapter.setState(state.isLoading() ? ViewState.PROGRESS : state.isError() ? ViewState.ERROR : ViewState.DEFAULT);
        return null;
    }

    private void refreshBanners() {
        forEachBanner(category -> notifyCategoryChanged((Integer) category));
    }

    /**
     * Only OK counts as granted.
     */
    private void onStorageResult(StorageFlow.Result result) {
        onStoragePermissionResult(result == StorageFlow.Result.OK);
    }

    /**
     * When storage access still needs asking, the requester asks and migration is not started
     * here; a grant then reloads landscapes. Otherwise migration runs with the flow's outcome.
     */
    private void onStoragePermissionResult(boolean granted) {
        if (PermissionResults.needsRequest(Permissions.Companion.getStatus(PermissionType.STORAGE))) {
            storageRequester.request();
            return;
        }
        viewModel.migrateStorage(granted);
    }

    /**
     * Each request makes a new dispatcher and flow; resultHandler stays set afterwards and keeps
     * first claim on later results.
     */
    private void startStorageMigration(MigrationRequest request) {
        resultHandler = new ResultDispatcher(15);
        permissionFlow = new StorageFlow(this, resultHandler);
        permissionFlow.onFinished.add(result -> onStorageResult(result));
        permissionFlow.start(request);
    }

    private Unit onStorageMigrationRequested(MigrationRequest request) {
        startStorageMigration(request);
        return null;
    }

    // True when the item at the given index fits into the screen width
    private boolean isItemFullyVisible(int index) {
        // Integer division gives how many items of itemSize plus margin fit the width. Example:
        // 1080 px wide, 300 px items and a 16 px margin give 1080 / 316 = 3, so indexes 0 to 2
        // count as visible and 3 does not.
        return index + 1 <= DensityUtils.getScreenSize(requireActivity())[0]
                / (getResources().getDimensionPixelSize(R.dimen.base_content_margin) + Math.round(itemSize));
    }

    /**
     * Also drops every cancel listener added by showProgress.
     */
    private void hideProgress() {
        progressView.setVisibility(View.GONE);
        progressView.onCancel.clear();
    }

    /**
     * Each call adds another cancel listener, all removed together by hideProgress. Empty text
     * falls back to the translated waiting message.
     */
    private void showProgress(LoadingState state) {
        progressView.onCancel.add(value -> onProgressCancelled(value));
        ViewUtils.setVisible(progressView, state.visible);
        String defaultText = Strings.get("Please wait...");
        String text = !TextUtils.isEmpty(state.text) ? state.text.toString() : defaultText;
        progressView.setText(text);
        progressView.setCancelable(state.cancelable);
    }

    private void onProgressCancelled(Object value) {
        viewModel.onProgressCancelled();
    }

    private Unit onLoadingStateChanged(LoadingState state) {
        if (state.visible) {
            showProgress(state);
            return null;
        }
        hideProgress();
        return null;
    }

    /**
     * Needs a landscape id in the params; without one nothing is shown. A landscape without a
     * manifest throws in debug builds and is reported otherwise. A missing surprise menu is
     * reported and skipped, except in test builds, where requireNonNull then throws. Each child
     * becomes a list item keyed by its position, so the picked index maps back to the child's id.
     */
    private void showSurpriseMenu() {
        String landscapeId = viewModel.getParams().getLandscapeId();
        if (landscapeId == null) {
            return;
        }
        LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
        Objects.requireNonNull(info);
        if (!info.getHasManifest()) {
            if (BuildFlags.debug) {
                throw new IllegalStateException("Landscape manifest missing for " + info.getId());
            }
            ErrorReporter.report(new IllegalStateException("Landscape manifest missing for " + info.getId()));
            return;
        }
        LandscapeSurpriseMenuUi surpriseMenuUi = info.getManifest().getSurpriseMenuUi();
        if (surpriseMenuUi == null && !BuildFlags.test) {
            ErrorReporter.report(new IllegalStateException("Surprise menu missing"));
            return;
        }
        Objects.requireNonNull(surpriseMenuUi);
        List children = surpriseMenuUi.getChildren();
        List items = new ArrayList<>(children.size());
        for (int i = 0; i < children.size(); i++) {
            LandscapeSurpriseMenuItem menuItem = (LandscapeSurpriseMenuItem) children.get(i);
            ListItem listItem = new ListItem(i, -1, Strings.get(menuItem.label));
            listItem.title = menuItem.getEmoji();
            items.add(listItem);
        }
        FragmentActivity activity = requireActivity();
        SurpriseDialogFactory.showSurpriseDialog(activity, new OverflowMenuAdapter(activity, items), index -> selectSurpriseItem(children, index)).show();
    }

    /**
     * Only visible events are accepted; each shows a new dialog fragment in the child fragment
     * manager.
     */
    private void showCreateLandscapeDialog(DialogEvent event) {
        if (!event.isVisible) {
            throw new IllegalArgumentException("Not supported");
        }
        new CreateLandscapeDialog().show(getChildFragmentManager(), "create_landscape_dialog");
    }

    /**
     * Yes confirms through the view model; No and cancelling do nothing more. A null or hidden
     * event shows nothing.
     */
    private void showConfirmDialog(DialogEvent event) {
        if (event != null && event.isVisible) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(event.message);
            builder.setPositiveButton(Strings.get("Yes"), (dialog, which) -> onConfirmClicked(dialog, which));
            builder.setNegativeButton(Strings.get("No"), (dialog, which) -> onDialogNoClicked(dialog, which));
            Dialog dialog = builder.create();
            dialog.setOnCancelListener(d -> onDialogCancelled(d));
            dialog.show();
        }
    }

    private void onConfirmClicked(DialogInterface dialog, int which) {
        viewModel.onConfirmAccepted();
    }

    /**
     * Makes every toolbar child's background transparent after the menu is rebuilt.
     */
    private void resetToolbarBackground() {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                child.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.transparent));
            }
            child.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.transparent));
        }
    }

    /**
     * Made once and shared by every landscape item holder. Clicks while the fragment is not
     * visible are ignored.
     */
    private LandscapeItemListener getLandscapeItemListener() {
        if (landscapeItemListener == null) {
            landscapeItemListener = new LandscapeItemListener() {
                @Override
                public void onItemClick(int position, LandscapeItem item) {
                    if (!isVisible()) {
                        return;
                    }
                    viewModel.selectItem(position, item);
                }

                @Override
                public void onBind(LandscapeItem item) {
                    // The item's record is attached once the catalogue has it.
                    if (item.info == null) {
                        item.info = LandscapeInfoCollection.get(item.landscapeId);
                    }
                }

                @Override
                public void onThumbnailRequested(int position, LandscapeItem item, ImageView view) {
                    // The loaded image comes back through onThumbnailReady.
                    thumbnailLoader.requestThumbnail(position, item, view);
                }

                @Override
                public boolean onItemLongClick(int position, LandscapeItem item) {
                    return viewModel.handleItemLongClick(position, item);
                }

                @Override
                public void onItemSecondaryClick(LandscapeItem item) {
                    viewModel.handleItemSecondaryClick(item);
                }
            };
        }
        return landscapeItemListener;
    }

    private Unit handleCategoryState(CategoryState state) {
        onCategoryStateChanged(state);
        return null;
    }

    /**
     * Three cases: an updated category refreshes the outer list, rebinds its row and scrolls to
     * the selected item; a removed one refreshes everything and drops its inner list; otherwise
     * the bound inner list, if any, gets the fresh category and scrolls to its selected landscape.
     */
    private void onCategoryStateChanged(CategoryState state) {
        if (state.updated) {
            Logger.infoFormat("LandscapeOrganizerFragment", "onCategoryStateChanged: updating %s category view", state.categoryId);
            // The index is taken after updateItems replaces the list, so a new category reports
            // its new index.
            categoryAdapter.updateItems();
            int index = categoryAdapter.indexOfCategory(state.categoryId);
            categoryAdapter.notifyItemChanged(index);
            // A selectedIndex of -1 means none. The scroll is posted so it runs after the current
            // work, giving the rebind a chance to happen first.
            if (state.selectedIndex != -1) {
                categoriesList.post(() -> scrollToItemAfterState(index, state));
            }
            return;
        }
        if (state.removed) {
            Logger.infoFormat("LandscapeOrganizerFragment", "onCategoryStateChanged: removing category %s", state.categoryId);
            categoryAdapter.updateItems();
            categoryAdapter.notifyDataSetChanged();
            categoryViews.remove(state.categoryId);
            return;
        }
        // Categories without a bound row are skipped; their data is read when they are bound.
        RecyclerView view = (RecyclerView) categoryViews.get(state.categoryId);
        if (view == null) {
            return;
        }
        RecyclerView.Adapter adapter = view.getAdapter();
        Objects.requireNonNull(adapter);
        CategoryAdapterList listAdapter = (CategoryAdapterList) adapter;
        List list = (List) viewModel.getCategories().getValue();
        if (list == null) {
            Logger.warn("LandscapeOrganizerFragment", "onCategoryStateChanged: categories NOT loaded");
            Logger.error("categories NOT loaded");
            return;
        }
        int index = ListenerUtils.indexOf(list, new ListenerUtils.Matcher() {
            @Override
            protected boolean matches() {
                return ((CategoryItem) item).id.equals(state.categoryId);
            }
        });
        CategoryItem category = index < 0 ? null : (CategoryItem) list.get(index);
        if (category == null) {
            Logger.warn("LandscapeOrganizerFragment", "onCategoryStateChanged: category NOT found");
            Logger.error("category NOT found");
            return;
        }
        // setCategory rebinds the whole inner list.
        listAdapter.setCategory(category);
        int selectedIndex = ListenerUtils.indexOf(category.items, new ListenerUtils.Matcher() {
            @Override
            protected boolean matches() {
                return ((LandscapeItem) item).selected;
            }
        });
        if (selectedIndex != -1) {
            scrollToItem(index, selectedIndex);
        }
    }

    /**
     * The random row has no inner list, so its whole outer row is rebound. For other rows an
     * updated item is rebound and a removed one is cleaned up and removed at its position; an
     * event that is neither changes nothing.
     */
    private void onItemStateChanged(ItemChangeEvent event) {
        Logger.infoFormat("LandscapeOrganizerFragment",
                "onItemStateChanged: cat=%s, post=%d, selected=%b, updated=%b, removed=%b", event.getCategoryId(), event.position,
                event.item.selected, event.updated, event.removed);
        if (event.getCategoryId().equals("random")) {
            int index = ListenerUtils.indexOf((List) viewModel.getCategories().getValue(), new ListenerUtils.Matcher() {
                @Override
                protected boolean matches() {
                    return ((CategoryItem) item).id.equals("random");
                }
            });
            categoryAdapter.notifyItemChanged(index);
            return;
        }
        RecyclerView view = (RecyclerView) categoryViews.get(event.getCategoryId());
        String message = String.format("onItemStateChanged: no list for category %s", event.getCategoryId());
        if (view == null) {
            Logger.info("LandscapeOrganizerFragment", message);
            return;
        }
        RecyclerView.Adapter adapter = view.getAdapter();
        Objects.requireNonNull(adapter);
        if (event.updated) {
            adapter.notifyItemChanged(event.position);
        } else if (event.removed) {
            LandscapeCleanup.onRemoved(event.item);
            adapter.notifyItemRemoved(event.position);
        }
    }

    /**
     * An index of 0 or below scrolls to the top. Otherwise the row's height is estimated as
     * itemSize plus 50 dp, or taken from the laid-out row plus margin; a non-centered scroll puts
     * the row's bottom at the bottom of the content section, a centered one its top at the middle.
     * Example: a 1600 px section and a 400 px row give an offset of 1200 px.
     */
    private void scrollToCategory(int categoryIndex, boolean centered) {
        Logger.infoFormat("LandscapeOrganizerFragment", "scrollToCategory: %d", categoryIndex);
        FragmentActivity activity = getActivity();
        Check.notNull(activity, "Activity is null");
        if (activity == null) {
            ErrorReporter.Companion.submit(new IllegalStateException("Activity is null"));
            return;
        }
        if (categoryIndex <= 0) {
            categoriesList.scrollToPosition(0);
            return;
        }
        int categoryHeight = itemSize + DimensionUtils.dpToPx(activity, 50);
        View view = categoriesList.getLayoutManager().findViewByPosition(categoryIndex);
        if (view != null && view.getHeight() > 0) {
            int height = view.getHeight();
            categoryHeight = getResources().getDimensionPixelSize(R.dimen.base_content_margin) + height;
        }
        int bottomOffset = contentSection.getHeight() - categoryHeight;
        int offset = centered ? contentSection.getHeight() / 2 : bottomOffset;
        linearLayoutManager.scrollToPositionWithOffset(categoryIndex, offset);
    }

    /**
     * currentSection must be set. Item 16 on a local or content-url landscape exports it with code
     * 17 and returns without telling the view model; other landscapes are shared through the share
     * controller, which shows progress and errors. Item 2 opens the surprise menu. With no
     * selected landscape, false is returned.
     */
    private boolean onLandscapeMenuItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        LandscapeSectionState detailsState = viewModel.currentSection.getValue();
        LandscapeItem landscapeItem = detailsState.getSelectedItem();
        if (landscapeItem == null) {
            return false;
        }
        if (itemId == 16) {
            if (LandscapeInfo.isLocal(landscapeItem.landscapeId) || LandscapeInfo.isContentUrl(landscapeItem.landscapeId)) {
                LandscapeInfo info = LandscapeInfoCollection.get(landscapeItem.landscapeId);
                Objects.requireNonNull(info);
                Intent intent = LandscapeExporter.Companion.createIntent(requireActivity(), info);
                startActivityForResult(intent, 17);
                return true;
            }
            shareController.setOnLoadingChanged(loading -> showLoadingFromBoolean(loading));
            shareController.setOnError(message -> showErrorToast(message));
            shareController.setOnShareIntentReady(intent -> startIntentForResult(intent));
            shareController.shareLandscape(landscapeItem);
        } else if (itemId == 2) {
            showSurpriseMenu();
        }
        viewModel.onToolbarMenuItemClick(itemId);
        return true;
    }

    /**
     * Inner adapter for one category's landscapes. Stub items use view type 1 and a stub holder;
     * others use type 0 with a square itemSize thumbnail. Holders come from the pool shared across
     * rows.
     */
    private class CategoryAdapterList extends RecyclerView.Adapter {
        private final int normalType = 0;
        private final int highlightType = 1;
        private CategoryItem category;

        public CategoryAdapterList(CategoryItem category) {
            this.category = category;
        }

        @Override
        public int getItemCount() {
            return this.category.items.size();
        }

        public void bindItem(ModelViewHolder holder, int position) {
            CategoryItem current = this.category;
            holder.bindModel(position, current, current.items.get(position));
        }

        @Override
        public ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View itemView = StubViewHolder.Companion.createView(itemSize, parent);
                return new StubLandscapeViewHolder(itemView, getLandscapeItemListener());
            }
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService("layout_inflater");
            View itemView = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false);
            ViewGroup.LayoutParams layoutParams = itemView.findViewById(R.id.thumbnail_section).getLayoutParams();
            layoutParams.width = Math.round(itemSize);
            layoutParams.height = Math.round(itemSize);
            itemView.getLayoutParams().width = Math.round(itemSize);
            // On TV builds items can take focus even in touch mode.
            if (BuildFlags.isTv) {
                itemView.setFocusableInTouchMode(true);
            }
            LandscapeViewHolder holder = new LandscapeViewHolder(itemView, getLandscapeItemListener());
            holder.setPlaceholder(keyDrawable);
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            LandscapeItem item = this.category.items.get(position);
            if (item.isStub) {
                return this.highlightType;
            }
            return this.normalType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((ModelViewHolder) viewHolder, position);
        }

        /**
         * Replaces the whole list and rebinds everything; used when a holder switches to another
         * category or the view model reports a state change.
         */
        public void setCategory(CategoryItem category) {
            this.category = category;
            this.notifyDataSetChanged();
        }

        /**
         * The same category rebound: DiffUtil compares old and new items and sends only the
         * changes.
         */
        public void updateCategory(CategoryItem category) {
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemDiffCallback(this.category, category));
            this.category = category;
            diff.dispatchUpdatesTo(this);
        }

    }

    private interface DataCallback {
        void accept(Object data);
    }

    /**
     * Outer adapter of category rows. items is its own copy of the view model's list, taken in
     * updateItems; scrollStates keeps each row's inner layout state by category id, saved when the
     * row is recycled and restored when it is bound again.
     */
    private class CategoryAdapter extends RecyclerView.Adapter {
        private View createLandscapeView;
        private final Map scrollStates = new HashMap<>();
        private List items;

        public CategoryAdapter(List items) {
            this.items = items;
        }

        public int indexOfCategory(final String key) {
            return ListenerUtils.indexOf(items, new ListenerUtils.Matcher() {
                @Override
                protected boolean matches() {
                    return ((CategoryItem) item).id.equals(key);
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService("layout_inflater");
            // View types: 4 stub, 7 create, 5 random, 6 banner; anything else (1, 2 or 8) is a
            // regular category row, a grid when 2.
            if (viewType == 4) {
                View itemView = inflater.inflate(R.layout.landscape_category_stub_view_item, parent, false);
                return new StubViewHolder(itemView, itemSize);
            }
            if (viewType == 7) {
                // The create row's view is inflated once and reused for later create holders.
                if (createLandscapeView == null) {
                    createLandscapeView = inflater.inflate(R.layout.create_landscape_landscape_category_view_item, parent, false);
                }
                View itemView = createLandscapeView;
                CreateLandscapeViewHolder holder = new CreateLandscapeViewHolder(itemView, createListener);
                holder.setWeakReference(new WeakReference<>(getActivity()));
                return holder;
            }
            if (viewType == 5) {
                View itemView = inflater.inflate(R.layout.random_landscape_category_view_item, parent, false);
                return new RandomLandscapeViewHolder(itemView, randomListener);
            }
            if (viewType == 6) {
                View itemView = inflater.inflate(R.layout.banner_category_view_item, parent, false);
                return new BannerViewHolder(itemView, adsController);
            }
            View itemView = inflater.inflate(R.layout.landscape_category_view_item, parent, false);
            return new CategoryViewHolder(itemView, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            // Order matters: a stub is type 4 whatever its id; then the fixed ids; layout 0 makes
            // a grid (2), any other a strip (1).
            CategoryItem item = (CategoryItem) items.get(position);
            if (item.isStub) {
                return 4;
            }
            if (item.id.equals("current")) {
                return 8;
            }
            if (item.id.equals("create_landscape")) {
                return 7;
            }
            if (item.id.equals("random")) {
                return 5;
            }
            if (item.id.equals("banner")) {
                return 6;
            }
            if (item.layout == 0) {
                return 2;
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindHolder((BaseViewHolder) viewHolder, position);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            releaseHolder((BaseViewHolder) viewHolder);
        }

        /**
         * Banner holders are remembered by position. A holder reporting no items is left unbound;
         * category rows report their view type, which is never 0 here. The create row only gets
         * its click listeners; category rows restore their saved scroll state before their items
         * are bound.
         */
        public void bindHolder(BaseViewHolder viewHolder, int position) {
            if (viewHolder instanceof BannerViewHolder) {
                holders.put(position, (BannerViewHolder) viewHolder);
            }
            if (viewHolder.getItemCount() == 0) {
                return;
            }
            if (viewHolder instanceof CreateLandscapeViewHolder) {
                ((CreateLandscapeViewHolder) viewHolder).bindClickListeners();
                return;
            }
            if (viewHolder instanceof CategoryViewHolder) {
                CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
                final String categoryId = ((CategoryItem) items.get(position)).id;
                if (scrollStates.containsKey(categoryId)) {
                    RecyclerView.LayoutManager layoutManager = holder.itemsList.getLayoutManager();
                    Objects.requireNonNull(layoutManager);
                    layoutManager.onRestoreInstanceState((Parcelable) scrollStates.get(categoryId));
                }
            }
            if (viewHolder instanceof ItemViewHolder) {
                ((ItemViewHolder) viewHolder).bindItem(position, (CategoryItem) items.get(position));
            }
        }

        public void releaseHolder(BaseViewHolder viewHolder) {
            // Banners are told they were recycled; a category row saves its inner layout state
            // under the id it showed.
            if (viewHolder instanceof BannerViewHolder) {
                ((BannerViewHolder) viewHolder).onRecycled();
            } else if (viewHolder instanceof CategoryViewHolder) {
                CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
                RecyclerView.LayoutManager layoutManager = holder.itemsList.getLayoutManager();
                Objects.requireNonNull(layoutManager);
                Parcelable state = layoutManager.onSaveInstanceState();
                scrollStates.put((String) holder.getCategoryId(), state);
            }
            super.onViewRecycled(viewHolder);
        }

        @Override
        public long getItemId(int position) {
            // Stable ids are needed because setHasStableIds(true) is set in doCreateView.
            CategoryItem item = (CategoryItem) items.get(position);
            return item.getStableId();
        }

        /**
         * Copies the list, so later changes in the view model's list reach the adapter only on the
         * next call. A released view model is reported and leaves items unchanged; the categories
         * must already be loaded.
         */
        public void updateItems() {
            if (viewModel == null) {
                ErrorReporter.report(new IllegalStateException("View model destroyed already"));
                return;
            }
            List newItems = (List) viewModel.getCategories().getValue();
            ArrayList copy = new ArrayList<>(newItems.size());
            copy.addAll(newItems);
            Logger.infoFormat("LandscapeOrganizer::CategoryAdapter", "updateItems: categories before %d, after %d", items.size(), newItems.size());
            items = copy;
        }

    }

    /**
     * A regular category row: a header with title, more arrow, new badge, edit actions and create
     * link, over an inner list of landscapes.
     */
    private class CategoryViewHolder extends ItemViewHolder {
        private final TextView linkView;
        private final ImageView moreView;
        private final ImageView newBadge;
        private final int viewType;
        private final View headerSection;
        private final TextView titleView;
        private final CategoryActionsView actionsView;
        private final RecyclerView itemsList;
        /**
         * Orientation at the last bind; a change rebuilds the actions view of editable categories.
         */
        private int orientation;

        public CategoryViewHolder(View view, int viewType) {
            super(view);
            orientation = view.getContext().getResources().getConfiguration().orientation;
            linkView = (TextView) view.findViewById(R.id.link);
            moreView = (ImageView) view.findViewById(R.id.more);
            moreView.setImageDrawable(moreDrawable);
            newBadge = (ImageView) view.findViewById(R.id.iv_new);
            this.viewType = viewType;
            headerSection = view.findViewById(R.id.header_section);
            titleView = (TextView) view.findViewById(R.id.title);
            actionsView = (CategoryActionsView) view.findViewById(R.id.actions_container);
            boolean isGrid = viewType == 2;
            itemsList = (RecyclerView) view.findViewById(R.id.list);
            // Grid: two rows scrolling horizontally. Strip: one horizontal row whose focus search
            // keeps focus on the last item when moving right (66) and on the first when moving
            // left (17), and returns null for up (33) and down (130) so the default search can
            // leave the row.
            itemsList.setLayoutManager(isGrid ? new YoGridLayoutManager(view.getContext(), 2, 0, false) : new LinearLayoutManager(view.getContext(), 0, false) {
                @Override
                public View onInterceptFocusSearch(View focused, int direction) {
                    int pos = this.getPosition(focused);
                    boolean isLastItem = pos == this.getItemCount() - 1;
                    if (isLastItem && direction == 66) {
                        return focused;
                    }
                    if ((pos == 0) && (direction == 17)) {
                        return focused;
                    }

                    if (direction == 33 || direction == 130) {
                        return null;
                    }
                    return super.onInterceptFocusSearch(focused, direction);
                }
            });
            itemsList.setRecycledViewPool(recycledViewPool);
            itemsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                private int lastState;

                @Override
                public void onScrollStateChanged(RecyclerView rv, int newState) {
                    super.onScrollStateChanged(rv, newState);
                    // The outer list is frozen while this row is dragged or settling and unfrozen
                    // at idle (0), except while it is computing layout.
                    if (!categoriesList.isComputingLayout()) {
                        categoriesList.setLayoutFrozen(newState != 0);
                    }
                    if (lastState == newState) {
                        return;
                    }
                    if (newState == 1) {
                        // Only the start of a drag (state 1) is reported.
                        viewModel.onItemsScrollStarted();
                    }
                    lastState = newState;
                }
            });
        }

        /**
         * Hands the edit button over to be enabled in onResume.
         */
        private Unit rememberEditButton() {
            viewsToEnable.add(actionsView.getEdit());
            return null;
        }

        /**
         * Binds header and items for one category. The more arrow and header click appear only for
         * expandable categories outside TV builds and select mode. hasLandscapes is reused to hold
         * whether the actions view was visible, so listeners are cleared when an editable row
         * becomes non-editable.
         */
        @Override
        public void bindItem(final int categoryIndex, final CategoryItem category) {
            int currentOrientation = requireContext().getResources().getConfiguration().orientation;
            if (orientation != currentOrientation && category.isEditable) {
                actionsView.rebuild();
                orientation = currentOrientation;
            }
            titleView.setText(Strings.get(category.title));
            boolean hasLandscapes = category.isExpandable && (!BuildFlags.isTv) && (!viewModel.getParams().isSelectMode());
            ViewUtils.setVisible(moreView, hasLandscapes);
            if (hasLandscapes) {
                headerSection.setOnClickListener(v -> viewModel.onCategoryHeaderClick(category));
            } else {
                headerSection.setOnClickListener(null);
            }
            newBadge.setVisibility(category.isNew ? View.VISIBLE : View.GONE);
            hasLandscapes = ViewUtils.isVisible(actionsView);
            ViewUtils.setVisible(actionsView, category.isEditable);
            if (category.isEditable) {
                actionsView.bind(categoryIndex, category, actionsListener);
                actionsView.setListener(() -> rememberEditButton());
            } else if (hasLandscapes) {
                actionsView.clearListeners();
            }
            linkView.setVisibility(category.showCreateLink ? View.VISIBLE : View.GONE);
            if (category.showCreateLink) {
                String name = Strings.get("Create high quality landscapes");
                SpannableString content = new SpannableString(name);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                linkView.setText(content);
                linkView.setOnClickListener(v -> viewModel.onCreateLinkClick());
            }
            // The tag records which category the inner list shows: no adapter yet creates one, the
            // same category is diffed, and a different one replaces everything while categoryViews
            // points the new id at this list.
            String oldTag = (String) itemsList.getTag();
            itemsList.setTag(category.id);
            if (itemsList.getAdapter() == null) {
                CategoryAdapterList adapter = new CategoryAdapterList(category);
                categoryViews.put(category.id, itemsList);
                itemsList.setAdapter(adapter);
            } else if (category.id.equals(oldTag)) {
                CategoryAdapterList adapterList = (CategoryAdapterList) itemsList.getAdapter();
                adapterList.updateCategory(category);
            } else {
                categoryViews.put(category.id, itemsList);
                CategoryAdapterList adapterList = (CategoryAdapterList) itemsList.getAdapter();
                adapterList.setCategory(category);
            }
            itemsList.setItemAnimator(null);
            // Replays a stored scroll once, when this row shows the category it targets.
            if (!scrollPending) {
                ScrollState scrollState = LandscapeOrganizerFragment.this.scrollState;
                if (scrollState != null && category.id.equals(scrollState.categoryId)) {
                    scrollPending = true;
                    scrollToItem(categoryIndex, scrollState.itemIndex);
                }
            }
        }

        /**
         * Reports the view type (1, 2 or 8), which bindHolder only checks against zero.
         */
        @Override
        public int getItemCount() {
            return viewType;
        }

        /**
         * The category id from the list's tag; null before the first bind.
         */
        public Object getCategoryId() {
            return itemsList.getTag();
        }

    }

}
