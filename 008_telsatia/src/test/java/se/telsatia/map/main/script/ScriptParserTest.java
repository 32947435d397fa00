/*
 * Runs a parallel foreach script through ScriptParser and reads the variable back to check that
 * the body ran once per element; the test fixes one thread and resets the count afterwards.
 */
package se.telsatia.map.main.script;

import static org.junit.Assert.assertEquals;

import javax.swing.JPanel;

import org.junit.After;
import org.junit.Test;

import se.telsatia.map.common.Threader;
import se.telsatia.map.common.progress.ProgressManagerImpl;

public class ScriptParserTest {
	@After
	public void restoreThreads() {
		// Runs after each test, so the one-thread setting does not carry into later tests.
		Threader.setDefaultNoThreads(-1);
	}

	@Test(timeout = 30000)
	public void parallelForeachRunsEachElementOnce() throws Exception {
		// One thread, so the shared counter in the loop body is not raced.
		Threader.setDefaultNoThreads(1);
		ScriptParser parser = new ScriptParser();
		parser.evaluateScript(new ProgressManagerImpl(new JPanel()) {
			@Override
			public Object doWork() {
				return null;
			}
		}, "count = 0; foreach_parallel (x : numlist(1, 5)) count = count + 1; end");
		assertEquals(5.0, parser.getVariable("count").getNum(), 0.0);
	}
}
