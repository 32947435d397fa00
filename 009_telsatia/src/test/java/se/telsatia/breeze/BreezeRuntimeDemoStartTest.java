package se.telsatia.breeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.util.automation.GuiComponentFinder;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * Starts the runtime demo as BreezeRuntimeDemo.main does, from the point behind the licence check
 * of Evince.initForBreeze (no licence file here), and checks its first screen: the demo window, in
 * release mode when neither -release nor -debug is given, with its two tabs.
 */
public class BreezeRuntimeDemoStartTest extends AbstractStartTest {

	@Test(timeout = 180000)
	public void firstStartShowsTheDemoWindow() throws Exception {
		// No arguments, so neither -release nor -debug is given and release mode is expected.
		BreezeRuntimeDemo.RuntimeDemoCommandLineArgs args = new BreezeRuntimeDemo.RuntimeDemoCommandLineArgs(new String[0]);

		initForBreezeBehindLicenceCheck(Product.BreezeRuntimeDemo);

		// startBreezeRuntimeDemo up to the start of the runtime
		ErrorHandler.registerUncaughtExceptionHandlingForAllThreadsAndEventQueue();
		// Created before the demo frame, as the demo start does. The instance itself is not kept.
		new BreezeFrame(Product.BreezeRuntimeDemo);
		BreezeRuntimeFrame frame = new BreezeRuntimeFrame(args.isEventServer(), args.isRelease());
		// Shown on the event thread and waited for, so isShowing is already true when checked.
		SwingUtilities.invokeAndWait(() -> frame.setVisible(true));

		assertTrue(frame.isShowing());
		// The title is the assertion message, so a failure shows the actual title.
		assertTrue(frame.getTitle(), frame.getTitle().startsWith("Breeze Runtime Demo"));
		assertTrue(frame.getTitle(), frame.getTitle().endsWith("(Release)"));
		JTabbedPane tabs = GuiComponentFinder.getComponent(frame, JTabbedPane.class);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Command and Events", tabs.getTitleAt(0));
		assertEquals("Diagnostics", tabs.getTitleAt(1));
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
