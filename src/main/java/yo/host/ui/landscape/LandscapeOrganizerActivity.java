/*
 * Hosts the landscape organizer fragment and turns a selection reported by its view model into
 * this activity's result. When the base activity asks for a fragment, doCreateFragment builds one
 * from the launch intent's extras and registers attachFragment on its onReady, which binds the
 * view model. doCreate also binds to a fragment already sitting in the placeholder. The view
 * model's selection callback packs the result into an intent, maps its code and finishes the
 * activity.
 */
package yo.host.ui.landscape;

import app.host.startup.AppContext;

import screen.BaseScreenActivity;

import kotlin.Unit;

import organizer.LandscapeOrganizerResult;

import intents.ResultIntents;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import organizer.LandscapeOrganizerViewModel;

import yo.app.R;

public class LandscapeOrganizerActivity extends BaseScreenActivity {
    private LandscapeOrganizerViewModel viewModel;

    public LandscapeOrganizerActivity() {
        super(AppContext.getInstance().getHost(), R.id.fragment_placeholder);
    }

    /**
     * Remap callback result code to the OS
     */
    private int toResultCode(LandscapeOrganizerResult card) {
        int result = card.resultCode;
        // Codes 10 and 11 become RESULT_OK and RESULT_CANCELED; any other code, such as 5, is
        // passed to the OS unchanged.
        if (result == 10) return RESULT_OK;
        if (result == 11) return RESULT_CANCELED;
        return result;
    }

    private void attachFragment(Fragment fragment) {
        bindViewModel(fragment);
    }

    private Unit onCardSelected(LandscapeOrganizerResult card) {
        returnSelection(card);
        // The callback is typed to return Kotlin's Unit, so null is returned in its place.
        return null;
    }

    private void bindViewModel(Fragment fragment) {
        ViewModelFactory factory = ViewModelFactory.create();
        // The view model is scoped to the fragment, so repeated binding for the same fragment gets
        // the same instance and only re-sets the selection callback.
        viewModel = new ViewModelProvider(fragment, factory).get(LandscapeOrganizerViewModel.class);
        viewModel.setOnLandscapeSelected(this::onCardSelected);
    }

    private void returnSelection(LandscapeOrganizerResult card) {
        Intent i = new Intent();
        ResultIntents.putInto(card, i);
        finishWithResult(toResultCode(card), i);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_organizer_activity);
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        // Covers a fragment already present in the placeholder, such as one restored after
        // recreation, so selections from it still reach returnSelection.
        if (f != null) bindViewModel(f);
    }

    @Override
    protected LandscapeOrganizerFragment doCreateFragment(Bundle savedInstanceState) {
        LandscapeOrganizerFragment f = new LandscapeOrganizerFragment();
        Bundle args = getIntent().getExtras();
        f.setArguments(args);
        f.onReady.add(this::attachFragment);
        return f;
    }

    protected void finishWithResult(int resultCode, Intent i) {
        setResult(resultCode, i);
        finish();
    }
}
