package com.bridator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test begins behind the licence check with the example's configuration and ends with destory. */
@RunWith(RobolectricTestRunner.class)
abstract class HostedTest {
	Host host;

	@Before
	public void begin() throws Exception {
		host = Host.begin(Host.config());
	}

	@After
	public void end() {
		LocalBluetoothCore.destory();
	}
}
