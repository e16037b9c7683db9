package com.lanlabex.social;

/** Compile-time resource identifiers used by the Android activity host. */
public final class R {
	private R() {}

	public static final class drawable {
		private drawable() {}

		public static int launch_screen = 0x7f040000;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int ic_launcher = 0x7f080000;
	}

	public static final class style {
		private style() {}

		public static int AppTheme = 0x7f0a0000;
		public static int LanlabexDatePicker = 0x7f0a0001;
	}
}
