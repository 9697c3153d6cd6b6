/*
 * Shows the same landscape card fragment in a dialog layout. Unlike the full-screen card activity,
 * the base activity is given an async model access built by YoModel. The container id and layout
 * come from the thumbnail resource holders, and the fragment's arguments are the launch intent's
 * extras.
 */
package yo.host.ui.landscape.card;

import screen.BaseScreenActivity;

import landscape.card.LandscapeCardFragment;

import android.os.Bundle;

import thumbnail.ThumbnailIds;
import layouts.ThumbnailLayouts;

import yo.lib.mp.model.YoModel;

public final class LandscapeCardDialogActivity extends BaseScreenActivity {
    public LandscapeCardDialogActivity() {
        super(YoModel.buildAsyncAccess(), ThumbnailIds.fragmentContainer);
    }

    @Override
    protected void doCreate(Bundle saveInstanceState) {
        setContentView(ThumbnailLayouts.landscapeCardDialog);
    }

    @Override
    protected LandscapeCardFragment doCreateFragment(Bundle savedInstanceState) {
        LandscapeCardFragment fragment = new LandscapeCardFragment();
        Bundle args = getIntent().getExtras();
        fragment.setArguments(args);
        return fragment;
    }
}
