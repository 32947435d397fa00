/*
 * Shows a status line in a fixed toolbar with three parts: a message label, a clickable update
 * label and a memory label. setStatusMessage shows a message with an icon for its type, but drops
 * it while a message of higher priority is still shown. Warnings and errors blink twice on a
 * background worker, and the auto-clear timer starts only when the blinking ends; other types
 * start the timer at once. When the timer fires, resetStatusMessage clears the text and the
 * priority, so any message is accepted again.
 */
package se.telsatia.map.main;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import se.telsatia.map.common.progress.SwingWorker;

public class StatusBar extends JToolBar implements ActionListener {
   public enum MessageType {

      INFORMATION,
      WARNING,
      ERROR,
      NONE
   };
   private final JLabel statusMessage = new JLabel();
   private final JLabel labelUpdateInfo = new JLabel(" Update: N/A ");
   private final JLabel labelMemUsage = new JLabel();
   /**
    * Fires actionPerformed, which resets the message and stops this timer, so each start clears
    * the message once; startTimer replaces the 5000 ms initial delay.
    */
   private final Timer timer = new Timer(5000, this);
   private SwingWorker statusBarAnimator = null;
   private String lastMessage = null;
   /**
    * -1 means no message is held, so the priority check lets any type through.
    */
   private int lastPriority = -1;

   public StatusBar() {
      statusMessage.setPreferredSize(new Dimension(5000, 15));

      // Opaque so the background colour set while blinking is painted.
      statusMessage.setOpaque(true);
      setFloatable(false);
      add(statusMessage);

      JSeparator sep = new JSeparator(JSeparator.VERTICAL);
      sep.setMaximumSize(new Dimension(5, Short.MAX_VALUE));
      add(sep);

      add(labelUpdateInfo);
      labelUpdateInfo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      labelUpdateInfo.addMouseListener(new MouseAdapter() {

         @Override
         public void mouseClicked(MouseEvent e) {
            Evince.showUpdateInformation();
         }
      });
      sep = new JSeparator(JSeparator.VERTICAL);
      sep.setMaximumSize(new Dimension(5, Short.MAX_VALUE));
      add(sep);

      add(labelMemUsage);
      updateMemInfo();

      // Registering the bar makes Swing ask getToolTipText, so hovering shows the current message
      // in full.
      ToolTipManager.sharedInstance().registerComponent(this);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      resetStatusMessage();
   }

   @Override
   public String getToolTipText() {
      return statusMessage.getText();
   }

   public void resetStatusMessage() {
      timer.stop();
      lastPriority = -1;
      statusMessage.setText(null);
      statusMessage.setIcon(null);
   }

   public void setStatusMessage(MessageType type, final String message, final int timeOutSeconds) {
      // Example: while an ERROR (2) is shown, a WARNING (1) is dropped until the message is reset;
      // a message of equal or higher rank replaces it.
      if (lastPriority != -1 && lastPriority > getPriority(type)) {
         return;
      }
      // Stops a pending clear so the old message's countdown cannot wipe the new one.
      timer.stop();
      // While the message blinks, the same text again is ignored; other text interrupts the blink,
      // and the interrupted worker restores the normal colours.
      if (statusBarAnimator != null) {
         if (message != null && message.equals(lastMessage)) {
            return;
         } else {
            statusBarAnimator.interrupt();
         }
      }
      statusMessage.setText(message);
      statusMessage.setIcon(getIcon(type));

      if (type.equals(MessageType.ERROR) || type.equals(MessageType.WARNING)) {
         statusBarAnimator = new SwingWorker() {

            @Override
            public Object construct() {
               JLabel label = new JLabel();

               // The default colours of a fresh label are the normal colours restored after each
               // blink.
               Color Foreground = new Color(label.getForeground().getRGB());
               Color Background = new Color(label.getBackground().getRGB());
               try {
                  Thread.sleep(500);

                  // After a 500 ms pause come two inverse-then-normal cycles of 500 ms per phase,
                  // about 2.5 s in all.
                  for (int i = 0; i < 2; i++) {
                     statusMessage.setForeground(Background);
                     statusMessage.setBackground(Color.darkGray);
                     Thread.sleep(500);

                     statusMessage.setForeground(Foreground);
                     statusMessage.setBackground(Background);
                     Thread.sleep(500);

                  }
               } catch (InterruptedException e) {
               }
               // Reached both when blinking ends and when it is interrupted, so the label never
               // stays inverted.
               statusMessage.setForeground(Foreground);
               statusMessage.setBackground(Background);
               return null;
            }

            @Override
            public void finished() {
               statusBarAnimator = null;
               startTimer(timeOutSeconds);
            }
         };
         statusBarAnimator.start();
      } else {
         startTimer(timeOutSeconds);
      }
      lastPriority = getPriority(type);
      lastMessage = message;
   }

   /**
    * Null collapses the label to zero width; any text gets a fixed 200-pixel slot.
    */
   public void setUpdateInfo(String s) {
      if (s == null) {
         labelUpdateInfo.setPreferredSize(new Dimension(0, 15));
      } else {
         labelUpdateInfo.setPreferredSize(new Dimension(200, 15));
      }
      labelUpdateInfo.setText(s);
   }

   public final void updateMemInfo() {
      Runtime rt = Runtime.getRuntime();
      long max = rt.maxMemory();
      long total = rt.totalMemory();
      // total is the heap reserved now and max is the limit it may grow to, so this shows reserved
      // memory, not used memory.
      labelMemUsage.setText(" Mem Usage: " + IniManager.getFineSize(total) + " of " + IniManager.getFineSize(max));

   }

   /**
    * NONE gives no icon and INFORMATION takes the default branch; each call reads the icon again,
    * relative to Main_GUI.
    */
   private Icon getIcon(MessageType type) {
      Icon i;
      switch (type) {
         case WARNING:
            i = new ImageIcon(Main_GUI.class.getResource("gif/warning.gif"));
            break;
         case ERROR:
            i = new ImageIcon(Main_GUI.class.getResource("gif/error.gif"));
            break;
         case NONE:
            i = null;
            break;
         default:
            i = new ImageIcon(Main_GUI.class.getResource("gif/information.gif"));
            break;
      }
      return i;
   }

   /**
    * INFORMATION and NONE share rank 0, so either one replaces the other.
    */
   private int getPriority(MessageType type) {
      int i;
      switch (type) {
         case INFORMATION:
            i = 0;
            break;
         case WARNING:
            i = 1;
            break;
         case ERROR:
            i = 2;
            break;
         case NONE:
            i = 0;
            break;
         default:
            throw new MatchException(null, null);
      }
      return i;
   }

   private void startTimer(int timeOutSeconds) {
      // Zero or a negative value keeps the message until it is replaced or reset; 3 seconds
      // becomes a 3000 ms delay.
      if (timeOutSeconds > 0) {
         timer.setInitialDelay(timeOutSeconds * 1000);
         timer.start();
      }
   }
}
