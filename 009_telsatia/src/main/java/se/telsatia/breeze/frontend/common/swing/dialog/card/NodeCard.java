/*
 * Builds a fixed-size clickable card for one tree node: an icon column on the left, the
 * abbreviated short description on top and, when the full description differs from it, that full
 * text word-wrapped over small italic lines. Rows go into a GridBagLayout through a running row
 * counter, and an empty filler label takes the spare space. The border shows whether the node
 * matched the given selection string, hovering swaps the background, and a left press passes the
 * node to the callback.
 */
package se.telsatia.breeze.frontend.common.swing.dialog.card;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;

public class NodeCard extends JPanel {

	@Getter
	private final AbstractCardInfo node;
	@Getter
	private final boolean selected;

	public NodeCard(AbstractCardInfo node, boolean showFunctionType, String selectedFromStart, NodeClickCallback callback) {
		super(new GridBagLayout());

		this.node = node;

		final BreezeTheme theme = BreezeTheme.getInstance();

		String nodeDesc = node.getDescription();
		String shortDescription = node.getShortDescription();

		// StringUtils.equals treats two nulls as equal, so the summary rows appear only when the
		// full description really differs from the short one.
		boolean willAddSummaryLabel = !StringUtils.equals(nodeDesc, shortDescription);

		JPanel iconPanel = new JPanel(new GridBagLayout());
		iconPanel.setOpaque(false);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1;
		iconPanel.add(new JLabel(BreezeNodePanel.getIcon(node)), gridBagConstraints);

		// The type icon sits in a second row anchored to the bottom, and is added only when
		// function types are requested and the node is a function info.
		if (showFunctionType) {
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridy = 1;
			gridBagConstraints.anchor = GridBagConstraints.SOUTH;

			if (node instanceof AbstractBreezeFunctionInfo abfi) {
				iconPanel.add(new JLabel(BreezeNodeTogglePanel.createIcon(abfi.getType(), 10, theme.getLabelForeground())), gridBagConstraints);
			}
		}

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		// The icon column spans every row added below it, however many summary lines there end up
		// being.
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		add(iconPanel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(12, 0, 0, 0);
		// abbreviate caps the text at 35 characters including the ellipsis, so a 40-character
		// short description shows its first 34 characters followed by the ellipsis.
		add(new BreezeLabel(StringUtils.abbreviate(shortDescription, "\u2026", 35), false, 14), gridBagConstraints);

		setBackground(theme.getDialogBackground());
		// Next free row in column 1; row 0 already holds the short description.
		int y = 1;

		if (willAddSummaryLabel) {
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.insets = new Insets(5, 0, 0, 0);

			StringBuilder summaryDesc = new StringBuilder();
			Font font = new Font("Tahoma", Font.ITALIC, 10);

			// This label is never added to the card; it only supplies FontMetrics for measuring
			// lines in the summary font.
			JLabel tempLabel = new JLabel("");
			tempLabel.setFont(font);
			FontMetrics fontMetrics = tempLabel.getFontMetrics(font);

			// The width test runs on the words gathered so far, before the next word is appended,
			// so a line is flushed only after it passes 130 pixels. If four words measure 150, the
			// line goes out when the fifth word arrives and holds those four words.
			for (String seg : nodeDesc.split(" ")) {
				int textWidth = fontMetrics.stringWidth(summaryDesc.toString());

				if (textWidth > 130) {
					BreezeLabel desc = new BreezeLabel(summaryDesc.toString());
					desc.setFont(font);
					desc.setForeground(theme.getLabelForegroundDifuse());

					summaryDesc.setLength(0);
					gridBagConstraints.gridy = y++;
					add(desc, gridBagConstraints);
				}

				// This runs on the first pass, while the buffer is still empty and nothing can be
				// flushed, so every flushed line gets no top gap.
				gridBagConstraints.insets = new Insets(0, 0, 0, 0);
				summaryDesc.append(seg).append(" ");
			}

			// The words left over always form one last label, which gets the 5-pixel top gap only
			// when no line was flushed before it (y still 1).
			BreezeLabel desc = new BreezeLabel(summaryDesc.toString(), false, 10);
			desc.setForeground(theme.getLabelForegroundDifuse());
			desc.setFont(new Font(desc.getFont().getName(), Font.ITALIC, desc.getFont().getSize()));

			gridBagConstraints.insets = new Insets(y == 1 ? 5 : 0, 0, 0, 0);
			gridBagConstraints.gridy = y;
			add(desc, gridBagConstraints);
		}

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = y;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		// Both weights are 1, so this empty label absorbs the card's extra width and height and
		// keeps the text at the top left.
		add(new JLabel(), gridBagConstraints);

		// Selection is matched against the node's toString; a selected card gets a 2-pixel border
		// in the stronger colour, any other card a 1-pixel one.
		selected = StringUtils.equals(selectedFromStart, node.toString());
		setBorder(new BreezeButton.RoundedBorder(this, selected ? theme.getLabelForegroundDifuse() : theme.getLabelForegroundMoreDifuse(), selected ? 2 : 1));

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					callback.onClick(getNode());
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				setBackground(theme.getPanelTitleBackground());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setBackground(theme.getDialogBackground());
			}
		});

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The preferred size stays 250 by 72 however many summary lines were added.
		setPreferredSize(new Dimension(250, 72));
	}

	public interface NodeClickCallback {

		void onClick(AbstractCardInfo node);
	}
}
