/*
 * A preview with a scrolling, read-only description above an image area. Callers either push text
 * and an image through updateTextArea and updateImage, or call configure with a file. configure
 * reads the file's header description and embedded project image and pushes them the same way. The
 * image field is shared with the inner drawing panel, which centres the image or prints "Not
 * available" when it is null.
 */
package se.telsatia.map.main.newproject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.opensave.PreviewInterface;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.main.PropertiesPanel;

public class ProjectPreviewPanel extends CleanUpPanel implements PreviewInterface {

    private class ExamplePanel extends JPanel {
        public ExamplePanel() {
            this.setBorder(EvinceBorderFactory.createEvinceBorder("Preview"));
            this.setPreferredSize(new Dimension(200, 200));
            this.setMinimumSize(new Dimension(200, 200));
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);

            double width = getWidth();
            double height = getHeight();

            if (image == null) {
                g.setColor(Color.darkGray);
                String text = "Not available";
                FontMetrics fm = g.getFontMetrics();
                g.drawString(text, (int) ((width / 2.0) - fm.stringWidth(text) / 2), (int) ((height / 2.0) + fm.getHeight() / 2));
            } else {
                int imageHeight = image.getHeight(null);
                int imageWidth = image.getWidth(null);
                g.drawImage(image, (int) ((width - imageWidth) / 2.0), (int) ((height - imageHeight) / 2.0), null);
            }
        }
    }

    private final JTextArea textAreaNotes = new JTextArea("");
    private final ExamplePanel previewPanel = new ExamplePanel();
    /**
     * Set by updateImage and read by ExamplePanel.paint; null shows the placeholder text.
     */
    private Image image = null;

    public ProjectPreviewPanel() {
        super(new GridBagLayout());

        textAreaNotes.setFont(new Font("Dialog", Font.PLAIN, 11));
        textAreaNotes.setOpaque(false);
        textAreaNotes.setEditable(false);
        textAreaNotes.setLineWrap(true);
        textAreaNotes.setWrapStyleWord(true);

        JScrollPane textScroll = new JScrollPane();
        textScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        textScroll.setBorder(EvinceBorderFactory.createEvinceBorder("Description"));
        textScroll.setOpaque(false);
        textScroll.getViewport().setOpaque(false);

        this.setPreferredSize(new Dimension(250, 300));
        this.setMinimumSize(new Dimension(250, 300));

        this.add(textScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        textScroll.getViewport().add(textAreaNotes, null);
        this.add(previewPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void configure(File file) {
        // A null path or a directory only clears the description and keeps the previous image.
        if (file != null && file.isFile()) {
            RandomInputStream stream = null;

            // IOExceptions are swallowed, so any preview step not reached keeps what was shown
            // before.
            try {
                stream = new RandomInputStream(null, file, null);
                RandomInputStream.FileFramework fileFrame = stream.readFileFramework(false);
                // Moves the stream to index 9 before getProjectImage reads from it.
                stream.goToIndex((byte) 9);
                // The text is the file name on its own line, followed by the parsed properties
                // description.
                StringBuilder sb = new StringBuilder("Name: ").append(jopensaveDialog.getFileName(file));
                sb.append("\n");
                sb.append(PropertiesPanel.parsePropertiesString(fileFrame.description));
                updateTextArea(sb.toString());
                updateImage(stream.getProjectImage());
            } catch (IOException e) {
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        } else {
            textAreaNotes.setText("");
        }
    }

    public void updateImage(Image image) {
        this.image = image;
        // Only the image area is repainted; the description is untouched.
        previewPanel.repaint();
    }

    public void updateTextArea(String text) {
        // Null clears the text. The caret then returns to the start so long descriptions show from
        // their top.
        if (text == null) {
            textAreaNotes.setText("");
        } else {
            textAreaNotes.setText(text);
        }

        textAreaNotes.setCaretPosition(0);
    }
    
    @Override
    protected void cleanUpChild() {
    }
}
