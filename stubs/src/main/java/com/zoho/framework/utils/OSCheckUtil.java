package com.zoho.framework.utils;

/**
 * Stand-in for the framework's operating system check.
 */
public class OSCheckUtil {

	public static String getOS() {
		return System.getProperty("os.name");
	}

	public static boolean isWindows(String os) {
		return os.toLowerCase().startsWith("windows");
	}
}
