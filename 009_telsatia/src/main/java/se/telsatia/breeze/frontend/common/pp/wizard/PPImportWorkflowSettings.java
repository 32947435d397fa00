/*
 * Imports a workflow's analysis tree from an XML file into the current workflow. It can also,
 * optionally, import the identifiers and variables. The wizard collects a file and a checkbox,
 * then runs perform in a progress dialog. perform replaces the function tree with the file's
 * descriptors and graph, copies matching setting values and saves the workflow. Setting values are
 * copied leaf by leaf. Each leaf in the destination settings tree is looked up by element name
 * anywhere in the source settings.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.util.HashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluationTree;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeListMap;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;

public class PPImportWorkflowSettings extends AbstractWizardPanel.AbstractImportWizard {

	private final FileChooserPanel fileSelectionPanel;
	private final Workflow workflow;
	/**
	 * Static, so the folder of the last chosen file is shared by every instance of this wizard.
	 */
	private static File lastDirectory;

	public static class Info extends PPInfo.PPImportInfo {

		@Override
		public String getDescription() {
			return "Workflow Analyse Tree";
		}

		@Override
		public String getName() {
			return "Analyse Tree";
		}

		@Override
		public BreezeMainPanel createWizard(EntryMainPanel mainpanel, String namefilter, Object creatorCache) {
			return new PPImportWorkflowSettings(mainpanel, namefilter, creatorCache);
		}
	}

	private final BreezeCheckBox copyVariablesCheckBox = new BreezeCheckBox("Include identifiers, categories and properties", false);
	public PPImportWorkflowSettings(EntryMainPanel mainpanel, String namefilter, Object creatorCache) {
		super(mainpanel, mainpanel.getPageType(), namefilter, null);
		workflow = Workflow.getWorkflow(creatorCache);

		fileSelectionPanel = new FileChooserPanel(this, "Select worklfow xml file and press Finish.", false);
		fileSelectionPanel.addExtension(new String[] { "xml" }, "Breeze workflow xml file");
		fileSelectionPanel.addAllSupported();
		fileSelectionPanel.setCurrentDirectory(getCurrentDirectory());
		viewClassList.add(new ViewClass("Select file(s)", "Select file(s) for external data import", fileSelectionPanel));

		PPDescriptionPanel pPSetting = new PPDescriptionPanel(
				"Settings for import workflow Analyse Tree. Press Finish to complete import");
		viewClassList.add(new ViewClass("Settings", "Setting for file import", pPSetting));
		pPSetting.addOption(copyVariablesCheckBox);
		setLists(viewClassList);
	}
	
	/**
	 * Starts from the folder of the last import, or from the workspace import path before any
	 * import.
	 */
	private File getCurrentDirectory() {
		if (lastDirectory != null) {
			return lastDirectory;
		}
		return WorkspaceManager.getInstance().getWorkspace().getImportPath();
	}

	public FileChooserPanel getFileSelectionPanel() {
		return fileSelectionPanel;
	}

	@Override
	public Object getInData(BreezeProgressManager progressManager, UpdateVisualizationJob uvj, String name) {
		// Returns null because this wizard imports straight into the workflow.
		return null;
	}


	
	@Override
	protected void finishWizard() {
		final File file = fileSelectionPanel.getSelectedFile();
		// Kept before the import runs, so the folder is remembered even if the import fails.
		lastDirectory = file.getParentFile();
		
		BreezeProgressDialog.startProgressWithCancel(getFrame(), new AbstractWizardPanel.WizardProgressAction(this) {



			@Override
			public void runAction() throws Exception {
				setInfoText("Importing...");
				perform(workflow, file, copyVariablesCheckBox.isSelected());
				// Runs after perform has saved, so every measurement is marked as needing the new
				// tree applied.
				workflow.setApplyChangesNeededOnAllMeasurements(getProgressManager());
			}
		}, "Importing workflow Analyse Tree");	
	}

	public static void perform(Workflow workflow, File xml, boolean addVairables) {
		// A root element other than the two names given ends the import here, before the tree is
		// cleared. The invalid-file test relies on this.
		Node root = XmlParserHelper.parseXMLRoot(xml, "workflow", "breezeapi");
		FunctionTreeListMap contextHolder = workflow.getContextHolder();
		// The analysis tree is cleared once the file has parsed, so the file's descriptors and
		// graph replace the old tree rather than add to it.
		contextHolder.clear();

		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);

			// Lowercased so the element names match whatever their case. Text and other
			// non-element children get "#"-prefixed names and match no branch.
			String name = node.getNodeName().toLowerCase();
			if (name.equals("settings")) {
				syncSettings(workflow.getProperties().getRootProperty(), node);
			} else if (name.equals("comments")) {
				// comments are not imported
			} else if (name.equals("identifiers") && addVairables) {
				// Identifiers and variables are read only when the caller asks for them. Otherwise
				// the workflow keeps its own.
				workflow.getIdentifiers().parseIdentifiers(node);
			} else if (name.equals("variables") && addVairables) {
				workflow.getFactorHolder().parseVariables(node);
			} else if (name.equals("descriptors")) {
				contextHolder.parse(node);
			} else if (name.equals("graph")) {
				// A fresh map for each graph element, so functions are not shared between two
				// graph trees.
				HashMap<String, AbstractBreezeFunction> creatorMap = new HashMap<>();
				contextHolder.addWorkflowTree(new EvaluationTree(node, creatorMap));
			}
		}
		workflow.save();
	}

	/**
	 * Walks the destination tree depth first. At each element with no element children, it copies
	 * the text of the first same-named element found in the source. It also copies any attribute
	 * that both elements have. For example, destination <maxlines>100</maxlines> with source
	 * <measure><maxlines>200</maxlines></measure> becomes 200. Attributes found only in the source
	 * are not added. Two destination leaves with the same name both take the first source match.
	 */
	private static void syncSettings(Node destinationSettings, Node sourceSettings) {
		if (destinationSettings.getNodeType() != Node.ELEMENT_NODE) {
			return;
		}

		boolean copyValue = isValueItem(destinationSettings);
		if (copyValue) {
			Node node = getNode(sourceSettings, destinationSettings.getNodeName());
			if (node != null) {
				// Replaces the leaf's whole content with the source text.
				destinationSettings.setTextContent(node.getTextContent());
				NamedNodeMap attributes = destinationSettings.getAttributes();
				if (attributes != null) {
					for (int i = 0; i < attributes.getLength(); i++) {
						Node item = attributes.item(i);
						String attrib = getAttribute(node, item.getNodeName());
						if (attrib != null) {
							XmlParserHelper.setAttribute(destinationSettings, item.getNodeName(), attrib);
						}
					}
				}
			}

		}

		// Also runs for leaves. Their text children return at the node-type check.
		NodeList nodes = destinationSettings.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node subNode = nodes.item(i);
			syncSettings(subNode, sourceSettings);
		}

	}

	/**
	 * Returns the value of the first attribute with that exact name. Returns null when there is
	 * none, or when the node has no attributes.
	 */
	private static String getAttribute(Node node, String attributName) {
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				Node item = attributes.item(i);
				if (item.getNodeName().equals(attributName)) {
					return item.getTextContent();
				}
			}
		}
		return null;
	}

	/**
	 * True for any node with no element children, including an empty element, so such nodes are
	 * treated as holding one value.
	 */
	private static boolean isValueItem(Node destinationSettings) {
		NodeList valueNodes = destinationSettings.getChildNodes();

		for (int j = 0; j < valueNodes.getLength(); j++) {
			Node valueNode = valueNodes.item(j);
			if (valueNode.getNodeType() == Node.ELEMENT_NODE) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Pre-order search that checks the node itself before its children and returns the first
	 * match. Returns null if nothing has the name.
	 */
	private static Node getNode(Node node, String elementName) {
		if (node.getNodeName().equals(elementName)) {
			return node;
		}

		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node singelNode = nodes.item(i);
			Node getNode = getNode(singelNode, elementName);
			if (getNode != null) {
				return getNode;
			}
		}
		return null;
	}

}
