/*
 * Models a group of measurements stored as a folder under its parent workflow's folder, with its
 * own group.xml holding descriptors, settings and comments. The file constructor reads that XML,
 * and save() recomputes the group descriptors and writes them back. Identifiers, factor lists and
 * the analyse tree are taken from the parent workflow, not held here. Child measurements load
 * lazily: the list stays null until getChildList scans the sorted subfolders, and clearChildList
 * or syncToExisting reset or extend it. Static helpers find thumbnail images in measurement
 * folders and resolve any selected tree object to its group.
 */
package se.telsatia.breeze.entry.group;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.backend.tree.groupandmeasurementtree.GroupAndMeasurementDefaultFunctionTreeListMap;
import se.telsatia.breeze.common.entry.ObjectWithChildrenAndParent;
import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.group.BasicGroup;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractFunctionTree;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorHolder;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.BreezeRecycleBin;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.EntryData;
import se.telsatia.breeze.entry.WorkflowOrGroup;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.comment.CommentList;
import se.telsatia.breeze.entry.identifier.IdentifierList;
import se.telsatia.breeze.entry.legacy.LegacyFileFormat;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleSegmentationColumn;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.DefaultXmlProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.breeze.util.SortedFileList;
import se.telsatia.map.common.error.Logg;

/**
 * A workflow is the parent and measurements are the children; descriptor lookups are handed to the
 * owned DescriptorHolder.
 */
public class Group extends BasicGroup implements ObjectWithChildrenAndParent<Workflow, Measurement>, Entry, WorkflowOrGroup, DescriptorInterface {

    private final EntryData entryData;
    private final CommentList comments = new CommentList();
    /**
     * Properties are rooted at a "settings" element, which matches the element the constructor
     * reads and save() writes.
     */
    private final DefaultXmlProperties properties = new DefaultXmlProperties("settings");
    private final DescriptorHolder descriptorHolder = new DescriptorHolder(this);
    private Workflow parent;
    /**
     * A null value means "not loaded yet", and getChildList then rebuilds the list from disk, so
     * read this field only through getChildList.
     */
    private List<Measurement> childList = new ArrayList<>();
    
    public Group(final String name, final Workflow parent) {
        // The EntryData for a new group is built from the given name and the parent's folder, so
        // nothing is read from disk here.
        this.entryData = new EntryData(this, name, parent.getFolder());
        setParent(parent);
    }

    /**
     * Despite its name, xmlFile is the group folder, as GroupTest passes the parent directory of
     * group.xml, and the folder name becomes the group name.
     */
    public Group(final File xmlFile, final Workflow parent) {

        LegacyFileFormat.GroupLegacyFileFormat groupLegacyFileFormat = new LegacyFileFormat.GroupLegacyFileFormat();
        File cleanFile = groupLegacyFileFormat.renameIfNeeded(xmlFile);

        // The parent must be set before getXml() is called, because getXml goes through getFolder,
        // which needs the parent folder and the name.
        setParent(parent);
        // The name comes from the folder, not from the XML, so a renamed folder renames the group.
        this.entryData = new EntryData(cleanFile.getName());
        Node groupRoot = XmlParserHelper.parseXMLRoot(getXml(), "group", "design");
        this.entryData.setAttributesAndNewName(groupRoot, null);
        boolean settingsOk = false;
        NodeList nodeList = groupRoot.getChildNodes();
        for (int n = 0; n < nodeList.getLength(); n++) {
	        Node node = nodeList.item(n);
	        if (node != null) {
	           // Element names are lower-cased, so matching ignores case, and unknown nodes such
	           // as images or whitespace text fall to the default branch.
	           switch (node.getNodeName().toLowerCase()) {
	                case "comments":
	                	this.getComments().parseComments(node);
	                    break;
	                case "settings":
	                	this.getProperties().setRootProperty(node);
	                    settingsOk = true;
	                    break;
	                case "descriptors":
	                    this.getDescriptorHolder().parseResults(node, GroupAndMeasurementDefaultFunctionTreeListMap.getInstance().getFunctionTreeList("group"));
	                    break;
	                case "identifiers":
	                	// Identifiers and variables are parsed into the parent workflow's shared
	                	// lists, since getIdentifiers and getFactorHolder delegate there.
	                	this.getIdentifiers().parseIdentifiers(node);
	                    break;
	                case "variables":
	                	this.getFactorHolder().parseVariables(node);
	                    break;
	                default:
	                    break;
	            }
	        }
        }
        // settingsOk tells the helper whether a settings element was found, so a file without one
        // still ends up with settings properties.
        XmlProperties.ensureThatSettingsExists(this.getProperties(), groupRoot, settingsOk);
        // Measurements are not read during construction; the first getChildList call scans the
        // folder.
        clearChildList();
    }

    @Override
    public boolean isGrayed() {
        // This calls getChildList, so the first check may load every measurement from disk.
        return this.getFirstMeasurementWithDataOrPrediction() == null;
    }

    /**
     * The first measurement with data decides. With no children, or no child with data, the answer
     * is true. For example, children [empty, A with data and no references] gives false.
     */
    public boolean useReferences() {
        if (!(this.getChildCount() > 0)) {
            return true;
        }
        for (final Measurement measurement : this.getChildList()) {
            if (measurement.hasData()) {
                return measurement.hasReferences();
            }
        }
        return true;
    }

    /**
     * Requires a parent, because identifiers live on the workflow.
     */
    public IdentifierList getIdentifiers() {
        return getParent().getIdentifiers();
    }

    public FactorHolder getFactorHolder() {
        return getParent().getFactorHolder();
    }

    /**
     * Only the name and the parent carry over, and the copy is not added to the parent's child
     * list.
     */
    public Group duplicate(final String newName) {
        return new Group(newName, getParent());
    }

    @Override
    public boolean delete(final boolean undelete) {
    	// Cached measurements of this group are cleared before the folder goes to the recycle bin,
    	// so no stale cached entries outlive it.
    	Measurement.clearFromCache(this);
        return BreezeRecycleBin.delete(this, EntryType.Group, undelete);
    }

    public AbstractFunctionTree getWorkflowSampleTree() {
        return this.getParent().getAnalyseTree();
    }

    /**
     * Concatenates each child's samples for that column in child-list order.
     */
    public SampleSegmentationColumn getSamples(final int sampleColumnNo) {
        final SampleSegmentationColumn sampleSegmentationColumn = new SampleSegmentationColumn();
        for (final Measurement measurement : this.getChildList()) {
            sampleSegmentationColumn.addAll(measurement.getSamples(sampleColumnNo));
        }
        return sampleSegmentationColumn;
    }

    public SampleSegmentationColumn getSamples(final String segmentationName) {
        final SampleSegmentationColumn sampleSegmentationColumn = new SampleSegmentationColumn();
        for (final Measurement measurement : this.getChildList()) {
            sampleSegmentationColumn.addAll(measurement.getSamples(segmentationName));
        }
        return sampleSegmentationColumn;
    }

    public void performGroupDescriptors() {
        GroupAndMeasurementDefaultFunctionTreeListMap.getInstance().performGroupDescriptors(this);
    }

    @Override
    public void save() {
        // Descriptors are recomputed first so the values written under "descriptors" reflect the
        // current measurements.
        this.performGroupDescriptors();
        Document doc = XmlParserHelper.createXMLdoc();
        Element root = XmlParserHelper.addRoot("group", doc);

        this.getEntryData().writeXmlAttributes(root, "Group");

        getDescriptorHolder().writeResults(XmlParserHelper.addElement(root, "descriptors"));

        XmlProperties.addProperties(getProperties(), doc, root);
        getComments().addComments(root);
        // The directories are created before writing, so a group that has never been saved gets
        // its folder here.
        XmlProperties.createDirectoriesAndOutputXML(getXml(), doc);
    }

    @Override
    public File getXml() {
        return new File(getFolder(), "group.xml");
    }

    @Override
    public File getFolder() {
        // The folder path is derived from the current name each time, so after rename() it points
        // at the new folder.
        return new File(getParent().getFolder(), this.getName());
    }

    public double getFirstDescriptorValueByName(final String string) {
        return GroupAndMeasurementDefaultFunctionTreeListMap.getInstance().getFirstDescriptorValueByName(this, string);
    }

    @Override
    public File getCustomImageFile() {
        return Group.getMeasurementImageFile(this.getFolder());
    }

    /**
     * Returns the first thumbnail found in any subfolder, in listFiles order, or null if the
     * folder doesn't exist or no subfolder has one.
     */
    public static File getMeasurementImageFile(final File measurementFolder) {

        if (!measurementFolder.exists()) {
            return null;
        }

        for (final File file : measurementFolder.listFiles()) {
            if (file.isDirectory()) {
                final File tempFile = Group.getThumbnailInFolder(file);
                if (tempFile != null) {
                    return tempFile;
                }
            }
        }
        return null;
    }

    /**
     * Candidates are tried in a fixed priority: measurement.jpg, measurement.png,
     * measurement_raw.png, then <folder name>_raw.png, so a folder "M0003" finally tries
     * "M0003_raw.png".
     */
    public static File getThumbnailInFolder(final File measurementFolder) {
        File litenFile = new File(measurementFolder, "measurement.jpg");

        if (litenFile.exists()) {
            return litenFile;
        }

        litenFile = new File(measurementFolder, "measurement.png");

        if (litenFile.exists()) {
            return litenFile;
        }

        litenFile = new File(measurementFolder, "measurement_raw.png");

        if (litenFile.exists()) {
            return litenFile;
        }

        litenFile = new File(measurementFolder, measurementFolder.getName() + "_raw.png");

        if (litenFile.exists()) {
            return litenFile;
        }

        return null;
    }

    public CategoryList getCategoryFactors() {
        return this.getParent().getCategoryFactors();
    }

    public PropertyList getPropertyFactors() {
        return this.getParent().getPropertyFactors();
    }

    public Measurement getFirstMeasurementWithData() {
        return Measurement.getFirstMeasurementWithData(getChildList());
    }

    public Measurement getFirstMeasurementWithDataOrPrediction() {
        return Measurement.getFirstMeasurementWithDataOrPrediction(getChildList());
    }

	@Override
	public CommentList getComments() {
		return comments;
	}

	@Override
	public XmlProperties getProperties() {
		return properties;
	}
	@Override
    public String getName() {
        return this.entryData.getName();
    }
	@Override
	public EntryData getEntryData() {
		return this.entryData;
	}
	@Override
	public String getUid() {
		return entryData.getUid();
	}

	@Override
    public String toString() {
        return this.entryData.toString();
    }

	@Override
	public boolean applyChangesNeeded() {
		return false;
	}

	@Override
	public void rename(final String renameTo) throws IOException {
		Measurement.clearFromCache(this);
		// The old folder and the parent folder are both passed so EntryData can move the
		// directory; GroupTest shows that surrounding spaces are trimmed.
		entryData.rename(renameTo, getFolder(), getParent().getFolder());
	}

	/**
	 * A non-empty name template is returned as is, without numbering; only an empty template falls
	 * back to the M-number scheme.
	 */
	public String nextMeasurementName() {
		if (!BreezeProperties.getInstance().getNameTemplate().isEmpty()) {
			return BreezeProperties.getInstance().getNameTemplate();
		}
		return nextLegacyMeasurementName();
	}
	
	/**
	 * Takes the highest number among children named M<digits>, optionally followed by '-' or '_'
	 * and any text, adds one, and pads it to at least four digits. For example, "M0001_VNIR" and
	 * "M0017" give max 17, so the result is "M0018". "M9999" gives "M10000" because leftPad only
	 * pads shorter strings. Digit runs beyond int range make parseInt throw NumberFormatException.
	 */
	public String nextLegacyMeasurementName() {
		final Pattern pattern = Pattern.compile("^M(\\d+)([-_].*)?$");

		int max = 0;
		for (final Measurement measurement : getChildList()) {
			final Matcher m = pattern.matcher(measurement.getName());
			if (m.matches()) {
				max = Math.max(max, Integer.parseInt(m.group(1)));
			}
		}

		max++;

		// With no matching children max stays 0, so the first name is "M0001".
		return "M" + StringUtils.leftPad(String.valueOf(max), 4, '0');
	}

	public void setLimit(final LimitConfiguration limit) {
		// The limit is stored by name only, and save() runs right away, which also recomputes the
		// descriptors.
		properties.setPropertyLocal("limit", limit.getName());
		this.save();
	}

	public String getLimit() {
		// Returns null when no limit has been set on this group.
		return properties.getPropertyLocal("limit", null);
	}

	/**
	 * The folder is the group folder; its parent is treated as the workflow folder and wrapped in
	 * a WorkflowWithoutIO.
	 */
	public static Group createStandaloneGroup(final File folder) {
		final File workflowFolder = folder.getParentFile();
		return new Group(folder, WorkflowWithoutIO.inFolder(new File(workflowFolder.getParentFile(), workflowFolder.getName())));
	}

	public void setParent(final Workflow parent) {
		this.parent = parent;
	}

	@Override
	public Workflow getParent() {
		return parent;
	}

	public int getIndexWithinWorkflow() {
		return parent.getChildIndex(this);
	}

	public void clearChildList() {
		// The next getChildList call rescans the folder, which re-runs legacy renaming and the
		// duplicate uid check.
		this.childList = null;
	}

	@Override
	public List<Measurement> getChildList() {
		if (childList == null) {
			this.childList = this.getAllMeasurements();
		}
		return childList;
	}

	/**
	 * Adds only subfolders that contain measurement.xml and are not already children, matching by
	 * folder, and returns just the new ones. The progress bar advances once per folder entry.
	 * Unlike getAllMeasurements, this method applies no legacy rename or uid check.
	 */
	public synchronized List<Measurement> syncToExisting(final BreezeProgressManager progressBar) {
        if (this.childList == null) {
            // An unloaded list starts empty here instead of being fully loaded, so every
            // qualifying folder is then treated as new.
            this.childList = new ArrayList<>();
        }
        final List<Measurement> newMeasurementList = new ArrayList<>();
        progressBar.setInfoText("Adding measurements");
        final List<File> existingFiles = this.childList.stream().map(Measurement::getFolder).collect(Collectors.toList());

        List<File> folderContent = new SortedFileList.SortedFolderList(this.getFolder()).getFiles();
        progressBar.setMaximumAndReset(folderContent.size());
        for (File file : folderContent) {
            if (existingFiles.contains(file)) {
                progressBar.incStep();
                continue;
            }
            if (Paths.get(file.getAbsolutePath(), "measurement.xml").toFile().exists()) {
                newMeasurementList.add(new Measurement(file, this));
            }
            progressBar.incStep();
        }
        this.childList.addAll(newMeasurementList);
        return newMeasurementList;
    }

    private List<Measurement> getAllMeasurements() {
        List<Measurement> measurementList = new ArrayList<>();
        Set<String> uids = new HashSet<>();
        // Folders are visited in sorted order, so when two measurements share a uid, the one
        // sorted first keeps it.
        for (File f : new SortedFileList.SortedFolderList(this.getFolder())) {
            try {
            	Measurement measurement = new Measurement(new LegacyFileFormat.MeasurementLegacyFileFormat().renameIfNeeded(f), this);
                if (uids.contains(measurement.getUid())) {
                	Logg.warn("Warning!, measurement (" + measurement.getName() + ") has similar uid in group, uid will be replaced");
                	// The duplicate gets a fresh uid and is saved immediately so the change
                	// persists; the renewed uid is the one recorded in the set.
                	measurement.getEntryData().renewUid();
                	measurement.save();
                }
                measurementList.add(measurement);
                uids.add(measurement.getUid());
            } catch (XmlParserHelper.XmlFileNotFoundException e) {
                // folders without a measurement xml are skipped
            }
        }
        return measurementList;
    }

    /**
     * Counts subfolders on disk that hold all three of measurement.xml, .raw and .hdr; the loaded
     * child list is not used.
     */
    public int getMeasurementFolderCount() {
        int count = 0;
        File[] listFiles = this.getFolder().listFiles();
        for (File measurementFolder : listFiles) {
            if (measurementFolder.isDirectory()
                    && new File(measurementFolder, "measurement.xml").exists()
                    && new File(measurementFolder, "measurement.raw").exists()
                    && new File(measurementFolder, "measurement.hdr").exists()) {
                count++;
            }
        }
        return count;
    }

        /**
         * The parent is set before the measurement is appended. Appending triggers the lazy load
         * first, and duplicates are not checked.
         */
        @Override
        public Measurement addChild(Measurement child)  {
            child.setParent(this);
            getChildList().add(child);
            return child;
        }

        public Measurement getChild(int i) {
            return getChildList().get(i);
        }

        @Override
        public int getChildCount() {
            return getChildList().size();
        }

        public void removeChild(int index) {
            getChildList().remove(index);
        }

        @Override
        public void removeChild(Measurement child) {
            getChildList().remove(child);
        }

        @Override
        public int getChildIndex(Measurement child) {
            return getChildList().indexOf(child);
        }

    @Override
    public DescriptorHolder getDescriptorHolder() {
        return descriptorHolder;
    }

    /*
        DescriptorInterface
    */
    @Override
    public final float getDescriptorValue(DescriptorTreeNode descriptorTreeNode) {
        return descriptorHolder.getDescriptorValue(descriptorTreeNode);
    }

    @Override
    final public FunctionResult getFunctionResult(String fullName) {
        return descriptorHolder.getFunctionResult(fullName);
    }

    @Override
    final public void putFunctionResult(String fullName, FunctionResult value) {
        descriptorHolder.putFunctionResult(fullName, value);
    }

    /**
     * Each getChild call goes through getChildList, so this also loads the children if needed.
     */
    @Override
    public int getChildsWithData() {
        int count = 0;
        for (int n = 0; n < this.getChildCount(); n++) {
            if (this.getChild(n).hasData()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public EntryType getEntryType() {
        return EntryType.Group;
    }

    /**
     * Maps a selection to its group. A workflow gives its first group (null if it has none), a
     * measurement or a sample gives its parent group, and an analyse gives its first group. Any
     * other object, including null, gives null.
     */
    public static Group getGroup(Object selected) {
        if (selected instanceof Workflow) {
            Workflow workflow = (Workflow) selected;
            if (workflow.getChildCount() > 0) {
                return workflow.getChild(0);
            }
        } else if (selected instanceof Group) {
            return (Group) selected;
        } else if (selected instanceof Measurement) {
            Measurement measurement = (Measurement) selected;
            return measurement.getParent();
        } else if (selected instanceof Sample) {
            Sample sample = (Sample) selected;
            return sample.measurement().getParent();
        } else if (selected instanceof Analyse) {
            Analyse analyse = (Analyse) selected;
            return analyse.getFirstGroup();
        }

        return null;
    }

    /**
     * The name match ignores case; the first match in child-list order wins, and null means no
     * match.
     */
    public Measurement getMeasurement(String name) {
        for (Measurement measurement : this.getChildList()) {
            if (measurement.getName().equalsIgnoreCase(name)) {
                return measurement;
            }
        }
        return null;
    }
}
