/*
 * Read-only fields of a native ad: text assets, an icon, price, store and star rating. The rating
 * is a boxed Double, so it can be null.
 */
package app.ads2;

public interface NativeAdData {
    String getAdvertiser();
    String getBody();
    String getCallToAction();
    NativeAdImage getIcon();
    String getHeadline();
    Double getStarRating();
    int getStarRatingCount();
    String getPrice();
    String getStore();
    public interface NativeAdImage {
    }
}
