/*
 * Checks that FunctionResult writes the float given to its constructor as the text of the first
 * child it adds to an XML element.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.DepthDescriptor;

public class FunctionResultTest {

    @Test
    public void valueGivenToTheConstructorIsWritten() throws Exception {
        // The node comes from a DepthDescriptor and is cast to DescriptorTreeNode.
        DescriptorTreeNode node = (DescriptorTreeNode) new DepthDescriptor(new DepthDescriptor.Info()).createNode();
        Element values = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("values");
        new FunctionResult(node, 2.5f).writeXmlNode(values);
        // The text must be exactly "2.5".
        assertThat(values.getFirstChild().getTextContent(), is("2.5"));
    }
}
