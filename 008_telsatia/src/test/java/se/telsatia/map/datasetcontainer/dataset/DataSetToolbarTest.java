package se.telsatia.map.datasetcontainer.dataset;

import java.awt.Component;

import javax.swing.AbstractButton;

import org.junit.Test;

public class DataSetToolbarTest {

	/** Before any data set is set, clicking new does not fail. */
	@Test
	public void newWithoutDataSetDoesNotFail() {
		button(new DataSetToolbar(), "Create new dataset").doClick(0);
	}

	/** Before any data set is set, clicking clone does not fail. */
	@Test
	public void cloneWithoutDataSetDoesNotFail() {
		button(new DataSetToolbar(), "Clone DataSet").doClick(0);
	}

	private static AbstractButton button(DataSetToolbar toolbar, String toolTip) {
		for (Component c : toolbar.getComponents())
			if (c instanceof AbstractButton && toolTip.equals(((AbstractButton) c).getToolTipText()))
				return (AbstractButton) c;
		throw new AssertionError(toolTip);
	}
}
