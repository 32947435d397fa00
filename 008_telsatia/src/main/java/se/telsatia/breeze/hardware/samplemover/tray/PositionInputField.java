/*
 * Builds a numeric position field for a remote sample mover, with "<", "Move" and ">" buttons
 * placed in the text field's cross panel. Every button shares one click handler. While a move
 * runs, the Move button reads "Stop" and the step buttons are disabled. The target is first
 * checked against the mover's limits, then passed to the TrayCallback on a background thread, and
 * the buttons are restored on the Swing event thread.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;

public class PositionInputField extends BreezeInputField.Number {
   
   /**
    * Receives the requested target position from the buttons and any stop request made while a
    * move is running.
    */
   public interface TrayCallback {
      public void moveToPosition(float pos);
      public void stop();
   }
   
   private final RemoteSampleMover<?> mover;
   private final BreezeButton backButton;
   private final BreezeButton nextButton;
   private final BreezeButton moveButton;
   private final TrayCallback callback;

   public PositionInputField(String label, double num, TrayCallback call, RemoteSampleMover<?> mover) {
      this(label, num, call, mover, null);
   }

   public PositionInputField(String label, double num, TrayCallback call, RemoteSampleMover<?> mover, TextActionEvent.TextActionListener listener) {
      super(label, num, mover.getType().getUnit());
      this.mover = mover;
      this.callback = call;
      // Accepted range is symmetric around zero, from minus to plus the mover's validator max
      // length.
      addValidator(new NumericMinMaxValidator(-SampleMover.getValidatorMaxLength(mover, Integer.MAX_VALUE).value,
            SampleMover.getValidatorMaxLength(mover, Integer.MAX_VALUE).value, "max length"));

      JPanel content = new JPanel(new GridBagLayout());
      content.setBackground(BreezeTheme.getInstance().getPanelBackground());
      boolean enabled = mover.isConnected();
      // Each step button moves by 1 unit on a rotation mover and by 5 on any other type.
      int steps = HardwareRegistry.getInstance().getSampleMoverType().equals(RemoteSampleMoverSettings.MoverType.Rotation) ? 1 : 5;
      String unit = mover.getType().getUnit();

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.gridx = content.getComponentCount();
      backButton = createButton("<", -steps, enabled);
      content.add(backButton, gbc);
      backButton.setToolTipText("Move backwards by " + steps + " " + unit);

      GridBagConstraints gbc2 = new GridBagConstraints();
      gbc2.gridx = content.getComponentCount();
      gbc2.insets = new Insets(0, 0, 0, 0);
      moveButton = createButton("Move", 0, enabled);
      content.add(moveButton, gbc2);
      moveButton.setToolTipText("Move to given position");

      GridBagConstraints gbc3 = new GridBagConstraints();
      gbc3.gridx = content.getComponentCount();
      gbc3.insets = new Insets(0, 0, 0, 0);
      nextButton = createButton(">", steps, enabled);
      content.add(nextButton, gbc3);
      nextButton.setToolTipText("Move forward by " + steps + " " + unit);

      // The button panel takes the place of the text field's cross panel.
      getTextField().replaceCrossPanel(content);
      
      if(listener != null) {
         addChangeListener(listener);
      }
   }

   /**
    * The click handler reads the moveButton field at click time, not when the handler is created,
    * so it works for all three buttons even though moveButton is assigned after the back button is
    * built.
    */
   private BreezeButton createButton(String txt, int steps, boolean enabled) {
      BreezeButton button = new BreezeButton(txt, null) {
         @Override
         protected void mouseEnteredLocal() {
            super.mouseEnteredLocal();
            if(isEnabled()) {
               setTextForeground(BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse());
            }
         }

         @Override
         protected void mouseExitedLocal() {
            super.mouseExitedLocal();
            if(isEnabled()) {
               setTextForeground(BreezeTheme.getInstance().getLabelForeground());
            }
         }
      };
      button.addClickCallBack(() -> {
            // The Move button reads "Stop" only while a move started here is still running.
            if(moveButton.getText().equals("Stop")) {
               callback.stop();
               toggle(true);
            } else {
               // Keeps the value from before the step so it can be restored if the target is
               // rejected.
               double num = getNumber();
               toggle(false);
               // Applies the step before the limit check. For example, 10 with ">" (step 5)
               // becomes 15 and fires the field's change trigger.
               if(steps != 0) {
                  setTextAndTrigger(RtDataFormat.toString(getNumber() + steps));
               }
               float position = getNumberFloat();
               // Only positions the mover accepts are sent on. Any other position restores the
               // earlier value.
               if(mover.checkWithinLimits(BreezeFrame.getInstance(), BreezeType.Project.getColor(), position)) {
                  // The move runs off the event thread, and toggle(true) is posted back with
                  // invokeLater so the buttons are updated on the Swing thread.
                  new Thread(() -> {
                        callback.moveToPosition(position);
                        SwingUtilities.invokeLater(() -> {
                              toggle(true);
                           });
                     }).start();
               } else {
                  setValue(num);
                  toggle(true);
               }
            }
         });
      button.setOpaque(true);
      BreezeTheme theme = BreezeTheme.getInstance();
      button.setRoundedBorder(false);
      // Buttons with more than one character, such as "Move", are 50 px wide. The arrow buttons
      // are 15 px.
      int length = txt.length() > 1 ? 50 : 15;
      button.setPreferredSize(new Dimension(length, 28));
      button.setMinimumSize(new Dimension(length, 28));

      if(enabled) {
         button.setBackground(theme.getDialogBackground());
         button.setTextForeground(theme.getLabelForeground());
      } else {
         button.setDisabledBackground(theme.getSettingPanelBackground());
         button.setTextForeground(theme.getLabelForegroundMoreDifuse());
      }
      button.setEnabled(enabled);
      button.setTextFont(new Font("Tahoma", Font.PLAIN, 14));

      return button;
   }

   /**
    * Switches between idle and running. The step buttons are disabled while running, but Move
    * stays enabled so it can act as Stop.
    */
   private void toggle(boolean enabled) {
      backButton.setEnabled(enabled);
      moveButton.setText(enabled ? "Move" : "Stop");
      nextButton.setEnabled(enabled);
   }
   
   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      backButton.setEnabled(enabled);
      moveButton.setEnabled(enabled);
      nextButton.setEnabled(enabled);
   }
}
