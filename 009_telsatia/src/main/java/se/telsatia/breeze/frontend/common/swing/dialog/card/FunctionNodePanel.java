/*
 * Builds a collapsible section with a bold 14-point title and a hidden separator, wrapping one
 * NodeCard per node in rows left to right. Every card gets the same callback and
 * selectedFromStart. getSelectedCard returns the first selected card, or null.
 */
package se.telsatia.breeze.frontend.common.swing.dialog.card;

import java.awt.FlowLayout;
import java.awt.Font;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;

public class FunctionNodePanel extends CollapsePanel {
	public FunctionNodePanel(final String text, final List<? extends AbstractCardInfo> nodeTypes,
		final NodeCard.NodeClickCallback callback, final boolean showFunctionType, final String selectedFromStart) {
		super(text, true, false);
		getLabel().setFontSize(14);
		getLabel().setFontStyle(Font.BOLD);
		getSeparator().setVisible(false);
		getPanel().setLayout(new WrapLayout(FlowLayout.LEFT));
		for (AbstractCardInfo node : nodeTypes) {
			getPanel().add(new NodeCard(node, showFunctionType, selectedFromStart, callback));
		}
	}

	public NodeCard getSelectedCard() {
		final JPanel panel = getPanel();
		for (int i = 0; i < panel.getComponentCount(); i++) {
			// Children that are not NodeCards are skipped.
			if (panel.getComponent(i) instanceof final NodeCard card) {
				if (card.isSelected()) {
					return card;
				}
			}
		}
		return null;
	}
}
