/*
 * Renders a Comment as a list cell. One panel is reused for every row: each call refills the
 * author, date and text, switches colours for the selected state, and returns the panel itself.
 * initComponents builds the layout once, with the author and date on the top row and a wrapping
 * text area below.
 */
package se.telsatia.breeze.frontend.common.entry.comment;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;

import se.telsatia.breeze.entry.comment.Comment;

public class CommentEntry extends JPanel implements ListCellRenderer {

    /**
     * Shared by every renderer instance and used for the date label on each render.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public CommentEntry() {
        initComponents();
        // The author label still receives text on each render but stays hidden, so only the date
        // and text show.
        headerLabel.setVisible(false);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // A width of 0 leaves the width to the list while fixing each row at 150 pixels high.
        setMinimumSize(new Dimension(0, 150));
        setPreferredSize(new Dimension(0, 150));
        Comment comment = (Comment) value;
        headerLabel.setText(comment.getCreatedBy());
        dateLabel.setText(sdf.format(comment.getCreatedDate()));
        // The text area shows the comment's name.
        jTextArea1.setText(comment.getName());

        if (isSelected) {
            centerPanel.setBackground(list.getSelectionBackground());
            jTextArea1.setBackground(list.getSelectionBackground());
            headerLabel.setForeground(list.getSelectionForeground());
            dateLabel.setForeground(list.getSelectionForeground());
            jTextArea1.setForeground(list.getSelectionForeground());
        } else {
            // Unselected rows use this panel's own background, white from initComponents, rather
            // than the list's background.
            centerPanel.setBackground(getBackground());
            jTextArea1.setBackground(getBackground());
            headerLabel.setForeground(list.getForeground());
            dateLabel.setForeground(list.getForeground());
            jTextArea1.setForeground(list.getForeground());
        }
        return this;
    }

    private void initComponents() {
        centerPanel = new JPanel();
        headerLabel = new JLabel();
        dateLabel = new JLabel();
        jTextArea1 = new JTextArea();

        setBackground(new Color(255, 255, 255));
        setLayout(new GridBagLayout());

        centerPanel.setBackground(new Color(255, 255, 255));
        centerPanel.setLayout(new GridBagLayout());

        headerLabel.setFont(new Font("Tahoma", 0, 18));
        // The placeholder texts set here are replaced on every render call.
        headerLabel.setText("Administrator");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 10);
        centerPanel.add(headerLabel, gridBagConstraints);

        dateLabel.setFont(new Font("Tahoma", 0, 12));
        dateLabel.setText("- 2013-01-01");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.SOUTHWEST;
        // Giving the date label all the horizontal weight keeps both labels packed to the left.
        gridBagConstraints1.weightx = 1.0;
        centerPanel.add(dateLabel, gridBagConstraints1);

        jTextArea1.setColumns(20);
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(5);
        jTextArea1.setText("");
        jTextArea1.setWrapStyleWord(true);
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        // The text spans the whole row below the labels and takes all spare space.
        gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new Insets(10, 0, 0, 0);
        centerPanel.add(jTextArea1, gridBagConstraints2);

        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.fill = GridBagConstraints.BOTH;
        gridBagConstraints3.weightx = 1.0;
        gridBagConstraints3.weighty = 1.0;
        // The bottom inset leaves a 10-pixel gap between consecutive cells.
        gridBagConstraints3.insets = new Insets(0, 0, 10, 0);
        add(centerPanel, gridBagConstraints3);
    }


    private JPanel centerPanel;
    private JLabel headerLabel;
    private JLabel dateLabel;
    private JTextArea jTextArea1;
}
