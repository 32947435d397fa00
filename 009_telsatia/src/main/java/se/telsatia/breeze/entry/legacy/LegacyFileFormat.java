/*
 * Converts a legacy folder, whose XML file is named after the folder, into a layout with a fixed
 * type file name such as workflow.xml. renameIfNeeded first renames the folder to the XML root's
 * name attribute, then renames the XML file, then renames any type-specific extra files inside the
 * renamed folder. Subclasses supply the fixed name, the accepted root element names and which
 * extra files move.
 */
package se.telsatia.breeze.entry.legacy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.util.RetryOnIOException;

public abstract class LegacyFileFormat {
	protected abstract String getTypeFilename();
	protected abstract String[] getValidXmlRootNodeNames();

	public File renameIfNeeded(File folder) {
		// The conversion runs only when the fixed-name file is absent and the folder-named XML
		// exists. For example, folder abc holding abc.xml with name Test becomes a folder named
		// from Test, containing workflow.xml. Otherwise the original folder is returned.
		if(!new File(folder, getTypeFilename() + ".xml").exists()) {
			File xml = new File(folder, folder.getName() + ".xml");
			if(xml.exists()) {
				try {
					// The folder moves first, so the later steps look inside the new folder while
					// still using the old folder name as the file prefix.
					File newFolderName = renameFolder(folder, xml);
					renameXml(folder, newFolderName);
					renameAdditionalFiles(folder, newFolderName);

					return newFolderName;
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}

		// Fallback
		return folder;
	}

	protected void renameXml(File folder, File newFolderName) throws IOException {
		File source = new File(newFolderName, folder.getName() + ".xml");
		File destination = new File(newFolderName, getTypeFilename() + ".xml");

		Files.move(source.toPath(), destination.toPath());
	}

	private File renameFolder(File folder, File xml) throws IOException {
		Node rootNode = XmlParserHelper.parseXMLRoot(xml, getValidXmlRootNodeNames());

		Node name = rootNode.getAttributes().getNamedItem("name");
		// Without a name attribute, the XML file's name from FileHelper is used instead.
		String groupName = name != null ? name.getNodeValue() : FileHelper.getFileName(xml);

		// If the folder already has that name, nothing moves and the same File is returned.
		if(folder.getName().equals(groupName)) {
			return folder;
		}

		File newFolderName = findNewFolderName(folder, groupName);
		// The move goes through RetryOnIOException with one second and 100 milliseconds as
		// arguments, and the last error is rethrown.
		new RetryOnIOException(() -> Files.move(folder.toPath(), newFolderName.toPath())).tryAndThrowLast(new Time.Seconds(1.0), new Time.MilliSeconds(100L));

		return newFolderName;
	}

	private File findNewFolderName(File folder, String groupName) {
		groupName = FileHelper.createValidFolderName(groupName);
		File newFolderName = new File(folder.getParentFile(), groupName);
		int i = 1;
		// Suffixes count up from 1 until a free name is found: if Test and Test_1 exist, Test_2 is
		// used.
		while(newFolderName.exists()) {
			newFolderName = new File(folder.getParentFile(), groupName + "_" + i);
			i++;
		}
		return newFolderName;
	}

	protected boolean renameFile(File folder, String oldFilename, String newFilename) {
		File file = new File(folder, oldFilename);

		// A missing source file is not an error; the method returns false and leaves the folder
		// alone.
		if(file.exists()) {
			try {
				Files.move(file.toPath(), new File(folder, newFilename).toPath());
				return true;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			return false;
		}
	}

	protected void renameAdditionalFiles(File folder, File newFolder) {
		renameAdditionalFiles(folder, newFolder, folder.getName());
	}

	protected abstract void renameAdditionalFiles(File folder, File newFolder, String oldFilePrefix);

	public static class WorkflowLegacyFileFormat extends LegacyFileFormat {
		@Override
		protected String getTypeFilename() {
			return "workflow";
		}

		@Override
		protected String[] getValidXmlRootNodeNames() {
			return new String[] {"workflow"};
		}

		@Override
		protected void renameAdditionalFiles(File folder, File newFolder, String oldFilePrefix) {
			// Do nothing
		}
	}

	public static class GroupLegacyFileFormat extends LegacyFileFormat {
		@Override
		protected String getTypeFilename() {
			return "group";
		}

		@Override
		protected String[] getValidXmlRootNodeNames() {
			return new String[] {"group", "design"};
		}

		@Override
		protected void renameAdditionalFiles(File folder, File newFolder, String oldFilePrefix) {
			// Do nothing
		}
	}

	public static class AnalyseLegacyFileFormat extends LegacyFileFormat {
		@Override
		protected String getTypeFilename() {
			return "model";
		}

		@Override
		protected String[] getValidXmlRootNodeNames() {
			return new String[] {"model", "workflow"};
		}

		@Override
		protected void renameAdditionalFiles(File folder, File newFolder,  String oldFilePrefix) {
			// Only the .map file moves, from the old folder name to model.map.
			renameFile(newFolder, folder.getName() + ".map", getTypeFilename() + ".map");
		}
	}

	public static class MeasurementLegacyFileFormat extends LegacyFileFormat {
		private final String[] filenamePatterns = new String[] {
				"%s.xml",
				"%s.raw", "%s.hdr",
				"%s_raw.png",
				"darkref_%s.raw", "darkref_%s.hdr",
				"whiteref_%s.raw", "whiteref_%s.hdr",
				"%s_prediction.raw", "%s_prediction.hdr",
		};

		@Override
		protected String getTypeFilename() {
			return "measurement";
		}

		@Override
		protected String[] getValidXmlRootNodeNames() {
			return new String[] {"measurement", "sample"};
		}

		/**
		 * Renames files within one folder, treating the given prefix as the old prefix. For
		 * example, x.raw becomes measurement.raw and darkref_x.hdr becomes
		 * darkref_measurement.hdr.
		 */
		public void renameAdditionalFiles(File folder, String newFilePrefix) {
			renameAdditionalFiles(folder, folder, newFilePrefix);
		}

		@Override
		protected void renameAdditionalFiles(File folder, File newFolder,  String oldFilePrefix) {
			for(String filenamePattern : filenamePatterns) {
				renameFile(newFolder, String.format(filenamePattern, oldFilePrefix), String.format(filenamePattern, getTypeFilename()));
			}
		}
	}
}
