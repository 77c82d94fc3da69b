/*
 * Holds the check that the hidden constants are already present in this process.
 */
package me.fenmedor.daemon.parcel;

/**
 * Hidden framework constants reach the app as system properties (see loadHiddenProperties).
 */
public final class HiddenApi {

    private HiddenApi() {

    }

    public static final class InitState {

        /**
         * A key the server always prints, so its presence means the constants were loaded.
         */
        static final String KEY = "ActivityManager.PROCESS_STATE_TOP";

        private InitState() {

        }

        public static boolean isInitialized() {
            // Reads the Java process properties, not Android's SystemProperties; only the key's
            // presence counts, never its value.
            return System.getProperty(KEY) != null;
        }

    }

}
