/*
 * Starts a fresh replacement server before each test and stops, after it, whatever the server
 * field then holds.
 */
package com.ixnozo.old;

import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import org.junit.After;
import org.junit.Before;

/** A fresh replacement server for each test. */
public abstract class Served {
	protected Server server;

	@Before
	public void startServer() throws Exception {
		server = Screens.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
