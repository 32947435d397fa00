/*
 * Swing window for manually driving a Breeze runtime: one tab holds a colour-coded command and
 * event log, the other a diagnostics panel. Construction builds only the log and the diagnostics
 * tab. setRuntime must be called afterwards to attach the runtime, add the button toolbar and give
 * diagnostics the current workflow. Toolbar buttons send commands either through the runtime
 * wrapper or directly through the TcpManager singleton. Results and scan events come back as lines
 * through printLine. The frame and the toolbar share the diagnostics panel and the runtime
 * reference.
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

import javax.swing.JFileChooser;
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
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.capture.RuntimeEvent;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class BreezeRuntimeFrame extends JFrame {

    /**
     * Log view. New lines are inserted at the top, so the newest entry is always first.
     */
    private final JTextPane textPane = new JTextPane();
    /**
     * Stamps each log line with the time of day only; no date is included.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    /**
     * The log sits in CENTER; setRuntime later adds the toolbar to EAST of this same panel.
     */
    private final JPanel commandPanel = new JPanel(new BorderLayout());

    /**
     * Null until setRuntime is called; runScan reads it through the getter to reach the sample
     * mover and camera.
     */
    @Getter
    private BreezeRuntimeWithSampleMoverAndCamera breezeRuntime;

    /**
     * Final and reached directly by the toolbar, which refreshes it after a workflow is loaded.
     */
    private final DiagnosticPanel diagnosticPanel;

    /**
     * The flags only change the title here. For example, showServer true and useFileWatcher false
     * give "Breeze Runtime Demo <version> with Event Server (Debug)".
     */
    public BreezeRuntimeFrame(boolean showServer, boolean useFileWatcher) {

        final StringBuilder sb = new StringBuilder();
        sb.append("Breeze Runtime Demo ").append(InitClass.getBreezeVersion().format(true));
        if (showServer) sb.append(" with Event Server");
        sb.append(" (").append(useFileWatcher ? "Release" : "Debug").append(")");

        setTitle(sb.toString());
        Breeze.setFrameIcons(this);

        // Closing the window ends the whole JVM, not just this frame.
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        commandPanel.add(new JScrollPane(textPane), BorderLayout.CENTER);

        final BreezeTheme theme = BreezeTheme.getInstance();
        final Container contentPane = getContentPane();
        contentPane.setBackground(theme.getPanelBackground());

        final JTabbedPane tabs = new JTabbedPane();
        tabs.setOpaque(false);
        contentPane.add(tabs, BorderLayout.CENTER);

        tabs.setFont(new Font("Tahoma", Font.PLAIN, 14));

        tabs.addTab("Command and Events", commandPanel);

        // Created with no workflow; setRuntime and the LoadWorkflow button supply one later.
        diagnosticPanel = new DiagnosticPanel(null);
        tabs.addTab("Diagnostics", diagnosticPanel);

        // The size is set before centring, because setLocationRelativeTo(null) centres using the
        // current size.
        setSize(1024, 930);
        setLocationRelativeTo(null);

        // A new popup is built on every right-click; its only item, Clear, empties the whole log.
        textPane.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent me) {
                if (SwingUtilities.isRightMouseButton(me)) {
                    final JPopupMenu menu = new JPopupMenu();
                    final JMenuItem clear = new JMenuItem("Clear");
                    clear.addActionListener(e -> textPane.setText(""));
                    menu.add(clear);
                    menu.show(textPane, me.getX(), me.getY());
                }
            }
        });

        // A black background so the light foreground colours from getColor (cyan, pink, green,
        // light grey, red, white) stay readable.
        textPane.setBackground(Color.black);
    }

    /**
     * Call this once, after construction and before the toolbar is needed. The diagnostics panel
     * receives the runtime's current workflow, which stays null until loadWorkflow has run on the
     * runtime.
     */
    public void setRuntime(BreezeRuntimeWithSampleMoverAndCamera breezeRuntime,
                           boolean saveImages) {
        this.breezeRuntime = breezeRuntime;

        commandPanel.add(new RuntimeToolbar(this, breezeRuntime, saveImages), BorderLayout.EAST);

        diagnosticPanel.setRuntimeWorkflow(breezeRuntime.getRuntimeWorkflow());
    }

    /**
     * The event type becomes the key, so it picks the colour; an unrecognised type prints in
     * white.
     */
    public void printEvent(RuntimeEvent event) {
        printLine(event.getType(), event.getMessageError());
    }

    /**
     * Formats the line as "[HH:mm:ss] key: text" plus a newline. For example, key "Event" and text
     * "onScanStarted" give "[12:00:00] Event: onScanStarted" in cyan. A null text throws on the
     * replace call.
     */
    public void printLine(String key, String text) {

        // The Java literal is a backslash followed by a quote, so escaped quotes in incoming text
        // appear as plain quotes.
        text = text.replace("\\\"", "\"");
        final String message = "[" + sdf.format(new Date()) + "] " + key + ": " + text + "\n";

        // A fresh attribute set is built per line: a foreground colour chosen by key, plus a fixed
        // monospace family and size 14.
        StyleContext sc = StyleContext.getDefaultStyleContext();
        AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY,
            StyleConstants.Foreground,
            getColor(key));
        aset = sc.addAttribute(aset, StyleConstants.FontFamily, "Lucida Console");
        aset = sc.addAttribute(aset, StyleConstants.FontSize, 14);

        // Moving the caret to 0 with no selection makes replaceSelection insert at the very start.
        // setCharacterAttributes then applies to the input attributes, so only the new text gets
        // this line's colour.
        textPane.setCaretPosition(0);
        textPane.setCharacterAttributes(aset, false);
        textPane.replaceSelection(message);
        // Resets the caret to the top so the view stays on the newest line.
        textPane.setCaretPosition(0);
    }

    /**
     * Exact, case-sensitive match. For example, "event" in lower case falls to the default and
     * prints white.
     */
    private Color getColor(String key) {

        switch (key) {
        case "Event":
            return Color.cyan;

        case "Reply":
            return Color.pink;

        case "PredictionObject":
            return Color.green;

        case "Command":
            return Color.lightGray;

        case "Error":
            return Color.red;

        default:
            return Color.white;
        }
    }


    /**
     * Fixed 220-pixel-wide vertical column that scrolls only vertically. Each component is placed
     * at the row given by the current component count, so the order of add calls is the
     * top-to-bottom order on screen.
     */
    public static class RuntimeToolbar extends JScrollPane {

        private final JPanel contentPane = new JPanel(new GridBagLayout());

        public RuntimeToolbar(BreezeRuntimeFrame rtFrame,
                              BreezeRuntimeWithSampleMoverAndCamera runtime,
                              boolean saveImages) {

            setViewportView(contentPane);
            setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            setPreferredSize(new Dimension(220, 0));

            final BreezeTheme theme = BreezeTheme.getInstance();
            contentPane.setBackground(theme.getPanelBackground());

            // Section headers use the same row counter as the buttons, so a header lands directly
            // above the buttons added after it.
            contentPane.add(new BreezeLabel("Prediction"), GridBagHelper.create(
                contentPane.getComponentCount(), new Insets(0, 2, 0, 0)));

            // After the dialog, diagnostics is refreshed from the runtime. If the dialog was
            // cancelled, the panel gets the unchanged workflow.
            addButton(runtime, "LoadWorkflow", () -> {
                loadWorkflow(runtime);
                rtFrame.diagnosticPanel.setRuntimeWorkflow(runtime.getRuntimeWorkflow());
            });
            // Goes straight to TcpManager for each camera in the holder list, passing the progress
            // manager itself as the progress sink. invokeNow runs doWork.
            addButton(runtime, "Take Dark reference(s)", () -> {
                new BreezeProgressManager() {
                    @Override
                    public Object doWork() {
                        for (Camera camera : runtime.getCameraHolderList().getCameras()) {
                            TcpManager.getInstance().takeDarkReference(this, camera.getId());
                        }
                        return null;
                    }
                }.invokeNow();
            });
            // Goes through the runtime wrapper. Because a non-null camera is passed, the wrapper
            // also reads back the latest references and prints their quality.
            addButton(runtime, "Take White reference(s)", () -> {
                new BreezeProgressManager() {
                    @Override
                    public Object doWork() {
                        for (Camera camera : runtime.getCameraHolderList().getCameras()) {
                            runtime.takeWhiteReference(this,
                                TcpManager.ReferenceAction.Take, camera, camera.getId());
                        }
                        return null;
                    }
                }.invokeNow();
            });
            // The user picks one of three reference actions, with InitialExternal preselected;
            // cancelling returns null and nothing runs. The call passes a null camera and id 0, so
            // the wrapper prints no quality report.
            addButton(runtime, "Take White Internal",  () -> {
                final Object result = JOptionPane.showInputDialog(rtFrame, "Choose action", "Action",
                    JOptionPane.QUESTION_MESSAGE, null,
                    new Object[] {
                        TcpManager.ReferenceAction.InitialExternal,
                        TcpManager.ReferenceAction.InitialInternal,
                        TcpManager.ReferenceAction.Internal
                    },
                    TcpManager.ReferenceAction.InitialExternal
                );
                if (result != null) {
                    new BreezeProgressManager() {
                        @Override
                        public Object doWork() {
                            runtime.takeWhiteReference(this,
                                (TcpManager.ReferenceAction) result, null, 0);
                            return null;
                        }
                    }.invokeNow();
                }
            });
            // saveImages comes from the constructor argument captured when the toolbar was built.
            addButton(runtime, "Start Predict", () -> runtime.startPredict(saveImages));
            addButton(runtime, "Stop Predict", runtime::stopPredict);

            addButton(runtime, "Initialize", () -> TcpManager.getInstance().initialize(5, 2));
            addButton(runtime, "GetStatus", () -> TcpManager.getInstance().getStatus());


            contentPane.add(new BreezeLabel("Capture On Predict"),
                GridBagHelper.create(contentPane.getComponentCount(), new Insets(0, 2, 0, 0)));
            // Opens a confirm dialog around a capture input panel. The action listener reads the
            // folder name and the three save choices from that panel, and takes the frame limit
            // from BreezeProperties.
            addButton(runtime, "Start", () -> {
                BreezeOptionDialog.showDialog(rtFrame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                    .setTitle("Record Runtime data").setIcon(null)
                    .setColor(BreezeType.Workflow.getColor())
                    .setCustomPanel(new ActiveRuntimeWorkflowPanel.CaptureInputPanel())
                    .setActionListener(e -> {
                        final ActiveRuntimeWorkflowPanel.CaptureInputPanel customPanel =
                            (ActiveRuntimeWorkflowPanel.CaptureInputPanel) e.getBreezeCustomPanel();
                        TcpManager.getInstance().startCaptureOnPredict(customPanel.getFolderName(),
                            BreezeProperties.getInstance().getMaxFrameCount(),
                            customPanel.SaveObject(),
                            customPanel.SavePredictionData(),
                            customPanel.SaveThumbnail());
                    }));
            });
            // Plain stop request with no arguments; the folder and options chosen at start are not
            // needed.
            addButton(runtime, "Stop", () -> TcpManager.getInstance().stopCaptureOnPredict());


            contentPane.add(new BreezeLabel("Camera"),
                GridBagHelper.create(contentPane.getComponentCount(), new Insets(0, 2, 0, 0)));
            // Both shutter buttons address camera index 0 only.
            addButton(runtime, "Open Shutter", () -> TcpManager.getInstance().openShutter(0));
            addButton(runtime, "Close Shutter", () -> TcpManager.getInstance().closeShutter(0));

            // Fixed frame-rate choices from 50 to 1500. A selection goes to the primary camera,
            // the first holder's reference. The callback casts to FrameRate, so every item in this
            // list must be a FrameRate.
            addComboBox(
                Arrays.asList(
                    new FrameRate(50f), new FrameRate(100f), new FrameRate(200f), new FrameRate(500f),
                    new FrameRate(800f), new FrameRate(1000f), new FrameRate(1500f)
                ),
                o -> runtime.getCamera().setFrameRate((FrameRate) o)
            );

            contentPane.add(new BreezeLabel("Capture"),
                GridBagHelper.create(contentPane.getComponentCount(), new Insets(0, 2, 0, 0)));
            // Directory-only save chooser; capture starts only if the user confirms. It then runs
            // continuously on camera 0 into the chosen folder.
            addButton(runtime, "Start", () -> {
                final jopensaveDialog fc = new jopensaveDialog("Folder", rtFrame);
                fc.setDialogType(JFileChooser.SAVE_DIALOG);
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (fc.openshow()) {
                    TcpManager.getInstance().startCapture(0, FrameCount.Continuously,
                        fc.getSelectedFile(), false, null);
                }
            });
            addButton(runtime, "Stop", () -> TcpManager.getInstance().stopCapture(0));

            contentPane.add(
                new BreezeLabel("Sample mover"),
                GridBagHelper.create(contentPane.getComponentCount(), new Insets(0, 2, 0, 0))
            );
            // Scan and Demo differ only in scan mode. Each press starts a new thread, so the
            // prompt and the scan run off the button's callback and several scans can be started
            // at once.
            addButton(runtime, "Scan", () -> new Thread(() -> runScan(rtFrame, SampleMover
                .ScanMode.Measurement)).start());
            addButton(runtime, "Demo", () -> new Thread(() -> runScan(rtFrame, SampleMover
                .ScanMode.DemoByLength)).start());
            addButton(runtime, "Stop", () -> runtime.getSampleMover().stop());
            // Both mover moves take a null argument and run on their own new threads.
            addButton(runtime, "White ref", () -> new Thread(() -> runtime.getSampleMover()
                .enterWhiteRefState(null)).start());
            addButton(runtime, "Sample position", () -> new Thread(() -> runtime.getSampleMover()
                .moveToReturnPosition(null)).start());


            contentPane.add(new BreezeLabel("Events"), GridBagHelper.create(contentPane
                .getComponentCount(), new Insets(0, 2, 0, 0)));
            // Sends event type "Event" with name WorkflowLoaded and value 0. WorkflowListChanged
            // uses the same form, and SendEvent sends a "Test" message with value 99.
            addButton(runtime,
                "WorkflowLoaded", () -> TcpManager.getInstance()
                    .sendEvent("Event", "WorkflowLoaded", 0));
            addButton(runtime,  "WorkflowListChanged", () -> TcpManager.getInstance()
                .sendEvent("Event", "WorkflowListChanged", 0));
            addButton(runtime,  "SendEvent", () -> TcpManager.getInstance()
                .sendEvent("Test", "Test Message", 99));

            // Added last, after every button, through createLast rather than create.
            contentPane.add(new JLabel(""), GridBagHelper.createLast(100, new Insets(0, 0, 0, 0)));
        }

        /**
         * Prompts for a length with "100" prefilled. Cancel returns null and aborts before
         * anything reaches the mover. The text is converted with RtDataFormat.toNumberInt.
         */
        private void runScan(BreezeRuntimeFrame rtFrame, SampleMover.ScanMode scanMode) {
            final String lengthStr = JOptionPane.showInputDialog(rtFrame, "Enter scan length", "100");
            if (lengthStr == null) return;

            int length = RtDataFormat.toNumberInt(lengthStr);

            // Each scan callback echoes into the log under key "Event", so these lines print in
            // cyan.
            SampleMover.ScanEventListener listener = new SampleMover.ScanEventListener() {
                @Override
                public void onScanDemo() {
                    rtFrame.printLine("Event", "onScanDemo");
                }

                @Override
                public void onScanStarted() {
                    rtFrame.printLine("Event", "onScanStarted");
                }

                @Override
                public void onScanFinished() {
                    rtFrame.printLine("Event", "onScanFinished");
                }
            };

            // The runtime is taken from the frame's getter, which returns the object passed to
            // setRuntime, and the scan is tied to its primary camera.
            rtFrame.getBreezeRuntime().getSampleMover().runScan(
                new LengthValue(length),
                scanMode,
                listener,
                rtFrame.getBreezeRuntime().getCamera()
            );
        }

        /**
         * Each button gets a fixed preferred height of 30 and a 16-point font. It takes the next
         * free row, with a small top margin and side insets.
         */
        private BreezeButton addButton(
            BreezeRuntimeWithSampleMoverAndCamera runtime,
            String name,
            EntryMainHelper.ClickCallBack buttonCallBack
        ) {
            final BreezeButton button = new BreezeButton(name, buttonCallBack);
            button.setPreferredSize(new Dimension(0, 30));
            button.setTextFont(new Font("Tahoma", Font.PLAIN, 16));
            contentPane.add(button, GridBagHelper.create(
                contentPane.getComponentCount(), new Insets(2, 5, 0, 5)));
            return button;
        }

        /**
         * Takes a raw List, so the item type is not checked here; the callback must cast to
         * whatever was added.
         */
        private BreezeComboBox addComboBox(List items, BreezeComboBox.ItemCallback callback) {

            final BreezeComboBox cb = new BreezeComboBox();
            cb.addItems(items);
            cb.setCallback(callback);
            contentPane.add(cb, GridBagHelper.create(
                contentPane.getComponentCount(), new Insets(1, 4, 2, 4)));

            return cb;
        }

        /**
         * Lists the workflows reported by TcpManager, with nothing preselected and no parent
         * window. A runtime workflow is loaded only if the user picks one.
         */
        private void loadWorkflow(BreezeRuntimeWithSampleMoverAndCamera runtime) {
            final Object result = JOptionPane.showInputDialog(null, "Select workflow",
                "Load Workflow", JOptionPane.QUESTION_MESSAGE, null,
                TcpManager.getInstance().getWorkflows().toArray(), null
            );
            if (result != null) {
                runtime.loadWorkflow((RuntimeWorkflow) result);
            }
        }
    }
}
