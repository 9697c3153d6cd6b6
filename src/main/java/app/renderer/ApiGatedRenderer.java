/*
 * Chooses the Random2 source by platform level. On API 34 or newer, or when the level cannot be
 * read, it returns a ThreadLocalRandomSource; otherwise it uses the base class's choice. The level
 * is read once, by reflection, when the nested holder first loads.
 */
package app.renderer;

import base.BaseRenderer;

import app.random.ThreadLocalRandomSource;

import rand.Random2;

public class ApiGatedRenderer extends BaseRenderer {
    /**
     * A null level counts as new enough, so a runtime without android.os.Build gets the
     * thread-local source.
     */
    private final boolean isAtLeast(int sdkLevel) {
        Integer sdkInt = SdkVersion.sdkInt;
        return sdkInt == null || sdkInt.intValue() >= sdkLevel;
    }

    @Override
    public Random2 createRenderer() {
        return isAtLeast(34) ? new ThreadLocalRandomSource() : super.createRenderer();
    }

    private static final class SdkVersion {
        public static final SdkVersion instance = new SdkVersion();
        public static final Integer sdkInt;

        private SdkVersion() {
        }

        static {
            Integer num;
            try {
                // Reflection avoids a direct link to android.os.Build; any failure, or a value
                // that is not an Integer, becomes null.
                Object rawSdkInt = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (rawSdkInt instanceof Integer) {
                    num = (Integer) rawSdkInt;
                } else {
                    num = null;
                }
            } catch (Throwable th) {
                num = null;
            }
            // A level of zero or below is treated as unknown (null).
            sdkInt = (num == null || num.intValue() <= 0) ? null : num;
        }
    }
}
