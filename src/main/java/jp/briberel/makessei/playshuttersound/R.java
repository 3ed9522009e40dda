package jp.briberel.makessei.playshuttersound;

public final class R
{
	private R() {}

	public static final class string
	{
		private string() {}

		public static int app_name = 0;
	}

	public static final class raw
	{
		private raw() {}

		public static int shutter_sound = 0;
	}
}
