/*
 * Opens a demo window that shows a runtime's traffic. After platform initialisation and
 * uncaught-exception handling, it shows a BreezeRuntimeFrame. Inside a BreezeProgressManager task,
 * it routes events to that frame, either from an EventServer or from TcpManager listeners. It also
 * echoes each command sent and each reply received, creates the runtime with sample mover and
 * camera, and hands it to the frame. Closing the window closes the runtime.
 * RuntimeDemoCommandLineArgs selects event source, release or debug mode, test events, object
 * shapes and workspace.
 */
package se.telsatia.breeze;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JOptionPane;

import se.telsatia.breeze.JsonServer.EventServer;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.CommandReply;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.Evince;

public class BreezeRuntimeDemo {

	public static void main(String[] args) {
		try {
			startBreezeRuntimeDemo(new RuntimeDemoCommandLineArgs(args));
		} catch (Exception e) {
			Logg.error("Cannot start Breeze", e);
			JOptionPane.showMessageDialog(null, "Cause: " + e.getMessage(),
					"Cannot start Breeze Runtime Demo", JOptionPane.ERROR_MESSAGE);
		}
	}

	private static void startBreezeRuntimeDemo(final RuntimeDemoCommandLineArgs args) {
		Evince.initForBreeze(false, UpdateHelper.Product.BreezeRuntimeDemo, InitClass.getBreezeVersion());
		// Registered before any window exists, so exceptions on the event queue are covered from
		// the start.
		ErrorHandler.registerUncaughtExceptionHandlingForAllThreadsAndEventQueue();

		// The main frame is created for its side effects only; the instance is not kept.
		new BreezeFrame(UpdateHelper.Product.BreezeRuntimeDemo);
		final BreezeRuntimeFrame frame = new BreezeRuntimeFrame(args.isEventServer(), args.isRelease());
		frame.setVisible(true);

		// The runtime is started inside a progress task parented to the demo frame.
		new BreezeProgressManager(frame) {
			@Override
			public Object doWork() {
				startBreezeRuntime(args);
				return null;
			}

			private void startBreezeRuntime(RuntimeDemoCommandLineArgs args) {
				// Events come from exactly one source: the EventServer callback or a TcpManager
				// listener.
				if (args.isEventServer())
					new EventServer(frame::printEvent);
				else
					TcpManager.getInstance().addListener(frame::printEvent);
				// Every command and reply is printed to the frame under the label "Command" or
				// "Reply".
				TcpManager.getInstance().setCommandCallback(new TcpManager.CommandCallback() {

					@Override
					public void onSend(Command command) {
						frame.printLine("Command", command.toString());
					}

					@Override
					public void onReply(CommandReply reply) {
						frame.printLine("Reply", reply.toString());
					}

				});

				// The progress manager itself is passed as this, and a null workspace path is
				// passed on unchanged.
				BreezeRuntimeWithSampleMoverAndCamera breezeRuntime = new BreezeRuntimeWithSampleMoverAndCamera(this, args.getWorkspacePath(), args.isEventServer(), true, args.isRelease());
				if (args.isTestEvent()) {
					startTestEventThread();
				}

				// Closing the demo window also closes the runtime it created.
				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						breezeRuntime.close();
					}
				});
				// The frame is revalidated and repainted after receiving the runtime so its panels
				// reflect it.
				frame.setRuntime(breezeRuntime, args.isIncludeObjectShape());
				frame.revalidate();
				frame.repaint();
			}

			private void startTestEventThread() {
				// Loops without end, sending one event per second with a counter starting at 1,
				// giving "Message 1", then "Message 2", and so on.
				new Thread(() -> {
					int i = 0;
					while (true) {
						ThreadUtil.sleep(1000);
						TcpManager.getInstance().sendEvent("Message", "Message " + ++i, 0);
					}
				}).start();
			}
		}.invokeNow();
	}

	static class RuntimeDemoCommandLineArgs extends CommandLineArgs {

		public RuntimeDemoCommandLineArgs(String[] args) {
			super(args);
		}

		public boolean isTestEvent() {
			return parser.getFlag("testEvent", false);
		}

		/**
		 * The debug flag overrides release. With debug set, the result is false whatever the
		 * release flag says; otherwise release defaults to true.
		 */
		public boolean isRelease() {
			boolean release = parser.getFlag("release", true);
			if (parser.getFlag("debug", false))
				release = false;

			return release;
		}

		public boolean isEventServer() {
			return parser.getFlag("eventServer", false);
		}

		public boolean isIncludeObjectShape() {
			return parser.getFlag("objectShape", true);
		}

		/**
		 * Returns null when no workspace argument is given.
		 */
		public File getWorkspacePath() {
			String path = parser.getString("workspace", null);
			return path == null ? null : new File(path);
		}

	}

}
