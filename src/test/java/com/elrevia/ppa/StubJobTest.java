package com.elrevia.ppa;

import com.elrevia.ppa.stub.ApiStub;

import org.junit.After;
import org.junit.Before;

/** A job test against its own API stand-in, leaving no worker thread or singleton behind. */
public abstract class StubJobTest {
	protected ApiStub stub;

	@Before
	public void startStub() throws Exception {
		stub = TestSupport.startStub();
	}

	@After
	public void stopStub() throws Exception {
		stub.stop();
		TestSupport.reset();
	}
}
