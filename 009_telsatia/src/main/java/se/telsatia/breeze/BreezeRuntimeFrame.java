/*
 * Swing window for driving a Breeze runtime by hand. A tabbed frame shows a colour-coded log of
 * commands, replies and events, with the newest line on top, next to a diagnostics tab. A nested
 * scrolling toolbar holds buttons for prediction, references, capture, camera, sample mover and
 * events. The frame is built without a runtime, and setRuntime must be called afterwards to attach
 * the toolbar and pass the runtime's workflow to the diagnostics tab. Toolbar actions call either
 * the runtime wrapper or the TcpManager singleton directly, and scan callbacks report back as text
 * through printLine.
 */
package se.telsatia.breeze;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.JFileChooser;

import lombok.Getter;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.frontend.client.select.active.ActiveRuntimeWorkflowPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.capture.RuntimeEvent;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class BreezeRuntimeFrame extends JFrame {

	private final JTextPane textPane = new JTextPane();
	/**
	 * Stamps log lines with the time of day only; the instance is used for every line, so
	 * printLine calls need the same thread.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	private final JPanel commandPanel;
	private final DiagnosticPanel diagnosticPanel;
	/**
	 * Stays null until setRuntime is called; scans started from the toolbar read it back through
	 * the getter.
	 */
	@Getter
	private BreezeRuntimeWithSampleMoverAndCamera breezeRuntime;
	
	/**
	 * The title is assembled from the flags; with singleInstallEventServer true and hardwareBuild
	 * false it reads "Breeze Runtime Demo <version> with Event Server (Debug)".
	 */
	public BreezeRuntimeFrame(boolean singleInstallEventServer, boolean hardwareBuild) {
		this.commandPanel = new JPanel(new BorderLayout());
		
		StringBuilder sb = new StringBuilder();
		sb.append("Breeze Runtime Demo ");
		sb.append(InitClass.getBreezeVersion().format(true));
		if (singleInstallEventServer) {
			sb.append(" with Event Server");
		}
		sb.append(" (").append(hardwareBuild ? "Release" : "Debug").append(")");
		setTitle(sb.toString());
		
		Breeze.setFrameIcons(this);

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		commandPanel.add(new JScrollPane(textPane), BorderLayout.CENTER);
		
		BreezeTheme theme = BreezeTheme.getInstance();
		
		Container contentPane = getContentPane();
		contentPane.setBackground(theme.getPanelBackground());
		JTabbedPane tabs = new JTabbedPane();
		tabs.setOpaque(false);
		
		contentPane.add(tabs, BorderLayout.CENTER);
		
		tabs.setFont(new Font("Tahoma", Font.PLAIN, 14));
		tabs.addTab("Command and Events", commandPanel);
		// The diagnostics tab starts with a null workflow and receives the real one from
		// setRuntime or after a workflow load.
		tabs.addTab("Diagnostics", diagnosticPanel = new DiagnosticPanel(null));
		
		setSize(1024, 930);
		setLocationRelativeTo(null);

		// A right-click opens a one-item popup whose Clear action erases the whole log, not just
		// the clicked line.
		textPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if(SwingUtilities.isRightMouseButton(e) ) {
					JPopupMenu popup = new JPopupMenu();
					JMenuItem clear = new JMenuItem("Clear");
					clear.addActionListener(a -> textPane.setText(""));
					popup.add(clear);
					popup.show(textPane, e.getX(), e.getY());
				}   
			}
		});
		
		// Black background so the light foreground colours chosen by getColor stay readable.
		textPane.setBackground(Color.black);
    }
	
	/**
	 * Adds the toolbar to the east side of the command tab, so no buttons exist until this runs.
	 */
	public void setRuntime(BreezeRuntimeWithSampleMoverAndCamera breezeRuntime, boolean suppressErrors) {
		this.breezeRuntime = breezeRuntime;
		this.commandPanel.add(new RuntimeToolbar(this, breezeRuntime, suppressErrors), BorderLayout.EAST);
		this.diagnosticPanel.setRuntimeWorkflow(breezeRuntime.getRuntimeWorkflow());
	}
	
	public void printEvent(RuntimeEvent event) {
		printLine(event.getType(), event.getMessageError());
	}

	/**
	 * Backslash-escaped quotes are unescaped first, so a message `say \"hi\"` is logged as `say
	 * "hi"`. The line then becomes "[HH:mm:ss] type: message" followed by a newline.
	 */
	public void printLine(String type, String message) {
		message = message.replace("\\\"", "\"");

		String output = "[" + sdf.format(new Date()) + "] " + 
				type + ": " + message + "\n";

		final StyleContext sc = StyleContext.getDefaultStyleContext();
		AttributeSet aset = SimpleAttributeSet.EMPTY;
		aset = sc.addAttribute(aset, StyleConstants.Foreground, getColor(type));
		aset = sc.addAttribute(aset, StyleConstants.FontFamily, "Lucida Console");
		aset = sc.addAttribute(aset, StyleConstants.FontSize, 14);

		// With the caret at 0 and no selection, setCharacterAttributes sets the input attributes,
		// and replaceSelection inserts the styled line at the top. Later lines therefore push
		// earlier ones down.
		textPane.setCaretPosition(0);
		textPane.setCharacterAttributes(aset, false);
		textPane.replaceSelection(output);

		// Keeps the view scrolled to the top, where the newest line was just inserted.
		textPane.setCaretPosition(0);
		
	}

	/**
	 * Maps the five known type strings to colours; any other type stays white. type must not be
	 * null, because a switch on a null String throws NullPointerException.
	 */
	private Color getColor(String type) {
		Color color = Color.white;
		
		switch (type) {
			case "Command":
				color = Color.lightGray;
				break;
			case "Reply":
				color = Color.pink;
				break;
			case "Event":
				color = Color.cyan;
				break;
			case "PredictionObject":
				color = Color.green;
				break;
			case "Error":
				color = Color.red;
				break;
		}
		
		return color;
	}
	
	/**
	 * Vertical button column, 220 pixels wide, that scrolls only vertically. Each section label
	 * and control is appended in order, with the current component count used as its grid index.
	 */
	public static class RuntimeToolbar extends JScrollPane {
		private final JPanel contentPane = new JPanel(new GridBagLayout());

		public RuntimeToolbar(BreezeRuntimeFrame frame, BreezeRuntimeWithSampleMoverAndCamera runtime, boolean suppressErrors) {
			setViewportView(contentPane);
			setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			setPreferredSize(new Dimension(220, 0));
			
			BreezeTheme theme = BreezeTheme.getInstance();
			contentPane.setBackground(theme.getPanelBackground());
			
			contentPane.add(new BreezeLabel("Prediction"), GridBagHelper.create(contentPane.getComponentCount(), new Insets(0, 2, 0, 0)));
			// After the selection dialog closes, the diagnostics tab is refreshed with the
			// runtime's current workflow, even when the dialog was cancelled.
			addButton(runtime, "LoadWorkflow",
					() -> {
						loadWorkflow(runtime);
						frame.diagnosticPanel.setRuntimeWorkflow(runtime.getRuntimeWorkflow());
					});
			addButton(runtime, "Take Dark reference(s)", 
					() -> {
						// Sends one dark-reference command per camera in every holder, using each
						// camera's id.
						for (Camera camera : runtime.getCameraHolderList().getCameras()) {
							TcpManager.getInstance().takeDarkReference(null, camera.getId());
						}
					});
			addButton(runtime, "Take White reference(s)",
					() -> {
						for (Camera camera : runtime.getCameraHolderList().getCameras()) {
							// Goes through the runtime wrapper, so the sample mover first enters
							// its white-reference state and a quality report is printed for each
							// camera.
							runtime.takeWhiteReference(TcpManager.ReferenceAction.Take, camera, camera.getId());
						}
					});
			addButton(runtime, "Take White Internal",
					() -> {
						// The user picks one of three reference actions; cancelling returns null
						// and sends nothing.
						Object input = JOptionPane.showInputDialog(frame, "Choose action", 
								"Action", JOptionPane.QUESTION_MESSAGE, null, 
								new Object[] {TcpManager.ReferenceAction.InitialExternal, TcpManager.ReferenceAction.InitialInternal, 
										TcpManager.ReferenceAction.Internal}, 
								TcpManager.ReferenceAction.InitialExternal);
						if (input != null) {
							// A null camera with id 0 makes takeWhiteReference skip its quality
							// check.
							runtime.takeWhiteReference((TcpManager.ReferenceAction)input, null, 0);
						}
					});
			addButton(runtime, "Start Predict", 
					() -> {
						// Starts continuous prediction, and also a demo scan when a sample mover
						// is present.
						runtime.startPredict(suppressErrors);
					});
			addButton(runtime, "Stop Predict", 
					() -> {
						runtime.stopPredict();
					});
			addButton(runtime, "Initialize", 
					() -> {
						TcpManager.getInstance().initialize(5, 2);
					});
			addButton(runtime, "GetStatus", 
					() -> {
						TcpManager.getInstance().getStatus();
					});
			
			contentPane.add(new BreezeLabel("Capture On Predict"), GridBagHelper.create(contentPane.getComponentCount(), new Insets(0, 2, 0, 0)));
			// Opens a confirm dialog around a capture input panel. The action listener reads the
			// folder name and the three save flags from that panel and starts capture-on-predict,
			// capped at the maximum frame count from BreezeProperties.
			addButton(runtime, "Start",
					() -> BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
							.setTitle("Record Runtime data").setIcon(null)
							.setColor(BreezeType.Workflow.getColor())
							.setCustomPanel(new ActiveRuntimeWorkflowPanel.CaptureInputPanel())
							.setActionListener(a -> {
								ActiveRuntimeWorkflowPanel.CaptureInputPanel panel = (ActiveRuntimeWorkflowPanel.CaptureInputPanel)a.getBreezeCustomPanel();
								TcpManager.getInstance().startCaptureOnPredict(panel.getFolderName(),
										BreezeProperties.getInstance().getMaxFrameCount(), 
										panel.SaveObject(), panel.SavePredictionData(), panel.SaveThumbnail());
							})
							));
			addButton(runtime, "Stop",
					() -> TcpManager.getInstance().stopCaptureOnPredict());

			contentPane.add(new BreezeLabel("Camera"), GridBagHelper.create(contentPane.getComponentCount(), new Insets(0, 2, 0, 0)));
			addButton(runtime, "Open Shutter",
					() -> TcpManager.getInstance().openShutter(0));
			addButton(runtime, "Close Shutter",
					() -> TcpManager.getInstance().closeShutter(0));
			// Picking a rate casts the item back to FrameRate and applies it to the runtime's main
			// camera, the reference camera of the first holder.
			addComboBox(Arrays.asList(new FrameRate(50f), new FrameRate(100f),
					new FrameRate(200f), new FrameRate(500f), new FrameRate(800f), new FrameRate(1000f), new FrameRate(1500f)), 
					f -> runtime.getCamera().setFrameRate((FrameRate)f));
			
			contentPane.add(new BreezeLabel("Capture"), GridBagHelper.create(contentPane.getComponentCount(), new Insets(0, 2, 0, 0)));
			addButton(runtime, "Start",
					() -> {
						// Directory-only chooser; capture starts only when openshow returns true,
						// then runs continuously on camera 0 into the chosen folder.
						jopensaveDialog openDialog = new jopensaveDialog("Folder", frame);
						openDialog.setDialogType(1);
						openDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						
						if (openDialog.openshow()) {
							TcpManager.getInstance().startCapture(0, FrameCount.Continuously, openDialog.getSelectedFile(), false, null);
						}
					});
			addButton(runtime, "Stop",
					() -> TcpManager.getInstance().stopCapture(0));
			contentPane.add(new BreezeLabel("Sample mover"), GridBagHelper.create(contentPane.getComponentCount(), new Insets(0, 2, 0, 0)));
			// runScan runs on a new thread, so the input dialog and the blocking scan call do not
			// run inside the button callback.
			addButton(runtime, "Scan", () -> new Thread(() -> runScan(frame, SampleMover.ScanMode.Measurement)).start());
						
			addButton(runtime, "Demo", () -> new Thread(() -> runScan(frame, SampleMover.ScanMode.DemoByLength)).start());

			// Stop runs directly in the callback, so it can interrupt a scan that is running on
			// one of the threads above.
			addButton(runtime, "Stop", () -> runtime.getSampleMover().stop());
			addButton(runtime, "White ref", () -> new Thread(() -> runtime.getSampleMover().enterWhiteRefState(null)).start());
			addButton(runtime, "Sample position", () -> new Thread(() -> runtime.getSampleMover().moveToReturnPosition(null)).start());

			contentPane.add(new BreezeLabel("Events"), GridBagHelper.create(contentPane.getComponentCount(), new Insets(0, 2, 0, 0)));
			addButton(runtime, "WorkflowLoaded", 
					() -> TcpManager.getInstance().sendEvent("Event", "WorkflowLoaded", 0));
			addButton(runtime, "WorkflowListChanged", 
					() -> TcpManager.getInstance().sendEvent("Event", "WorkflowListChanged", 0));
			addButton(runtime, "SendEvent", 
					() -> TcpManager.getInstance().sendEvent("Test", "Test Message", 99));
			
			// Empty label placed last with createLast, after every button and combo box.
			contentPane.add(new JLabel(""), GridBagHelper.createLast(100, new Insets(0, 0, 0, 0)));
		}
		
		/**
		 * Asks for a scan length with "100" prefilled and returns quietly on cancel. Otherwise it
		 * converts the text to an int and runs the scan with the main camera. Each listener
		 * callback writes an "Event" line to the log.
		 */
		private void runScan(BreezeRuntimeFrame frame, SampleMover.ScanMode scanMode) {
			
			String val = JOptionPane.showInputDialog(frame, "Enter scan length", "100");
			if (val == null) {
				return;
			}
			
			SampleMover.ScanEventListener scanEventListener = new SampleMover.ScanEventListener() {
				@Override
				public void onScanStarted() {
					frame.printLine("Event", "onScanStarted");
				}
				@Override
				public void onScanFinished() {
					frame.printLine("Event", "onScanFinished");
				}
				@Override
				public void onScanDemo() {
					frame.printLine("Event", "onScanDemo");
				}
			};
			
			int length = RtDataFormat.toNumberInt(val);
			frame.getBreezeRuntime().getSampleMover().runScan(new LengthValue(length), scanMode, scanEventListener, frame
					.getBreezeRuntime().getCamera());
		}

		private BreezeButton addButton(BreezeRuntimeWithSampleMoverAndCamera runtime, String text, EntryMainHelper.ClickCallBack clickCallBack) {
			BreezeButton button = new BreezeButton(text, clickCallBack);
			// Width 0 and height 30, so the grid layout decides the width and every button has the
			// same height.
			button.setPreferredSize(new Dimension(0, 30));
			button.setTextFont(new Font("Tahoma", Font.PLAIN, 16));
			contentPane.add(button, GridBagHelper.create(contentPane.getComponentCount(), new Insets(2, 5, 0, 5)));
			return button;
		}
		
		private BreezeComboBox addComboBox(List<?> items, BreezeComboBox.ItemCallback callback) {
			BreezeComboBox comboBox = new BreezeComboBox();
			comboBox.addItems(items);
			comboBox.setCallback(callback);
			contentPane.add(comboBox, GridBagHelper.create(contentPane.getComponentCount(), new Insets(1, 4, 2, 4)));
			return comboBox;
		}
		
		/**
		 * The choices come from the workflows TcpManager currently reports; a cancelled dialog
		 * leaves the loaded workflow unchanged.
		 */
		private void loadWorkflow(BreezeRuntimeWithSampleMoverAndCamera runtime) {
			Object input = JOptionPane.showInputDialog(null, "Select workflow", 
					"Load Workflow", JOptionPane.QUESTION_MESSAGE, null, 
					TcpManager.getInstance().getWorkflows().toArray(), null);
			if (input != null) {
				runtime.loadWorkflow((RuntimeWorkflow)input);
			}
		}
	}

}
