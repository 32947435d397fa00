package se.telsatia.breeze.frontend.common.entry;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.util.BasicTreeParentInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;

/**
 * Panel to control multiple view panel using a card layout. One panel can be
 * selected using {@link #showPanel(AbstractViewPanel)}.
 */
public class MainCardPanel extends JPanel {

	/** View panels added through addPanel, kept so they can be cleaned up. */
	private final List<AbstractViewPanel> viewPanels = new ArrayList<AbstractViewPanel>();

	/**
	 * Constructor
	 */
	public MainCardPanel() {
		super();
		setBackground(BreezeTheme.getInstance().getPanelBackground());
		setLayout(new CardLayout());
	}

	/**
	 * Add panels from a view list. All panels included in a tree structure will
	 * be added.
	 * @param viewList
	 *            List of {@link ViewClass}
	 */
	public void addPanelsFromViewList(List<? extends ViewClass> viewList) {
		for (ViewClass viewClass : viewList) {
			addPanel(viewClass.getPanel());
			if (viewClass instanceof BasicTreeParentInterface) {
				for (ViewClass child : (List<ViewClass>)((BasicTreeParentInterface)viewClass).getChildren()) {
					addPanel(child.getPanel());
				}
			}
		}
	}

	/**
	 * Show the specified panel.
	 * @param panel
	 *            Panel to show
	 */
	public void showPanel(AbstractViewPanel panel) {
		((CardLayout)getLayout()).show(this, panel.getTypeId());
	}

	/**
	 * Add the panel to this card panel if not already added.
	 * @param panel
	 *            Panel to add
	 */
	protected void addPanel(AbstractViewPanel panel) {
		if (panel != null) {
			MainViewPanel mainViewPanel = new MainViewPanel(panel);
			boolean added = false;
			// Compares against the panel itself, while the card added is a MainViewPanel wrapper,
			// so the wrapper and the panel never match.
			for (int i = 0; i < getComponentCount(); i++) {
				if (getComponent(i).equals(panel)) {
					added = true;
					break;
				}
			}
			if (!added) {
				panel.setBgColor(getBackground());
				// The type id is the card name that showPanel later uses, so it should be unique
				// per card.
				this.add(panel.getTypeId(), mainViewPanel);
				viewPanels.add(panel);
			}
		}
	}

	/**
	 * Direct AbstractViewPanel children and all panels added through addPanel are cleaned up.
	 */
	public void cleanUp() {
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			Component c = getComponent(i);
			if (c instanceof AbstractViewPanel) {
				((AbstractViewPanel)c).cleanUp();
			}
		}
		for (int i = viewPanels.size() - 1; i >= 0; i--) {
			viewPanels.get(i).cleanUp();
		}
	}

}
