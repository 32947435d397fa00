/*
 * Shows the Breeze runtime log file, with its location taken from WorkspaceManager, in a read-only
 * text pane with Save and Refresh buttons. LogFileReader reads the whole file whenever its size
 * differs from the last size seen. It passes the text to a callback, which replaces the pane
 * content and scrolls to the end. Save writes the last text read to a file the user chooses. start
 * and stop are passed on to the reader, and main shows the panel in its own window.
 */
package se.telsatia.breeze;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

/**
 * Class for viewing a log file in a panel.
 *
 *
 */
@SuppressWarnings("serial")
public class LogFilePanel extends JPanel {

   private final JTextPane textPane = new JTextPane();
   private final LogFileReader logFileReader;

   public LogFilePanel(final Component parent) {
      super(new BorderLayout());
      setOpaque(false);
      add(new BreezeScrollPane(textPane), BorderLayout.CENTER);
      textPane.setEditable(false);
      BreezeTheme theme = BreezeTheme.getInstance();
      textPane.setForeground(theme.getLabelForeground());
      textPane.setCaretColor(theme.getLabelForeground());
      textPane.setBackground(theme.getSettingPanelBackground());


      // The whole text is replaced, then the caret moves to the end so the newest lines are
      // visible; an out-of-range caret position is ignored.
      logFileReader = new LogFileReader(content -> {
         textPane.setText(content);
         try {
            textPane.setCaretPosition(textPane.getDocument().getLength());
         } catch (IllegalArgumentException ignored) {
         }
      });

      JPanel toolBarPanel = new JPanel(new GridBagLayout());
      toolBarPanel.setOpaque(false);
      toolBarPanel.add(EntryMainHelper.createButton("Save", "save", () -> {
         final jopensaveDialog dialog = new jopensaveDialog("Save log file", parent);
         dialog.addExtension("log", "Log file");
         dialog.setFileName("BreezeRuntime.log");

         if (dialog.saveshow()) {
            logFileReader.save(dialog.getSelectedFile());
         }

      }), GridBagHelper.create(0, new Insets(0, 6, 0, 0)));
      // Refresh calls the reader directly on the event thread, and the reader reads the file again
      // only if its size changed.
      toolBarPanel.add(EntryMainHelper.createButton("Refresh", "applychanges", logFileReader::refresh), GridBagHelper.create(1, new Insets(6, 6, 0, 0)));
      // The filler label at index 100, with weighty 1, takes the spare vertical space so the
      // buttons stay at the top.
      GridBagConstraints last = GridBagHelper.create(100, new Insets(0, 0, 0, 0));
      last.weighty = 1;
      toolBarPanel.add(new JLabel(""), last);
      add(toolBarPanel, BorderLayout.EAST);

   }

   public void start() {
      logFileReader.start();
   }

   public void stop() {
      logFileReader.stop();
   }


   private static class LogFileReader {

      private final LogFileCallback callback;
      private final File logFile;
      private long length;
      private String content;

      public LogFileReader(LogFileCallback callback) {
         this.callback = callback;
         // The log file location is fixed when the reader is built.
         logFile = WorkspaceManager.getBreezeRuntimeLogFile();
      }

      /**
       * Writes the text from the last refresh, not a fresh read of the file; before any refresh
       * has read it, content is null.
       */
      public void save(File file) {
         try (PrintWriter out = new PrintWriter(file)) {
            out.println(content);
         } catch (IOException e) {
            throw new RuntimeException(e);
         }
      }

      public void start() {

      }


      private void refresh() {
         // refresh only when needed
         if (length != logFile.length()) {
            try {
               length = logFile.length();
               // The bytes are decoded with the platform default charset.
               content = new String(Files.readAllBytes(logFile.toPath()));
               callback.onChange(content);
            } catch (IOException e) {
               throw new RuntimeException(e);
            }
         }
      }

      public void stop() {


      }

      public interface LogFileCallback {
         void onChange(String content);
      }
   }


   /**
    * Opens the panel in its own 800 by 800 window, centred on screen; closing the window exits the
    * JVM.
    */
   public static void main(String[] args){
      final JFrame frame = new JFrame("Breeze Runtime Log file");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.getContentPane().add(new LogFilePanel(frame));
      frame.setSize(800,800);
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
   }

}
