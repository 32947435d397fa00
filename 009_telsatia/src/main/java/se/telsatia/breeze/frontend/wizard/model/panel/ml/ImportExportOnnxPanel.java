/*
 * A settings tab with two clickable panels: one runs a caller-supplied import callback, and the
 * other exports the model's training and test data as CSV files into a chosen directory. The
 * constructor places both panels top-left in a GridBagLayout, followed by a transparent padding
 * panel. Export first asks for a directory on the calling thread, then does the work inside a
 * cancellable progress dialog. There the data is written to workspace temp files and copied over
 * `train.csv` and `test.csv`, with a confirmation first if either file already exists. The Tab
 * methods report the name "import/export", which the owning wizard step uses to hide both train
 * buttons.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.ml;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.RoundedBorder;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.TabPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezePanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class ImportExportOnnxPanel extends AbstractViewPanel implements TabPanel.Tab
{

	/**
	 * Model whose training and test data the export writes; the same instance is used by the
	 * owning wizard step.
	 */
	private final AbstractRuntimeModel model;

	public ImportExportOnnxPanel(BreezeMainPanel panel, AbstractRuntimeModel model, EntryMainHelper.ClickCallBack onImport)
	{
		super(panel);
		this.model = model;
		this.setLayout(new GridBagLayout());

		// The import action is the constructor's onImport callback, passed through unchanged; this
		// panel only adds the hover styling and the click hook.
		BreezeLabel import_ = new BreezeLabel("Click to select onnx file to import");
		import_.setResourceIcon("import");
		JPanel importL = getWrapperPanel(import_, onImport);

		GridBagConstraints constraintsImport = GridBagHelper.createLeft(0,new Insets(10,10,10,10));
		// NORTHWEST keeps each fixed-size panel in the top-left corner of its grid cell rather
		// than centred in it.
		constraintsImport.anchor = GridBagConstraints.NORTHWEST;
		add(importL, constraintsImport);

		BreezeLabel export = new BreezeLabel("Click to export training data");
		export.setResourceIcon("export");
		JPanel exportL = getWrapperPanel(export, this::exportTrainingData);

		GridBagConstraints constraintsExport = GridBagHelper.createLeft(1,new Insets(10,10,10,10));
		constraintsExport.anchor = GridBagConstraints.NORTHWEST;
		add(exportL, constraintsExport);


		BreezePanel padding = new BreezePanel();
		padding.setOpaque(false);
		add(padding, GridBagHelper.createLast(1, new Insets(10,0,0,0)));
	}

	/**
	 * Wraps a label in a 375x75 panel with a rounded border. Preferred, minimum and maximum sizes
	 * are all equal, so the layout neither stretches nor shrinks it. A click anywhere on the panel
	 * calls onClick. Hovering switches to a thicker border in the hover colour and underlines the
	 * label, and leaving restores both.
	 */
	private JPanel getWrapperPanel(BreezeLabel innerLabel, EntryMainHelper.ClickCallBack onClick)
	{
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(innerLabel);
		p.add(Box.createHorizontalStrut(10));
		p.setBorder(new RoundedBorder(BreezeTheme.getInstance().getSettingPanelBackground(),8,2));
		int PANEL_WIDTH = 375;
		int PANEL_HEIGHT = 75;
		p.setPreferredSize(new Dimension(PANEL_WIDTH,PANEL_HEIGHT));
		p.setMinimumSize(new Dimension(PANEL_WIDTH,PANEL_HEIGHT));
		p.setMaximumSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));

		p.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				onClick.doClick();
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				// setCursor here belongs to the enclosing ImportExportOnnxPanel, not to p, so the
				// hand cursor covers the whole tab until mouseExited restores the default.
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				p.setBorder(new RoundedBorder(BreezeTheme.getInstance().getToggleButtonHoverColor(), 8, 3));
				Font font = innerLabel.getFont();
				// The font's attributes are copied into a HashMap so the UNDERLINE entry can be
				// set before calling deriveFont.
				Map<TextAttribute, Object> attributes = new HashMap<>(font.getAttributes());
				attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
				innerLabel.setFont(font.deriveFont(attributes));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(Cursor.getDefaultCursor());
				p.setBorder(new RoundedBorder(BreezeTheme.getInstance().getSettingPanelBackground(),8,2));
				Font font = innerLabel.getFont();
				Map<TextAttribute, Object> attributes = new HashMap<>(font.getAttributes());
				// Sets UNDERLINE to null in the derived font's attributes, undoing the underline
				// added in mouseEntered.
				attributes.put(TextAttribute.UNDERLINE, null);
				innerLabel.setFont(font.deriveFont(attributes));
			}
		});
		return p;
	}

	/**
	 * Asks for a target directory, then writes `train.csv` and `test.csv` there inside a
	 * cancellable "Saving" progress dialog.
	 */
	public void exportTrainingData()
	{
		final jopensaveDialog dialog = new jopensaveDialog("Export training data", mainpanel);
		dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Cancelling the directory chooser returns before any progress dialog opens.
		if(!dialog.saveshow()) {
			return;
		}
		BreezeProgressDialog.startProgressWithCancel(mainpanel.getFrame(), new ProgressAction() {
			@Override
			public void runAction() {
				File dir = dialog.getSelectedFile();
				File train = new File(dir, "train.csv");
				File test = new File(dir, "test.csv");
				// The direct save happens only when neither file exists. If even one exists, the
				// overwrite dialog is shown, and saveTrainingData runs only from its action
				// listener.
				if (!train.exists() && !test.exists()) {
					saveTrainingData(train, test);
				}
				else {
					BreezeOptionDialog.showDialog(mainpanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_INFORMATION_OPTION.createConfig()
							.setTitle("Overwrite files")
							.setText("Train and/or Test files already exist in the selected directory.\n\nOverwrite the existing files?")
							.setActionListener(e -> saveTrainingData(train, test)));
				}
			}

			// Both data sets go to workspace temp files first and are then copied over the targets
			// with REPLACE_EXISTING.
			private void saveTrainingData(File train, File test) {
				File trainTempCsv = FileHelper.createTempFileInWorkspace("train.csv");
				File testTempCsv = FileHelper.createTempFileInWorkspace("test.csv");
				model.saveTrainingData(getProgressManager(), trainTempCsv, false);
				model.saveTestData(getProgressManager(), testTempCsv, false);
				try {
					Files.copy(trainTempCsv.toPath(), train.toPath(), StandardCopyOption.REPLACE_EXISTING);
					// The test file is copied only when the temp CSV is non-empty, so a model with
					// no test data exports `train.csv` alone and leaves any existing `test.csv`
					// untouched.
					if (testTempCsv.length() > 0)
						Files.copy(testTempCsv.toPath(), test.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					// Copy failures are rethrown unchecked, so the success toast below is skipped.
					throw new RuntimeException(e);
				}
				ToastHandler.getInstance().showToast("Training data exported to " + train.getAbsolutePath(), Toast.IconType.Success);
			}

		}, "Saving");
	}

	@Override
	public String getType() {
		return "";
	}

	@Override
	public void showEntry(Object o, Object o1) {

	}

	/**
	 * MachineLearningModelPanelStep.updateBottomRowButtons matches this exact string to hide both
	 * train buttons.
	 */
	@Override
	public String getName() {
		return "import/export";
	}

	@Override
	public AbstractViewPanel getPanel() {
		return this;
	}

	/**
	 * Text shown for this tab, which differs from the name returned by getName.
	 */
	@Override
	public String toString() {
		return "Import / Export";
	}
}
