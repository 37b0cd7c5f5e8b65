package com.telvator.android.bigcity.game;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A test class whose tests run the game in its host, stopped after each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawingSurface.class)
public abstract class Hosted {
	/**
	 * JUnit builds a new test instance for every test, so each test gets its own host.
	 */
	protected final Host host = new Host();

	@After
	public void stop() {
		// Runs after every test, failed or not, so the next test starts with no game running.
		host.stop();
	}

	App app() {
		return host.app();
	}
}
