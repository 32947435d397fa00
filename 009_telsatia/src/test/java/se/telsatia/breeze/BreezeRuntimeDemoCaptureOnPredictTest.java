package se.telsatia.breeze;

import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.Test;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.CommandReply;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.automation.GuiComponentFinder;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * The runtime demo's Capture On Predict › Start (behind the licence check, as
 * BreezeRuntimeDemoStartTest starts it) opens its dialog in a window of its own, and OK sends
 * StartCaptureOnPredict with the folder name typed into the dialog.
 */
public class BreezeRuntimeDemoCaptureOnPredictTest extends AbstractStartTest {

	@Test(timeout = 120000)
	public void startOpensTheDialogAndOkSendsTheCommand() throws Exception {
		initForBreezeBehindLicenceCheck(Product.BreezeRuntimeDemo);
		// A BreezeFrame for the product is created before the demo frame, as in
		// BreezeRuntimeDemoStartTest. The instance itself is not kept.
		new BreezeFrame(Product.BreezeRuntimeDemo);
		// This means no event server and release mode, the values BreezeRuntimeDemoStartTest
		// passes as isEventServer() and isRelease().
		BreezeRuntimeFrame frame = new BreezeRuntimeFrame(false, true);
		// A copy-on-write list, because onSend may add to it on another thread while the test
		// thread reads it.
		List<Command> sent = new CopyOnWriteArrayList<>();
		TcpManager.getInstance().setCommandCallback(new TcpManager.CommandCallback() {
			@Override
			public void onSend(Command command) {
				sent.add(command);
			}

			@Override
			public void onReply(CommandReply reply) {}
		});
		// the toolbar's first Start is the one under Capture On Predict; its path uses no runtime
		BreezeButton start = GuiComponentFinder.getComponent(new BreezeRuntimeFrame.RuntimeToolbar(frame, null, false),
				c -> c instanceof BreezeButton b && "Start".equals(b.getText()), BreezeButton.class);
		// invokeLater, because invokeAndWait would not return while a modal dialog opened by the
		// click stays open.
		SwingUtilities.invokeLater(start::doClick);

		BreezeOptionDialog dialog = GuiComponentFinder.genericComponentWait(() -> {
			for (Window window : Window.getWindows()) {
				// The dialog is looked up among all open windows because it opens in a window of
				// its own, not inside the frame.
				if (window.isShowing() && window instanceof JDialog d && d.getContentPane() instanceof BreezeOptionDialog o) {
					return o;
				}
			}
			return null;
		}, Time.FifteenSeconds, "no Capture On Predict dialog");
		assertEquals("Record Runtime data", dialog.getTitle());
		// a name typed into the field, then OK clicked (the button takes no focus from the field)
		SwingUtilities.invokeAndWait(() -> GuiComponentFinder.getComponent(dialog, JTextField.class).setText("Run7"));
		// The handler is called with a null event, so it must not use its argument.
		SwingUtilities.invokeLater(() -> dialog.okButtonMouseClicked(null));

		// The command is sent after the dialog closes, so the test waits up to 15 s for it.
		GuiComponentFinder.waitForGuiState(() -> !sent.isEmpty(), Time.FifteenSeconds, "no command sent");
		assertEquals("StartCaptureOnPredict", sent.get(0).getCommandName());
		// The typed folder name is sent under the JSON key "Name".
		assertEquals("Run7", new JSONObject(sent.get(0).toJsonString()).getString("Name"));
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
