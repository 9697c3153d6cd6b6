package app.ads2;

public interface AdLoader {
    void addListener(AdData listener);

    boolean isLoading();
}
