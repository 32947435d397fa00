/*
 * Reads and rewrites a workflow's "runtime/predictionMode" property node. updatePredictionNode
 * removes every attribute, writes the mode name as the node text, then has the given setup, or a
 * default setup for Normal, ObjectToPixelsPipeline or Rgb, write its attributes onto the element.
 * The workflow overload then saves the workflow.
 */
package se.telsatia.breeze.entry.application;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import se.telsatia.breeze.backend.entry.RtPredictionMode;
import se.telsatia.breeze.entry.workflow.Workflow;

public class RuntimePredictionMode extends RtPredictionMode {
    public RuntimePredictionMode(Workflow workflow) {
        super(workflow.getProperties().getPropertyNodeLocal("runtime/predictionMode"));
    }
    public RuntimePredictionMode(Node node) {
        super(node);
    }

    public static void updatePredictionNode(Workflow workflow, PredictionMode mode, PredictionModeSetup setup) {
        updatePredictionNode(workflow.getProperties().getPropertyNodeLocal("runtime/predictionMode"), mode, setup);
        workflow.save();
    }

    public static void updatePredictionNode(Node node, PredictionMode mode, PredictionModeSetup setup) {
        // The node must be an Element; any other node type fails at this cast.
        Element e = (Element)node;
        NamedNodeMap attributes = e.getAttributes();
        // The attribute map is live and shifts after each removal, so item(0) is removed until
        // none remain; walking it by index would skip entries.
        while (attributes.getLength() > 0) {
            attributes.removeNamedItem(attributes.item(0).getNodeName());
        }
        node.setTextContent(mode.toString());
        if (setup != null) {
            setup.save(e);
        } else if (mode.equals(PredictionMode.Normal)) {
            new NormalModeSetup().save(e);
        } else if (mode.equals(PredictionMode.ObjectToPixelsPipeline)) {
            new PixelToObjectModeSetup().save(e);
        } else if (mode.equals(PredictionMode.Rgb)) {
            new RgbModeSetup().save(e);
        }
    }
}
