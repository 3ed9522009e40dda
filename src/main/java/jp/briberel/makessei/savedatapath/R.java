package jp.briberel.makessei.savedatapath;

public final class R {	
	private R() {}

	public static final class layout {
		public static int custom_layout=2131296263;

		private layout() {}
	}

    public static final class id {
        public static int checkBox    =2131165263;
        public static int linearLayout=2131165286;
        public static int textView    =2131165343;

        private id() {}
    }
}
