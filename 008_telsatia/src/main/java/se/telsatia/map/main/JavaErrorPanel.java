/*
 * Panel telling the user that the installed Java version is older than the version Evince wants.
 * It shows both versions in a text pane, with a download link label beneath.
 */
package se.telsatia.map.main;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextPane;

import se.telsatia.map.common.swing.LinkLabel;

/**
 * The JavaErrorPanel is responsible for showing information about an outdated Java installation
 * 
 */
public class JavaErrorPanel extends JPanel {

	public JavaErrorPanel(String currentJavaVersion, String wantedJavaVersion) {
		super(new GridBagLayout());

		JTextPane textpane = new JTextPane();
		StringBuilder javaText = new StringBuilder("You have an old version (");
		javaText.append(currentJavaVersion).append(") of the Java Runtime Enviroment.\n");
		javaText.append("Evince requires Java version ").append(wantedJavaVersion).append(" to achieve highest performance.\n");
		javaText.append("Please click on the link below and follow the instructions on how to install a newer Java version.");
		textpane.setText(javaText.toString());
		// Gives the text pane the panel's background so the message reads as plain text rather
		// than an input box.
		textpane.setBackground(getBackground());

		LinkLabel linkLabel = new LinkLabel("Download Java Runtime Enviroment");
		linkLabel.setLinkLocation("www.java.com/getjava");

		// Both weights and BOTH fill let the text take all spare space, while the link row below
		// only stretches horizontally.
		add(textpane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(linkLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
	}
}
