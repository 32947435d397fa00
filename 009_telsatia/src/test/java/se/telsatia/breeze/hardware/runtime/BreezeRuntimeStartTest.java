package se.telsatia.breeze.hardware.runtime;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * Starts the runtime as Breeze does, from a fresh user.home, and asks it what the model wizard
 * asks.
 */
public class BreezeRuntimeStartTest extends AbstractStartTest {
	private static DefaultBreezeRuntime runtime;

	@BeforeClass
	public static void startRuntime() {
		initForBreezeBehindLicenceCheck(Product.Breeze);
		runtime = new DefaultBreezeRuntime();
		runtime.startBreezeRuntime(new File("target/Runtime/BreezeRuntime"), 2000, false, BreezeProgressImpl.createEmpty());
		TcpManager.getInstance().setBreezeRuntimeManager(runtime);
	}

	@AfterClass
	public static void closeRuntime() {
		TcpManager.clearInstance();
		runtime.closeServer();
	}

	@Test(timeout = 60000)
	public void runtimePidFileIsUnderTheProgramsHome() {
		assertTrue(Files.exists(Paths.get(System.getProperty("user.home"), ".Telsatia", "Breeze", "runtime.pid")));
	}

	@Test(timeout = 60000)
	public void trainMethodsAreNoneWhereTheRuntimeTrainsThem() {
		assertTrue(TcpManager.getInstance().getMLMethods("Classification").isEmpty());
	}
}
