/*
 * A number spinner that reports changes through a NumberChangedInterface. setMinMax replaces the
 * SpinnerNumberModel with a new one whose value is clamped into the range, and jbInit adds a
 * four-decimal editor and registers the spinner as its own change listener. stateChanged queues
 * the callback on the event thread unless doevent is false. setNumberIntern and setStepSize clear
 * doevent during their own model updates, so these programmatic changes raise no callback.
 */
package se.telsatia.map.common;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.telsatia.map.common.error.ErrorHandler;

public class JTextFieldButtonUppDown extends JSpinner implements ChangeListener {

	private final boolean doubleValues;
	private SpinnerNumberModel spinnerNumberModel;
	private JValidateNumberField.NumberChangedInterface numberChangedInterface;
	private boolean doevent = true;
	
	public JTextFieldButtonUppDown(boolean doubleValues) {
		this(Integer.MIN_VALUE, Integer.MAX_VALUE, doubleValues);
	}
	
	public JTextFieldButtonUppDown(double min, double max, boolean doubleValues) {
		this(0, min, max, doubleValues);
	}
	
	public JTextFieldButtonUppDown(int decimals, double min, double max, boolean doubleValues) {
		this.doubleValues = doubleValues;
		setMinMax(min, max);
		
		try {
			jbInit();
		} catch (Exception ex) {
			ErrorHandler.logAndReportException(ex);
		}
	}

	public JTextFieldButtonUppDown() {
		this(Integer.MIN_VALUE, Integer.MAX_VALUE, true);
	}

	/**
	 * Returns 0 until a model is stored, as happens during the first setMinMax in the constructor.
	 */
	public double getNumber() {
		if (spinnerNumberModel == null || spinnerNumberModel.getValue() == null) {
			return 0;
		}
		return ((Number) spinnerNumberModel.getValue()).doubleValue();
	}

	/**
	 * Always reports no tooltip text.
	 */
	public String getToolTipText() {
		return null;
	}

	/**
	 * Valid when the editor text parses as a double; an editor that is not a DefaultEditor also
	 * counts as valid.
	 */
	public boolean isCorrectInput() {
		try {
			JComponent c = this.getEditor();
			if (c instanceof DefaultEditor) {
				JTextField jtf = ((DefaultEditor) c).getTextField();
				String s = jtf.getText();
				Double.parseDouble(s);
			}
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	public void setDecimals(int decimals) {
	}

	public void setFont(Font f) {
		super.setFont(f);
	}

	/**
	 * Clamps the current value into the new range, so value 0 with range 5 to 10 becomes 5. If min
	 * exceeds max, both min and value are set to max, so 10 to 5 gives a model fixed at 5. Integer
	 * mode still builds a double-typed model, only with step 1.
	 */
	public void setMinMax(double minium_value, double maximum_value) {
		double val = getNumber();

		if (val > maximum_value) {
			val = maximum_value;
		} else if (val < minium_value ) {
			val = minium_value;
		}
		
		if (minium_value > maximum_value) {
			minium_value = maximum_value; 
			val = maximum_value;
		}
		
		if(doubleValues) {
			setModel(spinnerNumberModel = new SpinnerNumberModel(val, minium_value, maximum_value, 0.5d));
		} else {
			setModel(spinnerNumberModel = new SpinnerNumberModel(val, minium_value, maximum_value, 1));
		}
	}

	public void setNumber(double val) {
		setNumberIntern(val);
	}

	public void setNumberChangedInterface(JValidateNumberField.NumberChangedInterface nci) {
		numberChangedInterface = nci;
	}

	public void setNumberIntern(double d) {
		doevent = false;
		spinnerNumberModel.setValue(d);
		doevent = true;
	}

	public void setRoundDoubles(boolean roundDoubles) {
	}

	/**
	 * A new step size is no new value, so it raises no callback.
	 */
	public void setStepSize(double stepSize) {
		doevent = false;
		spinnerNumberModel.setStepSize(stepSize);
		doevent = true;
	}

	/**
	 * Reads the number when the queued task runs, not when the event fired, and always passes 0 as
	 * the first argument.
	 */
	public void stateChanged(ChangeEvent e) {
		if(doevent) {
			SwingUtilities.invokeLater(() -> {
					if (numberChangedInterface != null) {
						numberChangedInterface.NumberChanged(0, getNumber());
					}
			});
		}
	}

	private void jbInit() throws Exception {
		setEditor(new NumberEditor(this, "#.####"));
		setPreferredSize(new Dimension(50, 20));
		setMinimumSize(new Dimension(50, 20));
		// The listener is added after the constructor's setMinMax, so building the first model
		// raises no callback.
		this.addChangeListener(this);
	}

}
