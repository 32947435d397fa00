/*
 * The wizard's header panel. It shows a coloured background, two logo images, an information label
 * and a row of toggle buttons. There is one button for each page the wizard has when this panel is
 * built, and a ButtonGroup lets only one be selected. Clicking a button jumps the wizard to that
 * page, then selects the button for the page the wizard reports. The wizard calls togglePage on
 * each page change, and setInfoText replaces the label text.
 */
package se.telsatia.map.common.wizard.script;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import se.telsatia.map.common.wizard.AbstractBannerPanel;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.main.Evince;

public class PageBanner extends AbstractBannerPanel
{
	/**
	 * Index i holds the button for wizard page i, and togglePage relies on this order.
	 */
	private final ArrayList<JToggleButton> toggleList = new ArrayList<JToggleButton>();

	public PageBanner()
	{
		// With no wizard no buttons are made, so togglePage will throw for any index.
		this(null);
	}

	public PageBanner(final AbstractWizard wizard)
	{
		initComponents();

		// The page count is read once here; pages added to the wizard later get no button.
		final int pages = wizard == null ? 0 : wizard.getPageCount();
		final Dimension dim = new Dimension(100, 60);

		for (int i = 0; i < pages; i++)
		{
			// Copies the loop index into a final local so the listener below can capture it.
			final int number = i;
			final WizardPageClass wpc = wizard.getWizardPageAt(i);
			final JToggleButton button = new JToggleButton();
			final Font font = button.getFont();

			button.setFont(new Font(font.getFamily(), Font.BOLD, 11));
			button.setPreferredSize(dim);
			button.setMinimumSize(dim);
			button.setMargin(new Insets(0, 0, 0, 0));
			// Buttons are numbered from 1: a first page with short name "Intro" reads "1. Intro",
			// and a page created without a name reads "1. N/A".
			button.setText((i + 1) + ". " + wpc.getShortName());

			button.addActionListener((final ActionEvent e) -> {
				wizard.setPage(number);
				// The selection follows the wizard's reported page rather than the clicked index,
				// so the highlight stays true to the actual page if setPage does not move.
				togglePage(wizard.getCurPage());
			});

			// The ButtonGroup keeps only one toggle selected, so selecting a new page deselects
			// the old one.
			buttonGroup.add(button);
			togglePanel.add(button);
			toggleList.add(button);
		}
	}

	@Override
	public void setInfoText(final String text)
	{
		infoLabel.setText(text);
	}

	public void togglePage(final int page)
	{
		// page must lie between 0 and the button count minus 1; any other value throws
		// IndexOutOfBoundsException.
		final JToggleButton button = toggleList.get(page);
		button.setSelected(true);
	}

	/**
	 * These fields are assigned in initComponents, which the constructor calls before the loop
	 * uses buttonGroup and togglePanel.
	 */
	private ButtonGroup buttonGroup;
	private JLabel imageLabel;
	private JLabel imageLabel1;
	private JLabel infoLabel;
	private JPanel togglePanel;

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents()
	{
		buttonGroup = new javax.swing.ButtonGroup();
		imageLabel = new javax.swing.JLabel();
		infoLabel = new javax.swing.JLabel();
		imageLabel1 = new javax.swing.JLabel();
		togglePanel = new javax.swing.JPanel();

		// Row 0 holds the logo, the info label and the corner image, which takes the extra height
		// through weighty 1.0. Row 1 holds the button panel across the full width.
		setBackground(new java.awt.Color(0, 87, 143));
		setLayout(new java.awt.GridBagLayout());

		imageLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"bmp/umbio_logo_white.png")));
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(12, 12, 3, 6);
		add(imageLabel, gridBagConstraints);

		// Style 1 is Font.BOLD.
		infoLabel.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
		infoLabel.setForeground(new java.awt.Color(255, 255, 255));
		infoLabel.setText("Information label");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(36, 24, 12, 12);
		add(infoLabel, gridBagConstraints);

		imageLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		// The path is resolved relative to the Evince class's package, not this class's package.
		imageLabel1.setIcon(new javax.swing.ImageIcon(Evince.class.getResource(
				"bmp/logo_corner_small.png")));
		imageLabel1.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
		gridBagConstraints.weighty = 1.0;
		add(imageLabel1, gridBagConstraints);

		togglePanel.setBackground(new java.awt.Color(255, 255, 255));
		togglePanel.setBorder(javax.swing.BorderFactory.createBevelBorder(
				javax.swing.border.BevelBorder.RAISED));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		// REMAINDER makes the button panel span every column of row 0, and with weightx 1.0 and
		// BOTH fill it stretches across the banner.
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		add(togglePanel, gridBagConstraints);
	}
}
