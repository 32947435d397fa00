/*
 * Tests perform by building a source workflow, saving it, and importing its XML into a new
 * workflow. The source workflow, held in a variable named error, has a two-level analysis tree,
 * one property, one category, one identifier and some settings. The tests then compare the two
 * trees node by node and the "measure" settings by name, ignoring case. They also check that the
 * identifier and factors were carried over. A second test imports from a runtime export file
 * instead of the workflow XML. A third checks that a file with the wrong root throws and leaves
 * the existing tree in place.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Node;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.common.realtime.segmentation.model.ModelSegmentation;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;

public class PPImportWorkflowSettingsTest {

	@Test
	public void importWorkflowSettings() throws IOException {

		File tempFolder = java.nio.file.Files.createTempDirectory("importTest").toFile();

		// The tree is root, then a segmentation function, then one descriptor, so
		// assertAnalyseTree checks two levels.
		Workflow error = new Workflow("source", tempFolder);
		FunctionTreeNode analyseTreeRoot = error.getRoot();
		FunctionTreeNode function = FunctionHelper.createNew(new ModelSegmentation.Info());
		analyseTreeRoot.addChild(function);
		function.addChild(FunctionHelper.createNew(new PlsPredClassificationDescriptor.Info()));

		PropertyFactor property = addTestProperty(error, "property");
		CategoryFactor category = addTestCategory(error);
		Identifier identifier = addTestIdentifier(error);

		// These settings differ from the new workflow's own, so the comparison below shows that
		// the values were copied.
		error.getProperties().setPropertyLocal("measure/maxlines", "200");
		error.getProperties().setPropertyLocal("measure/maxSaturatedBand", "10");
		error.getProperties().setPropertyLocal("visualisation/colorScale", "Winter");
		error.setReferenceConvertTo(RtFramePredictor.ReferenceConvertTo.Reflectance);

		error.save();

		// Read from the source after saving, as the reference the target's values must match.
		List<Node> originalList = XmlParserHelper
				.getNodeList(error.getProperties().getPropertyNodeLocal("measure"));

		Workflow destination = new Workflow("target", tempFolder);
		// true is passed so identifiers and variables are imported, as the final assertions
		// require.
		PPImportWorkflowSettings.perform(destination, error.getXml(), true);
		assertAnalyseTree(error.getRoot(), destination.getRoot());

		List<Node> destinationList = XmlParserHelper
				.getNodeList(destination.getProperties().getPropertyNodeLocal("measure"));

		for (Node node : originalList) {
			Node node2 = getNode(destinationList, node.getNodeName());
			if (node2 == null) {
				Assert.fail("Target node missing " + node.getNodeName());
			}
			// The node name is the failure message. Text is lowercased on both sides, so values
			// that differ only in case still pass.
			MatcherAssert.assertThat(node2.getNodeName(), node2.getTextContent().toLowerCase(),
					Matchers.is(node.getTextContent().toLowerCase()));
		}

		// Each item is looked up by name, because the target's objects are newly parsed from XML.
		Assert.assertNotNull(destination.getIdentifiers().getIdentifier(identifier.getName()));
		Assert.assertNotNull(destination.getFactorHolder().getFactorByName(property.getName()));
		Assert.assertNotNull(destination.getFactorHolder().getFactorByName(category.getName()));
	}

	@Test
	public void importRuntimeWorkflowSettings() throws IOException {

		File tempFolder = Files.createTempDirectory("importTest").toFile();

		Workflow error = new Workflow("source", tempFolder);
		FunctionTreeNode analyseTreeRoot = error.getRoot();
		FunctionTreeNode function = FunctionHelper.createNew(new ModelSegmentation.Info());
		analyseTreeRoot.addChild(function);
		function.addChild(FunctionHelper.createNew(new PlsPredClassificationDescriptor.Info()));

		PropertyFactor property = addTestProperty(error, "property");
		CategoryFactor category = addTestCategory(error);
		Identifier identifier = addTestIdentifier(error);

		error.getProperties().setPropertyLocal("measure/parallelMeasurementSegmentation", "false");
		error.getProperties().setPropertyLocal("measure/maxlines", "200");
		error.getProperties().setPropertyLocal("visualisation/colorScale", "Winter");
		error.setReferenceConvertTo(RtFramePredictor.ReferenceConvertTo.Reflectance);

		error.save();
		// The export writes here and this file is fed to perform below, so the import must accept
		// the runtime export's format.
		File breezeRuntimeFile = new File(tempFolder, "runtime.xml");

		PPExportBreezeRuntime.export(BreezeProgressImpl.createEmpty(),
				error, "runtime", error.getDescription(), breezeRuntimeFile, -1,
				PPExportBreezeRuntime.ObjectProcessing.Sequential, false);

		List<Node> originalList = XmlParserHelper
				.getNodeList(error.getProperties().getPropertyNodeLocal("measure"));

		Workflow destination = new Workflow("target", tempFolder);
		PPImportWorkflowSettings.perform(destination, breezeRuntimeFile, true);
		assertAnalyseTree(error.getRoot(), destination.getRoot());

		List<Node> destinationList = XmlParserHelper
				.getNodeList(destination.getProperties().getPropertyNodeLocal("measure"));

		for (Node node : originalList) {
			Node node2 = getNode(destinationList, node.getNodeName());
			if (node2 == null) {
				Assert.fail("Target node missing " + node.getNodeName());
			}
			MatcherAssert.assertThat(node2.getNodeName(), node2.getTextContent().toLowerCase(),
					Matchers.is(node.getTextContent().toLowerCase()));
		}

		Assert.assertNotNull(destination.getIdentifiers().getIdentifier(identifier.getName()));
		Assert.assertNotNull(destination.getFactorHolder().getFactorByName(property.getName()));
		Assert.assertNotNull(destination.getFactorHolder().getFactorByName(category.getName()));
	}

	@Test
	public void invalidFileKeepsAnalyseTree() throws IOException {
		File tempFolder = Files.createTempDirectory("importTest").toFile();
		Workflow destination = new Workflow("target", tempFolder);
		destination.getRoot().addChild(FunctionHelper.createNew(new ModelSegmentation.Info()));
		File notWorkflow = new File(tempFolder, "other.xml");
		// A well-formed document whose root element is neither accepted name.
		Files.writeString(notWorkflow.toPath(), "<other/>");

		Assert.assertThrows(XmlParserHelper.XmlInvalidRootNodeException.class,
				() -> PPImportWorkflowSettings.perform(destination, notWorkflow, true));
		// The child added before the import is still there, which shows the tree was not cleared
		// when parsing failed.
		MatcherAssert.assertThat(destination.getRoot().getChildCount(), Matchers.is(1));
	}

	/**
	 * Linear search returning the first node with that name, or null.
	 */
	private Node getNode(List<Node> list, String nodeName) {
		for (Node node : list) {
			if (node.getNodeName().equals(nodeName)) {
				return node;
			}
		}
		return null;
	}

	private static Identifier addTestIdentifier(Workflow workflow) {
		// Builds a name from "Name" that differs from every identifier already in the workflow.
		Identifier i = new Identifier(
				EntryMainHelper.getUniqueName("Name", workflow.getIdentifiers().getList()));
		workflow.getIdentifiers().add(i);
		return i;
	}

	private static CategoryFactor addTestCategory(Workflow workflow) {
		// Two classes, so the category is not empty when written and read back.
		CategoryFactor cf = new CategoryFactor("Category");
		cf.addClass("A");
		cf.addClass("B");
		workflow.getCategoryFactors().add(cf);
		return cf;
	}

	private static PropertyFactor addTestProperty(Workflow workflow, String name) {
		PropertyFactor property = new PropertyFactor(name);
		workflow.getPropertyFactors().add(property);
		workflow.getPropertyFactors().add(property);
		return property;
	}

	/**
	 * Recurses through both trees together, matching children by index. Child counts are compared
	 * before the loop, so getChild(i) on the destination stays in range.
	 */
	private static void assertAnalyseTree(FunctionTreeNode source, FunctionTreeNode destination) {
		MatcherAssert.assertThat(destination.getFunction().getName(), Matchers.is(source.getFunction().getName()));
		MatcherAssert.assertThat(destination.getChildCount(), Matchers.is(source.getChildCount()));
		for (int i = 0; i < source.getChildCount(); i++) {
			FunctionTreeNode sourceChild = source.getChild(i);
			FunctionTreeNode destinationChild = destination.getChild(i);
			assertAnalyseTree(sourceChild, destinationChild);
		}
	}
}
