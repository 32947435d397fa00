package se.telsatia.map.main;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.SystemUtils;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.register.wizard.RegisterWizard;

public class Main_GUI_AboutDialog extends CleanUpDialog {

  /**
   * Appended as-is near the end of the about text built by updateRegInfo.
   */
  public static final String COPYRIGHT = "Copyright © 2002–2026 Example Corp. All Rights Reserved";
  /**
   * Created in initComponents and overwritten by every updateRegInfo call, so it must exist before
   * updateRegInfo first runs.
   */
  private JLabel aboutText;

  public static void main(String args[]) {
    /* Set the Nimbus look and feel */
  /*
     * If Nimbus is not available, stay with the
     * default look and feel.
     */
    try {
      // If no installed look and feel is named Nimbus, the loop ends without a change and the
      // default look and feel stays.
      for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
        if ("Nimbus".equals(info.getName())) {
          UIManager.setLookAndFeel(info.getClassName());
          break;
        }
      }
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
      // A failure to load Nimbus is only logged; the dialog still opens with whatever look and
      // feel is active.
      Logger.getLogger(Main_GUI_AboutDialog.class.getName()).log(Level.SEVERE, null, ex);
    }

    /* Create and display the dialog */
    EventQueue.invokeLater(() -> {
      // A new JFrame that is never shown serves as the parent, so the dialog has an owner when it
      // runs on its own.
      Main_GUI_AboutDialog dialog = new Main_GUI_AboutDialog(new JFrame());
      dialog.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          // Only closing through the window frame ends the process; the Close button calls
          // dispose, which does not fire windowClosing.
          System.exit(0);
        }
      });
      dialog.setVisible(true);
    });
  }

  /**
   * The order matters: initComponents must create aboutText before updateRegInfo writes to it, and
   * pack must follow so the size fits the final HTML.
   */
  public Main_GUI_AboutDialog( Frame parent) {
    // A modal dialog, so setVisible blocks the caller until it is closed.
    super(parent, "About", true);

    initComponents();
    this.getContentPane().setBackground(Color.white);

    updateRegInfo();

    // Pack it together
    pack();

    // Position relative to the mainframe
    setLocationRelativeTo(parent);
  }

  @Override
  protected void cleanUpChild() {
  }

  private void closeButtonActionPerformed(ActionEvent evt) {
    dispose();
  }

  private void initComponents() {
    GridBagConstraints gridBagConstraints;

    JLabel jLabel1 = new JLabel();
    aboutText = new JLabel();
    JPanel jPanel1 = new JPanel();
    JButton licenseButton = new JButton();
    JButton jButton1 = new JButton();

    // Closing through the window frame disposes the dialog, just as the Close button does.
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setBackground(new Color(255, 255, 255));
    getContentPane().setLayout(new GridBagLayout());

    // The image path is resolved relative to the package of the class named in the call.
    jLabel1.setIcon(new ImageIcon(Evince.class.getResource("logo/telsatia_breeze_small.png"))); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets = new Insets(12, 48, 0, 48);
    getContentPane().add(jLabel1, gridBagConstraints);

    // Placeholder only; the constructor replaces it through updateRegInfo before the dialog is
    // shown.
    aboutText.setText("About text");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    // The weights give the text cell all spare space, and the NORTHWEST anchor keeps the text in
    // the top-left corner.
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(12, 48, 12, 48);
    getContentPane().add(aboutText, gridBagConstraints);

    // Left non-opaque so the white content-pane background shows behind the buttons.
    jPanel1.setOpaque(false);
    jPanel1.setLayout(new GridBagLayout());

    licenseButton.setMnemonic('E');
    licenseButton.setText("Edit License");
    licenseButton.addActionListener(this::licenseButtonActionPerformed);
    jPanel1.add(licenseButton, new GridBagConstraints());

    jButton1.setMnemonic('C');
    jButton1.setText("Close");
    jButton1.addActionListener(this::closeButtonActionPerformed);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets = new Insets(12, 12, 12, 12);
    jPanel1.add(jButton1, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    getContentPane().add(jPanel1, gridBagConstraints);

    // Gives only an initial size; the constructor packs again once the real text is in place.
    pack();
  }

  private void licenseButtonActionPerformed(ActionEvent evt) {
    // Show register dialog
    RegisterWizard wizard = new RegisterWizard(RegisterKeyManager.getRegInfo());
    wizard.executeWizard();
    updateRegInfo();
  }

  /**
   * Rebuilds the whole label as HTML from the current registration info, the build details and the
   * system properties; it can be called again at any time.
   */
  private void updateRegInfo() {
    RegInfo info = RegisterKeyManager.getRegInfo();
    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append("<html><body><h2>Evince ");
    strBuilder.append(InitClass.GetVersionString());
    // A trial license takes precedence over professional, and a license that is neither gets no
    // tag.
    if (info.isTrialLicense()) {
      strBuilder.append(" [Trial License]");
    } else if(info.isProfessional()){
      strBuilder.append(" [Professional]");
    }
    strBuilder.append("</h2>");
    strBuilder.append("Build#").append(InitClass.getBuild());

    // Spells the month in full, then gives a two-digit day and a four-digit year.
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMMM dd, yyyy");
    // When there is no build timestamp, the current time is used, so the date shown is today's,
    // converted with the system default zone.
    LocalDateTime build = LocalDateTime.ofInstant(
    Optional.ofNullable(InitClass.getTimestamp()).map(Date::toInstant).orElse(Instant.now()),
    ZoneId.systemDefault());
    strBuilder.append(", built on ").append(formatter.format(build));

    strBuilder.append("<br/><br/>");
    strBuilder.append("Java Runtime version: ").append(SystemUtils.JAVA_RUNTIME_VERSION);
    strBuilder.append("<br/>");
    strBuilder.append("VM: ").append(SystemUtils.JAVA_VM_NAME).append(" by ").append(SystemUtils.JAVA_VM_VENDOR);
    strBuilder.append("<br/>");
    strBuilder.append("Architecture: ").append(SystemUtils.OS_ARCH);

    strBuilder.append("<br/><br/>");
    strBuilder.append(COPYRIGHT);
    strBuilder.append("<br/>");

    // Example: 3 days left gives "[Trial 3 days left]"; 1 day gives "[Trial 1 day left]", because
    // the "s" is added only above 1.
    if (info.isTrialLicense()) {
      int days = info.getDaysLeftEvince();
      strBuilder.append("<i>[Trial ").append(days).append(" day");
      if (days > 1) {
        strBuilder.append("s");
      }
      strBuilder.append(" left]</i>");
    }
    strBuilder.append("<br/>");
    strBuilder.append("Licenced to:<br/>");
    // The company and email lines are each left out when null, while the "Licenced to:" heading
    // always appears.
    if (info.company != null) {
      strBuilder.append(info.company).append("<br/>");
    }
    if (info.email != null) {
      strBuilder.append(info.email).append("<br/>");
    }
    strBuilder.append("</body></html>");
    // Swing renders the string as HTML because it begins with <html>.
    aboutText.setText(strBuilder.toString());
  }

}
