package app.bridge;

/**
 * This bridge interface is separate from system.Logger, which JsonUtil uses.
 */
public interface Logger {
    void logBoolean(String str, boolean z);

    void logError(Throwable th);

    void logFloat(String str, float f);

    void logInt(String str, int i);

    void logLong(String str, long j);

    void logMessage(String str);

    void logString(String str, String str2);
}
