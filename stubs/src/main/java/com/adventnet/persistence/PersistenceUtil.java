package com.adventnet.persistence;

/**
 * Stand-in for the framework's persistence utilities. Passwords are plain in persistence.conf
 * here, so the password provider hands them back as they are.
 */
public class PersistenceUtil {

	public interface DBPasswordProvider {
		String getPassword(String password);
	}

	public static DBPasswordProvider getDBPasswordProvider(String db) {
		return password -> password;
	}
}
