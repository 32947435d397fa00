package se.telsatia.breeze.frontend.common.entry;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.breeze.frontend.common.swing.BreezeTheme;

/**
 * Title area in the top left bar of an entry page. The title component can be replaced by
 * overriding {@link #createTitleComponent(String)}, which runs from the constructor.
 */
public class EntryTitlePanel extends JPanel {
    protected final EntryMainPanel mainPanel;

    /**
     * createTitleComponent runs from this constructor: mainPanel is set before it, but a
     * subclass's own fields are not yet.
     */
    public EntryTitlePanel(EntryMainPanel mainPanel, String title) {
        super(new GridBagLayout());
        this.mainPanel = mainPanel;
        setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(0, 0, 0, 0);
        add(createTitleComponent(title), gbc);
    }

    public JComponent createTitleComponent(String title) {
        return createTitleLabel(title);
    }

    /**
     * Static, so other title components can use the same font and colour.
     */
    public static JLabel createTitleLabel(String title) {
        JLabel label = new JLabel(title);
        label.setFont(new Font("Tahoma", Font.PLAIN, 18));
        label.setForeground(BreezeTheme.getInstance().getLabelForeground());
        return label;
    }
}
