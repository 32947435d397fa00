/*
 * Builds the focus maintenance view: a live camera plot with an optional line plot of one spectral
 * band, readouts for focus rate and number of lines, a band slider, and buttons that toggle the
 * camera, move the sample mover into or out of its focus state, and start or stop a conveyor. The
 * constructor lays out every component once. After that, showEntry and leaveEntry work as a pair:
 * showEntry hands the grabber to the maintenance panel and registers a TCP listener, and
 * leaveEntry hands the grabber back, clears the readouts and removes that listener.
 * FocusRealTimePanel receives this panel and is attached to the grabber. After every mover action,
 * the button states are read again from the sample mover through updateFromSampleMover.
 */
package se.telsatia.breeze.frontend.main.settings.focus;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.backend.grabber.CameraStreamGrabber;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.average.BreezeSpectralPlot;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeDescriptionButton;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSlider;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.frontend.main.settings.sidepanel.HardwareSidePanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.StateCamera;
import se.telsatia.breeze.hardware.samplemover.umbioinspector.UmbioInspector;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.plot.spectral.DataWrapper;

public class FocusPanel extends AbstractViewPanel implements MaintenancePanel.ConnectCallback {

	/**
	 * Draws one band's row of the current frame across the camera width. setCamera must run before
	 * setData draws any points, because dataWidth starts at 0.
	 */
	@Getter
	private final FocusLinePlot focusLinePlot;
	/**
	 * The same grabber instance is passed to enterPanel, toggleCamera and leavePanel, and the
	 * real-time panel is registered on it with addOn.
	 */
	private final CameraStreamGrabber grabber;

	/**
	 * Cleared to 0 on construction, on every showEntry and when the result panel is clicked. Other
	 * code reads and writes it through the Lombok accessors.
	 */
	@Getter
	@Setter
	private double maxfocusrate;

	private final FocusRealTimePanel focusRealTimePanel;

	@Getter
	private final JLabel focusRateDescLabel;
	@Getter
	private final JLabel maxFocusRateLabel;

	@Getter
	private final JLabel noLinesValueLabel;

	@Getter
	private final JPanel resultPanel;

	@Getter
	private final BreezeCheckBox showLineCheckBox;

	private final BreezeSlider positionSlider;
	private final JLabel positionValueLabel;
	private final BreezeDescriptionButton captureButton;
	private final BreezeDescriptionButton extendReferenceButton;
	private final JPanel buttonPanel;
	private final BreezeDescriptionButton runBeltButton;
	private final HardwareSidePanel hardwareSidePanel;
	/**
	 * Static, so the checkbox choice carries over to later FocusPanel instances. Each constructor
	 * seeds the checkbox from it.
	 */
	private static boolean showLinePlot = false;

	/**
	 * Handle returned by TcpManager.addListener in showEntry and used by leaveEntry to remove that
	 * listener.
	 */
	private UUID listenerId;

	public FocusPanel(MaintenancePanel mainpanel) {
		super(mainpanel);
		maxfocusrate = 0;
		focusLinePlot = new FocusLinePlot(this);
		grabber = new CameraStreamGrabber();

		// The side panel belongs to the maintenance panel and is shared, so it is switched to
		// Focus mode here rather than created.
		hardwareSidePanel = mainpanel.getHardwareSidePanel();
		hardwareSidePanel.setType(HardwareSidePanel.HardwareType.Focus);

		// All components are created first and configured further down. The fields are final, so
		// each one must be assigned in this constructor.
		JPanel plotPanel = new JPanel();
		resultPanel = new JPanel();
		focusRateDescLabel = new JLabel();
		JLabel lblNewLabel = new JLabel();
		maxFocusRateLabel = new JLabel();
		JPanel panel = new JPanel();
		noLinesValueLabel = new JLabel();
		JLabel lblNewJgoodiesTitle = new JLabel();
		JPanel sliderPanel = new JPanel();
		positionSlider = new BreezeSlider();
		JLabel positionLabel = new JLabel();
		positionValueLabel = new JLabel();
		showLineCheckBox = new BreezeCheckBox();
		BreezeScrollPane scrollPane = new BreezeScrollPane();
		buttonPanel = new JPanel();
		runBeltButton = new BreezeDescriptionButton();
		extendReferenceButton = new BreezeDescriptionButton();
		captureButton = new BreezeDescriptionButton();
		JPanel panel_4 = new JPanel();

		setBackground(Color.WHITE);
		setLayout(new GridBagLayout());

		plotPanel.setBackground(new Color(255, 255, 255));
		plotPanel.setBorder(BorderFactory.createLineBorder(new Color(51, 51, 51), 2));
		plotPanel.setLayout(new BorderLayout(0, 0));
		// The plot spans rows 1 to 4 of column 0 and is the only cell with weights set, so it
		// takes all spare space. The right-hand column then stays at its preferred sizes.
		GridBagConstraints gbc_plotPanel = new GridBagConstraints();
		gbc_plotPanel.gridx = 0;
		gbc_plotPanel.gridy = 1;
		gbc_plotPanel.gridheight = 4;
		gbc_plotPanel.fill = GridBagConstraints.BOTH;
		gbc_plotPanel.weightx = 1.0;
		gbc_plotPanel.weighty = 1.0;
		gbc_plotPanel.insets = new Insets(10, 10, 0, 20);
		add(plotPanel, gbc_plotPanel);

		resultPanel.setBackground(new Color(102, 102, 102));
		resultPanel.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse(), 2));
		resultPanel.setMinimumSize(new Dimension(100, 90));
		resultPanel.setPreferredSize(new Dimension(100, 90));
		resultPanel.setLayout(new GridBagLayout());
		// Only the stored maximum is cleared; the labels keep their current text.
		resultPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				maxfocusrate = 0;
			}
		});
		resultPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		resultPanel.setToolTipText("Focus rate, click to reset");

		focusRateDescLabel.setBackground(new Color(102, 102, 102));
		focusRateDescLabel.setFont(new Font("Tahoma", Font.PLAIN, 20));
		focusRateDescLabel.setForeground(new Color(255, 255, 255));
		focusRateDescLabel.setHorizontalAlignment(SwingConstants.CENTER);
		focusRateDescLabel.setText("0");
		focusRateDescLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		focusRateDescLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		GridBagConstraints gbc_focusRateDescLabel = new GridBagConstraints();
		gbc_focusRateDescLabel.gridx = 0;
		gbc_focusRateDescLabel.gridy = 0;
		gbc_focusRateDescLabel.fill = GridBagConstraints.BOTH;
		gbc_focusRateDescLabel.anchor = GridBagConstraints.SOUTH;
		gbc_focusRateDescLabel.weightx = 1.0;
		gbc_focusRateDescLabel.weighty = 1.0;
		resultPanel.add(focusRateDescLabel, gbc_focusRateDescLabel);

		maxFocusRateLabel.setForeground(new Color(255, 255, 255));
		maxFocusRateLabel.setText("0");
		GridBagConstraints gbc_maxFocusRateLabel = new GridBagConstraints();
		gbc_maxFocusRateLabel.gridx = 0;
		gbc_maxFocusRateLabel.gridy = 1;
		gbc_maxFocusRateLabel.insets = new Insets(5, 0, 0, 0);
		resultPanel.add(maxFocusRateLabel, gbc_maxFocusRateLabel);

		lblNewLabel.setForeground(new Color(255, 255, 255));
		// The English bundle is loaded by name, so these two captions do not follow the default
		// locale.
		ResourceBundle bundle = ResourceBundle.getBundle("i18n/Language_ENG");
		lblNewLabel.setText(bundle.getString("Focus_Rate"));
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 2;
		gbc_lblNewLabel.anchor = GridBagConstraints.NORTH;
		gbc_lblNewLabel.insets = new Insets(5, 0, 5, 0);
		resultPanel.add(lblNewLabel, gbc_lblNewLabel);

		// The right-hand column stacks these cells: result panel in row 1, line count in row 2,
		// buttons in row 3, checkbox in row 4 and, spanning both columns, the slider in row 5.
		GridBagConstraints gbc_resultPanel = new GridBagConstraints();
		gbc_resultPanel.gridx = 1;
		gbc_resultPanel.gridy = 1;
		gbc_resultPanel.anchor = GridBagConstraints.NORTHWEST;
		gbc_resultPanel.insets = new Insets(20, 0, 0, 0);
		add(resultPanel, gbc_resultPanel);

		panel.setBackground(new Color(102, 102, 102));
		panel.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse(), 2));
		panel.setMinimumSize(new Dimension(100, 80));
		panel.setPreferredSize(new Dimension(100, 80));
		panel.setLayout(new GridBagLayout());

		noLinesValueLabel.setBackground(new Color(102, 102, 102));
		noLinesValueLabel.setFont(new Font("Tahoma", Font.PLAIN, 20));
		noLinesValueLabel.setForeground(new Color(255, 255, 255));
		noLinesValueLabel.setHorizontalAlignment(SwingConstants.CENTER);
		noLinesValueLabel.setText("0");
		noLinesValueLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		noLinesValueLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		GridBagConstraints gbc_noLinesValueLabel = new GridBagConstraints();
		gbc_noLinesValueLabel.gridx = 0;
		gbc_noLinesValueLabel.gridy = 0;
		gbc_noLinesValueLabel.fill = GridBagConstraints.BOTH;
		gbc_noLinesValueLabel.anchor = GridBagConstraints.SOUTH;
		gbc_noLinesValueLabel.weightx = 1.0;
		gbc_noLinesValueLabel.weighty = 1.0;
		panel.add(noLinesValueLabel, gbc_noLinesValueLabel);

		lblNewJgoodiesTitle.setForeground(new Color(255, 255, 255));
		lblNewJgoodiesTitle.setText(bundle.getString("Number_of_Lines"));
		GridBagConstraints gbc_lblNewJgoodiesTitle = new GridBagConstraints();
		gbc_lblNewJgoodiesTitle.gridx = 0;
		gbc_lblNewJgoodiesTitle.gridy = 1;
		gbc_lblNewJgoodiesTitle.anchor = GridBagConstraints.NORTH;
		gbc_lblNewJgoodiesTitle.insets = new Insets(10, 0, 10, 0);
		panel.add(lblNewJgoodiesTitle, gbc_lblNewJgoodiesTitle);

		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.gridx = 1;
		gbc_panel.gridy = 2;
		gbc_panel.anchor = GridBagConstraints.NORTHWEST;
		gbc_panel.insets = new Insets(20, 0, 20, 0);
		add(panel, gbc_panel);

		sliderPanel.setBackground(new Color(255, 255, 255));
		sliderPanel.setLayout(new GridBagLayout());

		positionSlider.setName("focusSlider");
		// A change only rewrites the value label. The selected band is read on demand through
		// getCurrentBand.
		positionSlider.addChangeListener(this::positionSliderStateChanged);
		GridBagConstraints gbc_positionSlider = new GridBagConstraints();
		gbc_positionSlider.gridx = 0;
		gbc_positionSlider.gridy = 1;
		gbc_positionSlider.gridwidth = 2;
		gbc_positionSlider.fill = GridBagConstraints.BOTH;
		gbc_positionSlider.weightx = 1.0;
		gbc_positionSlider.weighty = 1.0;
		gbc_positionSlider.insets = new Insets(5, 15, 5, 15);
		sliderPanel.add(positionSlider, gbc_positionSlider);

		positionLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
		positionLabel.setText("Spectral band:");
		GridBagConstraints gbc_positionLabel = new GridBagConstraints();
		gbc_positionLabel.anchor = GridBagConstraints.NORTHWEST;
		gbc_positionLabel.insets = new Insets(5, 20, 0, 0);
		sliderPanel.add(positionLabel, gbc_positionLabel);

		positionValueLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
		// Placeholder text that is replaced as soon as updateFromCamera calls
		// positionSliderStateChanged.
		positionValueLabel.setText("128 (256)");
		GridBagConstraints gbc_positionLabel1 = new GridBagConstraints();
		gbc_positionLabel1.anchor = GridBagConstraints.NORTHWEST;
		gbc_positionLabel1.insets = new Insets(5, 10, 0, 0);
		sliderPanel.add(positionValueLabel, gbc_positionLabel1);

		GridBagConstraints gbc_sliderPanel = new GridBagConstraints();
		gbc_sliderPanel.gridx = 0;
		gbc_sliderPanel.gridy = 5;
		gbc_sliderPanel.gridwidth = 2;
		gbc_sliderPanel.fill = GridBagConstraints.BOTH;
		gbc_sliderPanel.insets = new Insets(6, 0, 0, 0);
		add(sliderPanel, gbc_sliderPanel);

		showLineCheckBox.setText("Show line plot");
		showLineCheckBox.setName("showlineplot");
		// Stores the choice in the static field and shows or hides the line plot. showEntry also
		// reapplies the checkbox state to the plot each time the view is shown.
		showLineCheckBox.addCallback( (selected) -> {
			FocusPanel.showLinePlot = selected;
			focusLinePlot.setVisible(selected);
		});
		showLineCheckBox.setSelected(showLinePlot);

		GridBagConstraints gbc_cbShowLinePlot = new GridBagConstraints();
		gbc_cbShowLinePlot.gridx = 1;
		gbc_cbShowLinePlot.gridy = 4;
		gbc_cbShowLinePlot.anchor = GridBagConstraints.SOUTH;
		add(showLineCheckBox, gbc_cbShowLinePlot);

		// The buttons are stacked in a single column, so only vertical scrolling is allowed.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		buttonPanel.setBackground(new Color(255, 255, 255));
		buttonPanel.setLayout(new GridBagLayout());

		runBeltButton.setDescription("Conveyor");
		runBeltButton.setName("focusConveyer");
		// The buttons react through mouse listeners, so a click must land on the button itself to
		// trigger the action.
		runBeltButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				runBeltButtonMouseClicked();
			}
		});
		// The button rows are camera 0, reference 1 and conveyor 3, which leaves row 2 empty.
		GridBagConstraints gbc_button_1 = new GridBagConstraints();
		gbc_button_1.gridx = 0;
		gbc_button_1.gridy = 3;
		gbc_button_1.fill = GridBagConstraints.HORIZONTAL;
		gbc_button_1.anchor = GridBagConstraints.WEST;
		gbc_button_1.insets = new Insets(20, 0, 0, 0);
		buttonPanel.add(runBeltButton, gbc_button_1);

		extendReferenceButton.setDescription("Reference");
		extendReferenceButton.setName("focusReference");
		extendReferenceButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				extendReferenceButtonMouseClicked();
			}
		});
		GridBagConstraints gbc_referenceButton = new GridBagConstraints();
		gbc_referenceButton.gridx = 0;
		gbc_referenceButton.gridy = 1;
		gbc_referenceButton.fill = GridBagConstraints.HORIZONTAL;
		gbc_referenceButton.anchor = GridBagConstraints.WEST;
		gbc_referenceButton.insets = new Insets(20, 0, 0, 0);
		buttonPanel.add(extendReferenceButton, gbc_referenceButton);

		captureButton.setDescription("Camera");
		captureButton.setName("focusCamera");
		captureButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				captureButtonMouseClicked();
			}
		});
		GridBagConstraints gbc_cameraButton = new GridBagConstraints();
		gbc_cameraButton.gridx = 0;
		gbc_cameraButton.gridy = 0;
		gbc_cameraButton.fill = GridBagConstraints.HORIZONTAL;
		gbc_cameraButton.anchor = GridBagConstraints.WEST;
		gbc_cameraButton.insets = new Insets(20, 0, 0, 0);
		buttonPanel.add(captureButton, gbc_cameraButton);

		panel_4.setLayout(new BorderLayout(0, 0));
		GridBagConstraints gbc_panel_4 = new GridBagConstraints();
		gbc_panel_4.gridx = 0;
		gbc_panel_4.gridy = 4;
		// The filler in row 4 is the only cell with vertical weight, so it absorbs extra height
		// and keeps the buttons at the top.
		gbc_panel_4.weighty = 1.0;
		buttonPanel.add(panel_4, gbc_panel_4);

		scrollPane.setViewportView(buttonPanel);

		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.gridx = 1;
		gbc_scrollPane.gridy = 3;
		gbc_scrollPane.anchor = GridBagConstraints.NORTHWEST;
		add(scrollPane, gbc_scrollPane);

		// Created after the labels and fields it may reach through the getters, because it is
		// given this panel.
		focusRealTimePanel = new FocusRealTimePanel(this);
		grabber.addOn(focusRealTimePanel);
		plotPanel.add(focusRealTimePanel, BorderLayout.CENTER);

		captureButton.setToggled(false);
		extendReferenceButton.setBackground(mainpanel.getPageColor());
		runBeltButton.setBackground(mainpanel.getPageColor());
		captureButton.setBackground(mainpanel.getPageColor());
		sliderPanel.setOpaque(false);

		BreezeTheme theme = BreezeTheme.getInstance();
		positionLabel.setForeground(theme.getLabelForeground());
		positionValueLabel.setForeground(theme.getLabelForeground());
		showLineCheckBox.setForeground(theme.getLabelForeground());

		// The line plot sits south at a fixed preferred height of 300, and the real-time panel
		// fills the centre above it.
		focusLinePlot.setPreferredSize(new Dimension(0, 300));
		JPanel panel_rightFrame = new JPanel();
		panel_rightFrame.setPreferredSize(new Dimension(100, 0));
		panel_rightFrame.setMinimumSize(new Dimension(100, 0));
		// A 100-pixel-wide filler placed at grid column 10 of the line plot.
		GridBagConstraints gbc_panel_rightFrame = new GridBagConstraints();
		gbc_panel_rightFrame.gridx = 10;
		focusLinePlot.add(panel_rightFrame, gbc_panel_rightFrame);
		plotPanel.add(focusLinePlot, BorderLayout.SOUTH);
	}

	@Override
	public boolean showRightSettingsPanel() {
		// Whether the hardware settings side panel appears is decided by the application
		// properties alone.
		return BreezeProperties.getInstance().isShowHardwareSettings();
	}

	@Override
	public String getType() {
		return "Focus";
	}

	@Override
	public WizardStep.LeaveResult leaveEntry(WizardStep.LeaveControlCallback cb) {
		((MaintenancePanel)mainpanel).leavePanel(grabber);
		reset();
		TcpManager.getInstance().removeListener(listenerId);
		return WizardStep.LeaveResult.Ok;
	}

	/**
	 * Resets the real-time panel and sets the three readouts to "0". maxfocusrate is not touched
	 * here; showEntry clears it.
	 */
	private void reset() {
		focusRealTimePanel.reset();
		focusRateDescLabel.setText("0");
		maxFocusRateLabel.setText("0");
		noLinesValueLabel.setText("0");
	}

	@Override
	public void setBgColor(Color bgcolor) {
		super.setBgColor(bgcolor);
		buttonPanel.setBackground(bgcolor);
	}

	@Override
	public void showEntry(Object o1, Object o2) {
		maxfocusrate = 0;
		focusLinePlot.setVisible(showLineCheckBox.isSelected());
		((MaintenancePanel)mainpanel).enterPanel(captureButton, grabber, this);
		SampleMover mover = HardwareRegistry.getInstance().getSampleMover();
		updateFromSampleMover(mover);
		listenerId = TcpManager.getInstance().addListener(et -> {
			if (et.isError()) {
				ToastHandler.getInstance().showToast(et.getMessageError(), Toast.IconType.Error);
			}
			else if (et.isWarning()) {
				ToastHandler.getInstance().showToast(et.getMessageError(), Toast.IconType.Warning);
			}
		});
	}

	@Override
	public void updateFromCamera(Camera cameraSetting, boolean fromEditor) {
		positionSlider.setEnabled(Camera.connected(cameraSetting));
		positionSlider.setMaximum(Camera.connected(cameraSetting) ? cameraSetting.getBandCount().value-1 : 0);
		positionSlider.setValue(Camera.connected(cameraSetting) ? (int)Math.ceil(cameraSetting.getBandCount().value/(double)2)-1 : 0);
		positionSliderStateChanged(null);
		hardwareSidePanel.setCameras();
	}

	@Override
	public void afterConnection(Camera camera) {
		if (camera instanceof StateCamera) {
			((StateCamera)camera).changeStateToNormal();
		}
		focusLinePlot.setCamera(camera);
	}

	/**
	 * With no mover, both mover buttons are hidden. Otherwise the reference button is shown,
	 * toggled when the mover is in its focus state for the selected camera, and captioned
	 * "Reference" only for an UmbioInspector. The belt button appears only for a conveyor, toggled
	 * while it runs. The side panel receives the mover even when it is null.
	 */
	private void updateFromSampleMover(SampleMover sampleMover) {
		if (sampleMover == null) {
			extendReferenceButton.setVisible(false);
			runBeltButton.setVisible(false);
		}
		else {
			extendReferenceButton.setVisible(true);
			extendReferenceButton.setToggled(sampleMover.inFocusState(getSelectedCamera()));
			extendReferenceButton.setDescription(sampleMover instanceof UmbioInspector ? "Reference" : "Focus grid");
			if (sampleMover.isConveyor()) {
				runBeltButton.setVisible(true);
				runBeltButton.setToggled(sampleMover.isRunning());
			}
			else {
				runBeltButton.setVisible(false);
			}
		}
		hardwareSidePanel.setSampleMover(sampleMover);
	}

	/**
	 * The mainpanel cast holds because the constructor only accepts a MaintenancePanel.
	 */
	private int getCameraId() {
		return ((MaintenancePanel)mainpanel).getCameraId();
	}

	private Camera getSelectedCamera() {
		return ((MaintenancePanel)mainpanel).getSelectedCamera();
	}

	@Override
	public String toString() {
		Camera camera = getSelectedCamera();
		if (Camera.connected(camera)) {
			return RtDataFormat.toString(camera.getFieldOfView().value)+" "+HardwareRegistry.getInstance().getSampleMoverUnit();
		}
		else {
			return "Camera not connected";
		}
	}

	/**
	 * Turning the camera on or off, and wiring the grabber, is left entirely to the maintenance
	 * panel.
	 */
	private void captureButtonMouseClicked() {
		captureButton.requestFocus();
		((MaintenancePanel)mainpanel).toggleCamera(captureButton, grabber, this);
	}

	/**
	 * The action object is not kept; all of the work lives in the override. When the mover is
	 * already in focus state, it first exits that state and then moves to the return position for
	 * the selected camera. Otherwise it enters focus state. In both cases the buttons are
	 * refreshed from the mover afterwards.
	 */
	private void extendReferenceButtonMouseClicked() {
		extendReferenceButton.requestFocus();
		new ConnectProgressAction.ConnectMover(getFrame(), "Focus") {
			@Override
			public void afterConnectionInProgress(BreezeProgress progress, SampleMover sampleMover) {
				Camera camera = getSelectedCamera();
				if (sampleMover.inFocusState(camera)) {
					progress.setInfoText("Moving out of focus");
					sampleMover.exitFocusState();
					sampleMover.moveToReturnPosition(camera);
				}
				else {
					progress.setInfoText("Moving to focus");
					sampleMover.enterFocusState(camera);
				}
				updateFromSampleMover(sampleMover);
			}
		};
	}

	/**
	 * Needs both camera and mover, hence ConnectAll with the selected camera id. A running belt is
	 * stopped. Otherwise the reference button is untoggled and the belt runs continuously at a
	 * Speed derived from the camera. The buttons are then refreshed.
	 */
	private void runBeltButtonMouseClicked() {
		runBeltButton.requestFocus();
		new ConnectProgressAction.ConnectAll(getFrame(), getCameraId(), "Run belt") {
			@Override
			public void afterConnection(BreezeProgress connectPanel, Camera camera, SampleMover sampleMover) {
				if (sampleMover.isRunning()) {
					sampleMover.stop();
				}
				else {
					extendReferenceButton.setToggled(false);
					sampleMover.runContinuously(new Speed(camera));
				}
				updateFromSampleMover(sampleMover);
			}
		};
	}

	/**
	 * The event is ignored, so updateFromCamera can call this with null. The label shows the band
	 * as 1-based, with the band count in brackets; for example, value 127 with maximum 255 gives
	 * "128 (256)". Maximum 0 shows "N/A", which also covers a camera with a single band.
	 */
	private void positionSliderStateChanged(ChangeEvent e) {
		if (positionSlider.getMaximum() == 0) {
			positionValueLabel.setText("N/A");
		}
		else {
			positionValueLabel.setText((getCurrentBand()+1)+" ("+(positionSlider.getMaximum()+1)+")");
		}
	}

	/**
	 * Zero-based index into the camera's bands, taken straight from the slider.
	 */
	public int getCurrentBand() {
		return positionSlider.getValue();
	}

	/**
	 * A spectral plot with one red, 2-pixel intensity curve. setCamera sizes the curve to the
	 * camera width, and setData fills it with one band's row of a frame and repaints.
	 */
	public static class FocusLinePlot extends BreezeSpectralPlot {

		public final DataWrapper wrapper;
		private final Stroke stroke;
		private int dataWidth;

		public FocusLinePlot(AbstractViewPanel mainpanel) {
			super(mainpanel.getFrame());
			stroke = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10);
			wrapper = new DataWrapper("Intensity");

			setZeroLine(false);
			// sx, sy and ey are inherited from BreezeSpectralPlot and set here before the wrapper
			// is added.
			sx = 60;
			sy = 10;
			ey = 25;
			setXdesc("");
			setYdesc("Intensity");

			List<DataWrapper> wrappers = this.getWrappers();
			wrapper.setColor(Color.red);
			wrapper.setStroke(stroke);
			wrappers.add(wrapper);
			setNoValueFont(new Font("Dialog",Font.PLAIN,18));
		}

		/**
		 * Clamps only the lower bound of idx, to 0. It then copies frame value (idx, x) for x from
		 * 0 to dataWidth-1 into the curve and repaints. Before setCamera, dataWidth is 0, so only
		 * a repaint happens.
		 */
		public void setData(Frame frame, int idx) {
			idx = Math.max(0, idx);
			for (int x = 0; x < dataWidth; x++) {
				wrapper.setYvalueAt(x, frame.getFrameValue(idx, x));
			}
			contentPaint();
		}

		/**
		 * Allocates new arrays of the camera width, which discards the previous curve, and sets x
		 * values 1 to width. The y maximum is 5% above the camera's maximum signal; for example,
		 * 4095 gives 4299.75. The plot limits are then recomputed and the plot repainted.
		 */
		public void setCamera(Camera cameraSetting) {
			dataWidth = cameraSetting.getWidth().value;
			wrapper.setDataX(new float[dataWidth]);
			wrapper.setDataY(new float[dataWidth]);

			for (int i = 0; i < dataWidth; i++) {
				wrapper.setXvalueAt(i, i+1);
			}

			setYmax(cameraSetting.getMaxSignal().value*1.05);
			setMinMax();
			contentPaint();
		}

		@Override
		protected String getNoSpectraDesc() {
			return "Turn on the Camera switch to start capturing image data";
		}
	}

}
