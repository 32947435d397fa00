/*
 * Provides the import-wizard page that configures spectral unit conversion and runs it when the
 * import finishes. A dynamic panel holds one CubePanel per reference image plus a trailing filler
 * label, which is why the loops count components minus one. The constructor builds the controls
 * and creates two cube panels. Depending on how the data was imported, it then preloads reference
 * files into them through setBalanceFile. nextPressed validates each cube panel, and pageShown
 * allows conversion only for multi-layer data. finishImport copies the radio and checkbox choices
 * into a CalibrationAlgorithm and calibrates the imported matrix.
 */
package se.telsatia.image.dataimport.calibration;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.FileChooserPage;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.ImportWizard;
import se.telsatia.map.dataimport.image.hdr.HdrDataSource;
import se.telsatia.map.dataimport.image.hdr.HdrImageImportInfo;
import se.telsatia.map.dataimport.image.sac.SacImageImportInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class CalibrationPanel extends WizardPageClass {
	public CalibrationPanel(AbstractWizard wizard) {
		super(wizard);
		initComponents();
		
		// Offers counts 2 through 10. The first entry, 2, is selected and the combo is disabled,
		// and the shown code never re-enables it, so the page works with two cube panels.
		for (int i = 1; i < 10; i++) {
			cubesComboBox.addItem((i+1) + "");			
		}
		cubesComboBox.setSelectedIndex(0);
		cubesComboBox.setEnabled(false);
		// The Layer acquisition type starts disabled, and calibrationCheckBoxItemStateChanged does
		// not change it, so Line stays the selected type.
		pixelRadioButton.setEnabled(false);

		// The cube panels must exist before any reference file is assigned, because setBalanceFile
		// searches the panel for them.
		updateCubes();

		capReflectanceCheckBox.setSelected(false);
		absorbanceRadioButton.setSelected(true);
		// Called directly with no event to match the controls to the unchecked checkbox. This
		// disables the cube panels and settings until conversion is enabled.
		calibrationCheckBoxItemStateChanged(null);
		adjustPixelsCheckBox.setSelected(false);
		
		// The import info comes from the wizard's file chooser page. It picks which of the three
		// preload paths below runs.
		AbstractImportInfo importInfo = getImportInfo();
		
		if (importInfo != null && importInfo.isBreezeImport()) {

			Properties properties = new Properties();
			// The import info fills in file1/percentage1/file2/percentage2, the same keys the
			// scripted analysis reads.
			importInfo.setCalibrationProperties(properties, true);					
			
			try {
				SacImageImportInfo sacInfo = null;				
				
				boolean isSac = isSac(importInfo);
				
				// One import info object serves both reference files. For SAC input its type is
				// set to 1 before file1 and to 2 before file2.
				AbstractImportInfo abstractInfo = isSac ? new SacImageImportInfo() : new HdrImageImportInfo();
				
				if (ScriptHelper.hasKey(properties,  "file1")) {
					String filename = ScriptHelper.getProperty(properties, "file1");
					int percentage = ScriptHelper.getPropertyInt(properties, "percentage1");
					if (isSac) {
						((SacImageImportInfo) abstractInfo).setSacType((byte) 1);
					}
					// A percentage above 50 sets blank, which routes the file to the second cube
					// panel; 50 or below goes to the first. For example, percentage1 = 100 fills
					// the second panel.
					setBalanceFile(new File(filename), abstractInfo, percentage > 50);
					// Selecting the checkbox fires its item listener. The listener enables the
					// cube panels and settings and marks the model as calibrated.
					calibrationCheckBox.setSelected(true);
				}
				if (ScriptHelper.hasKey(properties,  "file2")) {
					String filename = ScriptHelper.getProperty(properties, "file2");
					int percentage = ScriptHelper.getPropertyInt(properties, "percentage2");
					if (isSac) {
						((SacImageImportInfo) abstractInfo).setSacType((byte) 2);
					}					
					setBalanceFile(new File(filename), abstractInfo, percentage > 50);
				}
			
			} catch (Exception e) {
				// A failure while preloading is reported, and the page keeps whatever was assigned
				// before it.
				ErrorHandler.logAndReportException(e);
			}			
			
		} else if (importInfo != null && isSac(importInfo) && wizard instanceof ImportWizard) {
			// For a plain SAC import, the imported file itself supplies both references.
			handleSac((ImportWizard)wizard);
			
		} else if (isUncompressedSac() && wizard instanceof ImportWizard) {
			handleUncompressedSac((ImportWizard)wizard);
		}
	}

		
	/**
	 * Finishing is always allowed, because finishImport does nothing when conversion is off.
	 */
	@Override
	public boolean canFinish() {
		return true;
	}

	@Override
	public String finishImport(ProgressManager progressManager, CellIdentifierModel cellIdentifierModel, AbstractDataMatrix dataMatrix) {
		// Returns null without touching the data when conversion is off.
		if (!calibrationCheckBox.isSelected()) {
			return null;
		}
		// Minus one skips the filler label that updateCubes adds last.
		int nrComps = dynamicCubePanel.getComponentCount() - 1;
		CubeClass[] cubes = new CubeClass[nrComps];
		for (int i = 0; i < nrComps; i++) {
			JComponent comp = (JComponent) dynamicCubePanel.getComponent(i);
			if (comp instanceof CubePanel) {
				CubePanel cubePanel = (CubePanel) comp;
				cubes[i] = cubePanel.getCubeClass();
			}
		}

		CalibrationAlgorithm algo = new CalibrationAlgorithm();
		algo.setCubeClasses(cubes);
		// The radio groups map one-to-one onto the algorithm setters. Here cap and spike handling
		// are plain booleans taken from the checkboxes.
		if (lineRadioButton.isSelected()) {
			algo.setLine();
		} else {
			algo.setPixel();
		}
		if (reflectanceRadioButton.isSelected()) {
			algo.setReflectance();
		} else {
			algo.setAbsorbance();
		}
		algo.setCapReflectance(capReflectanceCheckBox.isSelected());
		algo.setAdjustPixels(adjustPixelsCheckBox.isSelected());
		
		// The String result of the calibration is passed back to the wizard unchanged.
		return algo.performCalibration(progressManager, cellIdentifierModel, dataMatrix);
	}

	/**
	 * Exposes the cube container so main can reach individual CubePanels by index.
	 */
	public JPanel getDynamicCubePanel() {
		return dynamicCubePanel;
	}
	
	@Override
	public boolean nextPressed(AbstractWizard.WizardControlCallback wizardControlCallback) {
		// Returning false at the first cube panel that is not ready keeps the wizard on this page.
		// Each panel receives the wizard's model and whether Layer is selected.
		if (calibrationCheckBox.isSelected()) {
			int nrComps = dynamicCubePanel.getComponentCount() - 1;
			CubePanel[] cubes = new CubePanel[nrComps];
			for (int i = 0; i < nrComps; i++) {
				JComponent comp = (JComponent) dynamicCubePanel.getComponent(i);
				if (comp instanceof CubePanel) {
					CubePanel cubePanel = (CubePanel) comp;
					cubes[i] = cubePanel;
					boolean ready = cubePanel.isReady(((ImportWizard)wizard).getCellIdentifierModel(), pixelRadioButton.isSelected());
					if (!ready) {
						return false;
					}					
				}
			}
		}
		return super.nextPressed(wizardControlCallback);
	}
	
	@Override
	public void pageShown() {
		CellIdentifierModel cellIdentifierModel = ((ImportWizard)wizard).getCellIdentifierModel();
		// Runs each time the page is shown, so the checkbox follows the model's current
		// multi-layer state.
		calibrationCheckBox.setEnabled(cellIdentifierModel.isMultiLayer());
	}
	
	
	/**
	 * Enables or disables every cube panel and the conversion settings to match the checkbox. It
	 * also copies the choice into the model's calibrated flag. The guard skips that update when
	 * there is no wizard or no model yet.
	 */
	private void calibrationCheckBoxItemStateChanged(ItemEvent e) {
		boolean calibrate = calibrationCheckBox.isSelected();
		int nrComps = dynamicCubePanel.getComponentCount() - 1;
		CubePanel[] cubes = new CubePanel[nrComps];
		for (int i = 0; i < nrComps; i++) {
			JComponent comp = (JComponent) dynamicCubePanel.getComponent(i);
			if (comp instanceof CubePanel) {
				CubePanel cubePanel = (CubePanel) comp;
				cubes[i] = cubePanel;
				cubes[i].setEnabled(calibrate);
			}
		}		
		reflectanceRadioButton.setEnabled(calibrate);
		absorbanceRadioButton.setEnabled(calibrate);
		lineRadioButton.setEnabled(calibrate);
		capReflectanceCheckBox.setEnabled(calibrate);
		if (wizard != null && ((ImportWizard)wizard).getCellIdentifierModel() != null) {
			((ImportWizard)wizard).getCellIdentifierModel().setCalibrated(calibrate);
		}
		
	}

	/**
	 * Any change of the image count rebuilds the cube panels, so files already assigned to the old
	 * panels are gone.
	 */
	private void cubesComboBoxItemStateChanged(ItemEvent e) {
		updateCubes();		
	}
	
	private AbstractImportInfo getImportInfo() {
		// Scans the pages in order and returns the first FileChooserPage's import info. Returns
		// null when the wizard has no such page.
		for (int i = 0, i_n = wizard.getPageCount(); i < i_n; i++) {
			Component component = wizard.getPageAt(i);
			if (component instanceof FileChooserPage) {
				return ((FileChooserPage)component).getImportInfo();
			}
		}
		return null;
	}

	/**
	 * Assigns the first wizard file to both cube panels: with SAC type 2 to the first panel and
	 * type 1 to the second. Does nothing when the wizard has no files.
	 */
	private void handleSac(ImportWizard wizard) {
		File file = null;
		if (wizard.getFiles() != null && wizard.getFiles().length > 0) {
		    file = wizard.getFiles()[0];
		}
		if (file != null) {
		    calibrationCheckBox.setSelected(true);
		    SacImageImportInfo abstractInfo = new SacImageImportInfo();
		    abstractInfo.setSacType((byte) 2);
		    setBalanceFile(file, abstractInfo, false);
		    abstractInfo.setSacType((byte) 1);
		    setBalanceFile(file, abstractInfo, true);
		}
	}

	/**
	 * Looks up reference files for the first wizard file. files[0] goes to the first cube panel
	 * and files[1] to the second. Returns false when there is no file or an assignment throws;
	 * otherwise it returns true, including when no reference files are found.
	 */
	private boolean handleUncompressedSac(ImportWizard wizard) {
		File file = null;
		if (wizard.getFiles() != null && wizard.getFiles().length > 0) {
		    file = wizard.getFiles()[0];
		}
		if (file == null) {
			return false;
		}
		File[] files = HdrImageImportInfo.getReferenceFiles(file);
		if (files != null) {
			try {
				HdrImageImportInfo abstractInfo = new HdrImageImportInfo();
			    setBalanceFile(files[0], abstractInfo, false);
			    setBalanceFile(files[1], abstractInfo, true);
			    // The checkbox is selected only after both files are assigned, so an exception
			    // leaves conversion off.
			    calibrationCheckBox.setSelected(true);
			} catch (Exception e) {
				ErrorHandler.logAndReportException(e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Generated layout: the settings panel sits in the top row, and the reference image panel sits
	 * below it and takes the extra space.
	 */
	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		buttonGroup = new ButtonGroup();
		buttonGroup2 = new ButtonGroup();
		cubePanel = new JPanel();
		dynamicCubePanel = new JPanel();
		cubesComboBox = new JComboBox<>();
		cubesLabel = new JLabel();
		settingsPanel = new JPanel();
		reflectanceRadioButton = new JRadioButton();
		absorbanceRadioButton = new JRadioButton();
		lineRadioButton = new JRadioButton();
		pixelRadioButton = new JRadioButton();
		convertToLabel = new JLabel();
		otherSettingsLabel = new JLabel();
		calibrationCheckBox = new JCheckBox();
		acquisitionTypeLabel = new JLabel();
		capReflectanceCheckBox = new JCheckBox();
		adjustPixelsCheckBox = new JCheckBox();

		//======== this ========
		setLayout(new GridBagLayout());

		//======== cubePanel ========
		{
			cubePanel.setBorder(BorderFactory.createTitledBorder("Reference images"));
			cubePanel.setLayout(new GridBagLayout());

			//======== dynamicCubePanel ========
			{
				dynamicCubePanel.setLayout(new GridBagLayout());
			}
			cubePanel.add(dynamicCubePanel, new GridBagConstraints(0, 1, 0, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(6, 6, 6, 6), 0, 0));

			//---- cubesComboBox ----
			cubesComboBox.setPreferredSize(new Dimension(80, 20));
			cubesComboBox.addItemListener(e -> cubesComboBoxItemStateChanged(e));
			cubePanel.add(cubesComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 0, 6), 0, 0));

			//---- cubesLabel ----
			cubesLabel.setText("Number of images");
			cubePanel.add(cubesLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 0, 0), 0, 0));
		}
		add(cubePanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));

		//======== settingsPanel ========
		{
			settingsPanel.setBorder(BorderFactory.createTitledBorder("Unit conversion settings"));
			settingsPanel.setLayout(new GridBagLayout());

			//---- reflectanceRadioButton ----
			reflectanceRadioButton.setSelected(true);
			reflectanceRadioButton.setText("Reflectance");
			buttonGroup.add(reflectanceRadioButton);
			settingsPanel.add(reflectanceRadioButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 0, 36), 0, 0));

			//---- absorbanceRadioButton ----
			absorbanceRadioButton.setText("Pseudo-Absorbance");
			buttonGroup.add(absorbanceRadioButton);
			settingsPanel.add(absorbanceRadioButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 36), 0, 0));

			//---- lineRadioButton ----
			lineRadioButton.setSelected(true);
			lineRadioButton.setText("Line");
			buttonGroup2.add(lineRadioButton);
			settingsPanel.add(lineRadioButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 0, 36), 0, 0));

			//---- pixelRadioButton ----
			pixelRadioButton.setText("Layer");
			buttonGroup2.add(pixelRadioButton);
			settingsPanel.add(pixelRadioButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 36), 0, 0));

			//---- convertToLabel ----
			convertToLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
			convertToLabel.setText("Convert unit to:");
			settingsPanel.add(convertToLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 0, 36), 0, 0));

			//---- otherSettingsLabel ----
			otherSettingsLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
			otherSettingsLabel.setText("Other settings");
			settingsPanel.add(otherSettingsLabel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 0, 6), 0, 0));

			//---- calibrationCheckBox ----
			calibrationCheckBox.setText("Enable spectral unit conversion");
			calibrationCheckBox.addItemListener(e -> calibrationCheckBoxItemStateChanged(e));
			settingsPanel.add(calibrationCheckBox, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 2, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));

			//---- acquisitionTypeLabel ----
			acquisitionTypeLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
			acquisitionTypeLabel.setText("Acquisition type");
			settingsPanel.add(acquisitionTypeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 0, 36), 0, 0));

			//---- capReflectanceCheckBox ----
			capReflectanceCheckBox.setText("Cap reflectance values higher than one unit");
			settingsPanel.add(capReflectanceCheckBox, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 0, 6), 0, 0));

			//---- adjustPixelsCheckBox ----
			adjustPixelsCheckBox.setText("Replace spikes with median");
			settingsPanel.add(adjustPixelsCheckBox, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 0, 6), 0, 0));
		}
		add(settingsPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

	private boolean isSac(AbstractImportInfo importInfo) {
		// When isBreezeImport is true, the import's current panel decides. Otherwise only a
		// SacImageImportInfo counts as SAC.
		if ((importInfo instanceof SacImageImportInfo || importInfo.isBreezeImport())) { 
			if (importInfo.isBreezeImport()) {
				return importInfo.getCurrentPanel().isSac();				
			} else {
				return true;
			}
		}
		return false;
	}

	private boolean isUncompressedSac() {
		// True only with an ImportWizard whose first file HdrImageImportInfo recognises as an HDR
		// file.
		if (!(wizard instanceof ImportWizard)) return false; 
		File[] files = ((ImportWizard)wizard).getFiles();
		if (files == null || files.length == 0) return false;
		File file = files[0];
		return HdrImageImportInfo.isHdrFile(file);
	}
	
	/**
	 * Loads a reference file into a cube panel without a progress manager. With blank false the
	 * first CubePanel receives it; with blank true the first is skipped and the second receives
	 * it. Returns false when no such panel exists, for example blank true with only one panel.
	 */
	private boolean setBalanceFile(File file, AbstractImportInfo importInfo, boolean blank) {
		boolean added = false;
		for (Component c : dynamicCubePanel.getComponents()) {
			if (c instanceof CubePanel) {
				if (blank && !added) {
					added = true;
					continue;					
				}
				((CubePanel)c).setFile(null, file, importInfo);				
				return true;
			}
		}
		return false;
	}

	private void updateCubes() {
		// The combo holds strings, so the count is parsed. It is at least 2, so the divisor
		// nrCubes-1 below is never zero.
		int nrCubes = Integer.parseInt((String)cubesComboBox.getSelectedItem());
		dynamicCubePanel.removeAll();
		for (int i = 0; i < nrCubes; i++) {
			// Gives each panel an evenly spaced percentage from 0 to 100, truncated to int. For 2
			// panels that is 0 and 100; for 4 panels it is 0, 33, 66 and 100.
			CubePanel cubePanel = new CubePanel((int)((double)i / (double)(nrCubes-1) * 100.0));
			dynamicCubePanel.add(cubePanel, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
		}
		// This trailing empty label absorbs the spare space, and it is why the other methods count
		// components minus one.
		dynamicCubePanel.add(new JLabel(""), new GridBagConstraints(0, nrCubes, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// Needed because components were replaced after the panel may already have been laid out.
		dynamicCubePanel.revalidate();
		dynamicCubePanel.repaint();
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private ButtonGroup buttonGroup;
	private ButtonGroup buttonGroup2;
	private JPanel cubePanel;
	private JPanel dynamicCubePanel;
	private JComboBox<String> cubesComboBox;
	private JLabel cubesLabel;
	private JPanel settingsPanel;
	private JRadioButton reflectanceRadioButton;
	private JRadioButton absorbanceRadioButton;
	private JRadioButton lineRadioButton;
	private JRadioButton pixelRadioButton;
	private JLabel convertToLabel;
	private JLabel otherSettingsLabel;
	private JCheckBox calibrationCheckBox;
	private JLabel acquisitionTypeLabel;
	private JCheckBox capReflectanceCheckBox;
	private JCheckBox adjustPixelsCheckBox;
	// JFormDesigner - End of variables declaration  //GEN-END:variables

	public static void main(String[] args) {
		// Standalone run of the page: it loads an HDR cube into a LayerMatrix, assigns two
		// reference files to the cube panels and calls finishImport.
		CalibrationPanel panel = new CalibrationPanel(null);
		File[] files = new File[1];
        try {
        	files[0] = new File("C:\\data\\Sample\\yogurt_normalised_-1.raw");
        	LayerMatrix stack = new LayerMatrix(null);        	
        	HdrDataSource dataSource = new HdrDataSource(files, (byte) 0);
        	int nrows = dataSource.getRowCount();
        	int ncols = dataSource.getColumnCount();
        	// Creates one MVmatrix per layer, each sized to the source's rows and columns.
        	for (int z = 0; z < dataSource.getLayerCount(); z++) {
        		MVmatrix mvmatrix = new MVmatrix(nrows, ncols);        		
            	stack.addMatrix(mvmatrix);        		
        	}
    		for (int row = 0; row < dataSource.getRowCount(); row++) {
    			for (int layer = 0; layer < dataSource.getLayerCount(); layer++) {
            		// The source must be switched to a layer before getDoubleAt reads its values.
            		dataSource.setCurrentLayer(layer);
            		AbstractDataMatrix data = stack.getMatrixAt(layer);
	    			for (int col = 0; col < dataSource.getColumnCount(); col++) {
	    				data.setValue(row, col, dataSource.getDoubleAt(row,col).getValue());
	    			}
	    		}
    		}

    		//+++++++++ Calibrate data
    		
    		ProgressManagerImpl progressManagerImpl = new ProgressManagerImpl() {			
    			@Override
    			public Object doWork() {
    				JPanel cubePanel = panel.getDynamicCubePanel();
    				
    				// Components 0 and 1 are the two cube panels created by updateCubes, at 0 and
    				// 100 percent.
    				CubePanel cubepanel0 = (CubePanel) cubePanel.getComponent(0);
    				File file1 = new File("C:\\data\\Sample\\dark_ref_yogurt-1.raw");
    				AbstractImportInfo imp1 = new HdrImageImportInfo(); 
    				cubepanel0.setFile(this, file1, imp1);

    				CubePanel cubepanel1 = (CubePanel) cubePanel.getComponent(1);
    				File file2 = new File("C:\\data\\Sample\\white_ref_yogurt-1.raw");
    				AbstractImportInfo imp2 = new HdrImageImportInfo(); 
    				cubepanel1.setFile(this, file2, imp2);

    				// Without this, finishImport returns null without calibrating.
    				panel.calibrationCheckBox.setSelected(true);
    				
    				// The HDR data source is passed as the cell identifier model for the
    				// calibration.
    				panel.finishImport(this, dataSource, stack);
    				
    				return null;
    			}
    		};
    		progressManagerImpl.invokeNow();
		} catch (IOException e) {
			// An IOException from opening or reading the data source is reported here.
			ErrorHandler.logAndReportException(e);
		}
	}

}
