/*
 * Base of a window's properties dialog, which adds an "Interaction" tab to the inherited tabbed
 * pane. On apply it runs the subclass's own changes first, then the interaction settings, then
 * marks the project as changed when the window has a data tree manager.
 */
package se.telsatia.map.main.window;

import se.telsatia.map.common.interaction.InteractionProperties;
import se.telsatia.map.common.swing.AbstractPropertiesDialog;
import se.telsatia.map.datasetcontainer.DataTreeManager;

public abstract class AbstractWindowProperties extends AbstractPropertiesDialog {
	protected InteractionProperties interactionProperties;
	private AbstractWindow window;

	public AbstractWindowProperties(AbstractWindow w, String title) {
		super(title);
		window = w;
		interactionProperties = new InteractionProperties(window);

		// pack runs before the Interaction tab is added, so that tab is not counted in the packed
		// size.
		pack();
		setLocationRelativeTo(null);
		PropertiesTabbedPane1.add(interactionProperties, "Interaction");
	}

	protected abstract void applyChanges(AbstractWindow window);

	/**
	 * Declared final so every apply also goes through the interaction settings and the
	 * project-changed marking.
	 */
	protected final void applyChanges() {
		applyChanges(window);
		interactionProperties.applyChanges(window);

		DataTreeManager dtm = window.getDataTreeManager();

		if (dtm != null) {
			dtm.setProjectChanged();
		}
	}

	protected void cleanUpChild() {
		if (interactionProperties != null) {
			interactionProperties.cleanUp();
			interactionProperties = null;
		}
		window = null;
	}
}
