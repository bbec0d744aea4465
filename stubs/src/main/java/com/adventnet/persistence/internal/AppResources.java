package com.adventnet.persistence.internal;

/**
 * Stand-in for the framework's application resources: the server home is the System property
 * server.home.
 */
public class AppResources {

	public static final String SERVER_HOME = System.getProperty("server.home");
}
