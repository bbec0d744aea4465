/*
 * Keeps ha.json under the server home as the record of which node served the database most
 * recently, and copies files from this node's server home into the peer's. Every update reads the
 * whole file, changes one ip and writes it all back, so the other nodes' entries survive.
 * getDBServingNode reads the same file, so it sees the latest update. A missing ha.json reads as
 * an empty object.
 */
package com.zoho.mickey.ha.db;

import com.adventnet.persistence.internal.AppResources;
import com.zoho.mickey.ha.HAConfig;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ha.json (server.home/conf/ha/ha.json) records for each node the time it last served the
 * database, as a JSON object of ip to epoch milliseconds. The node with the latest time serves.
 */
public class DataBaseHAUtil {

	private static final Logger LOGGER = Logger.getLogger(DataBaseHAUtil.class.getName());

	/**
	 * time must parse as a long; otherwise NumberFormatException is thrown before anything is
	 * written. The conf/ha directory is created because the first update may come before it
	 * exists.
	 */
	public static void updateDBServingTime(String ip, String time) throws IOException {
		JSONObject servingTimes = readServingTimes();
		servingTimes.put(ip, Long.parseLong(time));
		Files.createDirectories(haJson().getParent());
		Files.writeString(haJson(), servingTimes.toString());
		LOGGER.log(Level.INFO, "db serving time of {0} set to {1}", new Object[] {ip, time});
	}

	/** The ip with the latest db serving time, or null when ha.json names none. */
	public static String getDBServingNode() throws IOException {
		JSONObject servingTimes = readServingTimes();
		String servingNode = null;
		for (String ip : servingTimes.keySet()) {
			if (servingNode == null || servingTimes.getLong(ip) > servingTimes.getLong(servingNode)) {
				servingNode = ip;
			}
		}
		return servingNode;
	}

	/** Copies server.home/path to the same path under the peer's server home. */
	public static void pushFile(HAConfig haConfig, String path) throws IOException {
		// The peer server home must be set in haConfig. REPLACE_EXISTING lets a later push
		// overwrite the copy on the peer.
		Path target = Paths.get(haConfig.getPeerServerHome(), path);
		Files.createDirectories(target.getParent());
		Files.copy(Paths.get(AppResources.SERVER_HOME, path), target, StandardCopyOption.REPLACE_EXISTING);
		LOGGER.log(Level.INFO, "{0} pushed to the peer at {1}", new Object[] {path, target});
	}

	private static Path haJson() {
		return Paths.get(AppResources.SERVER_HOME, "conf", "ha", "ha.json");
	}

	private static JSONObject readServingTimes() throws IOException {
		return Files.exists(haJson()) ? new JSONObject(Files.readString(haJson())) : new JSONObject();
	}
}
