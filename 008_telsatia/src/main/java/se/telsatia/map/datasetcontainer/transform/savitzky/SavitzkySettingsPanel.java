/*
 * Swing panel holding the four Savitzky-Golay settings (polynomial order, derivative order, left
 * and right point counts) as number fields with up/down buttons. Savitzky reads them through the
 * getters and writes them through the setters or setProperties. Each change narrows the allowed
 * ranges and notifies the owning transform. getProperties and setProperties map the settings to
 * and from script keys.
 */
package se.telsatia.map.datasetcontainer.transform.savitzky;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.main.script.ScriptHelper;

public class SavitzkySettingsPanel extends JPanel implements JValidateNumberField.NumberChangedInterface {
	/**
	 * Each field starts with range 0 to Integer.MAX_VALUE; NumberChanged narrows it later.
	 */
	private final JTextFieldButtonUppDown polyOrder = new JTextFieldButtonUppDown(0, Integer.MAX_VALUE, false);
	private final JTextFieldButtonUppDown derivOrder = new JTextFieldButtonUppDown(0, Integer.MAX_VALUE, false);
	private final JTextFieldButtonUppDown left = new JTextFieldButtonUppDown(0, Integer.MAX_VALUE, false);
	private final JTextFieldButtonUppDown right = new JTextFieldButtonUppDown(0, Integer.MAX_VALUE, false);
	/**
	 * Copied between transforms and exported by getProperties; setProperties never reads it.
	 */
	private int version = Savitzky.Version;
	private final Savitzky transformation;

	public SavitzkySettingsPanel(Savitzky transformation) {
		super(new GridBagLayout());
		// transformation is still null while setup runs, so nothing in setup may call back into
		// the transform.
		setup();
		this.transformation = transformation;
	}

	/**
	 * Fields hold doubles; the int getters truncate them.
	 */
	public int getDerivativeOrder() {
		return (int) derivOrder.getNumber();
	}

	public int getLeft() {
		return (int) left.getNumber();
	}

	public int getPolynomOrder() {
		return (int) polyOrder.getNumber();
	}

	public int getRight() {
		return (int) right.getNumber();
	}

	public boolean hasDerivative() {
		return derivOrder.getNumber() > 0;
	}

	@Override
	public void NumberChanged(int field, double value) {
		// Keeps derivative order <= polynomial order <= left + right, as checkParameters requires;
		// with left = right = 2 and derivative 1, polynomial orders 1 to 4 are allowed.
		polyOrder.setMinMax(derivOrder.getNumber(), left.getNumber() + right.getNumber());
		derivOrder.setMinMax(0, left.getNumber() + right.getNumber());
		transformation.triggerEvent((byte) 16);
	}

	public void setDerivativeOrder(int order) {		
		derivOrder.setNumber(order);
	}

	public void setLeft(int val) {
		left.setNumber(val);
	}

	public void setPolynomOrder(int order) {
		polyOrder.setNumber(order);
	}

	public void setRight(int val) {
		right.setNumber(val);
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	private final void setup() 
	{
		setBorder(EvinceBorderFactory.createEvinceBorder("Settings"));

		add(new JLabel("Polynomial order"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(6, 12, 6, 0), 0, 0));
		add(polyOrder, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(6, 12, 6, 6), 0, 0));

		add(new JLabel("Derivative order"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(6, 12, 6, 0), 0, 0));
		add(derivOrder, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(6, 12, 6, 6), 0, 0));

		add(new JLabel("Left points"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(6, 12, 6, 0), 0, 0));
		add(left, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(6, 12, 6, 6), 0, 0));

		add(new JLabel("Right points"), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(6, 12, 6, 0), 0, 0));
		add(right, new GridBagConstraints(1, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(6, 12, 6, 6), 0, 0));

		// Defaults equal those Savitzky uses when a saved transform lacks its keys; listeners are
		// attached only after the fields are filled.
		polyOrder.setNumber(4);
		derivOrder.setNumber(0);
		left.setNumber(15);
		right.setNumber(15);

		polyOrder.setNumberChangedInterface(this);
		derivOrder.setNumberChangedInterface(this);
		left.setNumberChangedInterface(this);
		right.setNumberChangedInterface(this);
	}
	
	/**
	 * Only keys that are present are applied, so a partial set leaves the other fields unchanged;
	 * null is ignored.
	 */
	public void setProperties(Properties properties) {
		if(properties != null) {
			if(ScriptHelper.hasKey(properties, "polynomialorder")) {
				setPolynomOrder(ScriptHelper.getPropertyInt(properties, "polynomialorder"));
			}
			if(ScriptHelper.hasKey(properties, "derivativeorder")) {
				setDerivativeOrder(ScriptHelper.getPropertyInt(properties, "derivativeorder"));
			}
			if(ScriptHelper.hasKey(properties, "leftpoints")) {
				setLeft(ScriptHelper.getPropertyInt(properties, "leftpoints"));
			}
			if(ScriptHelper.hasKey(properties, "rightpoints")) {
				setRight(ScriptHelper.getPropertyInt(properties, "rightpoints"));
			}
		}
	}
	
	/**
	 * Returns the keys read by setProperties and SavitzkyInfo.getCompoundName, plus version.
	 */
	public Properties getProperties() {
		var args = new Properties();
		args.put("polynomialorder", String.valueOf((int)polyOrder.getNumber()));
		args.put("derivativeorder", String.valueOf((int)derivOrder.getNumber()));
		args.put("leftpoints", String.valueOf((int)left.getNumber()));
		args.put("rightpoints", String.valueOf((int)right.getNumber()));
		args.put("version", String.valueOf(getVersion()));
		return args;
	}
}
