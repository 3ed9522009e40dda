package jp.briberel.makessei.hapticsvibrate;

public final class R {
	private R() {
	}
}
