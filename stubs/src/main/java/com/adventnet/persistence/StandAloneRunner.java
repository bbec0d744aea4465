package com.adventnet.persistence;

import com.zoho.mickey.ha.db.postgres.SyncDBWithMaster;

/**
 * Stand-in for the host program's stand-alone launcher: it creates the tool and runs it.
 */
public class StandAloneRunner {

	public static void main(String[] args) throws Exception {
		new SyncDBWithMaster().runStandAlone(args);
	}
}
