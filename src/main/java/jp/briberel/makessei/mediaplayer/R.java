package jp.briberel.makessei.mediaplayer;

public final class R {
	private R() {
	}
}
