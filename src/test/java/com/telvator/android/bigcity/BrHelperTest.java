/*
 * Checks br_helper against a local licence server whose address each test sets in the
 * bigcity.br_service property. The server records each request's path and query in order, so
 * requests.get(0) is the first call.
 */
package com.telvator.android.bigcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import licence.LicenceServer;

import org.junit.After;
import org.junit.Test;

/** br_helper's licence and service calls against the licence-server stand-in on this machine. */
public class BrHelperTest {
	private final LicenceServer server = new LicenceServer();

	@After
	public void stop() {
		// Stopping the server and clearing the property after each test keeps one test's address
		// from reaching the next.
		server.stop();
		System.clearProperty("bigcity.br_service");
	}

	private br_helper helper() throws Exception {
		System.setProperty("bigcity.br_service", server.start());
		return new br_helper();
	}

	@Test
	public void theTokenTravelsUrlEncodedAndTheLicenceIsRefused() throws Exception {
		assertEquals("invalid_license", helper().BR_ValidateLicenseToken_Service("a token&with=odd chars"));
		// Form encoding turns each space into +, & into %26 and = into %3D, so the whole token
		// arrives as the one lt value.
		assertEquals("/licensetoken/?lt=a+token%26with%3Dodd+chars", server.requests.get(0));
	}

	@Test
	public void serviceCallsAnswerFromTheServiceState() throws Exception {
		br_helper helper = helper();
		assertEquals("service_available\n", helper.BR_ServiceAvailable_Service("status"));
		assertEquals("SCC Not Allowed", helper.BR_AllowSCC_Service("scc"));
		assertEquals("/service_stat/?rq=status", server.requests.get(0));
		assertEquals("/service_stat/?rq=scc", server.requests.get(1));
	}

	@Test
	public void withNoServerTheCallsReturnAndTheLicenceStaysInvalid() throws Exception {
		br_helper helper = helper();
		// The server stops after the helper is made, so every call below finds nothing listening.
		server.stop();
		assertEquals("invalid_license", helper.BR_ValidateLicenseToken_Service("token"));
		assertEquals("SCC Not Allowed", helper.BR_AllowSCC_Service("scc"));
		assertTrue(helper.BR_ServiceAvailable_Service("status").startsWith("rs1"));
	}
}
