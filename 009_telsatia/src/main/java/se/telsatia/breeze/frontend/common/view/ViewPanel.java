/*
 * Renders each item of a JList as a centred label on a coloured panel, and one instance is reused
 * for every row. For ViewClass items it shows the item's name and may add a status icon. The icon
 * depends on the item's panel type and on the measurement of the entry currently selected in
 * mainPanel. The background comes from selection first, then from the hover row set through
 * hoverIndex, and otherwise from the list's own colour. Because the same component paints every
 * row, each call must overwrite the text, icon, colours and size left by the previous row.
 */
package se.telsatia.breeze.frontend.common.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import lombok.Setter;

import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.notification.NotificationPanel;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.main.record.measurement.panel.SpectralPanel;

public class ViewPanel extends JPanel implements ListCellRenderer {
    /**
     * Supplies the selected entry whose measurement decides the status icons; while it is null no
     * status icon is ever set.
     */
    @Setter
    private EntryMainPanelInterface mainPanel;
    private final JPanel borderPanel = new JPanel();
    private final JLabel textLabel = new JLabel();
    private final ImageIcon notificationsIcon;
    private final ImageIcon errorIcon;
    /**
     * Row index to paint in the hover colour, set from outside the renderer; the default -1
     * matches no row because list indices start at 0.
     */
    @Setter
    private int hoverIndex = -1;

    /**
     * Delegates with a null main panel, so this renderer never shows status icons; only this
     * constructor sets the vertical text position.
     */
    public ViewPanel() {
        this(null);
        textLabel.setVerticalTextPosition(SwingConstants.CENTER);
    }

    /**
     * The component tree is built once here and reused for every cell, so
     * getListCellRendererComponent only changes text, icon, colours and size.
     */
    public ViewPanel(EntryMainPanelInterface mainPanel) {
        this.mainPanel = mainPanel;

        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setOpaque(false);
        setRequestFocusEnabled(false);
        setLayout(new GridBagLayout());

        borderPanel.setLayout(new GridBagLayout());

        JLabel criticalLabel = new JLabel();

        criticalLabel.setFont(new Font("Tahoma", 0, 18)); // NOI18N
        criticalLabel.setForeground(new Color(30, 30, 30));
        criticalLabel.setHorizontalAlignment(SwingConstants.CENTER);
        criticalLabel.setIcon(ImageHelper.getResourceIcon("warningSmall"));

        GridBagConstraints gridBagConstraints;

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        borderPanel.add(criticalLabel, gridBagConstraints);

        textLabel.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        textLabel.setForeground(new Color(30, 30, 30));
        textLabel.setHorizontalAlignment(SwingConstants.CENTER);
        textLabel.setText("Text");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        borderPanel.add(textLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // borderPanel fills the whole renderer (fill BOTH), so the background colours set per row
        // cover the full cell.
        add(borderPanel, gridBagConstraints);

        // Icons are loaded once here, not on each render call, because the renderer runs for every
        // visible row on every repaint.
        notificationsIcon = ImageHelper.getResourceIcon("upcoming");
        errorIcon = ImageHelper.getResourceIcon("error");

        criticalLabel.setVisible(false);

        // The matte border draws a single one-pixel line on the right edge only (top, left,
        // bottom, right = 0, 0, 0, 1).
        setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, BreezeTheme.getInstance().getPanelGradientBackground2()));
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value instanceof ViewClass) {
            ViewClass p = (ViewClass) value;
            textLabel.setText(p.getName());
            // The icon is cleared before the checks below because the reused label would otherwise
            // keep the icon from the previously rendered row.
            textLabel.setIcon(null);
            AbstractViewPanel panel = p.getPanel();
            // Notification panels get the notifications icon when the measurement has either a
            // critical warning or pending changes to apply; spectral panels get the error icon
            // only when the measurement reports an error.
            if (panel instanceof NotificationPanel) {
                if (mainPanel != null) {
                    Measurement measurement = Measurement.getMeasurement(mainPanel.getSelectedEntry());
                    if (measurement != null) {
                        if (measurement.hasCriticalWarning()) {
                            textLabel.setIcon(notificationsIcon);
                        } else if (measurement.applyChangesNeeded()) {
                            textLabel.setIcon(notificationsIcon);
                        }
                    }
                }
            } else if (panel instanceof SpectralPanel) {
                if (mainPanel != null) {
                    Measurement measurement = Measurement.getMeasurement(mainPanel.getSelectedEntry());
                    if (measurement != null && measurement.hasError()) {
                        textLabel.setIcon(errorIcon);
                    }
                }
            }
        }
        else {
            // Any other value is shown through its toString text.
            textLabel.setText(value.toString());
        }
        // Selection wins over hover, and hover wins over the plain list colours; a selected row
        // under the mouse still gets the selection colours.
        if (isSelected) {
            borderPanel.setBackground(list.getSelectionBackground());
            textLabel.setForeground(list.getSelectionForeground());
        } else if (index == hoverIndex) {
            borderPanel.setBackground(BreezeTheme.getInstance().getEntrySelectionHoverBackground());
            textLabel.setForeground(list.getForeground());
        } else {
            borderPanel.setBackground(list.getBackground());
            textLabel.setForeground(list.getForeground());
        }

        textLabel.setFont(list.getFont());
        // Width is the label's preferred width plus 40 px, but never under 100 px, and height is
        // fixed at 40 px; for example a 150 px label gives 190, while a 50 px label gives 100.
        setPreferredSize(new Dimension(Math.max(100, textLabel.getPreferredSize().width + 40), 40));
        return this;
    }
}
