package jp.briberel.makessei.resource;

public final class R
{
	private R() {}

	public static final class string
	{
		private string() {}

		public static int kilobytes_per_second = 2131558465;
		public static int state_completed = 2131558490;
		public static int state_connecting = 2131558491;
		public static int state_downloading = 2131558492;
		public static int state_failed = 2131558493;
		public static int state_failed_cancelled = 2131558494;
		public static int state_failed_fetching_url = 2131558495;
		public static int state_failed_sdcard_full = 2131558496;
		public static int state_failed_unlicensed = 2131558497;
		public static int state_fetching_url = 2131558498;
		public static int state_idle = 2131558499;
		public static int state_paused_by_request = 2131558500;
		public static int state_paused_network_setup_failure = 2131558501;
		public static int state_paused_network_unavailable = 2131558502;
		public static int state_paused_roaming = 2131558503;
		public static int state_paused_sdcard_unavailable = 2131558504;
		public static int state_paused_wifi_disabled = 2131558505;
		public static int state_paused_wifi_unavailable = 2131558506;
		public static int state_unknown = 2131558507;
		public static int text_button_cancel = 2131558509;
		public static int text_button_cancel_verify = 2131558510;
		public static int text_button_pause = 2131558511;
		public static int text_button_resume = 2131558512;
		public static int text_button_resume_cellular = 2131558513;
		public static int text_button_wifi_settings = 2131558514;
		public static int text_paused_cellular = 2131558515;
		public static int text_paused_cellular_2 = 2131558516;
		public static int text_validation_complete = 2131558517;
		public static int text_validation_failed = 2131558518;
		public static int text_verifying_download = 2131558519;
		public static int time_remaining = 2131558520;
		public static int time_remaining_notification = 2131558521;
		public static int notification_download_complete = 2131558469;
		public static int notification_download_failed = 2131558470;
	}

	public static final class layout
	{
		private layout() {}

		public static int main = 2131296264;
		public static int status_bar_ongoing_event_progress_bar = 2131296289;
	}

	public static final class drawable
	{
		private drawable() {}

		public static int notification_icon_solid = 2131099754;
		public static int notify_panel_notification_icon_bg = 2131099758;
	}

	public static final class id
	{
		private id() {}

		public static int appIcon = 2131165229;
		public static int approveCellular = 2131165248;
		public static int buttonRow = 2131165261;
		public static int cancelButton = 2131165262;
		public static int description = 2131165266;
		public static int downloaderDashboard = 2131165269;
		public static int notificationLayout = 2131165298;
		public static int pauseButton = 2131165305;
		public static int progressAsFraction = 2131165307;
		public static int progressAsPercentage = 2131165308;
		public static int progressAverageSpeed = 2131165309;
		public static int progressBar = 2131165310;
		public static int progressTimeRemaining = 2131165311;
		public static int progress_bar = 2131165312;
		public static int resumeOverCellular = 2131165315;
		public static int splashImage = 2131165322;
		public static int statusText = 2131165324;
		public static int textPausedParagraph1 = 2131165341;
		public static int textPausedParagraph2 = 2131165342;
		public static int time_remaining = 2131165345;
		public static int title = 2131165346;
		public static int wifiSettingsButton = 2131165353;
	}

	public static final class style
	{
		private style() {}

		public static int ButtonBackground = 2131623937;
		public static int NotificationText = 2131623939;
		public static int NotificationTextSecondary = 2131623940;
		public static int NotificationTextShadow = 2131623941;
		public static int NotificationTitle = 2131623942;
	}

	public static final class raw
	{
		private raw() {}

		public static int an_alarm = 2131492864;
		public static int beginning = 2131492867;
		public static int bell = 2131492868;
		public static int call = 2131492869;
		public static int ceremony = 2131492870;
		public static int childhood = 2131492871;
		public static int chime = 2131492872;
		public static int cyber_crime = 2131492875;
		public static int danger = 2131492876;
		public static int dynamic = 2131492877;
		public static int electronic_epic = 2131492878;
		public static int hope = 2131492880;
		public static int innovation = 2131492882;
		public static int jamming = 2131492883;
		public static int mechanical_gimmick = 2131492885;
		public static int morning = 2131492886;
		public static int science = 2131492888;
		public static int shutter_sound = 2131492889;
		public static int space_ship = 2131492890;
		public static int strange = 2131492891;
		public static int the_wood = 2131492892;
		public static int toys = 2131492893;
		public static int tribal = 2131492894;
		public static int xylophone = 2131492895;
	}
}
