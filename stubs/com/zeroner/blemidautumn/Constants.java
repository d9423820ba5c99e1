// Stand-in for the zeroner (iwown) watch SDK, a device SDK that is not served: its debug switches.
package com.zeroner.blemidautumn;

public final class Constants {
    private Constants() {
    }

    public static final class Debug {
        public static boolean LOG_FLAG = false;
        public static boolean DEBUG = false;

        private Debug() {
        }
    }
}
