/*
 * Builds a Logarithm transform over the variable info of a one-row data set, finds the first text
 * field in its GUI, types 1 into it and calls keyReleased on the field's listeners. A listener on
 * the data info computes the transform of 9 when the change is announced and must get 1.0, log10(9
 * + 1). The constant must therefore be read from the field before listeners are told. textField
 * searches the component tree depth first.
 */
package se.telsatia.map.datasetcontainer.transform.logarithm;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

import org.junit.Test;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;

public class LogarithmTest {

	/** A listener told of a typed constant already computes with that constant. */
	@Test
	public void listenersSeeTheTypedConstant() throws Exception {
		new Main_GUI(false);
		Project_GUI project = Project_GUI.createNewProject(false, "Test");
		AbstractDataInfo info = project.getOrCreatePrimaryCase()
				.importCaseFromMatrix(new MVmatrix(new double[][] { { 1, 2 } }), project, ProgressManager.createEmpty(), 1)
				.getVarDataInfo();
		Logarithm log = new Logarithm(info, false);
		log.initiateGUI();
		// A one-element array lets the listener lambda store its result; NaN remains if the
		// listener never runs.
		double[] seen = { Double.NaN };
		info.addListener(e -> {
			seen[0] = log.transformValue(null, 0, 0, 0, 0, 9.0);
			return true;
		});

		JTextField field = textField(log);
		field.setText("1");
		// The key event goes straight to each listener, with no shown window and no event queue.
		for (KeyListener l : field.getKeyListeners())
			l.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_1, '1'));

		assertEquals(1.0, seen[0], 1e-9); // log10(9 + 1)
	}

	private static JTextField textField(Container c) {
		for (Component child : c.getComponents()) {
			// The first text field in component order, searched depth first, is returned; the
			// method returns null when there is none.
			if (child instanceof JTextField)
				return (JTextField) child;
			if (child instanceof Container) {
				JTextField f = textField((Container) child);
				if (f != null)
					return f;
			}
		}
		return null;
	}
}
