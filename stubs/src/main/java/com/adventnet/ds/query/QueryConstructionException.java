package com.adventnet.ds.query;

/**
 * Stand-in for the framework's error for a query that can't be built.
 */
public class QueryConstructionException extends Exception {

	private static final long serialVersionUID = 1L;
}
