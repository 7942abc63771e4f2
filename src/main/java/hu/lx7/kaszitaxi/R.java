package hu.lx7.kaszitaxi;

public final class R {
	private R() {}

	public static final class drawable {
		public static int kaszitaxi_icon = 0x7f040006;

		private drawable() {}
	}
	public static final class id {
		public static int acceptButton = 0x7f050000;
		public static int activeBox = 0x7f050027;
		public static int activeRoute = 0x7f050028;
		public static int activeTitle = 0x7f050029;
		public static int arrivedButton = 0x7f05002a;
		public static int breakButton = 0x7f05002d;
		public static int completeButton = 0x7f05002f;
		public static int currentStatus = 0x7f050030;
		public static int driverButton = 0x7f050032;
		public static int driverName = 0x7f050033;
		public static int driverPlate = 0x7f050034;
		public static int errorText = 0x7f050036;
		public static int gpsButton = 0x7f050038;
		public static int identifier = 0x7f05003c;
		public static int loginButton = 0x7f050041;
		public static int logoutButton = 0x7f050042;
		public static int meterAmount = 0x7f050043;
		public static int meterInfo = 0x7f050044;
		public static int offlineButton = 0x7f050049;
		public static int onlineButton = 0x7f05004a;
		public static int openWebButton = 0x7f05004b;
		public static int openWebRideButton = 0x7f05004c;
		public static int passengerButton = 0x7f05004d;
		public static int passengerInfo = 0x7f05004e;
		public static int password = 0x7f05004f;
		public static int pendingBox = 0x7f050050;
		public static int pendingRoute = 0x7f050051;
		public static int progress = 0x7f050052;
		public static int serviceStatus = 0x7f050055;
		public static int skipButton = 0x7f050056;
		public static int startRideButton = 0x7f050057;
		public static int todayRevenue = 0x7f050069;
		public static int todayRides = 0x7f05006a;
		public static int webView = 0x7f05006c;

		private id() {}
	}
	public static final class layout {
		public static int activity_driver = 0x7f070000;
		public static int activity_driver_login = 0x7f070001;
		public static int activity_main = 0x7f070002;
		public static int activity_web = 0x7f070003;

		private layout() {}
	}
	public static final class string {
		public static int app_name = 0x7f080001;

		private string() {}
	}
	public static final class style {
		public static int AppTheme = 0x7f090000;

		private style() {}
	}
}
