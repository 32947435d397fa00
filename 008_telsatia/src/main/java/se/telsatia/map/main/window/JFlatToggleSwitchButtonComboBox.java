/*
 * Combo of numbered group buttons that follows a SwitchInterface. The constructor adds the first
 * button and then hides the combo. Each switch event carries a count in its action command:
 * buttons are appended up to that count, and the combo becomes visible once the count exceeds 1.
 * Pressing a button passes its stored index back through switchIndex.
 */
package se.telsatia.map.main.window;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.JFlatToggleButton;
import se.telsatia.map.common.swing.flat.JFlatToggleButtonComboBox;
import se.telsatia.map.common.swing.flat.TextIcon;
import se.telsatia.map.plot.layout.SwitchInterface;

public class JFlatToggleSwitchButtonComboBox extends JFlatToggleButtonComboBox{
	private final SwitchInterface switchInterface;
	private final int CORR = 0;
	final JFlatToggleButton newButtonGroupButton = new JFlatToggleButton();
	final JFlatToggleButton removeButtonGroupButton = new JFlatToggleButton();

	public JFlatToggleSwitchButtonComboBox(SwitchInterface switchInterface){
		this.switchInterface = switchInterface;
		addSwitchButton(CORR);

		// Example: a command of "3" with one button present adds the buttons for indices 1 and 2
		// and shows the combo. A smaller count removes nothing and hides nothing. A non-numeric
		// command makes parseInt throw NumberFormatException.
		switchInterface.addSwitchListener((ActionEvent e) -> {
			String cmd = e.getActionCommand();
			int n = Integer.parseInt(cmd);
			if(n>1){
				this.setVisible(true);
			}
			int index = getButtonCount()-CORR;
			if(n>index){
				for(int i = index; i<n; i++){
					addSwitchButton(i);
				}
			}
		});
		this.setVisible(false);

	}
	public void addSwitchButton(int i){

		JFlatButton newGroup = new JFlatButton();

		newGroup.setIcon(new TextIcon(String.valueOf(i+1), "A", Color.black, 1));
		// The zero-based index is kept as the button text and parsed back on click, while the icon
		// and tooltip show it one-based.
		newGroup.setText(String.valueOf(i));
		newGroup.setToolTipText("Group "+(i+1));
		newGroup.addActionListener((ActionEvent e) -> {
			AbstractButton b = (AbstractButton)e.getSource();
			switchInterface.switchIndex(Integer.parseInt(b.getText()));

		});
		insertButton(newGroup, i);

		// Each new button becomes the selected one, so after the combo grows the last group added
		// is selected.
		setSelectedButton(newGroup);
	}
}
