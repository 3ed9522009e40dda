package jp.briberel.makessei.notification;

public final class R {
	private R() {
	}
}
