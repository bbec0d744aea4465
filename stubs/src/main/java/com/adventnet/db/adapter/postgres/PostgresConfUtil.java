package com.adventnet.db.adapter.postgres;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Stand-in for the framework's PostgreSQL configuration utilities: edits db.home/data/pg_hba.conf.
 */
public class PostgresConfUtil {

	/** Appends "type database user address method" unless that line is there. The flag is not used here. */
	public static void grantAccessForHost(String address, String database, String user, String method, String type, boolean flag) throws IOException {
		Path hbaConf = Paths.get(System.getProperty("db.home"), "data", "pg_hba.conf");
		String entry = String.join(" ", type, database, user, address, method);
		if (!Files.readAllLines(hbaConf).contains(entry)) {
			Files.writeString(hbaConf, entry + System.lineSeparator(), StandardOpenOption.APPEND);
		}
	}
}
