package com.adventnet.db.adapter.postgres;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.db.DataBaseHAUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the framework's PostgreSQL initializer: runs the PostgreSQL programs of db.home/bin
 * on the data directory db.home/data.
 */
public class DefaultPostgresDBInitializer {

	private static final Logger LOGGER = Logger.getLogger(DefaultPostgresDBInitializer.class.getName());

	private final Path dbHome = Paths.get(System.getProperty("db.home"));

	private final Path dataDir = dbHome.resolve("data");

	/** pg_isready's exit code: 0 accepting connections, 1 starting up, 2 no response. */
	public int isPgReady(int port, String host, String user) throws IOException {
		return run("pg_isready", "-h", host, "-p", String.valueOf(port), "-U", user);
	}

	/** True when the server accepts connections; a server that is starting up is waited for. */
	public boolean checkServerStatus(String host, int port, String user) throws IOException {
		int status = isPgReady(port, host, user);
		for (int retries = Configuration.getInteger("DBStartupRetries", 120); status == 1 && retries > 0; retries--) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw new InterruptedIOException("Interrupted while waiting for the server at " + host + ":" + port);
			}
			status = isPgReady(port, host, user);
		}
		return status == 0;
	}

	public void startDBServer(int port, String host, String user, String password) throws IOException {
		followServingNode();
		int exitValue = run("pg_ctl", "start", "-w", "-t", String.valueOf(Configuration.getInteger("DBStartupRetries", 120)),
				"-D", dataDir.toString(), "-l", dbHome.resolve("postgres.log").toString(), "-o", "-p " + port);
		if (exitValue != 0) {
			throw new IOException("pg_ctl start exited with " + exitValue + ", see " + dbHome.resolve("postgres.log"));
		}
	}

	public void stopDBServer(int port, String host, String user, String password) throws IOException {
		int exitValue = run("pg_ctl", "stop", "-m", "fast", "-w", "-D", dataDir.toString());
		if (exitValue != 0) {
			LOGGER.log(Level.WARNING, "pg_ctl stop exited with {0}", exitValue);
		}
	}

	/** Logs the process's output and error streams line by line until both end. */
	public void dump(Process process, Logger logger) throws IOException {
		Thread errors = new Thread(() -> log(process.getErrorStream(), logger));
		errors.start();
		log(process.getInputStream(), logger);
		try {
			errors.join();
		} catch (InterruptedException e) {
			throw new InterruptedIOException("Interrupted while reading the process's output");
		}
	}

	private static void log(InputStream stream, Logger logger) {
		new BufferedReader(new InputStreamReader(stream)).lines().forEach(logger::info);
	}

	/**
	 * The node with the latest db serving time in ha.json serves the database and the other one
	 * follows it. When that node is the peer, this server is started as its standby.
	 */
	private void followServingNode() throws IOException {
		String servingNode = DataBaseHAUtil.getDBServingNode();
		if (servingNode == null) {
			return;
		}
		String haConfFile = PersistenceInitializer.getConfigurationValue("ha.conf.file");
		Properties haProps = FileUtils.readPropertyFile(new File(AppResources.SERVER_HOME, haConfFile != null ? haConfFile : "conf/ha.conf"));
		if (haProps.getProperty("peer.ip").equals(servingNode)) {
			LOGGER.log(Level.INFO, "{0} serves the database, starting as its standby", servingNode);
			Files.writeString(dataDir.resolve("standby.signal"), "");
			Files.writeString(dataDir.resolve("postgresql.auto.conf"), System.lineSeparator() + "primary_conninfo = 'host=" + servingNode
					+ " port=" + haProps.getProperty("peer.db.port") + " user=" + PersistenceInitializer.getConfigurationValue("repl.username") + "'" + System.lineSeparator(),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}

	private int run(String... command) throws IOException {
		command[0] = dbHome.resolve("bin").resolve(command[0]).toString();
		try {
			return new ProcessBuilder(command).inheritIO().start().waitFor();
		} catch (InterruptedException e) {
			throw new InterruptedIOException("Interrupted while running " + command[0]);
		}
	}
}
