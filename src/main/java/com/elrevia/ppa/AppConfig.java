package com.elrevia.ppa;

public class AppConfig {
	public static String pushClientIdKey;
	public static String getApiUrl() {
		// Appends the full version, which is empty when the version name is unknown. The host is
		// the system property ppa.api.host when set.
		return System.getProperty("ppa.api.host", "https://api.period-app.example/")+PhysiologyApplication.getInstance().getFullVersion();
	}
	
	public static int maxCacheSize = 200 * 1024 * 1024;
	public static int maxFileSize = 10 * 1024 * 1024;
	public static int pageSize = 20;
}
