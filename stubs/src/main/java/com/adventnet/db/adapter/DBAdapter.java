package com.adventnet.db.adapter;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;

import java.net.URI;
import java.util.Properties;

/**
 * Stand-in for the framework's PostgreSQL adapter: the persistence.conf settings plus Server, Port
 * and DBName parsed from url (jdbc:postgresql://host:port/database).
 */
public class DBAdapter {

	private final Properties dbProps = new Properties();

	private final DefaultPostgresDBInitializer dbInitializer = new DefaultPostgresDBInitializer();

	public DBAdapter(Properties configuration) {
		dbProps.putAll(configuration);
		URI uri = URI.create(configuration.getProperty("url").substring("jdbc:".length()));
		dbProps.put("Server", uri.getHost());
		dbProps.put("Port", uri.getPort());
		dbProps.put("DBName", uri.getPath().substring(1));
	}

	public Properties getDBProps() {
		return dbProps;
	}

	public DefaultPostgresDBInitializer getDBInitializer() {
		return dbInitializer;
	}
}
