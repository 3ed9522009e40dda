package jp.briberel.makessei.battery;

public final class R {
    private R() {
    }
}
