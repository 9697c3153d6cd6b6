package app.ads2;

public interface AdLoaderBuilder {
    AdLoader build();

    AdLoaderBuilder setListener(AdCallback listener);

    AdLoaderBuilder setTargeting(AdTargeting targeting);
}
