package se.telsatia.breeze.entry.analyse.model;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.map.common.error.Logg;

/**
 * Class for parsing and saving the segmentation settings of a model's variables element.
 */
public class ModelVariableSettings {

    /**
     * Parse the segmentation identifier from a variables element. If there is not exactly one segmentation element,
     * a default segmentation identifier is returned.
     * If a workflow is provided, the level is compared against the first segmentation node referenced from the samples element.
     * If no workflow is provided, the level will not be compared.
     * In case of an inconsistent level, a segmentation identifier with the level from the workflow is returned and the hash id is
     * copied from the variables element.
     */
    public static SegmentationIdentifier parseSegmentationIdentifier(Node variablesElem, Workflow workflow) {

        // Only a single segmentation element is trusted; zero or several fall through to the
        // default identifier.
        List<Node> elements = XmlParserHelper.getNodeList(variablesElem, "segmentation", null);
        if (elements.size() == 1) {
            SegmentationIdentifier segIdFromModel = new SegmentationIdentifier(elements.get(0));
            if (workflow != null) {
                SegmentationNode segNode = getFirstSegmentationNode(variablesElem, workflow);
                if (segNode != null) {
                    int segmentationLevelFromWf = SegmentationNode.getSegmentationLevel(segNode);
                    // On mismatch the workflow level wins, but the hash id is kept from the model
                    // so it still refers to the same segmentation.
                    if (segIdFromModel.Level != segmentationLevelFromWf) {
                        Logg.warn("Segmentation level mismatch: " + segIdFromModel.Level + " != " + segmentationLevelFromWf);
                        return new SegmentationIdentifier(segmentationLevelFromWf, segIdFromModel.HashId);
                    }
                }
            }
            return segIdFromModel;
        }
        return new SegmentationIdentifier(); // No single segmentation element
    }

    /**
     * Returns the first list entry under samples whose non-empty seg attribute resolves to a
     * SegmentationNode; entries that resolve to other node types are skipped. Null when nothing
     * matches.
     */
    private static SegmentationNode getFirstSegmentationNode(Node variablesElem, Workflow workflow) {

        if (workflow == null)
            return null;

        Node samplesNode = XmlParserHelper.getNode(variablesElem, "samples");
        List<Node> listElements = XmlParserHelper.getNodeList(samplesNode);
        for (Node listElem : listElements) {
            String nodeUid = XmlParserHelper.getAttribute(listElem, "seg", "");
            // An empty seg attribute means no segmentation reference, so it is not looked up in
            // the tree.
            if (nodeUid.length() > 0) {
                var node = workflow.getAnalyseTree().getNodeByUid(nodeUid);
                if (node instanceof SegmentationNode) {
                    return (SegmentationNode) node;
                }
            }
        }
        return null;
    }

    public static void saveSegmentationIdentifier(Element variablesElem, int level, String hashId) {
        Element elem = XmlParserHelper.addElement(variablesElem,"segmentation");
        elem.setAttribute("level",String.valueOf(level));
        // The uid attribute is written only for a non-null hash id; level is always written.
        if (hashId != null) {
            elem.setAttribute("uid",String.valueOf(hashId));
        }
    }
}
