/*
 * Wraps a legacy group folder in a new workflow. It reads the group name from the folder-named
 * XML, moves the folder aside under a unique temporary name, and creates and saves a workflow with
 * that name in the same parent. It then moves the group folder, under its old name, into the
 * workflow's folder and adds it as a child Group.
 */
package se.telsatia.breeze.entry.legacy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;

public class LegacyGroupToStudyFormat {
	public static Workflow moveLegacyGroupIntoNewStudy(File folder) {
		try {
			File xmlFile = new File(folder, folder.getName() + ".xml");
			Node doc = XmlParserHelper.parseXMLRoot(xmlFile, "group", "design");
			String name = doc.getAttributes().getNamedItem("name").getNodeValue();

			File tmpFolder = new File(folder.getParentFile(), UniqueUID.getUniqueId());
			// The folder is out of the parent before the workflow is saved, so the workflow folder
			// is created while the group folder is absent there.
			Files.move(folder.toPath(), tmpFolder.toPath());

			Workflow workflow = new Workflow(name, folder.getParentFile());
			workflow.save();

			File newFolder = new File(workflow.getFolder(), folder.getName());
			Files.move(tmpFolder.toPath(), newFolder.toPath());
			workflow.addChild(new Group(newFolder, workflow));
			return workflow;
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
}
