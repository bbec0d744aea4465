package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Stand-in for the framework's database access API: its DB adapter and plain SQL queries.
 */
public class RelationalAPI {

	private static RelationalAPI instance;

	private final DBAdapter dbAdapter;

	private RelationalAPI(DBAdapter dbAdapter) {
		this.dbAdapter = dbAdapter;
	}

	public static void initialize(Properties configuration) {
		instance = new RelationalAPI(new DBAdapter(configuration));
	}

	public static RelationalAPI getInstance() {
		return instance;
	}

	public DBAdapter getDBAdapter() {
		return dbAdapter;
	}

	public DataSet executeQuery(String sql, Connection connection) throws SQLException, QueryConstructionException {
		Statement statement = connection.createStatement();
		return new DataSet(statement, statement.executeQuery(sql));
	}
}
