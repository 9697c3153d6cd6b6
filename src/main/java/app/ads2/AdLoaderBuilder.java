/*
 * Fluent builder: both setters return the builder for chaining, and build() produces an AdLoader.
 */
package app.ads2;

public interface AdLoaderBuilder {
    AdLoader build();

    AdLoaderBuilder setListener(AdListener listener);

    AdLoaderBuilder setTargeting(AdTargeting targeting);
}
