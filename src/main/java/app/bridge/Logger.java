/*
 * Declares a logging sink for keyed values of several primitive types, free-form messages and
 * errors.
 */
package app.bridge;

public interface Logger {
    void logBoolean(String key, boolean value);

    void logError(Throwable error);

    void logFloat(String key, float value);

    void logInt(String key, int value);

    void logLong(String key, long value);

    void logMessage(String message);

    void logString(String key, String value);
}
