/*
 * View entry that labels a wizard option, optionally tied to a saved analysis, filling the
 * inherited name, subtitle, value and icon fields from a WizardInfo. Title and short name come
 * from the WizardInfo when one is present and otherwise fall back to the inherited title.
 */
package se.telsatia.breeze.frontend.common.pp;

import java.util.List;

import javax.swing.ImageIcon;

import se.telsatia.breeze.entry.EntryData;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.util.WizardInfo;
import se.telsatia.breeze.frontend.common.view.ViewClass;

public class PPViewClass extends ViewClass {

	private WizardInfo ppInfo;
	private Analyse analyse;

	/**
	 * Passes null analysis and list, so the plain wizard-name branch below is taken.
	 */
	public PPViewClass(WizardInfo ppInfo) {
		this(ppInfo, null, null);
	}
	
	public PPViewClass(WizardInfo ppInfo, Analyse analyse, List<Analyse> viewanalyses) {
		this.ppInfo = ppInfo;
		this.analyse = analyse;
		setSubtitle(ppInfo.getDescription());
		setValue(ppInfo.getPPClass());
		// Without an analysis the name is the wizard name and the second subtitle is blanked. With
		// one, it becomes, for example, "Run1 (Wizard)", gets the tree icon, and shows uid,
		// creator and date.
		if(analyse == null) {
			setName(ppInfo.getName());
			setSubtitle2("");
		} else {
			setName(analyse.getName() + " (" + ppInfo.getName() + ")");
			setIcon(new ImageIcon(getClass().getResource("/images/ModelTree.png")));
			EntryData entryData = analyse.getEntryData();
			setSubtitle2(analyse.getUid() + ", " + entryData.getCreatedBy() + ", "+ entryData.getViewCreatedDate());
		}
	}
	
	/**
	 * Name-only entry: ppInfo and analyse stay null, so getTitle and getShortName use the
	 * inherited title.
	 */
	public PPViewClass(String name) {
		setName(name);
	}
	
	public Analyse getAnalyse() {
		return analyse;
	}

	public WizardInfo getPpInfo() {
		return ppInfo;
	}
	
	@Override
	public String getTitle() {
		if(ppInfo != null)
			return ppInfo.getName();
		else 
			return super.getTitle();
				
	}
	
	/**
	 * When ppInfo is null this resolves through getTitle to the superclass title.
	 */
	public String getShortName() {
		if(ppInfo != null)
			return ppInfo.getShortName();
		else 
			return getTitle();
				
	}
}
