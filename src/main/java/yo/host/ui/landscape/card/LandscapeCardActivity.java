/*
 * Shows a single landscape card screen. The base activity gets the app host and the container id,
 * doCreate sets the layout, and doCreateFragment supplies a card fragment whose arguments are the
 * launch intent's extras.
 */
package yo.host.ui.landscape.card;

import app.host.startup.AppContext;

import screen.BaseScreenActivity;

import landscape.card.LandscapeCardFragment;

import android.os.Bundle;

import yo.app.AppResources;

public final class LandscapeCardActivity extends BaseScreenActivity {

    public LandscapeCardActivity() {
        super(AppContext.getInstance().getHost(), AppResources.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle saveInstanceState) {
        setContentView(AppResources.layout.landscape_card_activity);
    }

    @Override
    protected LandscapeCardFragment doCreateFragment(Bundle savedInstanceState) {
        LandscapeCardFragment fragment = new LandscapeCardFragment();
        // With no extras on the launch intent this is null, and the fragment gets no arguments.
        Bundle args = getIntent().getExtras();
        fragment.setArguments(args);
        return fragment;
    }
}
