/*
 * Interactive dialog that applies one image processing method to a matrix, shows a grayscale
 * preview and, on Apply or OK, publishes the result as a new contour 2D plot. The combo box index
 * selects the method and its default kernel, and processImage passes it with the option and kernel
 * fields to ImageProcessMatrix.processImage inside a ProgressManagerImpl job. Preview runs happen
 * on opening and, while automatic preview is on, after a combo change, Enter in a field or a panel
 * resize; they render into PreviewImagePanel. The shared isupdating flag drops preview requests
 * while a run is pending. showDialog sets project_GUI and matrix before the first run.
 */
package se.telsatia.image.process;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.dataimport.breeze.image.process.ImageProcessHelper;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.ScriptManager;

public class ImageProcessDialog extends CleanUpDialog {

	/**
	 * Default kernel size for each method, indexed by combo box position, which follows
	 * ImageProcessHelper.METHOD_NAME. The array needs at least as many entries as that list, or
	 * the lookup throws. Zero entries leave the default kernel at 0.
	 */
	public static final int[] METHOD_KERNEL_SIZE = {
		5, 5, 5, 5, 7, 0, 3, 3, 0, 15
	};

	/**
	 * Standalone launch of an empty modal dialog that exits the JVM when its window is closed.
	 */
	public static void main(String args[]) {
		/* Create and display the dialog */
		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				ImageProcessDialog dialog = new ImageProcessDialog(new javax.swing.JFrame(), true);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					@Override
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}

	/**
	 * Opens a non-modal dialog on the main frame. The fields are assigned before the first preview
	 * run because processImage reads them.
	 */
	public static void showDialog(Project_GUI project_GUI, AbstractDataMatrix matrix) {
		ImageProcessDialog dialog = new ImageProcessDialog(IniManager.getMainFrame(), false);
		dialog.project_GUI = project_GUI;
		dialog.matrix = matrix;
		dialog.processImage(true);
		
		dialog.setTitle("Process Image");
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	private Project_GUI project_GUI;
	private AbstractDataMatrix matrix;

	private PreviewImagePanel previewImagePanel;
	/**
	 * Set while a processImage run is pending or running, and cleared at the end of its work, even
	 * after a caught exception.
	 */
	private boolean isupdating = false;

    /** Creates new form ImageProcessDialog */
    public ImageProcessDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();

		// Adding the first item to the empty combo box selects it and fires itemStateChanged, so
		// the kernel field receives that method's default.
		for(String method : ImageProcessHelper.METHOD_NAME)
			algorithmComboBox.addItem(method);

		previewPanel.add(previewImagePanel = new PreviewImagePanel(), BorderLayout.CENTER);

		// Enter in either text field recomputes the preview, but only while automatic preview is
		// on.
		java.awt.event.KeyListener keyListener = new java.awt.event.KeyAdapter()
		{
			@Override
			public void keyPressed(java.awt.event.KeyEvent e)
			{
				if(e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER && previewCheckBox.isSelected())
					processImage(true);
			}
		};
		kernelTextField.addKeyListener(keyListener);
		optionTextField.addKeyListener(keyListener);
	}

	@Override
	protected void cleanUpChild()
	{
		project_GUI = null;
		matrix = null;
	}

	/**
	 * Draws a matrix as a grayscale image scaled to fit the panel while keeping the cell aspect
	 * ratio. contentPaint rebuilds the image and paint draws it.
	 */
	private class PreviewImagePanel extends javax.swing.JPanel
	{
		private java.awt.image.BufferedImage image = null;
		/**
		 * stopX, startY and stopY carry the pixel span of the current cell between loop
		 * iterations.
		 */
		private int stopX;
		private int startY;
		private int stopY;

		public void contentPaint(ImageProcessMatrix matrix)
		{
			int contentWidth = getWidth();
			int contentHeight = getHeight();

			int k = matrix.getK();
			int n = matrix.getN();
			double kVal = k;
			double nVal = n;

			// Pixels per cell in each direction. The smaller value is used for both axes so that
			// the whole matrix fits.
			double scaleW = contentWidth / kVal;
			double scaleH = contentHeight / nVal;

			int width;
			int height;
			double scale;

			// Example: a 400x300 panel with k=200 columns and n=100 rows gives scaleW 2 and scaleH
			// 3. The else branch then keeps width 400, sets height to (int)(300/3*2)=200 and sets
			// scale to 2.
			if(scaleW > scaleH)
			{
				width = (int)(contentWidth / scaleW * scaleH);
				height = contentHeight;
				scale = scaleH;
				scaleW = scaleH;
			}
			else
			{
				width = contentWidth;
				height = (int)(contentHeight / scaleH * scaleW);
				scale = scaleW;
				scaleH = scaleW;
			}

			// scale is negated here and negated again when yinc is computed, so yinc ends up equal
			// to 1/scale.
			scale = -1 * scale;

			// Zero sizes, as before the panel is laid out, are raised to 1 because BufferedImage
			// rejects non-positive dimensions.
			if(width <= 0)
				width = 1;
			if(height <= 0)
				height = 1;

			byte processType = matrix.getProcessType();

			image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);

			double min = 0;
			double max = 0;

			// The range covers non-missing cells only and stays 0..0 if every cell is missing.
			boolean isFirst = true;

			for(int i = 0; i < n; i++)
				for(int j = 0; j < k; j++)
				{
					double val = matrix.getValue(i, j);

					if(matrix.isMissing(i, j))
						continue;
					else if(isFirst)
					{
						min = val;
						max = val;
						isFirst = false;
					}
					else if(val < min)
						min = val;
					else if(val > max)
						max = val;
				}

			// Matrix cells to advance per output pixel, at least 1. With scale 2 both values are
			// 0.5 and clamp to 1, so every cell is drawn. With scale 0.4, xinc is 2.5, so only
			// about every 2.5th column is sampled.
			double yinc = -1 / scale;
			double xinc = 1 / scaleW;

			if(xinc < 1)
				xinc = 1;
			if(yinc < 1)
				yinc = 1;

			java.awt.image.WritableRaster raster = image.getRaster();
			startY = 0;
			
			for(double yd = 0; yd < n; yd += yinc)
			{
				int y = (int)yd;
				// Pixel row where this cell's block ends: the fraction of rows covered, times
				// height, rounded up and capped at height. In the example, row 0 ends at
				// ceil(1/100*200)=2, so it fills pixel rows 0 and 1.
				stopY = minCeil((yd + yinc) / nVal, height);

				// Cells whose span rounds to zero pixels are skipped, and the next cell starts
				// from the same pixel.
				if(startY != stopY)
				{
					int startX = 0;
					for(double xd = 0; xd < k; xd += xinc)
					{
						int x = (int)xd;
						stopX = minCeil((xd + xinc) / kVal, width);

						if(startX != stopX)
						{
							double val = matrix.getValue(y, x);
							// Linear gray level, 0 at min and 255 at max. With min 2 and max 6, a
							// value of 4 gives (int)127.5 = 127.
							int sample = (int)((val - min) / (max - min) * 255);

							// Missing cells are painted white. Process types 5 to 8 are drawn in
							// two tones instead: zero cells white and all other cells black.
							if(matrix.isMissing(y, x))
								sample = 255;
							else if(processType == 5 || processType == 8 || processType == 7 || processType == 6)
								sample = val == 0 ? 255 : 0;

							// Fills the cell's pixel block with opaque gray, using the same sample
							// in the red, green and blue bands and 255 in alpha.
							for(int i = startY; i < stopY; i++)
								for(int j = startX; j < stopX; j++)
								{
									raster.setSample(j, i, 0, sample);
									raster.setSample(j, i, 1, sample);
									raster.setSample(j, i, 2, sample);
									raster.setSample(j, i, 3, 255);
								}

							startX = stopX;
						}
					}

					startY = stopY;
				}
			}

			// repaint schedules paint, which draws the new image unscaled at the panel's top-left
			// corner.
			this.repaint();
		}

		/**
		 * Maps a 0..1 fraction to a pixel index by rounding up, never going past max.
		 */
		private int minCeil(double val, int max)
		{
			return (int)Math.min(Math.ceil(val * max), max);
		}

		@Override
		public void paint(java.awt.Graphics g)
		{
			super.paint(g);
			java.awt.Graphics2D g2d = (java.awt.Graphics2D)g;

			if(image != null)
				g2d.drawImage(image, 0, 0, null);
		}
	}

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        algorithmLabel = new JLabel();
        algorithmComboBox = new JComboBox<String>();
        optionLabel = new JLabel();
        optionTextField = new JTextField();
        kernelLabel = new JLabel();
        kernelTextField = new JTextField();
        jPanel1 = new JPanel();
        okButton = new JButton();
        applyButton = new JButton();
        cancelButton = new JButton();
        previewPanel = new javax.swing.JPanel();
        previewCheckBox = new JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Single-column GridBag layout: algorithm, option and kernel rows 0 to 5, preview at row
        // 6, checkbox at row 7 and buttons at row 8. Only the preview panel takes extra space.
        getContentPane().setLayout(new GridBagLayout());

        algorithmLabel.setText("Algorithm");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        getContentPane().add(algorithmLabel, gridBagConstraints);

        algorithmComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                algorithmComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        getContentPane().add(algorithmComboBox, gridBagConstraints);

        optionLabel.setText("Option");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 6, 0, 6);
        getContentPane().add(optionLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        getContentPane().add(optionTextField, gridBagConstraints);

        kernelLabel.setText("Kernel");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 6, 0, 6);
        getContentPane().add(kernelLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        getContentPane().add(kernelTextField, gridBagConstraints);

        jPanel1.setLayout(new GridBagLayout());

        okButton.setText("OK");
        okButton.setPreferredSize(new Dimension(81, 26));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(12, 12, 12, 0);
        jPanel1.add(okButton, gridBagConstraints);

        applyButton.setText("Apply");
        applyButton.setPreferredSize(new Dimension(81, 26));
        applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                applyButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(12, 12, 12, 0);
        jPanel1.add(applyButton, gridBagConstraints);

        cancelButton.setText("Cancel");
        cancelButton.setPreferredSize(new Dimension(81, 26));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(12, 12, 12, 12);
        jPanel1.add(cancelButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(jPanel1, gridBagConstraints);

        previewPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Preview"));
        previewPanel.setPreferredSize(new java.awt.Dimension(400, 300));
        previewPanel.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                previewPanelComponentResized(evt);
            }
        });
        previewPanel.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 12, 0, 12);
        getContentPane().add(previewPanel, gridBagConstraints);

        previewCheckBox.setSelected(true);
        previewCheckBox.setText("Automatic preview");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        getContentPane().add(previewCheckBox, gridBagConstraints);

        pack();
    }

	private void algorithmComboBoxItemStateChanged(ItemEvent evt)
    {
        // Only SELECTED is handled, because a selection change also fires DESELECTED for the old
        // item.
        if(evt.getStateChange() == ItemEvent.SELECTED)
		{
			int index = algorithmComboBox.getSelectedIndex();
			// Choosing a method overwrites any kernel the user typed with that method's default.
			kernelTextField.setText(METHOD_KERNEL_SIZE[index] + "");

			if(previewCheckBox.isSelected())
				processImage(true);
		}
    }

	private void applyButtonActionPerformed(ActionEvent evt)
    {
		processImage(false);
    }

	private void cancelButtonActionPerformed(ActionEvent evt)
    {
		dispose();
    }

	private void okButtonActionPerformed(ActionEvent evt)
    {
        // OK applies the result like Apply and then closes the dialog. Cancel only disposes, so
        // plots from earlier Apply clicks remain.
        processImage(false);
		dispose();
    }

	private void previewPanelComponentResized(java.awt.event.ComponentEvent evt)
    {
        if(previewCheckBox.isSelected())
			processImage(true);
    }

	private void processImage(final boolean preview)
	{
		// A preview request is dropped while another run is pending, so bursts of resizes or key
		// presses do not queue up. Apply runs always proceed.
		if(isupdating && preview)
			return;

		isupdating = true;

		new ProgressManagerImpl()
		{
			@Override
			public Object doWork()
			{
				try
				{
					Properties properties = new Properties();
					// The preview flag reaches ImageProcessMatrix.processImage inside the
					// properties.
					properties.put("preview", preview ? "true" : "false");

					byte index = (byte)algorithmComboBox.getSelectedIndex();
					double option = NiceDataFormat.toNumber(optionTextField.getText());
					// The kernel is parsed as a number and truncated to int, so 5.9 becomes 5.
					int kernel = (int)NiceDataFormat.toNumber(kernelTextField.getText());

					ImageProcessMatrix dstMatrix = ImageProcessMatrix.processImage(this, matrix, index, option, kernel, properties);

					if(preview)
						previewImagePanel.contentPaint(dstMatrix);
					else
					{
						// The result is published through the script engine: dstMatrix is bound as
						// the script variable matrix, and a contour 2D plot with fixed aspect
						// ratio is created from it.
						ScriptManager scriptManager = new ScriptManager(project_GUI);
						scriptManager.addVariable(dstMatrix, "matrix");

						String script = "plot = createPlot(\"contour2D\", matrix, {\"aspectratio=true\"});";

						// Method indices 5 to 8 get a fixed black color instead of a color scale.
						if(index == 5 || index == 8 || index == 7 || index == 6)
							script += "plot.setColor(\"fixed\", \"black\");";

						scriptManager.evaluteScript(this, script, false, true);
					}
				}
				catch(Exception e)
				{
					// Exceptions are logged and reported rather than rethrown, so isupdating is
					// still reset below.
					ErrorHandler.logAndReportException(e);
				}

				isupdating = false;
				return null;
			}
		}.invokeLater();
	}

    private JComboBox algorithmComboBox;
    private JLabel algorithmLabel;
    private JButton applyButton;
    private JButton cancelButton;
    private JPanel jPanel1;
    private JLabel kernelLabel;
    private JTextField kernelTextField;
    private JButton okButton;
    private JLabel optionLabel;
    private JTextField optionTextField;
    private JCheckBox previewCheckBox;
    private javax.swing.JPanel previewPanel;
}
