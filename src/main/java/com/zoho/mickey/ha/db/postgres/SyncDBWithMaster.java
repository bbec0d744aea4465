/*
 * Brings a stopped local PostgreSQL server back into line with its running peer (master) when run
 * as a standalone tool. runStandAlone calls initialize, which fills the shared configuration
 * fields that every other method reads, so it must run first. validateDBSync then checks that the
 * local server is down, the peer is up and wal_log_hints is on. syncDB copies archived WAL files
 * into pg_wal, runs pg_rewind through a generated script, opens pg_hba entries for the peer,
 * records the peer's clock in ha.json and pushes it, then starts the local server, polls it
 * through recovery and stops it again. The process ends through System.exit rather than by
 * returning.
 */
package com.zoho.mickey.ha.db.postgres;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.StandAlone;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.db.DataBaseHAUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The other StandAlone lifecycle hooks are empty, so all the work happens in runStandAlone.
 */
public class SyncDBWithMaster implements StandAlone {

    private static final Logger LOGGER = Logger.getLogger(SyncDBWithMaster.class.getName());
	/**
	 * Set by initialize. userName and password are used for both the local and the peer
	 * connections.
	 */
	protected		String db_home		= null,
							server_home	= null,
							peerMachine	= null,
							peerDBPort 	= null,
							peerDBURL	= null,
							userName	= null,
							password	= null;
	
	/**
	 * dbProps comes from the DB adapter and haProps from the HA conf file.
	 */
	protected 		Properties dbProps	= null,
							   haProps  = null;
	
	protected 		HAConfig 	haConfig	=	null;
	
	/**
	 * Picks the pg_rewind executable name and whether the generated script is .bat or .sh.
	 */
	private 		boolean						isWindows				= OSCheckUtil.isWindows(OSCheckUtil.getOS());
	/**
	 * Cipher passed to pgp_sym_decrypt when the postgres configuration has no encryption.algo.
	 */
	private static 	final String 	DEFAULT_ENCRYPT_ALGO    	= "aes256";
 
    /**
     * STARTED means the local server accepts connections but has no streaming WAL receiver. SYNCED
     * means it is streaming from the peer. STOPPED means the status check failed.
     */
    enum Status{
    	STARTED,
    	SYNCED,
    	STOPPED
    }
	
	@Override
	public void startDB() throws Exception {}

	@Override
	public void stopDB() throws Exception {}

	@Override
	public void prePopulation() throws Exception {}

	@Override
	public void populateServerStatus() throws Exception {}

	@Override
	public void loadModule(String moduleName) throws Exception{}

	@Override
	public void startServer() throws Exception {}

	@Override
	public void postPopulation() throws Exception {}

	/**
	 * Any exception from the three steps ends the process with exit code 1. The success paths exit
	 * with 0 inside validateDBSync or syncDB.
	 */
	public void runStandAlone(String... args) throws Exception {
		try {
			initialize();
			
			validateDBSync();
			syncDB();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while syncing data between two DB servers", e);
			ConsoleOut.println("Exception occurred while syncing data between two DB servers!! Please contact support team");
			System.exit(1);
		}
	}

	/**
	 * initializeRelationalAPI must come before getConfigurationValue and getDBAdapter, which read
	 * what it loads.
	 */
	protected void initialize() throws Exception {
		ConsoleOut.println("Loading configurations..");
		db_home = System.getProperty("db.home");
		server_home = AppResources.SERVER_HOME;
		PersistenceInitializer.initializeRelationalAPI(server_home + File.separator + "conf");
		
		// When ha.conf.file is set, it is resolved relative to the server home; otherwise
		// conf/ha.conf is used.
		String confFilePath = PersistenceInitializer.getConfigurationValue("ha.conf.file") != null ? server_home + File.separator + PersistenceInitializer.getConfigurationValue("ha.conf.file"): server_home + File.separator + "conf" + File.separator + "ha.conf";
		haProps = FileUtils.readPropertyFile(new File(confFilePath));
		haConfig = new HAConfig();
		haConfig.initialize(haProps);
		
		dbProps = RelationalAPI.getInstance().getDBAdapter().getDBProps();
		
		peerMachine = haProps.getProperty("peer.ip");
		peerDBPort = haProps.getProperty("peer.db.port");
		
		userName = dbProps.getProperty("username");
		// The stored password value is resolved through the postgres password provider before use.
		password = PersistenceUtil.getDBPasswordProvider("postgres").getPassword(dbProps.getProperty("password"));
		
		// Needs dbProps, peerMachine and peerDBPort, so it must stay after the lines above.
		peerDBURL = getPeerDBURL();
		LOGGER.log(Level.INFO, "peer DB URL :: {0}", peerDBURL);
		
		ConsoleOut.println("Configurations loaded in to system successfully");
	}
	
	private String getPeerDBURL() {
		String url = dbProps.getProperty("url");
		url = url.replace((String)dbProps.get("Server"), peerMachine);
		return url.replace(String.valueOf(dbProps.get("Port")), peerDBPort);
	}

	/**
	 * Checks run from cheapest to those needing the peer. A SYNCED local server ends the process
	 * with exit 0 before any change is made.
	 */
	protected void validateDBSync() throws NumberFormatException, IOException, InterruptedException {
	    
		ConsoleOut.println("Started validation..");
		Status status = isCurrentServerRunning();
		if(status == Status.STARTED) {
			throw new RuntimeException("Current database is still running. Stop the Database and try again.");
		}else if(status == Status.SYNCED) {
			ConsoleOut.println("Current database is already in sync with peer database. Exiting..");
			System.exit(0);
		}
		
		// The code treats an isPgReady result of 1 as a server still starting, which also blocks
		// the sync.
		if(getDBInitializer().isPgReady((Integer) dbProps.get("Port"), "localhost", dbProps.getProperty("username")) == 1) {
			throw new RuntimeException("Current database is starting up .. please stop the database properly and try again");
		}
		ConsoleOut.println("Current database is not running.. As required");
		
		if(!getDBInitializer().checkServerStatus(peerMachine, Integer.parseInt(peerDBPort), userName)) {
			ConsoleOut.println("Peer/master database is not running, please start the database and try again");
			throw new RuntimeException("Peer/master database is not running, please start the database and try again");
		}
		ConsoleOut.println("Peer database is running.. As required");
		
		// pg_rewind needs the source cluster to have wal_log_hints on (or data checksums). Only
		// wal_log_hints is checked here, on the peer.
		String sql = "show WAL_LOG_HINTS;";
		String data = getData(true, sql);
		LOGGER.log(Level.INFO, "WAL_LOG_HINTS enabled :: {0}", data);
		if(!data.contains("on")) {
			throw new RuntimeException("SYNC cannot be done as WAL_LOG_HINTS is not turned ON. Please take the pg_base_backup of master");
		}
		ConsoleOut.println("Validation completed successfully");
		
		
	}
	
	/**
	 * If the local server answers, it asks pg_stat_wal_receiver whether WAL is streaming. An empty
	 * result (null) counts as not streaming, giving STARTED.
	 */
	private Status isCurrentServerRunning() throws NumberFormatException, IOException {
		int port = (Integer) dbProps.get("Port");
		if(getDBInitializer().checkServerStatus("localhost", port, dbProps.getProperty("username"))) {
			String monitorSQL = "select status from pg_stat_wal_receiver;";
			String data = getData(false, monitorSQL);
			LOGGER.log(Level.INFO, "data obtained :: {0}", data);
			if(data == null || !data.contains("streaming")) {
				LOGGER.log(Level.INFO, "Database it not in sync with peer database");
				return Status.STARTED;
			}
			return Status.SYNCED;
			
		}else {
			return Status.STOPPED;
		}
		
	}

	/**
	 * The order matters: archived WALs go into pg_wal before pg_rewind runs, and ha.json is
	 * updated and pushed before the server is started.
	 */
	protected void syncDB() throws Exception {
		
		//Copy all the WAL files from archive dir to pg_wal dir
		copyWALsFromArchive();

		//do the pg_rewind
		execute_pg_rewind();

		//update the HBA conf
		String peerIP = haProps.getProperty("peer.ip");
		// Access is granted to the peer IP and, when publicIP.enabled is true, also to the
		// configured public address.
		addIPInHBAConf(dbProps.getProperty("repl.username"), peerIP);
		if(Boolean.valueOf(haProps.getProperty("publicIP.enabled", "false"))) {
			addIPInHBAConf(dbProps.getProperty("repl.username"), haProps.getProperty("publicIP.ipaddr"));
		}		
		
		//Obtain the time on master DB server
		String timeofPeerDB = getTimeofPeerDB();
		
		//update the ha.json and merge it with peer/master server
		DataBaseHAUtil.updateDBServingTime(peerIP, timeofPeerDB);
		// Pushes the updated conf/ha/ha.json to the peer using haConfig.
		DataBaseHAUtil.pushFile(haConfig, Paths.get("conf", "ha", "ha.json").toString());
		
		//start the PG server
		ConsoleOut.println("Going to start the current database... restoring all the data executed in peer database and not available in the current database .. This will take some time!!");
		// If startDBServer throws IOException, isPgReady decides the outcome. 0 ends the process
		// with exit 0. 1 falls through to the polling loop. Any other value becomes the exit code.
		try {
			getDBInitializer().startDBServer((Integer) dbProps.get("Port"), (String) dbProps.get("Server"), userName, password);
		}catch(IOException ioe) {
			LOGGER.log(Level.INFO, "exception occurred while starting database :: ", ioe);
			LOGGER.log(Level.INFO, "checking if the postgres is in recovery mode");
			int isReady = getDBInitializer().isPgReady((Integer) dbProps.get("Port"), (String) dbProps.get("Server"), userName);
			if(isReady == 0) { 
				LOGGER.log(Level.INFO, "server started successfully");
				System.exit(0); 
			}else if (isReady == 1) {
				LOGGER.log(Level.INFO, "server is starting up...Waiting for full server start up!!");
			}else {
				LOGGER.log(Level.SEVERE, "server is not running.. exiting!!");
				System.exit(isReady); 
			}
		}
		
		//give the server time to restore the archived WAL files
		File archive_wal_folder = Paths.get(db_home, "data", "ha_wal_archive").toFile();
		// The restore budget is 5 per archived WAL file, at least 1, and each loop pass subtracts
		// DBStartupRetries (default 120). With 60 files the budget is 300, giving at most three
		// passes (300, 180, 60). With 24 or fewer files, none included, there is one pass.
		int approxTimeRequiredToRestore = Math.max(archive_wal_folder.listFiles().length * 5, 1);
		
		// The budget is at least 1, so the loop runs at least once and status is never null after
		// it. The last reading taken before isPgReady stops returning 1 decides the outcome.
		Status status =  null;
		while(approxTimeRequiredToRestore > 0) {
			status =  isCurrentServerRunning();
			int isReady = getDBInitializer().isPgReady((Integer) dbProps.get("Port"), (String) dbProps.get("Server"), userName);
			if(isReady != 1) {
				LOGGER.log(Level.INFO, "PG_ISREADY exited with value :: {0}", isReady);
				break;
			}
			approxTimeRequiredToRestore = approxTimeRequiredToRestore - Configuration.getInteger("DBStartupRetries", 120);
		}
		
		//Stop the DB and exit the process
		System.setProperty("stopscript", "true");
		getDBInitializer().stopDBServer((Integer) dbProps.get("Port"), (String) dbProps.get("Server"), userName, password);
		
		// The server is stopped before either failure is reported, so it is never left running
		// after this method.
		if(status == Status.STARTED) {
			throw new RuntimeException("Database is running but is not in sync with peer database, Please contact support team.");
		}else if(status == Status.STOPPED) {
			throw new RuntimeException("Database is stopped and may not be in sync with peer database, Please contact support team.");
		}
		LOGGER.log(Level.INFO, "Current database successfully got in sync with peer database. Stopping Database and exiting!!");
		ConsoleOut.println("Current database successfully got in sync with peer database. Stopping Database and exiting!!");
		System.exit(0);
	}

	/**
	 * Returns the peer's current epoch time in milliseconds with the fractional part cut off. For
	 * example, a query result of 12345.678 becomes 12345.
	 */
	private String getTimeofPeerDB() throws NumberFormatException, IOException {
		String sql = "select (extract(EPOCH FROM now() AT TIME ZONE 'GMT') * 1000)";
		String data = getData(true, sql);
		LOGGER.log(Level.INFO, "Timing of master obtained :: {0}", data);
		return data.contains(".") ? data.substring(0, data.indexOf(".")) : data;
	}
	
	private void addIPInHBAConf(String userName, String ip) throws IOException {
		boolean isHostName = ip.matches(".*[a-zA-Z]+.*");
		LOGGER.log(Level.INFO,"isHostName :: "+isHostName);
		PostgresConfUtil.grantAccessForHost(ip + (isHostName ? "" : "/32"), "all", "all", "md5", "host", false);
		PostgresConfUtil.grantAccessForHost(ip + (isHostName ? "" : "/32"), "replication", userName, "md5", "host", true);
	}

	/**
	 * The postgres superuser password is decrypted from DBCredentialsAudit on the peer and given
	 * to pg_rewind through PGPASSWORD, not on the command line.
	 */
	private void execute_pg_rewind() throws FileNotFoundException, IOException {
		
		ConsoleOut.println("Rewinding the data in current database to the point where both the databases got diverged..This might take some time!!");
		String encAlgorithm = PersistenceInitializer.getConfigurationProps("postgres").getProperty("encryption.algo", DEFAULT_ENCRYPT_ALGO);
		String pwdQuery = "Select pgp_sym_decrypt(password,'" + PersistenceInitializer.getConfigurationValue("ECTag") + "','cipher-algo=" + encAlgorithm + "') as password from DBCredentialsAudit where username = 'postgres';";
		String superUserPassword = getData(true, pwdQuery);
		
		String pg_rewindCmd = Paths.get(db_home, "bin", (isWindows ? "pg_rewind.exe": "pg_rewind")).toAbsolutePath().toString();
		List<String> commandList = new ArrayList<>();
		commandList.add(pg_rewindCmd);
		commandList.add("--progress");
		commandList.add("--target-pgdata=" + db_home + File.separator + "data");
		// The connection string is wrapped in quotes so the shell reading the script passes it to
		// pg_rewind as one argument.
		commandList.add("--source-server=\"" + "port=" + peerDBPort + " user=postgres" + " host=" + peerMachine + " dbname=" + dbProps.get("DBName") + "\""); 
		
		File syncFile = Paths.get(server_home, "sync.".concat((isWindows ? "bat" : "sh"))).toFile();
		// RandomAccessFile in rw mode does not truncate an existing file. Deleting first stops
		// leftover bytes from a longer earlier command from trailing the new one.
		FileUtils.deleteFile(syncFile);
		LOGGER.log(Level.FINE, "Writing command to sync.sh file ::: {0}", commandList);
		// The script holds all the tokens on one line, separated by spaces.
		try (RandomAccessFile f = new RandomAccessFile(syncFile.getAbsolutePath(), "rw");) {
			for (String cmd : commandList) {
				f.write(cmd.getBytes());
				f.write(" ".getBytes());
				
			}
		} 
		List<String> shCommandList = new ArrayList<>();
		// On Windows the .bat path is started directly; elsewhere the script runs through sh.
		if (!isWindows) {
			shCommandList.add("sh");
		}
		shCommandList.add(syncFile.getAbsolutePath());
		LOGGER.log(Level.INFO, "Command to be executed ::: {0}", shCommandList);
		
		Process pg_rewind = null;
		try {
			ProcessBuilder processBuilder = new ProcessBuilder(shCommandList);
			// The working directory is server_home/bin, not the PostgreSQL bin folder; pg_rewind
			// is reached by its absolute path.
			processBuilder.directory(Paths.get(server_home, "bin").toFile());
			Map<String, String> environment = processBuilder.environment();
			environment.put("PGPASSWORD", superUserPassword);
			if(!Configuration.getString("OPENSSL_CONF", "").isEmpty()) {
				environment.put("OPENSSL_CONF", Configuration.getString("OPENSSL_CONF"));
			}
			pg_rewind = processBuilder.start();
			// The process output is passed to dump with the logger before the code waits for the
			// exit code.
			getDBInitializer().dump(pg_rewind, LOGGER);
			pg_rewind.waitFor();
			int exitValue = pg_rewind.exitValue();
			if(exitValue != 0) {
				LOGGER.log(Level.SEVERE, "PG_REWIND command exited with exit value :: {0}", exitValue);
				throw new RuntimeException("problem while executing pg_rewind");
			}
		}catch (Exception e) {
			throw new RuntimeException("Exception occurred while executing PG_REWIND command", e);
		}finally {
			if(pg_rewind != null) {
				pg_rewind.destroy();
			}
			FileUtils.deleteFile(syncFile);
		}
		ConsoleOut.println("Rewinding is done successfully.");
	}

	/**
	 * Only archive files whose names are not already present in pg_wal are copied, so existing
	 * pg_wal files are never overwritten. For example, if the archive holds A and B and pg_wal
	 * holds B, only A is copied.
	 */
	private void copyWALsFromArchive() throws IOException {
		String archiveWALDir = Paths.get(db_home, "data", "ha_wal_archive").toString();
		String pgWALDir = Paths.get(db_home, "data", "pg_wal").toString();
		
		List<String> filesInArchiveWAL = getFiles(Paths.get(archiveWALDir));
		List<String> filesInPgWAL = getFiles(Paths.get(pgWALDir));
		filesInArchiveWAL.removeAll(filesInPgWAL);
		
		for(String file : filesInArchiveWAL) {
			FileUtils.copyWithNativeCommand(new File(archiveWALDir + File.separator + file), new File(pgWALDir + File.separator + file));
		}
		
	}
	
	/**
	 * Files.walk is recursive and only file names are kept, so files in subdirectories (such as
	 * pg_wal/archive_status) are matched by bare name.
	 */
	private List<String> getFiles(Path dirPath) throws IOException {
		try (Stream<Path> paths = Files.walk(dirPath)) {
			return paths.filter(path -> Files.isRegularFile(path)).map((p) -> p.getFileName().toString()).collect(Collectors.toList());
		}
	}

	/**
	 * The cast assumes the configured adapter uses DefaultPostgresDBInitializer.
	 */
	private DefaultPostgresDBInitializer getDBInitializer() {
		return (DefaultPostgresDBInitializer) RelationalAPI.getInstance().getDBAdapter().getDBInitializer();
	}

	/**
	 * Returns the first column of the first row as a string, or null when there are no rows. SQL
	 * and query errors are logged and rethrown as RuntimeException carrying only the message.
	 */
	private String getData(boolean isConncetionForPeer, String queryToBeExecuted){
		try (Connection c = DriverManager.getConnection(isConncetionForPeer ? peerDBURL : dbProps.getProperty("url"), userName, password)) {
			try (DataSet ds = RelationalAPI.getInstance().executeQuery(queryToBeExecuted, c)){
				if(ds.next()) {
					return ds.getAsString(1);
				}
			} 
		} catch (SQLException | QueryConstructionException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while executing query :: "+queryToBeExecuted, e);
			throw new RuntimeException("Exception occurred while executing command :: "+e.getMessage());
		}
		return null;
	}
}
