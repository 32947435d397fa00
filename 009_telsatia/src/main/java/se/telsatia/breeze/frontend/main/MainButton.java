/*
 * Renders each entry of a BreezeList as a tile: a rounded, coloured icon panel and a title inside
 * a coloured frame, with a wrapped description below. One panel instance serves every cell.
 * getListCellRendererComponent recolours and refills it from the MainClass value on each call, so
 * no cell keeps its own state. setButtonSize derives the icon box, font sizes and description
 * height from one size value. Until it is called, buttonSize is 0 and icons are requested at size
 * 0.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;

import se.telsatia.breeze.frontend.common.swing.BreezeGradientPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeList;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;

@SuppressWarnings("rawtypes")
public class MainButton extends JPanel implements ListCellRenderer {
	
	/**
	 * centerPanel sits inside borderPanel with a 2 px inset, so borderPanel shows as a 2 px frame
	 * that BreezeList.updateBorder colours per cell.
	 */
	private final JPanel borderPanel = new JPanel(new GridBagLayout());
	private final JPanel centerPanel = new JPanel(new GridBagLayout());
	private final JTextArea descTextArea = new JTextArea();
	private final JLabel iconLabel = new JLabel();
	private final BreezeGradientPanel iconPanel = new BreezeGradientPanel();
	private final JLabel textLabel = new JLabel();
	
	private int buttonSize;
	
	public MainButton() {
		super(new GridBagLayout());
		
		setBackground(new java.awt.Color(0, 0, 0));
		setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		setOpaque(false);

		setLayout(new java.awt.GridBagLayout());
		borderPanel.setBackground(new java.awt.Color(0, 0, 0));

		// This grey is only a starting value, because every rendered cell overwrites it with the
		// entry colour.
		centerPanel.setBackground(new java.awt.Color(102, 102, 102));

		iconPanel.setLayout(new java.awt.GridBagLayout());

		iconLabel.setBackground(new java.awt.Color(102, 102, 102));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		// Weights without a fill leave the label at its natural size, centred in the icon panel.
		iconPanel.add(iconLabel, gridBagConstraints);

		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 0;
		gridBagConstraints2.weightx = 1;
		gridBagConstraints2.weighty = 1;
		// The icon panel fills row 0 of the centre panel and the title label goes in row 1 below
		// it.
		centerPanel.add(iconPanel, gridBagConstraints2);

		textLabel.setForeground(new java.awt.Color(255, 255, 255));
		textLabel.setText("Text");
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.insets = new java.awt.Insets(10, 10, 20, 10);
		centerPanel.add(textLabel, gridBagConstraints1);

		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.fill = GridBagConstraints.BOTH;
		gridBagConstraints3.weightx = 1;
		gridBagConstraints3.weighty = 1;
		gridBagConstraints3.insets = new Insets(2, 2, 2, 2);
		borderPanel.add(centerPanel, gridBagConstraints3);

		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.fill = GridBagConstraints.BOTH;
		gridBagConstraints8.weightx = 1;
		gridBagConstraints8.weighty = 1;
		// The 20 px top and right insets leave a gap between neighbouring tiles.
		gridBagConstraints8.insets = new java.awt.Insets(20, 0, 0, 20);
		add(borderPanel, gridBagConstraints8);

		descTextArea.setLineWrap(true);
		descTextArea.setWrapStyleWord(true);
		descTextArea.setOpaque(false);
		// Two rows with word wrapping give room for the description, but setButtonSize later fixes
		// its height explicitly.
		descTextArea.setRows(2);
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridy = 1;
		gridBagConstraints5.fill = GridBagConstraints.BOTH;
		gridBagConstraints5.insets = new Insets(10, 10, 0, 20);
		add(descTextArea, gridBagConstraints5);

		iconLabel.setText("");
		iconPanel.setRound(true);
		
		// Calling updateTheme again later reapplies the theme's diffuse label colour to the
		// description.
		updateTheme();
	}

	public void updateTheme() {
		descTextArea.setForeground(BreezeTheme.getInstance().getLabelForegroundDifuse());
	}
	
	public void setButtonSize(int size) {
		buttonSize = size;
		
		// All sizes come from buttonSize. With 180, the icon box is 100 by 100, textHeight is
		// (int) 51.4 = 51, the title font is (int) (51 / 2.4) = 21, and the description font is 51
		// / 4 = 12 by integer division.
		final int buttonHeight = (int) ((double) buttonSize / 1.8);
		iconPanel.setMinimumSize(new Dimension(buttonHeight, buttonHeight));
		iconPanel.setMaximumSize(new Dimension(buttonHeight, buttonHeight));
		iconPanel.setPreferredSize(new Dimension(buttonHeight, buttonHeight));
		
		final int textHeight = (int) ((double) buttonSize / 3.5);
		textLabel.setFont(new java.awt.Font("Tahoma", 0, (int) ((double) textHeight / 2.4)));
		
		// Width 0 with equal minimum, maximum and preferred heights pins only the description's
		// height and leaves its width to the grid fill.
		descTextArea.setMinimumSize(new Dimension(0, textHeight));
		descTextArea.setMaximumSize(new Dimension(0, textHeight));
		descTextArea.setPreferredSize(new Dimension(0, textHeight));
		descTextArea.setFont(new java.awt.Font("Tahoma", 0, textHeight / 4));
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The value must be a MainClass and the list a BreezeList, otherwise these casts throw
		// ClassCastException.
		MainClass mc = (MainClass) value;
		((BreezeList) list).updateBorder(value, borderPanel, mc.getColor());
		centerPanel.setBackground(mc.getColor());
		// The icon is requested at buttonSize / 5.2, for example (int) 34.6 = 34 for 180.
		// MainClass caches the scaled icon per size.
		iconLabel.setIcon(mc.getIcon((int) (buttonSize / 5.2)));
		iconPanel.setBackground(mc.getColor());
		iconPanel.setForeground(mc.getDColor());
		
		textLabel.setText(mc.getName());
		descTextArea.setText(mc.getDescription());
		return this;
	}

}
