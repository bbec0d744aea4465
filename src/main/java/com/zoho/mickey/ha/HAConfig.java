/*
 * Holds the peer's server home from ha.conf properties; getPeerServerHome gives null until
 * initialize runs or when peer.server.home is absent.
 */
package com.zoho.mickey.ha;

import java.util.Properties;

/**
 * The HA settings of this node, from ha.conf.
 */
public class HAConfig {

	private String peerServerHome = null;

	public void initialize(Properties haProps) {
		// The peer's server home as this machine reaches it, for the files pushed to the peer.
		peerServerHome = haProps.getProperty("peer.server.home");
	}

	public String getPeerServerHome() {
		return peerServerHome;
	}
}
