/*
 * Hosts the search fragment and adjusts two remote-control inputs. Left with no voice results
 * moves focus back to the search bar. The search key starts a voice search, or opens a fresh
 * search activity when results are showing.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import yo.app.R;

public class TvSearchActivity extends FragmentActivity {

    private TvSearchFragment searchFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_search_layout);

        searchFragment = (TvSearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // without results, pressing Left returns focus to the search bar
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !searchFragment.hasVoiceResults()) {
            searchFragment.focusSearchBar();
        }

        // Left is still passed on to default handling after the focus move.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onSearchRequested() {
        // with results shown, open a new search activity; otherwise start a voice search
        if (searchFragment.hasVoiceResults()) {
            Intent i = new Intent(this, TvSearchActivity.class);
            this.startActivity(i);

        } else {
            searchFragment.startVoiceSearch();
        }

        // Returns true in both branches, marking the search request as handled.
        return true;
    }
}
