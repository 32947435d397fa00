/*
 * Shows a modal dialog that asks for an output image size and whether to include the selection. A
 * slider scales the given width and height by 1, 3 or 5. An optional manual panel lets the user
 * type pixel sizes, with an aspect-ratio lock. The outer dialog places ResolutionPanel above
 * Continue and Cancel buttons, and showModal blocks until a button disposes it. Callers then read
 * width, height and the selection flag through getters that delegate to the panel. Moving the
 * slider, or leaving manual mode, recomputes both fields from the stored image size through
 * initSize.
 */
package se.telsatia.map.plot;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.opensave.PreviewInterface;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.main.IniManager;

public class ResolutionDialog extends CleanUpDialog {

   /**
    * Holds every size control and is also usable as a file-chooser preview component, since it
    * implements PreviewInterface.
    */
   public static class ResolutionPanel extends CleanUpPanel implements PreviewInterface {

      /**
       * Width and height fields for manual mode, plus the ratios used to keep them proportional.
       * It reads the enclosing panel's imageWidth, imageHeight and slider.
       */
      private class ManualPanel extends JPanel {

         /**
          * Keeps width and height in proportion while constrain is selected.
          */
         private class ProportionListener implements DocumentListener {

            // guards against the update of one field re-triggering the other
            private boolean writelock = false;

            public void changedUpdate(DocumentEvent e) {
               proportionChanged(e);
            }

            public void insertUpdate(DocumentEvent e) {
               proportionChanged(e);
            }

            public void removeUpdate(DocumentEvent e) {
               proportionChanged(e);
            }

            /**
             * With constrain selected and a hDivW of 0.75, typing 400 into width sets height to
             * 300. That setNumber fires this listener again for the height document. The lock
             * makes the re-entrant call a no-op instead of writing width back from the new height.
             */
            private void proportionChanged(DocumentEvent e) {
               if (constrainCheckBox.isSelected() && !writelock) {
                  writelock = true;
                  // Documents are compared to find which field was edited, because one listener
                  // instance serves both fields.
                  if (e.getDocument().equals(widthTextfield.getDocument())) {
                     heightTextfield.setNumber(widthTextfield.getNumber() * hDivW);
                  } else {
                     widthTextfield.setNumber(heightTextfield.getNumber() * wDivH);
                  }
                  writelock = false;
               }
            }
         }

         private JCheckBox constrainCheckBox;

         private JValidateNumberField heightTextfield;

         private JValidateNumberField widthTextfield;

         /**
          * Both ratios stay 1.0 when the image size has a zero dimension, because initSize skips
          * that division.
          */
         private double wDivH = 1.0;

         private double hDivW = 1.0;

         private JCheckBox manualCheckBox;

         public ManualPanel() {
            super(new GridBagLayout());
            initComponents();
         }

         /**
          * Parses the field text as a plain integer. If the text is not one, for example "300.0",
          * it falls back to the field's number, truncated toward zero by the cast.
          */
         public int getImageHeight() {
            int height;
            try {
               height = Integer.parseInt(heightTextfield.getText());
            } catch (NumberFormatException e) {
               height = (int) heightTextfield.getNumber();
            }
            return height;
         }

         public int getImageWidth() {
            int width;
            try {
               width = Integer.parseInt(widthTextfield.getText());
            } catch (NumberFormatException e) {
               width = (int) widthTextfield.getNumber();
            }
            return width;
         }

         /**
          * Rebuilds the ratios from the original image size, then writes the scaled size into both
          * fields. For 800x600 with the slider on Medium the multiplier is 3, giving 2400 x 1800,
          * wDivH 1.333 and hDivW 0.75. Each setNumber can fire the proportion listener, but with
          * these ratios the echoed value matches.
          */
         public final void initSize() {
            double w = imageWidth;
            double h = imageHeight;
            if (h > 0) {
               wDivH = w / h;
            }
            if (w > 0) {
               hDivW = h / w;
            }
            widthTextfield.setNumber(w * getResolutionValue());
            heightTextfield.setNumber(h * getResolutionValue());
         }

         private void initComponents() {
            manualCheckBox = new JCheckBox();
            manualCheckBox.setText("Use manual size");
            manualCheckBox.addItemListener(new ItemListener() {

               // Manual mode enables the fields and the constrain box and disables the slider.
               // Turning it off discards typed sizes by resetting them from the slider.
               public void itemStateChanged(ItemEvent event) {
                  widthTextfield.setEnabled(manualCheckBox.isSelected());
                  heightTextfield.setEnabled(manualCheckBox.isSelected());
                  constrainCheckBox.setEnabled(manualCheckBox.isSelected());
                  resolutionSlider.setEnabled(!manualCheckBox.isSelected());
                  if (!manualCheckBox.isSelected()) {
                     initSize();
                  }
               }
            });
            // Both fields accept values from 1 up to Integer.MAX_VALUE.
            widthTextfield = new JValidateNumberField(1.0, Integer.MAX_VALUE, false);
            // A single shared listener is needed so one writelock covers updates to both fields.
            ProportionListener proportionListener = new ProportionListener();
            widthTextfield.getDocument().addDocumentListener(proportionListener);
            widthTextfield.setEnabled(false);
            heightTextfield = new JValidateNumberField(1.0, Integer.MAX_VALUE, false);
            heightTextfield.getDocument().addDocumentListener(proportionListener);
            heightTextfield.setEnabled(false);
            constrainCheckBox = new JCheckBox();
            // Constrain starts selected but stays disabled until manual mode is turned on.
            constrainCheckBox.setSelected(true);
            constrainCheckBox.setEnabled(false);
            constrainCheckBox.addItemListener(new ItemListener() {

               // Runs on both select and deselect. It takes the ratios from the values currently
               // typed, so locking keeps whatever proportion the user has set.
               public void itemStateChanged(ItemEvent event) {
                  wDivH = widthTextfield.getNumber() / heightTextfield.getNumber();
                  hDivW = heightTextfield.getNumber() / widthTextfield.getNumber();
               }
            });
            // The grid has three columns (label, field, "pixels") and four rows. Only the
            // constrain box takes weight, which pushes the extra space away and keeps the controls
            // in the top-left corner.
            setBorder(BorderFactory.createTitledBorder("Manual Image Size"));
            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.gridwidth = 3;
            gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints1.insets = new Insets(6, 6, 0, 0);
            add(manualCheckBox, gridBagConstraints1);
            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.gridx = 0;
            gridBagConstraints2.gridy = 1;
            gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints2.insets = new Insets(6, 6, 0, 0);
            add(new JLabel("Width:"), gridBagConstraints2);
            widthTextfield.setMinimumSize(new Dimension(80, 19));
            widthTextfield.setPreferredSize(new Dimension(80, 19));
            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.gridx = 1;
            gridBagConstraints3.gridy = 1;
            gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints3.insets = new Insets(6, 6, 0, 0);
            add(widthTextfield, gridBagConstraints3);
            GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            gridBagConstraints4.gridx = 2;
            gridBagConstraints4.gridy = 1;
            gridBagConstraints4.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints4.insets = new Insets(6, 6, 0, 0);
            add(new JLabel("pixels"), gridBagConstraints4);
            GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
            gridBagConstraints8.gridx = 0;
            gridBagConstraints8.gridy = 2;
            gridBagConstraints8.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints8.insets = new Insets(6, 6, 0, 0);
            add(new JLabel("Height"), gridBagConstraints8);
            heightTextfield.setMinimumSize(new Dimension(80, 19));
            heightTextfield.setPreferredSize(new Dimension(80, 19));
            GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
            gridBagConstraints5.gridx = 1;
            gridBagConstraints5.gridy = 2;
            gridBagConstraints5.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints5.insets = new Insets(6, 6, 0, 0);
            add(heightTextfield, gridBagConstraints5);
            GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
            gridBagConstraints6.gridx = 2;
            gridBagConstraints6.gridy = 2;
            gridBagConstraints6.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints6.insets = new Insets(6, 6, 0, 0);
            add(new JLabel("pixels"), gridBagConstraints6);
            constrainCheckBox.setText("Constrain Proportions");
            GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
            gridBagConstraints7.gridx = 1;
            gridBagConstraints7.gridy = 3;
            gridBagConstraints7.gridwidth = 2;
            gridBagConstraints7.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints7.weightx = 1.0D;
            gridBagConstraints7.weighty = 1.0D;
            gridBagConstraints7.insets = new Insets(6, 6, 0, 0);
            add(constrainCheckBox, gridBagConstraints7);
         }
      }

      private final JSlider resolutionSlider = new JSlider();

      private final ManualPanel manualPanel = new ManualPanel();

      private final JCheckBox includeSelection = new JCheckBox("Include selection", true);

      private final int imageWidth;

      private final int imageHeight;

      /**
       * imageWidth and imageHeight are the base size that the slider multiplier and the manual
       * ratios are computed from.
       */
      public ResolutionPanel(int imageWidth, int imageHeight) {
         super(new BorderLayout());

         this.imageWidth = imageWidth;
         this.imageHeight = imageHeight;

         // Slider positions 0, 1 and 2 are labelled here. The slider's minimum stays at JSlider's
         // default of 0.
         Dictionary<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
         labelTable.put(0, new JLabel("Low (Screen size)"));
         labelTable.put(1, new JLabel("Medium"));
         labelTable.put(2, new JLabel("High"));
         resolutionSlider.setPreferredSize(new Dimension(250, 50));
         resolutionSlider.setMajorTickSpacing(1);
         resolutionSlider.setMaximum(2);
         resolutionSlider.setPaintLabels(true);
         resolutionSlider.setPaintTicks(true);
         resolutionSlider.setLabelTable(labelTable);
         // The value is set before the change listener is added, so this initial set does not call
         // initSize.
         resolutionSlider.setValue(0);
         resolutionSlider.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
               // update dimensions when using the slider
               manualPanel.initSize();
            }
         });

         JPanel pnlSizePanel = new JPanel(new BorderLayout());
         pnlSizePanel.setBorder(BorderFactory.createTitledBorder("Image Resolution Options"));
         add(pnlSizePanel, BorderLayout.NORTH);
         // The manual panel is shown only for a positive width. The size getters still read its
         // fields when it is hidden.
         if (imageWidth > 0) {
            add(manualPanel, BorderLayout.CENTER);
         }
         add(includeSelection, BorderLayout.SOUTH);

         pnlSizePanel.add(resolutionSlider, BorderLayout.CENTER);
         // Fills the fields once at construction, after imageWidth and imageHeight are assigned,
         // because initSize reads them.
         manualPanel.initSize();
      }

      @Override
      protected void cleanUpChild() {
      }

      public void configure(File file) {
      }

      /**
       * Maps slider positions 0..2 to 1..3. This is a different mapping from the 1, 3, 5
       * multiplier used for the pixel size.
       */
      public int getResolution() {
         return resolutionSlider.getValue() + 1;
      }

      public int getResolutionHeight() {
         return manualPanel.getImageHeight();
      }

      public int getResolutionWidth() {
         return manualPanel.getImageWidth();
      }

      public boolean isIncludeSelection() {
         return includeSelection.isSelected();
      }

      /**
       * Multiplier applied to the base size: position 0 gives 1, 1 gives 3, 2 gives 5.
       */
      private int getResolutionValue() {
         return resolutionSlider.getValue() * 2 + 1;
      }
   }

   /**
    * Demo entry point that shows the panel as a preview in an open/save dialog. With a 0x0 size
    * the manual panel is left out.
    */
   public static void main(String[] args) {
      jopensaveDialog jos = new jopensaveDialog();
      jos.setPreview(new ResolutionPanel(0, 0), false);
      jos.openshow();
   }

   /**
    * Stays false unless Continue was pressed, so Cancel and closing the window both report false.
    */
   private boolean modalresult = false;

   private final JButton buttonContinue = new JButton();

   private final ResolutionPanel resolutionPanel;

   /**
    * Constructor.
    * @param imageWidth suggested image width
    * @param imageHeight suggested image height
    * @param cont continue button text
    */
   public ResolutionDialog(int imageWidth, int imageHeight, String cont) {
      // Uses the application's main frame from IniManager as the parent.
      this(IniManager.getMainFrame(), imageWidth, imageHeight, cont);
   }

   /**
    * Constructor.
    * @param parent parent frame
    * @param imageWidth suggested image width
    * @param imageHeight suggested image height
    * @param cont continue button text
    */
   public ResolutionDialog(Frame parent, int imageWidth, int imageHeight, String cont) {
      // Passes true as the modal flag, so the setVisible call in showModal does not return until
      // the dialog is disposed.
      super(parent, "Image properties", true);
      resolutionPanel = new ResolutionPanel(imageWidth, imageHeight);

      JButton buttonCancel = new JButton("Cancel");
      buttonCancel.setPreferredSize(new Dimension(79, 27));
      buttonCancel.setMnemonic('C');
      buttonCancel.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent event) {
            modalresult = false;
            dispose();
         }
      });

      buttonContinue.setText(cont);
      buttonContinue.setPreferredSize(new Dimension(79, 27));
      buttonContinue.setMargin(new Insets(2, 2, 2, 2));
      // Continue's label comes from the caller, while its mnemonic is fixed to 'S'.
      buttonContinue.setMnemonic('S');
      buttonContinue.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent event) {
            modalresult = true;
            dispose();
         }
      });

      FlowLayout changeXL = new FlowLayout();
      JPanel panelButtons = new JPanel(changeXL);
      changeXL.setAlignment(FlowLayout.RIGHT);

      JPanel con = (JPanel) getContentPane();
      con.setLayout(new BorderLayout());
      panelButtons.add(buttonContinue, null);
      panelButtons.add(buttonCancel, null);
      con.add(resolutionPanel, BorderLayout.NORTH);
      con.add(panelButtons, BorderLayout.SOUTH);
      // Sizes the dialog to its contents, then centres it on the screen because the reference
      // component is null.
      pack();
      setLocationRelativeTo(null);
   }

   /**
    * Focus is requested before showing so that Continue is the default focus owner. The result is
    * read after the blocking setVisible returns.
    */
   public boolean showModal() {
      buttonContinue.requestFocus();
      super.setVisible(true);
      return modalresult;
   }

   @Override
   protected void cleanUpChild() {
   }

   /**
    * Reads the manual field values, which stay available after the dialog has been disposed.
    */
   public int getResolutionHeight() {
      return resolutionPanel.getResolutionHeight();
   }

   public int getResolutionWidth() {
      return resolutionPanel.getResolutionWidth();
   }

   public boolean isIncludeSelection() {
      return resolutionPanel.isIncludeSelection();
   }
}
