/*
 * View holder for a native ad. Getters expose a child view for each asset, plus a media view and
 * the root view. updateData, bindData and clearViews move NativeAdData in and out of those views,
 * and isBound reports the bound state.
 */
package app.ads2;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

public interface NativeAdView {
    ImageView getIconView();
    TextView getHeadlineView();
    TextView getAdvertiserView();
    TextView getBodyView();
    Button getCallToActionButton();
    RatingBar getRatingBar();
    TextView getPriceView();
    TextView getStoreView();
    View getMediaView();

    View getView();

    void updateData(NativeAdData data);
    void bindData(NativeAdData data);
    void clearViews();
    boolean isBound();
}
