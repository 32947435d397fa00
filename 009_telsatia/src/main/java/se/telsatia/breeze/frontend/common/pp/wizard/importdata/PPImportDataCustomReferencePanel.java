/*
 * A Swing panel in a data-import wizard where the user picks dark and white reference files and a
 * calibrated reflectance target to share across all imported files, and can also choose a
 * frame/pixel interval from which a white reference is split out. The outer checkbox switches
 * shared mode on and off. setOneReference then updates the input fields, and the nested
 * ReferenceInMeasurement reads the mode back through CustomReferenceInterface. checkValidContent
 * gates leaving the wizard step. copyFiles writes the chosen references beside measurement.raw in
 * a target folder, and createImportReferenceManager passes the same choices on to
 * ImportReferenceManager.
 */
package se.telsatia.breeze.frontend.common.pp.wizard.importdata;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;

import lombok.SneakyThrows;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.frontend.main.settings.measurement.ImportReferenceManager;
import se.telsatia.breeze.frontend.wizard.measure.step.ReferenceStatusCustomPanel;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.FrameCube;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawFileWriter;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.preview.CropImagePanel;
import se.telsatia.breeze.frontend.main.settings.sensor.InsetsPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.hardware.CalibratedReflectanceTargetList;
import se.telsatia.breeze.hardware.camera.HySpexCamera;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.raw.HySpexHeader;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.breeze.util.raw.RawHelper;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.dataimport.image.hdr.HdrParser;

public class PPImportDataCustomReferencePanel extends JPanel implements CustomReferenceInterface
{
	/**
	 * Master switch for shared-reference mode. It starts unselected, so the constructor's final
	 * setOneReference(false) leaves every reference field read-only until the user ticks it.
	 */
	private final BreezeCheckBox checkBox = new BreezeCheckBox("Use the same references for all imported files", false);
	private final ReferenceInputField darkReference;
	private final ReferenceInputField whiteReference;
	private final HySpexCamera.CalibratedReflectanceTargetInputField calibratedReflectanceTarget;
	private final PPImportData ppImportData;
	private final ReferenceInMeasurement referenceInMeasurement;
	
	public PPImportDataCustomReferencePanel(final JFrame frame, final PPImportData ppImportData) {
		super(new GridBagLayout());
		
		this.ppImportData = ppImportData;

		setOpaque(false);
		
		addComponent(checkBox);
		// setOneReference only reads state and sets editability, so the listener firing several
		// times for one click does no harm.
		checkBox.addChangeListener(evt -> setOneReference(checkBox.isSelected()) );

		addComponent(darkReference = new ReferenceInputField(frame, "Dark reference"));
		addComponent(whiteReference = new ReferenceInputField(frame, "White reference"));
		// The nested panel receives this object before the constructor finishes. Its constructor
		// calls back getExtractText and useOneReference, which touch only the constant text and
		// the checkBox field, and that field is already initialised.
		addComponent(referenceInMeasurement = new ReferenceInMeasurement(frame, this));
		
		// The anonymous override makes the target file chooser open in the import's current
		// directory instead of the field's default.
		addComponent(calibratedReflectanceTarget = new HySpexCamera.CalibratedReflectanceTargetInputField(frame) {
			@Override
			protected File getDefaultDirectory() {
				return ppImportData.getCurrentDirectory();
			}
		});
		
		addComponent(new BreezeLabel(""));
		
		// Sets the initial locked state now that all fields exist; calling it earlier would
		// dereference null fields.
		setOneReference(false);
	}

	public void showEntry(final List<PPImportDataHelper.ImportFile> selectedFiles) 
	{		
	}

	/**
	 * Selecting the checkbox switches on shared mode through its listener. A null argument leaves
	 * that field's existing file untouched rather than clearing it.
	 */
	public void setReferences(final File customDarkRef, final File customWhiteRef) {
		checkBox.setSelected(true);
		
		if( customDarkRef != null )
		{
			darkReference.setFile(customDarkRef);
		}
		if( customWhiteRef != null )
		{
			whiteReference.setFile(customWhiteRef);
		}
	}
	
	public void setCalibratedReflectanceTarget(File file) {
		calibratedReflectanceTarget.setFile(file);
	}
	
	/**
	 * Each new component goes on the next grid row, because the row index is the current component
	 * count, with 12 pixels of space above and at both sides.
	 */
	private void addComponent(final JComponent component) {
		add(component, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(12, 12, 0, 12)));
	}

	/**
	 * The nested panel's enabled state depends on useOneReference as well as its own checkbox, so
	 * it has to be recomputed here.
	 */
	private void setOneReference(boolean use)
	{
		darkReference.setEditable(use);
		whiteReference.setEditable(use);
		calibratedReflectanceTarget.setEditable(use);
		referenceInMeasurement.enableFields();
	}
	
	@Override
	public boolean useOneReference()
	{
		return checkBox.isSelected();
	}
	
	/**
	 * In shared mode an empty white field means "no shared white". copyFiles and
	 * createImportReferenceManager rely on this to skip the file.
	 */
	public boolean useOneWhiteReference()
	{
		return useOneReference() && whiteReference.hasValue();
	}
	
	/**
	 * The dark counterpart of useOneWhiteReference: it is true only in shared mode with a file
	 * entered.
	 */
	public boolean useOneDarkReference()
	{
		return useOneReference() && darkReference.hasValue();
	}


	/**
	 * Returns the first problem it finds, in this order: missing dark file, missing white file,
	 * bad split interval, the dark-without-white advisory, and a missing target file. If there is
	 * none, it returns an empty message with Ok. The advisory uses Control rather than Failed, so
	 * the user may go on.
	 */
	public Pair<String, WizardStep.LeaveResult> checkValidContent(List<PPImportDataHelper.ImportFile> list, boolean extractHySpexDark) {
		if(useOneReference())
		{
			String validDarkMsg = validate(darkReference);

			if(validDarkMsg != null)
			{
				return Pair.of(validDarkMsg, WizardStep.LeaveResult.Failed);
			}
			
			String validWhiteMsg = validate(whiteReference);

			if(validWhiteMsg != null)
			{
				return Pair.of(validWhiteMsg, WizardStep.LeaveResult.Failed);
			}

			String message = referenceInMeasurement.checkValidContent();
			if(message != null) {
				return Pair.of(message, WizardStep.LeaveResult.Failed);
			}
		}
		
		// A split interval counts as a white source here, so the advisory appears only when there
		// is neither a white file nor a split.
		if (extractHySpexDark && hasWhiteSelected() == false) {
			return Pair.of("Dark reference is extracted from .hyspex file. It is recommended to also select a white reference.\n\n" +
					"Press Cancel and select white reference file or extract white reference from measurement.\n\n" +
					"Press OK to continue without white reference", WizardStep.LeaveResult.Control);
		}

		// The target is checked even outside shared mode, because setCalibratedReflectanceTarget
		// can fill the field while it is not editable.
		File targetFile = this.calibratedReflectanceTargetFile();
		if (targetFile != null) {
			if (!targetFile.exists()) {
				String msg = "Cannot locate calibrated reflectance target file: " + targetFile.getAbsolutePath();
				return Pair.of(msg, WizardStep.LeaveResult.Failed);
			}
		}

		return Pair.of("", WizardStep.LeaveResult.Ok);
	}

	/**
	 * Outside shared mode this is always false, even if a white file is still entered in the
	 * field.
	 */
	public boolean hasWhiteSelected() {
		if (useOneReference()) {
			if (referenceInMeasurement.useSplit())
				return true;
			else
				return whiteReference.getFile() != null;
		}
		return false;
	}

	/**
	 * A null file passes, since each reference is optional. Only existence is checked, not format
	 * or size.
	 */
	private String validate(ReferenceInputField reference)
	{
		File file = reference.getFile();
		
		if(file != null)
		{
			if(file.exists() == false)
			{
				return reference.getDesc() + " file does not exist: (" + file.getAbsolutePath() + ")"; 
			}
		}
		
		return null;
	}
	
	/**
	 * Assumes measurement.raw and its header are already in toFolder, and writes the references
	 * under fixed names beside it. Any IOException is rethrown unchecked, so the caller gets no
	 * partial-success signal.
	 */
	public void copyFiles(final File toFolder, RawHeader measurementHeader) 
	{
		try
		{
			// Only add references if same-references are selected						
			File rawFile = new File(toFolder, "measurement.raw");

			File darkRefFile = new File(toFolder, "darkref_measurement.raw");
			File darkRefHdrFile = new File(toFolder, "darkref_measurement.hdr");
			
			// The dark copy is written first because the white branch below later reads
			// darkRefHdrFile and may overwrite darkRefFile.
			if( useOneDarkReference() )
			{								
				File origDarkRefFile = darkReferenceRaw();
				FileUtils.copyFile(origDarkRefFile, darkRefFile);
				FileUtils.copyFile(darkReferenceHdr(), darkRefHdrFile);	
				// Registers the original dark raw together with its copied header through
				// PPImportData's static registry.
				PPImportData.addOrigFile(origDarkRefFile, darkRefHdrFile);
			}
			
			File whiteRefFile = new File(toFolder, "whiteref_measurement.raw");
			File whiteRefHeaderFile = new File(toFolder, "whiteref_measurement.hdr");
			
			if( useOneWhiteReference() )
			{								
				File origWhiteRefFile = whiteReferenceRaw();
				FileUtils.copyFile(origWhiteRefFile, whiteRefFile);
				FileUtils.copyFile(whiteReferenceHdr(), whiteRefHeaderFile);
				
				// Reads the copied white header to compare its X start and width with the
				// measurement's.
				RawHeader whiteHeader = new RawHeader(whiteRefHeaderFile);
				//TODO: Kolla med measurement.hdr med crop. Kolla white.hdr med original referens.(temp referens)
				
				int measurementXoffset = measurementHeader.getXstart();
				int measurementWidth = measurementHeader.pixelWidth().value;
				int whiteOffset = whiteHeader.getXstart();
				int whiteWidth = whiteHeader.pixelWidth().value;
				
				// Worked example of the crop to the measurement: measurement X start 100 and width
				// 200, white X start 0 and width 640. This gives offset 100 and width min(200,
				// 640-100) = 200, so white gets the span 100..300 and the measurement stays as it
				// is. The dark copy is not cropped on either side.
				if (measurementXoffset > 0 || whiteOffset > 0 || measurementWidth != whiteWidth) {
					// image has been cropped, crop white and dark accordingly
					final File measurementFile = new File(toFolder, "measurement.raw");
					int offset;
					int width;
					// Crop to white, for example: white X start 50 and width 300, measurement X
					// start 0 and width 640. This gives offset 50 on the measurement and width
					// min(640-50, 300) = 300, so the measurement is cut to 50..350 and white stays
					// whole.
					if (measurementXoffset > whiteOffset) {
						// crop to measurement
						offset = measurementXoffset - whiteOffset; // offset on white
						width = Math.min(measurementHeader.pixelWidth().value, whiteHeader.pixelWidth().value - offset);
						if(width < whiteWidth) {
							// crop white (dark dont have right dimensions now)
							RawHelper.crop(whiteRefFile, 0, whiteHeader.frameCount().value, offset, offset+width, whiteRefFile, false, false);
						}
						if( width < measurementWidth ) {
							// crop measurement, white has right dimensions
							RawHelper.crop(measurementFile, 0, measurementHeader.frameCount().value, 0, width, measurementFile, false, true);
						}
					} else {
						// crop to white
						offset = whiteOffset - measurementXoffset; // offset on measurement
						width = Math.min(measurementHeader.pixelWidth().value - offset, whiteHeader.pixelWidth().value);
						if(width < measurementWidth) {
							// crop to measurement (dark dont have right dimensions now)
							RawHelper.crop(measurementFile, 0, measurementHeader.frameCount().value, offset, offset+width, measurementFile, false, true);
						}
						if( width < whiteWidth ) {
							// crop white, dark has right dimensions
							RawHelper.crop(whiteRefFile, 0, whiteHeader.frameCount().value, 0, width, whiteRefFile, false, false);
						}
					}
				}
				// Runs after cropping, so the extraction reads the cropped white copy. It writes
				// both the white and the dark copies from the chosen interval.
				if (referenceInMeasurement.useSplit()) {
					RawHelper.extractWhite(whiteRefFile, whiteRefFile, darkRefFile, referenceInMeasurement.getValues());
				}

				// The dark is replaced by the background array stored in the HySpex file only when
				// that array's length equals both the white width and the dark width. After a crop
				// the lengths usually differ, and the copied dark is kept.
				if(HySpexHelper.isHySpexFile(origWhiteRefFile)) {
					HySpexHeader header = new HySpexHeader(origWhiteRefFile);
					double[] background = header.background;
					RawHeader darkHeader = new RawHeader(darkRefHdrFile);
					if(background != null
							&& background.length == whiteHeader.pixelWidth().value
							&& background.length == darkHeader.pixelWidth().value) {
						// switch the dark reference to the background stored in the hyspex file
						RawHelper.switchDarkReference(whiteRefFile,
								HySpexHelper.createFrame(header.background, header.spectralSize, header.spatialSize, FrameListFromRaw.Reduce.Original, whiteHeader.bandNames()),
								darkRefFile);
					}
				}
				PPImportData.addOrigFile(origWhiteRefFile, whiteRefHeaderFile);
			}
			else if(useOneReference() && referenceInMeasurement.useSplit() )
			{
				RawHelper.extractWhite(rawFile, whiteRefFile, darkRefFile, referenceInMeasurement.getValues());
				// If the extraction produced no dark, 25 frames of zeros shaped like the
				// measurement (same band count, width and data size) are written, so later steps
				// still find a dark file.
				if (!darkRefFile.exists()) {
					// no dark reference available, write a zero-valued one
					RawHeader header = RawHeader.findByRaw(new File(toFolder, "measurement.raw"));
					final FrameCount frameCount = new FrameCount(25);
					FrameCube referenceCube = new FrameCube(header.bandCount(), header.pixelWidth(), frameCount, header.dataSize());
					referenceCube.setValue(0.0f);
					RawFileWriter.writeFramesAndHeader(toFolder, FileHelper.getFileName(darkRefFile), referenceCube.getFrameList());
				}
			}
			
			// Set the reflectance target values. Note that we have to re-load the
			// header as the references may have caused some values to be calculated.
			File reflectanceTargetFile = this.calibratedReflectanceTargetFile();
			// The target is applied only when a white header now exists, either copied or
			// extracted. Otherwise the selected target is silently ignored.
			if (reflectanceTargetFile != null && whiteRefHeaderFile.exists()) {
				RawHeader whiteHeader = new RawHeader(whiteRefHeaderFile);
				CalibratedReflectanceTargetList list = CalibratedReflectanceTargetList.fromTargetFile(reflectanceTargetFile);
				// Target values are picked to match the white header's band names and are then
				// saved into that header.
				whiteHeader.setReferenceTarget(list.getReferenceTarget(whiteHeader.bandNames()));
				whiteHeader.save();
			}
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	private File darkReferenceRaw()
	{
		return darkReference.getFile();
	}
	
	/**
	 * Callers reach this only when useOneDarkReference is true, so the raw file is non-null. The
	 * header sits in the same folder, named from FileHelper.getFileName of the raw plus ".hdr".
	 */
	private File darkReferenceHdr()
	{
		File darkRefRaw = darkReferenceRaw();
		return new File(darkRefRaw.getParentFile(), FileHelper.getFileName(darkRefRaw) + ".hdr");
	}

	private File whiteReferenceRaw()
	{
		return whiteReference.getFile();
	}
	
	public File calibratedReflectanceTargetFile()
	{
		return calibratedReflectanceTarget.getFile();
	}
	
	/**
	 * The white counterpart of darkReferenceHdr, with the same non-null precondition that
	 * useOneWhiteReference guarantees.
	 */
	private File whiteReferenceHdr()
	{
		File whiteRefRaw = whiteReferenceRaw();
		return new File(whiteRefRaw.getParentFile(), FileHelper.getFileName(whiteRefRaw) + ".hdr");
	}

	/**
	 * The reference manager of an import: the shared dark and white files when they are chosen,
	 * the frames of each measurement to split into references when that is chosen, and the
	 * calibrated target.
	 */
	public ImportReferenceManager createImportReferenceManager(boolean extractDarkReference, boolean correctBadPixels, IntegrationTime integrationTime)
	{
		// Each optional part becomes null when not chosen. The split values are passed only in
		// shared mode with splitting ticked, and the target is passed whatever the mode.
		return new ImportReferenceManager(ppImportData.getMainPanel(), useOneDarkReference() ? darkReferenceRaw() : null, extractDarkReference,
				useOneWhiteReference() ? whiteReferenceRaw() : null, useOneReference() ? referenceInMeasurement.getValuesOrNull() : null,
				calibratedReflectanceTargetFile(), correctBadPixels, integrationTime, ReferenceStatusCustomPanel.ReferenceStatusDialogType.ImportFiles);
	}

	/**
	 * Only enables the outer checkbox without selecting it. The nested fields are filled and their
	 * own checkbox is ticked.
	 */
	public void setValuesAndEnable(int[] values) 
	{
		checkBox.setEnabled(true);
		referenceInMeasurement.setValuesAndEnable(values);
	}
	
	@Override
	public File getWhiteRefOrSelectedFile()
	{
		// This is the file the Edit button previews: the shared white raw if one is set, otherwise
		// the raw of the file selected in the import.
		return useOneWhiteReference() ? whiteReferenceRaw() : FileHelper.getRawFile(ppImportData.getSelectedFile());
	}

	@Override
	public String getExtractText() {
		return "Extract white reference from measurement or selected white reference file above";
	}

	/**
	 * A file field whose chooser shows hyperspectral data filters. ppImportData is assigned before
	 * these fields are built, so the directory preset applies unless the panel was constructed
	 * with null.
	 */
	private class ReferenceInputField extends FileInputField
	{
		public ReferenceInputField(final Component parent, final String desc) 
		{
			super(parent, desc, (String)null, null, true);
		}
		
		@Override
		protected void customizeDialog(final jopensaveDialog dialog) 
		{
			FileChooserPanel.addDataFileFilters(dialog, FileChooserPanel.FilterType.HS);

			if(ppImportData != null)
			{
				dialog.setCurrentDirectory(ppImportData.getCurrentDirectory());
			}

			dialog.addAllSupported();
		}
	}

	//TODO: rename. kind of inverted. this use split calculation
	public static class ReferenceInMeasurement extends JPanel {
		private final BreezeCheckBox checkBox = new BreezeCheckBox("", false);
		private final BreezeInputField.Number startNumberField = new BreezeInputField.Number("Start frame", 100.0, "");
		private final BreezeInputField.Number endNumberField = new BreezeInputField.Number("End frame", 200.0, "");
		private final BreezeInputField startPixelNumberField = new BreezeInputField("Start pixel", "", "");
		private final BreezeInputField endPixelNumberField = new BreezeInputField("End pixel", "", "");
		/**
		 * Shown only while both pixel fields hold values; the listeners below and the crop dialog
		 * callback keep it in step.
		 */
		private final BreezeLabel infoLabel = new BreezeLabel("Average will be calulcated for each line when using start and end pixel", false, 14);
		private final BreezeButton editButton;
		private final CustomReferenceInterface customReference;
		/**
		 * Written by the background thumbnail action and read afterwards by actionComplete and the
		 * dialog callback.
		 */
		private BufferedImage cropImage;
		
		public ReferenceInMeasurement(final JFrame frame, final CustomReferenceInterface customReference)
		{
			super(new GridBagLayout());
			
			this.customReference = customReference;
			
			setOpaque(false);
			setBorder(BorderFactory.createEtchedBorder());

			checkBox.setText(customReference.getExtractText());
			addComponent(checkBox);
			checkBox.addChangeListener(evt -> enableFields());
			
			startNumberField.setFormat(BreezeInputFieldHelper.Format.OneRow);
			startNumberField.setLabelWidth(100);
			startNumberField.getTextField().setDefaultValue("1");
			
			endNumberField.setFormat(BreezeInputFieldHelper.Format.OneRow);
			endNumberField.setLabelWidth(100);
			endNumberField.getTextField().setDefaultValue("1");
			
			startPixelNumberField.setText("");
			startPixelNumberField.setFormat(BreezeInputFieldHelper.Format.OneRow);
			startPixelNumberField.setLabelWidth(100);
			startPixelNumberField.getTextField().setDefaultValue("");
			startPixelNumberField.setNumberField(true);
			
			endPixelNumberField.setText("");
			endPixelNumberField.setFormat(BreezeInputFieldHelper.Format.OneRow);
			endPixelNumberField.setLabelWidth(100);
			endPixelNumberField.getTextField().setDefaultValue("");
			endPixelNumberField.setNumberField(true);
			
			JPanel numberPanel = new JPanel(new GridBagLayout());
			numberPanel.setOpaque(false);
			numberPanel.add(startNumberField, GridBagHelper.create(0, 0, new Insets(0, 0, 0, 0)));
			GridBagConstraints firstContaints = GridBagHelper.create(0, 1, new Insets(12, 0, 0, 0)); 
			firstContaints.weightx = 1.0;
			firstContaints.weighty = 1.0;
			numberPanel.add(endNumberField, firstContaints);
			numberPanel.add(startPixelNumberField, GridBagHelper.create(1, 0, new Insets(0, 20, 0, 0)));
			GridBagConstraints lastConstraints = GridBagHelper.create(1, 1, new Insets(12, 20, 0, 0));
			lastConstraints.weightx = 1.0;
			lastConstraints.weighty = 1.0;
			numberPanel.add(endPixelNumberField, lastConstraints);

			infoLabel.setIcon(ImageHelper.getResourceIcon("information"));
			infoLabel.setVisible(false);
			GridBagConstraints warningConstraints = GridBagHelper.create(0, 2, new Insets(12, 20, 0, 0));
			warningConstraints.gridwidth = GridBagConstraints.REMAINDER;
			numberPanel.add(infoLabel, warningConstraints);

			startPixelNumberField.addChangeListener(e -> infoLabel.setVisible(usePixelNumber()));
			endPixelNumberField.addChangeListener(e -> infoLabel.setVisible(usePixelNumber()));

			// Edit needs an existing raw file, otherwise it raises a warning. It renders a
			// thumbnail under a cancellable progress dialog and then opens a crop editor seeded
			// with the current interval.
			editButton = EntryMainHelper.createSmallTextButton("Edit", () -> {
				File rawFile = customReference.getWhiteRefOrSelectedFile();
				if (rawFile != null && rawFile.exists()) {
					BreezeProgressDialog.startProgressWithCancel((BreezeFrame)frame, new ProgressAction() {
						@Override
						@SneakyThrows
						public void runAction() {
							cropImage = TcpManager.getInstance().generateThumbnailFromRaw(getProgressManager(), null, rawFile);
						}
						@Override
						public void actionComplete() {
							// The crop panel takes bottom and right as distances from the far
							// edge. Example: height 500 with End frame 200 gives bottom 300, and
							// top is clamped to 0..199 so the start stays above the end.
							int bottom = cropImage.getHeight() - Math.min(endNumberField.getNumberInt(), cropImage.getHeight());
							int top = Math.max(Math.min(startNumberField.getNumberInt(), cropImage.getHeight() - bottom - 1), 0);
							// Pixel example: image width 640 with End pixel 300 gives right 340,
							// and left is clamped to 0..299. Without both pixel values, left and
							// right are 0, which means the full width.
							int right = usePixelNumber() ? cropImage.getWidth() - Math.min(endPixelNumberField.getNumberInt(), cropImage.getWidth()) : 0;
							int left = usePixelNumber() ? Math.max(Math.min(startPixelNumberField.getNumberInt(), cropImage.getWidth() - right - 1), 0) : 0;
							CropImagePanel cropImagePanel = new CropImagePanel(cropImage, top, left, bottom, right, InsetsPanel.InsetsType.Import);
							cropImagePanel.setTopText(startNumberField.getDescription());
							cropImagePanel.setBottomText(endNumberField.getDescription());
							cropImagePanel.setLeftText(startPixelNumberField.getDescription());
							cropImagePanel.setRightText(endPixelNumberField.getDescription());
							BreezeOptionDialog.showDialog((BreezeFrame)frame, BreezeType.Project.getColor(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION, 
									"White reference interval", "", cropImagePanel, null, event -> {
								// The callback stores top/bottom and left/right directly as the
								// start/end values. Left 0 with right equal to the image width
								// counts as no horizontal crop and clears the pixel fields, so
								// usePixelNumber becomes false.
								CropImagePanel cropPanel = (CropImagePanel)event.getBreezeCustomPanel();
								startNumberField.setValue(cropPanel.top());
								endNumberField.setValue(cropPanel.bottom());
								if (cropPanel.left() == 0 && cropPanel.right() == cropImage.getWidth()) {
									// no horizontal crop
									startPixelNumberField.setText("");
									endPixelNumberField.setText("");
									infoLabel.setVisible(false);
								} else {
									// horizontal crop
									startPixelNumberField.setValue(cropPanel.left());
									endPixelNumberField.setValue(cropPanel.right());
									infoLabel.setVisible(true);
								}
							});
						}
					}, "Generating thumbnail preview");
				} else {
					throw new ErrorHandler.WarningMessageException("White reference raw file not found");
				}
			});
			numberPanel.add(editButton, GridBagHelper.create(2, 0, new Insets(0, 10, 0, 10)));
			addComponent(numberPanel);
			
			addComponent(new BreezeLabel(""));
			
			enableFields();
		}

		/**
		 * Both pixel fields must be filled; with only one set, whole lines are used.
		 */
		private boolean usePixelNumber() {
			return startPixelNumberField.hasValue() && endPixelNumberField.hasValue();
		}

		/**
		 * Used only outside shared mode. When the header's description has a nonzero
		 * calibavailable and a "number of background" entry, for example 50, the frame interval
		 * becomes 0..50.
		 */
		public void setFromHeader(File hdrFile) {
			RawHeader header = new RawHeader(hdrFile);
			String description = header.getDescription();
			if(description != null)
			{
				HdrParser parser = new HdrParser(description);
				if(!customReference.useOneReference() && parser.contains("calibavailable")) {
					int calibAvaiable = parser.getInt("calibavailable");
					if (calibAvaiable != 0) {
						if (parser.contains("number of background")) {
							int end = parser.getInt("number of background");
							endNumberField.setValue(end);
							startNumberField.setValue(0.0);
						}
					}
				}
			}
		}
		
		/**
		 * Expects two values (frames) or four (frames and pixels). With two, the pixel fields keep
		 * whatever they held, and an array shorter than two throws.
		 */
		public void setValuesAndEnable(int[] values) {
			startNumberField.setValue(values[0]);
			endNumberField.setValue(values[1]);
			if (values.length == 4) {
				startPixelNumberField.setValue(values[2]);
				endPixelNumberField.setValue(values[3]);
			}
			checkBox.setSelected(true);
			enableFields();
		}

		/**
		 * Also re-run by the owner whenever shared mode changes, because the result depends on
		 * both checkboxes.
		 */
		public void enableFields() {
			boolean useOneReference = customReference.useOneReference();
			checkBox.setEnabled(useOneReference);
			boolean enable = checkBox.isSelected() && useOneReference;
			startNumberField.setEnabled(enable);
			endNumberField.setEnabled(enable);
			
			startPixelNumberField.setEnabled(enable);
			endPixelNumberField.setEnabled(enable);
			editButton.setEnabled(enable);
		}
		
		/**
		 * Always returns four ints: start frame, end frame, then start and end pixel, each -1 when
		 * its field is empty.
		 */
		public int[] getValues()
		{
			return new int[] {
					startNumberField.getNumberInt(),
					endNumberField.getNumberInt(),
					startPixelNumberField.hasValue() ? startPixelNumberField.getNumberInt() : -1,
					endPixelNumberField.hasValue() ? endPixelNumberField.getNumberInt() : -1
			};
		}
		
		/**
		 * The split values when splitting is chosen, otherwise null.
		 */
		public int[] getValuesOrNull()
		{
			return useSplit() ? getValues() : null;
		}

		public boolean useSplit()
		{
			return checkBox.isSelected();
		}
		
		private void addComponent(final JComponent component) {
			add(component, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(12, 12, 0, 12)));
		}

		/**
		 * Only the frame order is checked. For example, 200..100 and 100..100 both fail, while the
		 * pixel values are not checked at all.
		 */
		public String checkValidContent() {
			if(useSplit()) {
				int[] values = getValues();
				if(values[0] >= values[1]) {
					return "Start frame ("+values[0]+") must be before End frame ("+values[1]+")";
				}
			}
			return null;
		}
	}
	
}
