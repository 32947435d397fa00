/*
 * Builds one row of the calibration UI for a single reference cube. The row holds a shaded cube
 * icon whose gray level follows the chosen percentage, a 0–100 percentage combo box, a read-only
 * file name field and a Browse button. Browsing opens a dialog listing the external import modules
 * plus a white or dark SAC reference filter, then loads the chosen file into the owned CubeClass
 * inside a progress task. The combo box index is the percentage itself; it is written straight
 * into the CubeClass, and the icon is redrawn. isReady checks that a file is loaded and that its
 * dimensions match the imported data.
 */
package se.telsatia.image.dataimport.calibration;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.filechooser.ExtensionFilter;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.dataimport.image.hdr.HdrImageImportInfo;
import se.telsatia.map.dataimport.raw.RawImportInfo;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

@SuppressWarnings("serial")
public class CubePanel extends JPanel {
    /**
     * Combo box item that pairs a percentage with a label; items are added in order from 0 to 100,
     * so each item's index equals its percentage.
     */
    private static class PercentageClass {
        private final int percentage;
        
        /**
         * @param percentage
         */
        public PercentageClass(final int percentage, final String name) {
            this.percentage = percentage;
            this.name = name;
        }
        
        public String name;
        
        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // For example, 80 with "reflectance" is displayed as "80% reflectance".
            return percentage + "% " + this.name;
        }
    }
    
    /**
     * the label containing the image of the data cube
     */
    private final JLabel     imageCubeLabel       = new JLabel();
    /**
     * the combo box containing the percentage of the data cube
     */
    private final JComboBox  percentageComboBox   = new JComboBox();
    /**
     * the text field containing the file name of this data cube
     */
    private final JTextField fileTextField        = new JTextField();
    /**
     * the browse button for importing this data cube
     */
    private final JButton    browseButton         = new JButton("Browse");
    
    /**
     * the real cube panel
     */
    private final CubeClass        cubeClass;
    
    /**
     * @param percentage the data cubes percentage (reflection value)
     */
    public CubePanel(final int percentage) {
        // The CubeClass is created without data; setFile loads it later.
        this.cubeClass = new CubeClass(percentage);
        init();
    }
    
    
    /**
     * @return the cube class
     */
    public CubeClass getCubeClass() {
        return this.cubeClass;
    }
    
    /**
     * @return the percentage
     */
    public int getPercentage() {
        return this.cubeClass.getPercentage();
    }
    
    /**
     * Is this panel ready for loading?
     * @param current
     * @return true if ready
     */
    public boolean isReady(final CellIdentifierModel current,
            final boolean checkDimensions) {
        // Shows a message and fails when no file has been chosen yet.
        if(this.cubeClass == null || this.cubeClass.getFile() == null) {
            JOptionPane.showConfirmDialog(this, "No file is chosen for the \""
                    + this.percentageComboBox.getSelectedItem() +
                    "\" data cube", "No file", JOptionPane.DEFAULT_OPTION,
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        final CellIdentifierModel cmodel = this.cubeClass.getCubeModel();
        // A file may be set while its cube model is still missing; in that case this fails without
        // showing a dialog.
        if(cmodel == null || current == null) {
            return false;
        }
        // the row count is only compared when checkDimensions is set
        if(checkDimensions && current.getRowCount() != cmodel.getRowCount() ||
                current.getColumnCount() != cmodel.getColumnCount() ||
                current.getLayerCount() != cmodel.getLayerCount()) {
            // Reached when the row count differs and checkDimensions is set, or when the column or
            // layer count differs at all, because && binds tighter than ||.
            JOptionPane.showConfirmDialog(this, "Dimension for \""
                    + this.percentageComboBox.getSelectedItem() +
                    "\" data cube does not agree with imported data",
                    "Dimension does not agree",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }
    
    /**
     * if panel enable
     * @param enabled
     * @see javax.swing.JPanel#setEnabled(boolean)
     */
    @Override
    public void setEnabled(final boolean enabled) {
        // The file field is not touched here, since it stays disabled from init.
        super.setEnabled(enabled);
        this.percentageComboBox.setEnabled(enabled);
        this.browseButton.setEnabled(enabled);
    }
    
    /**
     * @param file
     */
    public void setFile(final ProgressManager manager, final File file,
            final AbstractImportInfo importInfo) {
        // When called from Browse this runs inside the progress task; any failure while loading
        // ends the progress, clears the field and shows the message instead of propagating.
        try {
            this.cubeClass.setFile(manager, file, importInfo);
            // Only the file name is shown, not the full path.
            this.fileTextField.setText(file.getName());
        } catch (Exception e) {
            if (manager != null) {
                manager.Finish();
            }
            this.fileTextField.setText("");
            JOptionPane.showConfirmDialog(this, e.getMessage(), "File error",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * create the image icon with data cube
     * @param percentage
     * @return Image icon
     */
    private ImageIcon createImageCube(final int percentage) {
        /* Create cube image */
        BufferedImage image = new BufferedImage(
                41,
                41,
                BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d = (Graphics2D) image.getGraphics();
        
        // Maps 0..100 percent onto gray 0..255 with integer division; for example, 50 gives 127.
        final int i = 255 * percentage / 100;
        g2d.setColor(new Color(i, i, i));
        // The front face is a 32 by 32 square lowered 8 pixels to leave room for the top face; the
        // 41-pixel image holds the 8-pixel depth offset plus the border stroke.
        g2d.fillRect(0, 8, 32, 32);
        g2d.setColor(Color.black);
        g2d.drawRect(0, 8, 32, 32);
        /* Create polygon on top of cube */
        final GeneralPath gp = new GeneralPath();
        // Top face: a parallelogram from the front's upper edge, shifted 8 pixels right and 8 up.
        gp.moveTo(0f, 8f);
        gp.lineTo(32f, 8f);
        gp.lineTo(40f, 0f);
        gp.lineTo(8f, 0f);
        gp.closePath();
        /* Create polygon on right side of cube */
        final GeneralPath gp2 = new GeneralPath();
        // Right face: a parallelogram from the front's right edge, shifted by the same 8 pixels.
        gp2.moveTo(32f, 8f);
        gp2.lineTo(32f, 40f);
        gp2.lineTo(40f, 32f);
        gp2.lineTo(40f, 0f);
        gp2.closePath();
        /* Copy color and fill polygons */
        int j = Math.min(i + 25, 255);
        g2d.setColor(new Color(j, j, j));
        g2d.fill(gp);
        g2d.fill(gp2);
        /* Draw lines around polygons */
        g2d.setColor(Color.black);
        g2d.draw(gp);
        g2d.draw(gp2);
        g2d.dispose();
        return new ImageIcon(image);
    }
    
    /**
     * create the open dialog for the reference file
     * @return open dialog with the import extensions
     */
    private jopensaveDialog createOpenDialog() {
        final jopensaveDialog openDialog = new jopensaveDialog("Select reference file", null);
        
        // Every external import module becomes a filter in the dialog.
        Vector extImportInfo = ImportHelper.getExternImportInfo();
        for (int i = 0; i < extImportInfo.size(); i++) {
            openDialog.addExtension((AbstractImportInfo) extImportInfo.elementAt(i));
        }
        
        // Filter for SAC reference files whose description and extension follow the current
        // percentage: above 50 it offers wrw, otherwise drw, so exactly 50 offers drw.
        class SACReferenceImportInfo extends HdrImageImportInfo {
            @Override
            public String getDescription() {
                return CubePanel.this.getPercentage()>50 ? "SAC white reference file (*.wrw)" : "SAC dark reference file (*.drw)";
            }
            public String[] getExt() {
            	return new String[] {CubePanel.this.getPercentage()>50 ? "wrw" : "drw"};
            }            
        }
        openDialog.addExtension(new SACReferenceImportInfo());
        
        
        // The combined and all-files filters are added after the specific ones, and
        // addFiltersIntoDialog is called once all filters have been collected.
        openDialog.addAllSupported();
        openDialog.addAllFiles();
        openDialog.addFiltersIntoDialog();
        
        /* Default dir */
        File dir = IniManager.getWorkDir((byte) 1);
        // Starts in the stored work directory when there is one; otherwise the dialog's default
        // directory applies.
        if (dir != null) {
            openDialog.setCurrentDirectory(dir);
        }
        
        return openDialog;
    }
    
    /**
     * init the panel
     */
    private void init() {
        this.setLayout(new GridBagLayout());
        
        /* No 1: Create image of data cube */
        this.imageCubeLabel.setIcon(createImageCube(this.cubeClass.getPercentage()));
        this.add(this.imageCubeLabel, new GridBagConstraints(0,
                0, /* pos */
                1, /* width */
                1, /* height */
                0.0, 0.0, /* weight */
                GridBagConstraints.WEST, /* anchor */
                GridBagConstraints.NONE, /* fill */
                new Insets(6, 6, 0, 0), /* insets */
                0, 0));
        
        /* No 2: Add percent to combo box */
        for(int i = 0; i <= 100; i++) {
            //TODO: changed to obtain "name" depending on dataset
            final PercentageClass p = new PercentageClass(i, "reflectance");
            // Adding items 0 to 100 in order keeps index and percentage equal, which
            // setSelectedIndex and the listener below depend on.
            this.percentageComboBox.addItem(p);
        }
        // The selection is set before the listener is attached, so this initial selection does not
        // trigger it.
        this.percentageComboBox.setSelectedIndex(this.cubeClass.getPercentage());
        this.percentageComboBox.addItemListener(e -> {
            // Reads the index rather than the item because the index equals the percentage; the
            // icon is then redrawn with the new gray level.
            cubeClass.setPercentage(percentageComboBox.getSelectedIndex());
            imageCubeLabel.setIcon(createImageCube(cubeClass.getPercentage()));
        });
        this.add(this.percentageComboBox, new GridBagConstraints(
                1, 0, /* pos */
                1, 1, /* height */
                0.0, 0.0, /* weight */
                GridBagConstraints.WEST, /* anchor */
                GridBagConstraints.NONE, /* fill */
                new Insets(6, 6, 0, 0), /* insets */
                0, 0));
        
        /* No 3: Create text field for file name */
        this.fileTextField.setEnabled(false);
        // Disabled and not editable, so the name shown is only ever set by setFile.
        this.fileTextField.setEditable(false);
        
        this.add(this.fileTextField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, /* anchor */
                GridBagConstraints.HORIZONTAL, /* fill */
                new Insets(6, 6, 0, 0), /* insets */
                0, 0));
        
        /* Number 4: Create browse button */
        this.browseButton.addActionListener(e -> {
            jopensaveDialog f = createOpenDialog();
            int approve = f.showOpenDialog(CubePanel.this);
            if (approve == JFileChooser.APPROVE_OPTION) {
                // Loading runs as a progress task started with invokeLater, and the task passes
                // itself to setFile as the progress manager.
                new ProgressManagerImpl(){
                    public Object doWork(){
                        ExtensionFilter ef = f.getMatchingFilter();
                        AbstractImportInfo info;
                        // When no extension filter matched the chosen file, the file is read as
                        // raw data.
                        if (ef==null){          			
                            info = new RawImportInfo();
                        } else {
                            // The filter's object is the import module it was added for, including
                            // the SAC reference filter.
                            info = (AbstractImportInfo)ef.object;
                        }
                        CubePanel.this.setFile(this, f.getSelectedFile(), info);
                        return null;
                    }

                    
                }.invokeLater();
                
            }
        });
        // The last column gets a right inset of 6, which keeps a margin at the panel's edge.
        this.add(this.browseButton, new GridBagConstraints(
                3, 0, /* pos */
                1, 1, /* height */
                0.0, 0.0, /* weight */
                GridBagConstraints.WEST, /* anchor */
                GridBagConstraints.NONE, /* fill */
                new Insets(6, 6, 0, 6), /* insets */
                0, 0));
    }
}
