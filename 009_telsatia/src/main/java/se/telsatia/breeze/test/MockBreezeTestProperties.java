/*
 * Installs a mock BreezeProperties testing instance before each test and clears it afterwards, so
 * no test inherits another test's property state.
 */
package se.telsatia.breeze.test;

import org.junit.After;
import org.junit.Before;

import se.telsatia.breeze.frontend.common.util.BreezeProperties;

public class MockBreezeTestProperties {

	@Before
	public void setMockInstance() {
		BreezeProperties.getInstance().setTestingInstance(new BreezeProperties.MockBreezeProperties());
	}

	@After
	public void resetMockInstance() {
		BreezeProperties.clearInstance();
	}

}
