package com.gallador;

public final class R {
	public static final class array {
		public static final int gallador_audio = 0x7f070000;
	}
	public static final class attr {
	}
	public static final class drawable {
		public static final int colon = 0x7f020000;
		public static final int icon = 0x7f020001;
		public static final int n0 = 0x7f020002;
		public static final int n1 = 0x7f020003;
		public static final int n2 = 0x7f020004;
		public static final int n3 = 0x7f020005;
		public static final int n4 = 0x7f020006;
		public static final int n5 = 0x7f020007;
		public static final int n6 = 0x7f020008;
		public static final int n7 = 0x7f020009;
		public static final int n8 = 0x7f02000a;
		public static final int n9 = 0x7f02000b;
	}
	public static final class layout {
		public static final int main = 0x7f030000;
	}
	public static final class raw {
		public static final int audio_action = 0x7f050000;
		public static final int audio_rest = 0x7f050001;
		public static final int countdown_action = 0x7f050002;
		public static final int countdown_rest = 0x7f050003;
	}
	public static final class string {
		public static final int app_name = 0x7f060002;
		public static final int exit = 0x7f060001;
		public static final int gallador_settings = 0x7f060007;
		public static final int gallador_settings_summary = 0x7f060006;
		public static final int gallador_settings_title = 0x7f060005;
		public static final int play = 0x7f060000;
		public static final int wallpaper_gallador = 0x7f060004;
		public static final int wallpapers = 0x7f060003;
	}
	public static final class xml {
		public static final int gallador = 0x7f040000;
		public static final int gallador_settings = 0x7f040001;
	}
}
