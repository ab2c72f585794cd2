package uk.co.galdatec.ember;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int banner = 2130968576;
        public static int icon = 2130968577;

        private drawable() {
        }
    }
}
