/*
 * Holds the millisecond timeouts shared by HTTP client builders as mutable statics; the static
 * initializer sets the connect, write and call timeouts to ten seconds.
 */
package app.config;

public final class NetworkTimeouts {
    public static final NetworkTimeouts INSTANCE;
    public static long connectTimeout;
    public static long readTimeout;
    public static long writeTimeout;
    public static long callTimeout;

    static {
        NetworkTimeouts networkTimeouts = new NetworkTimeouts();
        INSTANCE = networkTimeouts;
        connectTimeout = 10000L;
        writeTimeout = 10000L;
        callTimeout = 10000L;
    }

    private NetworkTimeouts() {
    }
}
