package com.adventnet.persistence;

/**
 * Stand-in for the framework's StandAlone contract: the lifecycle hooks that a stand-alone tool
 * overrides.
 */
public interface StandAlone {

	void startDB() throws Exception;

	void stopDB() throws Exception;

	void prePopulation() throws Exception;

	void populateServerStatus() throws Exception;

	void loadModule(String moduleName) throws Exception;

	void startServer() throws Exception;

	void postPopulation() throws Exception;
}
