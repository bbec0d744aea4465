package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the framework's query result: a result set and the statement it came from.
 */
public class DataSet implements AutoCloseable {

	private final Statement statement;

	private final ResultSet resultSet;

	public DataSet(Statement statement, ResultSet resultSet) {
		this.statement = statement;
		this.resultSet = resultSet;
	}

	public boolean next() throws SQLException {
		return resultSet.next();
	}

	public String getAsString(int column) throws SQLException {
		return resultSet.getString(column);
	}

	@Override
	public void close() throws SQLException {
		try (statement) {
			resultSet.close();
		}
	}
}
