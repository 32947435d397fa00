/*
 * Classifies a sample's spectral profile against a library of reference spectra (end members)
 * loaded from raw files, and produces two outputs: a type (category) and a depth (property). The
 * library choice is resolved to a list of raw files, and the hash of their paths gives an analyse
 * id, so one cached analyse per file set is reused from the master cache. A new analyse gets an
 * RtModel with a Base module holding the end-member count and one module per end member carrying
 * wavelengths, the first-frame spectrum and header-derived feature parameters, plus a category
 * class per end member. init must run before perform, because perform reads the module holder and
 * factor index that init stores.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileNameExtensionFilter;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse.ModelMethod;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyseList;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor.ThumbType;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor.ThumbnailQuantificationDescriptor;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtModel;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtModuleSetup;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtParameterScalar;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtParameterString;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtParameterVector;
import se.telsatia.breeze.common.realtime.RtModuleHolder;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor.SmoothParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.raw.RtHdrParser;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class UsgsDescriptor extends AbstractDescriptor implements ThumbnailQuantificationDescriptor, CustomRenderingDescriptor
{
	/**
	 * Hidden from the user; getAnalyse overwrites its value with the analyse resolved from the
	 * library file on every call.
	 */
	private final WorkflowAnalyseParameter analyseParameter;
	private final FileParameter fileParameter;
	/**
	 * Stays null until init runs; perform dereferences it.
	 */
	private RtModuleHolder holder;
	private final SmoothParameter smoothParameter;
	/**
	 * Row of the holder's result matrix that perform returns for this node's output; set in init.
	 */
	private int index;

	/**
	 * Registration info for the function tree; createFunction builds a new descriptor bound to
	 * this info.
	 */
	public static class Info extends AbstractDescriptorInfo
	{
		@Override
		public AbstractBreezeFunction createFunction()
		{
			return new UsgsDescriptor(this);
		}

		@Override
		public String toString()
		{
			return "UsgsDescriptor";
		}

		@Override
		public String getDescription()
		{
			return "Usgs library classification (beta)";
		}

		@Override
		public String getHelp()
		{
			return "usgs-prism-mica";
		}

		@Override
		public String getImageIcon()
		{
			return "usgs-logo";
		}
	}

	/**
	 * Static, so it is shared by all instances: the last existing library path chosen sets the
	 * start folder for any new dialog with no file selected.
	 */
	private static File lastFolder = null;

	public UsgsDescriptor(AbstractBreezeFunctionInfo info)
	{
		super(info);
		// Bound to the cache's analyse list; hidden because its value is derived from the library
		// file rather than chosen.
		addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getInstance().getRtAnalyseList()));
		analyseParameter.setVisible(false);

		//Supported:
		//1. *.hdr file (all hdr files in the same folder are used)
		//2. Text file (.trtxt) with a list of paths of hdr-files (Paths does not need to be absolute if text file is in the same folder as the hdr files)
		addParameter(fileParameter = new FileParameter("library", "Library", "", "")
		{
			@Override
			public void customizeDialog(jopensaveDialog dialog)
			{
				// Any extension other than trtxt, mcf included, is handled by getRawFiles as a
				// folder scan for hdr files.
				dialog.addChoosableFileFilter(new FileNameExtensionFilter("Spectral library files", "hdr", "trtxt", "mcf"));
				if (dialog.getSelectedFile() == null)
					dialog.setCurrentDirectory(lastFolder);
			}

			@Override
			public void setValueStr(String strvalue)
			{
				super.setValueStr(strvalue);
				File file = new File(strvalue);
				// Only a path that exists moves lastFolder, so a mistyped value leaves the dialog
				// start folder unchanged.
				if (file.exists())
				{
					lastFolder = file.getParentFile();
				}
			}
		});
		addParameter(smoothParameter = new SmoothParameter());

		// Output order fixes the index convention used throughout: 0 is type, any other index is
		// depth.
		addOutput("type");
		addOutput("depth");
	}

	/**
	 * Gets or creates the analyse for the selected library and stores it in the analyse parameter.
	 */
	@Override
	public BasicAnalyse getAnalyse()
	{
		// The file list is rebuilt on every call (folder listing or text read), but the analyse
		// itself is looked up by path hash, so the model is built only once per file set.
		BasicAnalyse analyse = UsgsDescriptor.getOrCreateAnalyse(getRawFiles(fileParameter.getFile(getWorkflow())));
		analyseParameter.setValue(analyse);
		return analyse;
	}

	//Supported:
	//1. *.hdr file (all hdr files in the same folder are used)
	//2. Text file (.trtxt) with a list of paths of hdr-files (Paths does not need to be absolute if text file is in the same folder as the hdr files.)
	public static List<RawFile> getRawFiles(File file)
	{
		List<RawFile> rawFiles = new ArrayList<RawFile>();
		// A null file or one without a parent gives an empty list, which hashes to 0 and yields
		// analyse "Usgs_0" named "Usgs (none)" with no end members.
		if (file != null && file.getParentFile() != null)
		{
			File parentFile = file.getParentFile();

			if (FileHelper.getFileExtension(file).equalsIgnoreCase("trtxt"))
			{
				try
				{
					List<String> lines = Files.readAllLines(file.toPath());
					for (String line : lines)
					{
						// A line is first tried as given, relative to the working directory; if
						// that fails it is resolved against the text file's folder and must be a
						// regular file. Lines found in neither place are skipped silently.
						File lf = new File(line);
						//If not an absolute path seek in parent folder.
						if (lf.exists())
							rawFiles.add(new RawFileImpl(lf));
						else
						{
							lf = new File(parentFile, line);
							if (lf.isFile())
								rawFiles.add(new RawFileImpl(lf));
						}
					}
				}
				catch (IOException e)
				{
					// Read failures are rethrown unchecked, so getAnalyse and the methods built on
					// it propagate them.
					throw new RuntimeException(e);
				}
			}
			else
			{
				// Each hdr header is mapped to its data file; headers without one are skipped.
				// listFiles order is unspecified, which affects end-member numbering but not the
				// id, since the hash is a sum.
				File[] files = parentFile.listFiles();
				if (files != null)
				{
					for (File f : files)
					{
						String ext = FileHelper.getFileExtension(f);
						if (ext.equalsIgnoreCase("hdr"))
						{
							File rf = RawHeader.findRawFileByHeader(f);
							if (rf != null)
								rawFiles.add(new RawFileImpl(rf));
						}
					}
				}
			}
		}
		return rawFiles;
	}

	@Override
	public String getAnalyseUid()
	{
		return getAnalyse().getUid();
	}

	@Override
	public String getFactorUid(int index)
	{
		return getFactor(index).getUid();
	}

	@Override
	public Factor getFactor(int index)
	{
		BasicAnalyse analyse = getAnalyse();
		// Index 0 is the type factor; every other index returns the first property factor, depth.
		if (index == 0)
			return analyse.getCategoryFactor();
		else
			return analyse.getPropertyFactors().get(0);
	}

	public void init(BreezeProgress pManager, BasicWorkflow workflow, FunctionTreeNode node, RtModuleHolder holder)
	{
		this.holder = holder;
		// Translates the node's output index into the factor's position in the analyse's factor
		// holder, e.g. node index 1 gives the depth factor's position.
		index = getAnalyse().getFactorHolder().getFactorIndex(getFactor(node.getIndex()));

	}

	@Override
	public float[] perform(BreezeProgress pManager, FunctionTreeNode node, DescriptorInterface entry, RtFramesAndRefs framesAndRefs, RtSpatialObject spatialObject)
	{
		BasicSample sample = (BasicSample) entry;

		// The sample profile is turned into a frame using the band names of the first frame stack
		// currently being processed.
		BandNames bandNames = framesAndRefs.frames().getFrameStack(0).rawFrame().bandNames;
		RtFrame frame = sample.createRtFrameFromProfile(bandNames);
		FloatMatrix resultFrame = holder.applyAndReturnOutsideOfHolderHierarchy(frame);
		// Column 0 of the holder's output is read at the factor row chosen in init.
		return new float[] { resultFrame.get(index, 0) };
	}

	private static int getParameterHashCode(List<RawFile> rawFiles)
	{
		int hashCode = 0;
		for (RawFile f : rawFiles)
		{
			// Summing makes the id independent of file order; int overflow simply wraps.
			hashCode += StringHelper.hashCode(f.file().getAbsolutePath());
		}
		return hashCode;
	}

	public static BasicAnalyse getOrCreateAnalyse(List<RawFile> rawFiles)
	{
		RtAnalyseList analyseList = BreezeMasterCache.getInstance().getRtAnalyseList();
		// For example, two files whose paths hash to 5 and 7 give id "Usgs_12".
		String analyseId = "Usgs_" + getParameterHashCode(rawFiles);

		//Get analyse if we already have them
		BasicAnalyse analyse = analyseList.byId(analyseId);
		if (analyse != null)
			return analyse;

		//Create new analyse
		String fileName = rawFiles.isEmpty() ? "none" : FileHelper.getFileName(rawFiles.get(0).file());
		// The display name uses only the first file's name.
		RtAnalyse rtAnalyse = new RtAnalyse(analyseId, "Usgs (" + fileName + ")", ModelMethod.ClassificationUsgs, null);

		//Create model
		RtModelParameters model = new RtModelParameters();
		model.addModel(createRtModel(rawFiles, false));
		rtAnalyse.setModelParameters(model);

		//Set UI structure
		CategoryFactor typeFactor = CategoryFactor.withNoClass("Type", "UsgsType");
		// withNoClass supplies the class at index 0; it is forced black so unclassified pixels
		// render black.
		typeFactor.getClasses().get(0).setColor(Color.black); //Force black as color for unclassified (index 0)
		rtAnalyse.getCategoryFactors().add(typeFactor);

		// The count read back equals rawFiles.size(), as set by createRtModel.
		RtModuleSetup module = model.getModel().getModule("Base");
		int members = module.getScalarInt("endMembers");
		// Classes are appended after the no-class entry in end-member order, matching module names
		// endMember1 to endMemberN.
		for (int i = 1; i <= members; i++)
		{
			RtModuleSetup endMember = model.getModel().getModule("endMember" + i);
			CatClass catClass = typeFactor.addClass(endMember.getString("name"));
			// Classes without an rgb parameter keep the factor's default colour.
			if (endMember.hasParameter("rgb"))
			{
				int[] rgb = endMember.getVectorInt("rgb");
				catClass.setColor(new Color(rgb[0], rgb[1], rgb[2]));
			}
		}

		PropertyFactor deapthFactor = new PropertyFactor("Depth", "UsgsDepth", "");
		// Depth is scaled to a maximum of 1.0.
		deapthFactor.setMax(1.0F);
		rtAnalyse.getPropertyFactors().add(deapthFactor);

		//Add analyse to cache
		analyseList.add(rtAnalyse);

		return rtAnalyse;
	}

	public static RtModel createRtModel(List<RawFile> rawFiles, boolean throwExceptionIfError)
	{
		RtModel rtModel = new RtModel("Usgs");

		RtModuleSetup rtBase = new RtModuleSetup("Base");
		// One end member per raw file; modules are numbered from 1 in list order.
		rtBase.add(new RtParameterScalar("endMembers", rawFiles.size()));
		rtModel.getModules().add(rtBase);

		int index = 1;
		for (RawFile rawFile : rawFiles)
		{
			String name = FileHelper.getFileName(rawFile.file()); //default name	
			RtModuleSetup rtMember = new RtModuleSetup("endMember" + index++);

			RawHeader header = rawFile.header();

			rtMember.add(new RtParameterVector("wavelength", header.bandNames().toFloatArray()));
			// Only row 0 of the first frame is used; a frame with 200 columns gives a 200-value
			// spectrum.
			Frame frame = (Frame) rawFile.readFrames().get(0); //Only read first frame
			float[] data = new float[frame.columns.value];
			for (int i = 0; i < data.length; i++)
				data[i] = frame.getFrameValue(0, i);

			rtMember.add(new RtParameterVector("vector", data));

			rtModel.getModules().add(rtMember);

			RtHdrParser parser = header.getParser();
			// The header's "name of data" entry, when present, replaces the file-name default.
			if (parser.contains("name of data"))
				name = parser.get("name of data");

			rtMember.add(new RtParameterString("name", name));
			rtMember.add(new RtParameterScalar("numberOfRegions", parser.getInt("number of regions")));

			// Header positions are 1-based; each is decremented in place, so leftpos 5 becomes 4.
			int[] leftPosArray = parser.getIntArray("leftpos");
			for (int i = 0; i < leftPosArray.length; i++)
				leftPosArray[i]--; //Use zero indexing 
			rtMember.add(new RtParameterVector("leftpos", leftPosArray));
			int[] rightPosArray = parser.getIntArray("rightpos");
			for (int i = 0; i < rightPosArray.length; i++)
				rightPosArray[i]--; //Use zero indexing 
			rtMember.add(new RtParameterVector("rightpos", rightPosArray));
			rtMember.add(new RtParameterVector("rgb", parser.getIntArray("rgb")));

			rtMember.add(new RtParameterVector("featureweight", parser.getFloatArray("featureweight")));
			rtMember.add(new RtParameterVector("continuumconstraints", parser.getFloatArray("continuumconstraints")));
			rtMember.add(new RtParameterVector("fitconstraints", parser.getFloatArray("fitconstraints")));
			rtMember.add(new RtParameterVector("depthconstraints", parser.getFloatArray("depthconstraints")));
			rtMember.add(new RtParameterVector("weightedfitdepthconstraints", parser.getFloatArray("weightedfitdepthconstraints")));

		}
		return rtModel;
	}

	@Override
	public ResultType getResultType(int index)
	{
		// hasResult is always false, so this always returns None.
		return hasResult(index) ? ResultType.ModelStatistics : ResultType.None;
	}

	public boolean hasResult(int index)
	{
		return false;
	}

	@Override
	public boolean hasThumbnail(int index)
	{
		// Both outputs, type and depth, show thumbnails.
		return true;
	}

	@Override
	public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType simple)
	{
		if (index == 0)
			return "Type";
		else
			return "Depth";
	}

	@Override
	public ThumbType getThumbType(int index)
	{
		if (index == 0)
			return ThumbType.ThumbClassification;
		else
			return ThumbType.ThumbQuantification;
	}

	@Override
	public int getSmooth()
	{
		return smoothParameter.getSmooth();
	}

	@Override
	public String getStringValue(float value, int index, int digits)
	{
		Factor factor = getFactor(index);
		// For the type output the value is truncated to a class index; an unknown index falls back
		// to the default number formatting.
		if (index == 0 && factor instanceof CategoryFactor)
		{
			CategoryFactor categoryFactor = (CategoryFactor) factor;
			CatClass catClass = categoryFactor.getClassByValueIdx((int) value);
			if (catClass != null)
				return catClass.getName();
		}
		return super.getStringValue(value, index, digits);
	}

	@Override
	public boolean renderCellAt(int index)
	{
		// Only the type column is drawn per cell with class colours; depth uses the default
		// rendering.
		return (index == 0); //Use default ThumbClassification-rendering (per class color) 
	}

	@Override
	public void renderCell(Sample sample, float value, Graphics g, int width, int height, int index)
	{
		if (index == 0)
		{
			CategoryFactor cf = (CategoryFactor) getFactor(index);
			// The class drawn is the one at the truncated value index, as in getStringValue.
			if (cf != null)
				CatClass.render(g, cf.getClassByValueIdx((int) value), width, height);
		}
	}

	@Override
	public RenderData getStringValueAndOptionalBoxColor(String stringValue, FunctionResult result)
	{
		// Returns the text unchanged with no box colour; the sub-string variant below does the
		// same.
		return new RenderData(stringValue);
	}

	@Override
	public RenderData getSubStringValueAndOptionalBoxColor(String stringValue, FunctionResult result)
	{
		return new RenderData(stringValue);
	}

}
