/*
 * Swing panel holding two mutually exclusive radio buttons, with italic formula labels, for
 * choosing the derivative formula. It maps the selection to the integers 1 and 2 for Derivative
 * and for property maps. User selections notify the owning transform. Selections made through
 * setType are suppressed by the trigger flag so that loading settings does not fire change events.
 */
package se.telsatia.map.datasetcontainer.transform.derivative;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.main.script.ScriptHelper;

public class DerivativeSettingsPanel extends JPanel implements ItemListener {

	private final JRadioButton type1 = new JRadioButton("Type 1");
	private final JRadioButton type2 = new JRadioButton("Type 2");

	private final Derivative transformation;
	/**
	 * False only while setType changes the selection, so that programmatic changes raise no
	 * transform event.
	 */
	private boolean trigger = true;

	public DerivativeSettingsPanel(Derivative transformation) {
		super(new GridBagLayout());
		// setup selects type 1 before transformation is assigned. The resulting item event sees a
		// null transformation and fires nothing.
		setup();
		this.transformation = transformation;
	}

	public int getType() {
		// The buttons share a ButtonGroup with one always selected, so any state other than type 1
		// reads as 2.
		return type1.isSelected() ? 1 : 2;
	}

	@Override
	public void itemStateChanged(ItemEvent itemEvent) {
		// Only the SELECTED event counts, so switching buttons fires one event rather than a
		// second one for the button being deselected.
		if (transformation != null && itemEvent.getStateChange() == ItemEvent.SELECTED) {
			if (trigger) {
				transformation.triggerEvent((byte) 16);
			}
		}
	}

	public void setType(int type) {
		trigger = false;
		// Any value other than 2, such as 0 or 3, falls back to type 1.
		if (type == 2) {
			type2.setSelected(true);
		} else {
			type1.setSelected(true);
		}
		trigger = true;
	}

	private final void setup() {
		setBorder(EvinceBorderFactory.createEvinceBorder("Settings"));

		add(type1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
		JLabel lab = new JLabel("X(i)=X(i + 1) - X(i)");
		lab.setFont(new Font(lab.getFont().getFontName(), Font.ITALIC, lab.getFont().getSize()));
		add(lab, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
		add(type2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
		lab = new JLabel("X(i)=(X(i + 1) - X(i - 1)) / 2");
		lab.setFont(new Font(lab.getFont().getFontName(), Font.ITALIC, lab.getFont().getSize()));
		add(lab, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));

		type1.addItemListener(this);
		type2.addItemListener(this);
		ButtonGroup bi = new ButtonGroup();
		bi.add(type1);
		bi.add(type2);
		type1.setSelected(true);
	}

	public void setProperties(Properties props) {
		// Maps without a "type" key leave the current selection untouched.
		if (props != null && ScriptHelper.hasKey(props, "type")) {
			int type = ScriptHelper.getPropertyInt(props, "type");
			setType(type);
		}
	}

	public Properties getProperties() {
		Properties properties = new Properties();
		// Stored as a string, for example "2", the form that getCompoundName later appends.
		properties.put("type", String.valueOf(getType()));
		return properties;
	}

}
