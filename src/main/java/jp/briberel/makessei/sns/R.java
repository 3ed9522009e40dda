package jp.briberel.makessei.sns;

public final class R {
    private R() {}

    public static final class xml {
        public static int filepaths=2131755009;

        private xml() {}
    }
}
