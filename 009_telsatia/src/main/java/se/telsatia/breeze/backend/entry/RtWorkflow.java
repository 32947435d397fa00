/*
 * Runtime workflow that is mostly built by parsing a workflow XML file, taking name, creator, ids,
 * settings, an evaluation tree and analyses from its root and child elements. All reading happens
 * in the File constructor; the other constructors only set header fields and keep the defaults.
 * Getters then serve these values through the BasicWorkflow API. delete removes the local file
 * when there is one and otherwise asks TcpManager to delete the workflow by uid.
 */
package se.telsatia.breeze.backend.entry;

import java.io.File;
import java.text.ParseException;
import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;

import se.telsatia.breeze.InitClass;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BasicMasterCache;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyseList;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluationTree;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflowList;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.EntryData;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.Logg;

/**
 *
 * the runtime workflow
 *
 */
public class RtWorkflow extends BasicWorkflow implements BasicMasterCache.MasterCacheInterface {
	private EvaluationTree tree;
	private final BasicWorkflowList studyList = new BasicWorkflowList();
	private final BasicAnalyseList<BasicAnalyse> analyseList = new BasicAnalyseList<>();
	private final BasicWorkflowList workflowList = new BasicWorkflowList();
	/**
	 * Default kept when the file has no settings/maxlines entry, and by the constructors that read
	 * no file.
	 */
	private int maxLines = 10000;
	private String uid = "";
	private String studyId = "";
	private String name = "";
	@Getter
	private String createdTime;
	@Getter
    private String createdBy;
	private String description = "";
	@Getter
	private String sourceVersion = "";
	@Getter @Setter
	private RtPredictionMode predictionMode = new RtPredictionMode(RtPredictionMode.PredictionMode.Rgb);

	@Setter
	private File xmlFile;

	/**
	 * These strings are read only through the is...Direction... methods below, which treat null
	 * and any value other than one opposite word as the default.
	 */
	@Setter
	protected String direction = "vertical";
	protected String horizontalDirection = "right";
	protected String verticalDirection = "up";

	public RtWorkflow() {
	};

	/**
	 * Leaves studyList and workflowList empty and xmlFile unset, unlike the File constructor.
	 */
	public RtWorkflow(String uid, String name, String description, String createdDate, String createdBy) {
		this.uid = uid;
		this.name = name;
		this.description = description;
		this.createdTime = createdDate;
		this.createdBy = createdBy;
	}

    /**
     * Workflow constructor
     *
     */
    public RtWorkflow(File workflowFile) {
        this.xmlFile = workflowFile;
        final Node rootNode = XmlParserHelper.parseXMLRoot(workflowFile, "breezeapi");
        name = XmlParserHelper.getAttribute(rootNode, "name");
        createdTime = XmlParserHelper.getAttribute(rootNode, "createddate");
        createdBy = XmlParserHelper.getAttribute(rootNode, "createdby");
        uid = XmlParserHelper.getAttribute(rootNode, "id");
        // The current version is also the fallback, so a file without a sourceversion attribute
        // counts as matching and logs no warning.
        final String currentVersion = InitClass.getBreezeVersion().format(true);
        sourceVersion = XmlParserHelper.getAttribute(rootNode, "sourceversion", currentVersion);
        if(!StringHelper.equals(sourceVersion, currentVersion))
            Logg.warn("Workflow source version is not the same as the current version. Source version: " + sourceVersion);

        // Element names are matched ignoring case and unknown elements are skipped; if an element
        // repeats, the later one overwrites the earlier values, including the tree.
        for (final Node node : XmlParserHelper.getNodeList(rootNode)) {
            if (node.getNodeName().equalsIgnoreCase("settings")) {
                for (final Node subNode : XmlParserHelper.getNodeList(node)) {
                    if (subNode.getNodeName().equalsIgnoreCase("maxlines")) {
                        maxLines = RtDataFormat.toNumberInt(subNode.getTextContent());
                    } else if (subNode.getNodeName().equalsIgnoreCase("studyId")) {
                        studyId = subNode.getTextContent();
                    } else if (subNode.getNodeName().equalsIgnoreCase("description")) {
                        description = subNode.getTextContent();
                    } else if (subNode.getNodeName().equalsIgnoreCase("predictionMode")) {
                        predictionMode = new RtPredictionMode(subNode);
                    } else if (subNode.getNodeName().equalsIgnoreCase("visualization")) {
                        direction = XmlParserHelper.getAttribute(subNode, "direction", "vertical");
                        horizontalDirection = XmlParserHelper.getAttribute(subNode, "horizontalDirection", "right");
                        verticalDirection = XmlParserHelper.getAttribute(subNode, "verticalDirection", "up");
                    }
                }
            } else if (node.getNodeName().equalsIgnoreCase("graph")) {
				// A new, empty zone map is made for each graph element and handed to the tree
				// constructor; this class keeps no reference to it.
				final HashMap zoneList = new HashMap<>();
				tree = new EvaluationTree(node, zoneList);
            } else if (node.getNodeName().equalsIgnoreCase("analyse")) {
                analyseList.add(new RtAnalyse(node));
			}
		}

		// The workflow lists itself as its only study and only workflow, so after file loading
		// each list holds one entry.
		studyList.add(this);
		workflowList.add(this);
	}

	@Override
	public File getXml() {
		return xmlFile;
	}

	public void setAnalyseTree(EvaluationTree tree) {
		this.tree = tree;
	}

	@Override
	public EvaluationTree getAnalyseTree() {
		return tree;
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

	@Override
	public BasicWorkflowList getStudyList() {
		return studyList;
	}

	@Override
	public BasicAnalyseList<BasicAnalyse> getAnalyseList() {
		return analyseList;
	}

    @Override
    public BasicAnalyseList<BasicAnalyse> getRtAnalyseList() {
        // Returns the same list as getAnalyseList, so both views see the same RtAnalyse entries.
        return analyseList;
    }

    @Override
	public BasicWorkflowList getWorkflowList() {
		return workflowList;
	}

	@Override
	public String getStudyId() {
		return studyId;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getUid() {
		return this.uid;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public boolean isGrayed() {
		return false;
	}

	@Override
	public File getFolder() {
		// Resolves to the workspace runtime path whichever file the workflow was read from.
		return WorkspaceManager.getInstance().getWorkspace().getRuntimePath();
	}

    public boolean isDirectionVertical() {
        // Only the exact, case-sensitive string "horizontal" makes this false; null, "vertical"
        // and "Horizontal" all count as vertical.
        return direction == null || !direction.equals("horizontal");
    }

    public boolean isHorizontalDirectionRight() {
        return horizontalDirection == null || !horizontalDirection.equals("left");
    }

    public boolean isVerticalDirectionUp() {
        return verticalDirection == null || !verticalDirection.equals("down");
    }

    /**
     * Under Created both dates are parsed with EntryData.format; equal dates, an unparsable date
     * or any other sort type fall through to a case-insensitive name comparison.
     */
    public int compareTo(ListHelper.SortType sortType, RtWorkflow other) {
        try {
            if (sortType.equals(ListHelper.SortType.Created)) {
                final int cmp = EntryData.format.parse(getCreatedTime())
                        .compareTo(EntryData.format.parse(other.getCreatedTime()));
                if (cmp != 0) {
                    return cmp;
                }
            }
        } catch (final ParseException e) {
            // unparsable dates fall back to comparing by name
        }
        return name.compareToIgnoreCase(other.getName());
    }

    @Override
    public boolean delete(boolean deleteHdd) {
        if (this.xmlFile != null && this.xmlFile.exists()) {
            // A workflow whose file exists locally is removed by deleting that file, and no TCP
            // request is made.
            return this.xmlFile.delete();
        }
        // Without a local file the result is whether the TcpManager deletion by uid reports
        // success.
        return TcpManager.getInstance().deleteWorkflow(uid).hasSucceded();
    }

    @Override
    public EntryData getEntryData() {
        // Returns null, so callers cannot get entry data from a runtime workflow.
        return null;
    }
}
