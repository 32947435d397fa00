/*
 * Supplies the workflow overview's default picture, with one large image for project pages and
 * another everywhere else.
 */
package se.telsatia.breeze.frontend.main.record.panel;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.main.play.WorkflowOverviewPanel;

public class GroupOverviewPanel extends WorkflowOverviewPanel {

	public GroupOverviewPanel(EntryMainPanel mainpanel) {
		super(mainpanel);
	}

	@Override
	protected Image getDefaultImage() {
		URL icurl = this.getClass().getResource("/images/" + (mainpanel.getPageType().equals(BreezeType.Project) ? "Study_big" : "Plays2_big") + ".png");
		// Checked only when assertions are enabled.
		assert icurl != null;
		return new ImageIcon(icurl).getImage();
	}

}
