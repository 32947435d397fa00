/*
 * Builds and caches a classification analysis from a label text file, and exposes it as a
 * descriptor with a label output and a confidence output. When the file parameter is set, it
 * remembers the file's folder for the next dialog and calls getAnalyse. getAnalyse looks up or
 * creates an RtAnalyse keyed by a hash of the absolute path, and stores it in the hidden analyse
 * parameter. Each line of the file becomes one class of a single category factor. So the value at
 * index 0 is read as a class index and shown by name, and CatClass.render draws it. Null is
 * returned when no file exists, no analysis list is cached, or reading fails.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.filechooser.FileNameExtensionFilter;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyseList;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

@SuppressWarnings("serial")
public class SegmentationLabelDescriptor extends AbstractDescriptor implements CustomRenderingDescriptor
{
	private final WorkflowAnalyseParameter analyseParameter;
	private final FileParameter fileParameter;
	/**
	 * Static, so every instance of this descriptor in the JVM shares it; it stays null until a
	 * selected path exists.
	 */
	private static File lastFolder;

	public SegmentationLabelDescriptor(AbstractBreezeFunctionInfo info) {
		super(info);

		// Hidden holder for the resolved analysis, built over the cached analysis list, which may
		// itself be null.
		addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()));
		analyseParameter.setVisible(false);
		addParameter(fileParameter = new FileParameter("file", "File", "", "Label file") {
			@Override
			public void customizeDialog(jopensaveDialog dialog) {
				dialog.addChoosableFileFilter(new FileNameExtensionFilter("Label text file (*.txt; *.names)", "txt",
					"names"));
				// The folder is preset only when nothing is selected yet, so an existing selection
				// keeps its own directory.
				if (dialog.getSelectedFile() == null) {
					dialog.setCurrentDirectory(lastFolder);
				}
			}

			@Override
			public void setValueStr(String strvalue) {
				super.setValueStr(strvalue);
				File file = new File(strvalue);
				// A path that does not exist leaves lastFolder as it was.
				if (file.exists()) {
					lastFolder = file.getParentFile();
				}
				// Called for its side effect of creating and registering the analysis and updating
				// analyseParameter; the returned value is dropped.
				getAnalyse();
			}
		});
		addOutput("value");
		addOutput("confidence");
	}

	@Override
	public BasicAnalyse getAnalyse()
	{
		BasicAnalyse analyse = getOrCreateAnalyse(fileParameter.getFile(getWorkflow()));
		analyseParameter.setValue(analyse);
		return analyse;
	}

	public BasicAnalyse getOrCreateAnalyse(File file)
	{
		if (file != null && file.exists()) {
			RtAnalyseList analyseList = BreezeMasterCache.getRtAnalyseListOrNull();
			if (analyseList == null) {
				return null;
			}
			// The id depends only on the absolute path, so descriptors pointing at the same file
			// share one cached analysis, and edits to the file are not reread while that id is
			// still in the list.
			String analyseId = "Label_" + StringHelper.hashCode(file.getAbsolutePath());
			BasicAnalyse analyse = analyseList.byId(analyseId);
			if (analyse != null) {
				return analyse;
			}
			String fileName = FileHelper.getFileName(file);
			RtAnalyse rtAnalyse = new RtAnalyse(analyseId, "Label (" + fileName + ")", BasicAnalyse.ModelMethod.ClassificationLabel, getStudyId());

			// One model named "Label" with a single "Base" module.
			RtModelParameters model = new RtModelParameters();
			RtModelParameters.RtModel rtModel = new RtModelParameters.RtModel("Label");
			RtModelParameters.RtModuleSetup rtBase = new RtModelParameters.RtModuleSetup("Base");
			rtModel.getModules().add(rtBase);
			model.addModel(rtModel);
			rtAnalyse.setModelParameters(model);

			try {
				CategoryFactor typeFactor = new CategoryFactor("Type", "LabelType");
				// Files.readAllLines decodes as UTF-8. Each line, blank ones included, is
				// formatted and added as a class in file order.
				List<String> lines = Files.readAllLines(file.toPath());
				for (String line : lines) {
					typeFactor.addClass(StringHelper.formatLabel(line));
				}
				rtAnalyse.getCategoryFactors().add(typeFactor);
			} catch (IOException e) {
				// On a read failure nothing is added to the list, so the next call tries the file
				// again.
				Logg.error(e.getMessage(), e);
				return null;
			}
			analyseList.add(rtAnalyse);
			return rtAnalyse;
		}
		return null;
	}

	@Override
	public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type)
	{
		// Index 0 is the label output; every other index is labelled Confidence.
		if (index == 0) {
			return "Label";
		}
		return "Confidence";
	}

	@Override
	public String getStringValue(float value, int index, int digits) {
		Factor factor = getFactor(index);
		if (index == 0 && factor instanceof CategoryFactor) {
			CategoryFactor categoryFactor = (CategoryFactor) factor;
			// The float is truncated to a class index, for example 2.9 becomes class 2.
			CatClass catClass = categoryFactor.getClassByValueIdx((int) value);
			if (catClass != null) {
				return catClass.getName();
			}
		}
		// Confidence values, and labels with no matching class, fall back to the standard numeric
		// formatting.
		return super.getStringValue(value, index, digits);
	}

	@Override
	public boolean renderCellAt(int index) {
		return index == 0;
	}

	@Override
	public void renderCell(Sample sample, float value, Graphics g, int width, int height, int index) {
		if (index == 0) {
			// The cast relies on getFactor returning the analysis's category factor.
			CategoryFactor cf = (CategoryFactor) getFactor(index);
			if(cf != null)
				CatClass.render(g, cf.getClassByValueIdx((int) value), height);
		}
	}

	public static class Info extends AbstractDescriptorInfo
	{
		@Override
		public String getImageIcon()
		{
			return "label";
		}

		@Override
		public AbstractBreezeFunction createFunction()
		{
			return new SegmentationLabelDescriptor(this);
		}

		@Override
		public String toString()
		{
			return "LabelDescriptor";
		}

		@Override
		public String getDescription()
		{
			return "Segmentation label";
		}

		@Override
		public String getHelp() {
			return "segmentation-label";
		}
	}

	@Override
	public RenderData getStringValueAndOptionalBoxColor(String stringValue, FunctionResult result) {
		// Plain text with no box colour.
		return new RenderData(stringValue);
	}

	@Override
	public Factor getFactor(int index) {
		// Each call resolves the analysis again through getAnalyse, which also rewrites the
		// analyse parameter.
		BasicAnalyse analyse = getAnalyse();
		if(analyse != null)
			return analyse.getCategoryFactor();
		return null;
	}

}
