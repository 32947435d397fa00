/*
 * Shows the notice for one available update and lets the user download it or dismiss it. The
 * constructor checks the support licence item, builds the child components and then fills in the
 * message, the release-notes link and, only while support is valid, an HTML table of file details.
 * Pressing Download runs a progress manager whose doWork downloads the file into the download
 * folder. If the download was aborted, doWork deletes the file; otherwise it passes the file to
 * the callback. The Cancel/OK button aborts any running download and then calls the callback's
 * cancel.
 */
package se.telsatia.map.common.update;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.font.TextAttribute;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLEditorKit;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.LinkLabel;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;

/**
 * This panel is used to show when a product updates is available
 *
 */
public class UpdatePanel extends JPanel {
    /**
     * Source of both the details table and the file fetched by startDownload.
     */
    private final UpdateHelper.DownloadFile downloadFile;
    /**
     * Gets downloadComplete from inside the progress manager's doWork, and cancel from the
     * Cancel/OK button.
     */
    private final UpdateCallback callback;
    /**
     * Stays null until Download is pressed, so cancelling before a download only calls the
     * callback.
     */
    private ProgressManager pManager;

    /**
     * Creates a new UpdatePanel for the provided file(but does not proactively download it)
     *
     * @param downloadFile  The instance data for the file to be downloaded
     * @param callback      The callback the panel should call if the user cancels or finishes the update
     * @param textColor     Preferred text color
     */
    public UpdatePanel(UpdateHelper.DownloadFile downloadFile, UpdateCallback callback, Color textColor) {
        final RegInfo.Item item = RegisterKeyManager.getRegInfo()
                .getItem(ExtClassLoader.LicenseLibrary.SUPPORT);
        // Defaults to true, so when there is no support item the download is still offered.
        boolean hasSupport = true;
        if (item != null) {
            // The expiry value is read as milliseconds since the epoch; support counts as valid
            // only while it is strictly later than now, so an expiry equal to the current instant
            // already counts as expired.
            hasSupport = new Date(item.expired).compareTo(new Date()) > 0;
        }

        this.downloadFile = downloadFile;
        this.callback = callback;

        // Must run before any of the lines below, because the component fields are created there;
        // hasSupport also decides whether the details pane and Download button are visible and
        // whether the second button reads Cancel or OK.
        initComponents(hasSupport);
        informationTextArea.setEditable(false);

        UpdateHelper.Product product = downloadFile.getProduct();
        // Overrides the 13-point font set in initComponents: 12 points when the product equals
        // that one constant, 16 points for every other product.
        informationTextArea.setFont(new Font("Tahoma", 0, product.equals(UpdateHelper.Product.Evince) ? 12 : 16));
        // The message has two variants: with support it invites a download; without it the user is
        // told the support agreement must be extended.
        informationTextArea.setText("There is an update available for " + product + "!\n" + (hasSupport ? "\nWe recommend updating to the latest version for the best experience.\n\nClick Download to begin." : "\nTo receive this update, please contact Telsatia to extend your\nsupport agreement."));
        informationTextArea.setForeground(textColor);

        changeLogLabelLink.setLinkLocation(product.getReleaseNotesPage());
        changeLogLabelLink.setForeground(textColor);
        // Underlining is added by deriving the link font with a TextAttribute map, since Font has
        // no underline style constant.
        final Map<TextAttribute, Object> attributeMap = new HashMap<TextAttribute, Object>();
        attributeMap.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        changeLogLabelLink.setFont(new Font("Tahoma", 0, product.equals(UpdateHelper.Product.Evince) ? 12 : 14).deriveFont(attributeMap));

        // Without support the details pane and Download button are already hidden, so the HTML
        // table and progress area are not set up.
        if (!hasSupport)
            return;

        // The HTML editor kit is installed before updateDownloadInformation calls setText, so the
        // markup is rendered rather than shown as text.
        HTMLEditorKit kit = new HTMLEditorKit();
        downloadTextArea.setEditorKit(kit);
        updateDownloadInformation(downloadFile);
        progressPanel.setOpaque(false);
        // Gives the still-empty progress row a 20-pixel preferred height, to be filled by the
        // progress bar once a download starts.
        progressPanel.setPreferredSize(new Dimension(100, 20));
    }

    /**
     * Builds a four-row table (filename, version, date, size) with inline CSS and replaces the
     * whole pane text. The date uses the default time zone, so a lastModified of 0 prints as
     * 1970-01-01 in UTC and 1969-12-31 west of it; the size text comes from
     * UpdateHelper.formatSize.
     */
    private void updateDownloadInformation(UpdateHelper.DownloadFile file) {
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><style>");
        sb.append("body { font-family: Tahoma, sans-serif; font-size: 13pt; }");
        sb.append("td { padding-bottom: 4px; padding-right: 15px; }");
        sb.append(".label { font-weight: bold; }");
        sb.append("</style></head><body>");
        sb.append("<table>");
        sb.append("<tr><td class='label'>Filename</td><td>").append(file.getFilename()).append("</td></tr>");
        sb.append("<tr><td class='label'>Version</td><td>").append(file.getVersion()).append("</td></tr>");
        sb.append("<tr><td class='label'>Date</td><td>").append(df2.format(new java.util.Date(file.getLastModified()))).append("</td></tr>");
        sb.append("<tr><td class='label'>Size</td><td>").append(UpdateHelper.formatSize(file.getSize())).append("</td></tr>");
        sb.append("</table></body></html>");
        downloadTextArea.setText(sb.toString());
    }

    /**
     * Creates every component and places it in a one-column grid. The rows are 0 message, 1
     * details, 2 release-notes link, 3 progress area and 4 buttons; the add order differs from the
     * row order, but gridy alone fixes the layout.
     */
    private void initComponents(boolean hasSupport) {
        informationTextArea = new JTextArea();
        downloadTextArea = new JTextPane();
        progressPanel = new JPanel();
        changeLogLabelLink = new LinkLabel();
        buttonsPanel = new JPanel();
        downloadButton = new JButton();
        // Kept only as a local because both of its labels use the same cancel handler.
        final JButton jButton3 = new JButton();

        setLayout(new GridBagLayout());

        informationTextArea.setColumns(20);
        informationTextArea.setFont(new Font("Tahoma", Font.PLAIN, 13));
        informationTextArea.setRows(3);
        informationTextArea.setText("Update is available");
        informationTextArea.setOpaque(false);
        informationTextArea.setEditable(false);
        informationTextArea.setHighlighter(null);
        informationTextArea.setFocusable(false);
        // Together with the non-editable, non-focusable settings and the null highlighter, hiding
        // the caret makes the text area behave as a plain label.
        informationTextArea.getCaret().setVisible(false);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(20, 12, 0, 12);
        add(informationTextArea, gridBagConstraints);

        downloadTextArea.setFont(new Font("Tahoma", Font.PLAIN, 13));
        downloadTextArea.setText("Download information");
        downloadTextArea.setOpaque(false);
        downloadTextArea.setEditable(false);
        downloadTextArea.setHighlighter(null);
        downloadTextArea.setFocusable(false);
        downloadTextArea.setVisible(hasSupport);
        downloadTextArea.getCaret().setVisible(false);
        downloadTextArea.setContentType("text/html");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(6, 12, 0, 12);
        add(downloadTextArea, gridBagConstraints);

        progressPanel.setLayout(new BorderLayout());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(6, 12, 0, 12);
        add(progressPanel, gridBagConstraints);

        changeLogLabelLink.setText("Open release notes");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Only the link cell has non-zero weights, so any extra width and height of the panel go
        // to its column and row. The link stays at the top-left through the NORTHWEST anchor.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 16, 0, 0);
        add(changeLogLabelLink, gridBagConstraints);

        buttonsPanel.setLayout(new GridBagLayout());

        downloadButton.setText("Download");
        downloadButton.setPreferredSize(new Dimension(100, 27));
        downloadButton.addActionListener(this::downloadButtonActionPerformed);
        downloadButton.setVisible(hasSupport);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(12, 12, 12, 0);
        buttonsPanel.add(downloadButton, gridBagConstraints);

        // With support the button cancels; without it, it simply closes the notice through the
        // same callback.
        jButton3.setText(hasSupport ? "Cancel" : "OK");
        jButton3.setPreferredSize(new Dimension(85, 27));
        jButton3.addActionListener(this::cancelButtonActionPerformed);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(12, 12, 12, 12);
        buttonsPanel.add(jButton3, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        // The buttons panel has no fill and no anchor, so it stays centred in the bottom row.
        add(buttonsPanel, gridBagConstraints);
    }

    /**
     * Abort is requested before the callback, so a download in progress is flagged as aborted and
     * doWork takes its delete branch rather than passing the file on.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        if (pManager != null)
            pManager.abort();
        callback.cancel();
    }

    /**
     * This method hides the panels buttons.<br>
     * This is used if you want to keep the panel open while processing an update.
     *
     */
    public void hideButtons() {
        // Once hidden, the UI offers no route to cancel, so the caller takes charge of ending the
        // update.
        buttonsPanel.setVisible(false);
    }

    private void downloadButtonActionPerformed(ActionEvent evt) {
        // Disabled so that a second click cannot start a parallel download; nothing in this class
        // enables it again.
        downloadButton.setEnabled(false);
        this.pManager = startDownload();
    }

    /**
     * This method is used to start the download progress.<br>
     * The download is done in the background and a progress bar will be shown
     * in the panel.
     *
     * @return  The ProgressManager instance managing the download
     */
    public ProgressManager startDownload() {
        ProgressManager manager = new ProgressManagerImpl() {
            @Override
            public Object doWork() {
                // Progress is reported through this same manager, so the embedded bar reflects the
                // download.
                File result = UpdateHelper.download(getProgressManager(), downloadFile, UpdateHelper.getDownloadFolder());
                // Checked only after download returns, so an abort during the transfer still lets
                // the call finish before the file is deleted.
                if (this.isAborted()) {
                    // The user aborted the download, no need to run the update.
                    // Clean up by deleting the downloaded file
                    if (result != null && result.exists())
                        result.delete();
                } else {
                    callback.downloadComplete(result);
                }
                return null;
            }

            @Override
            public void Show() {
                // Empty
            }
        };
        // Without this, the abort issued from the cancel handler would have no effect on the
        // download.
        manager.setAbortable(true);
        manager.hideAnimationPanel();
        // The manager's own progress bar is moved into progressPanel, with the animation panel
        // hidden beforehand.
        JProgressBar progressManager = manager.getContentPane().getProgressBar();
        progressManager.setStringPainted(true);
        progressPanel.add(progressManager, BorderLayout.CENTER);
        // Revalidate and repaint are needed because a component is added to a panel that may
        // already be on screen.
        revalidate();
        repaint();
        // Work is started only after the bar is in place, so the first progress updates are
        // visible.
        manager.invokeLater();
        return manager;
    }

    public interface UpdateCallback {
        /**
         * Called when the download is completed successfully
         *
         * @param downloadResult    The downloaded file
         */
        void downloadComplete(File downloadResult);

        /**
         * Called when the user cancels the download or clicks OK[when support has expired]
         */
        void cancel();
    }

    /**
     * These component fields are assigned only in initComponents and are null before it runs.
     */
    private JPanel buttonsPanel;
    private LinkLabel changeLogLabelLink;
    private JButton downloadButton;
    private JTextPane downloadTextArea;
    private JTextArea informationTextArea;
    private JPanel progressPanel;

    /**
     * A stand-alone harness that fetches the update details for the current platform, prints the
     * version comparison and shows the panel in a frame. On a confirmed download it runs the file
     * and exits; cancelling exits at once.
     */
    static void main() throws Exception {
        UpdateHelper.DownloadFile downloadFile = UpdateHelper.getDownloadFile(UpdateHelper.getPlatform(), UpdateHelper.Product.Evince);
        int version = InitClass.getEvinceVersion().compareTo(downloadFile.getVersion());
        System.out.println(version);
        JFrame frame = new JFrame("Update");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Evince.setLookAndFeel();
        Evince.setFrameIcons(frame);

        frame.getContentPane().add(new UpdatePanel(downloadFile, new UpdateCallback() {
            @Override
            public void downloadComplete(File file) {
                int result = JOptionPane.showConfirmDialog(frame, UpdateHelper.getRestartText(downloadFile.getProduct()), "Download complete", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
                // The value 0 is JOptionPane.OK_OPTION, so the downloaded file runs only when the
                // user accepts the dialog.
                if (result == 0) {
                    // The file is started before System.exit, so the exit cannot come before
                    // runExe is called.
                    SwingUtilities.invokeLater(() -> {
                        UpdateHelper.runExe(file);
                        // Close the Evince-application.
                        System.exit(0);
                    });
                }
            }

            @Override
            public void cancel() {
                System.exit(0);
            }
        }, Color.black), BorderLayout.CENTER);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
