/*
 * Builds the list of analyses by loading each model folder of a workspace in sorted order. Any
 * analysis whose id clashes with one already found gets a fresh unique id. Folders that cannot be
 * parsed are logged and skipped.
 */
package se.telsatia.breeze.entry.analyse;

import java.io.File;

import se.telsatia.breeze.backend.WorkspaceManager.Workspace;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyseList;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper.XmlFileNotFoundException;
import se.telsatia.breeze.util.SortedFileList.SortedFolderList;
import se.telsatia.map.common.error.Logg;

/**
 * List that contains analyzes.
 */
public class AnalyseList extends BasicAnalyseList<Analyse> {

	public AnalyseList() {

	}

	public AnalyseList(Workspace ws) {

		if (ws != null) {
			for (File f : new SortedFolderList(ws.getModelPath())) {
				try {
					Analyse a = new Analyse(f);
					Analyse a2 = byId(a.getUid());
					// On a clash the later folder's analysis gets a new id and is saved back, so
					// the earlier one keeps its id.
					if (a2 != null) {
						Logg.warn("Analyse \"" + a2.getName() + "\" and \"" + a.getName()
								+ "\" has the same id (" + a.getUid() + ")");
						a.getEntryData().setUid(UniqueUID.getUniqueId());
						a.save();
					}
					add(a);
				} catch (XmlFileNotFoundException e) {
					Logg.warn("Could not parse model in folder {}", f);
				}
			}
		}
	}
}
