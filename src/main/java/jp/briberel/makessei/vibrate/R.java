package jp.briberel.makessei.vibrate;

public final class R {
	private R() {}
}
