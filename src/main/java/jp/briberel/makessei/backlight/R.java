package jp.briberel.makessei.backlight;

public final class R {

    private R() {
    }
}
