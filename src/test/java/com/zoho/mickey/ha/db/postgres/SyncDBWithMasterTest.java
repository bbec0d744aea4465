/*
 * Drives the sync tool end to end against two real PostgreSQL nodes, which
 * src/test/resources/pair.sh builds, starts, stops and queries in a temp directory. makePair picks
 * two free ports and has pair.sh init the pair. Each test then changes the pair through pair.sh,
 * runs the tool as a separate JVM through runTool, and checks its exit code and printed message.
 * The tests run by Order and rely on the state the earlier ones leave, so a test run alone or out
 * of order does not see the setup it expects.
 */
package com.zoho.mickey.ha.db.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The tool's jobs, in this order, on one pair made by src/test/resources/pair.sh: a peer primary
 * and a local node that starts as its streaming standby.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SyncDBWithMasterTest {

	private static Path dir;

	private static int peerPort, localPort;

	@BeforeAll
	static void makePair() throws Exception {
		dir = Files.createTempDirectory("pair");
		// Port 0 makes the OS pick free ports; the sockets close at the end of the try, so the two
		// servers can bind those ports.
		try (ServerSocket peer = new ServerSocket(0); ServerSocket local = new ServerSocket(0)) {
			peerPort = peer.getLocalPort();
			localPort = local.getLocalPort();
		}
		pair("init");
	}

	@AfterAll
	static void stopPair() throws Exception {
		pair("finish");
	}

	@Test
	@Order(1)
	void streamingLocalIsAlreadyInSync() throws Exception {
		runTool(0, "Current database is already in sync with peer database");
	}

	@Test
	@Order(2)
	void runningPrimaryIsRefused() throws Exception {
		// Promoting the local node makes it a running primary, which the tool must refuse.
		pair("sql", "local", "select pg_promote()");
		runTool(1, "Current database is still running. Stop the Database and try again.");
	}

	@Test
	@Order(3)
	void stoppedPeerIsRefused() throws Exception {
		// This table exists only on the promoted local node, so its history diverges from the
		// peer; the sync in test 5 must discard it.
		pair("sql", "local", "create table local_only(i int)");
		pair("stop", "local");
		pair("stop", "peer");
		runTool(1, "Peer/master database is not running");
	}

	@Test
	@Order(4)
	void peerWithoutWalLogHintsIsRefused() throws Exception {
		// The peer is restarted with default settings afterwards, so the later tests meet a normal
		// peer.
		pair("start", "peer", "-c wal_log_hints=off");
		runTool(1, "SYNC cannot be done as WAL_LOG_HINTS is not turned ON");
		pair("stop", "peer");
		pair("start", "peer");
	}

	@Test
	@Order(5)
	void divergedLocalGetsInSync() throws Exception {
		// The count of 2 expected later means the table holds one row before this insert. The WAL
		// switch closes the current segment.
		pair("sql", "peer", "insert into peer_rows values (2); select pg_switch_wal()");
		runTool(0, "Current database successfully got in sync with peer database. Stopping Database and exiting!!");
		Path home = dir.resolve("local/home");
		// After a successful sync, the tool must leave no sync.sh in the local server home.
		assertFalse(Files.exists(home.resolve("sync.sh")));
		String haJson = Files.readString(home.resolve("conf/ha/ha.json"));
		assertTrue(haJson.contains("\"127.0.0.1\""), haJson);
		// Identical content on both homes shows that the tool pushed ha.json to the peer.
		assertEquals(haJson, Files.readString(dir.resolve("peer/home/conf/ha/ha.json")));
		List<String> hba = Files.readAllLines(dir.resolve("local/db/data/pg_hba.conf"));
		assertTrue(hba.containsAll(List.of("host all all 127.0.0.1/32 md5", "host replication repl 127.0.0.1/32 md5",
				"host all all localhost md5", "host replication repl localhost md5")), hba.toString());
		pair("start", "local");
		assertEquals("2", pair("sql", "local", "select count(*) from peer_rows"));
		// An empty answer means to_regclass found no local_only table.
		assertEquals("", pair("sql", "local", "select to_regclass('local_only')"));
		pair("stop", "local");
	}

	@Test
	@Order(6)
	void localThatCannotStreamIsReported() throws Exception {
		pair("stop", "peer");
		// With max_wal_senders at 0, the peer accepts no replication connections. Emptying the
		// local WAL archive leaves the local node with no other source, so it cannot catch up.
		pair("start", "peer", "-c max_wal_senders=0");
		try (Stream<Path> archived = Files.list(dir.resolve("local/db/data/ha_wal_archive"))) {
			for (Path file : archived.toList()) {
				Files.delete(file);
			}
		}
		runTool(1, "Database is running but is not in sync with peer database");
		pair("stop", "peer");
		pair("start", "peer");
	}

	@Test
	@Order(7)
	void startingLocalIsRefused() throws Exception {
		// pair.sh leaves the local server in start-up, which the tool must report rather than wait
		// through.
		pair("starting");
		runTool(1, "Current database is starting up");
	}

	private static void runTool(int exitCode, String expected) throws Exception {
		// The tool runs on the same JDK and classpath. DBStartupRetries=10 caps the waits that
		// read it, for example 10 one-second polls in checkServerStatus.
		Process tool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dserver.home=" + dir.resolve("local/home"),
				"-Ddb.home=" + dir.resolve("local/db"), "-DDBStartupRetries=10", "com.adventnet.persistence.StandAloneRunner")
				.redirectErrorStream(true).start();
		// Standard error is merged into this stream, so a message printed on either stream is
		// found. Reading to the end before waitFor keeps a full pipe from blocking the child.
		String output = new String(tool.getInputStream().readAllBytes());
		assertEquals(exitCode, tool.waitFor(), output);
		assertTrue(output.contains(expected), output);
	}

	private static String pair(String... args) throws Exception {
		// The script path is relative, so the tests must run from the project root.
		List<String> command = new ArrayList<>(List.of("bash", "src/test/resources/pair.sh"));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
		// T, PP and PL hand pair.sh the pair's directory and the two ports picked in makePair.
		builder.environment().put("T", dir.toString());
		builder.environment().put("PP", String.valueOf(peerPort));
		builder.environment().put("PL", String.valueOf(localPort));
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes()).trim();
		assertEquals(0, process.waitFor(), "pair.sh " + command + ": " + output);
		return output;
	}
}
