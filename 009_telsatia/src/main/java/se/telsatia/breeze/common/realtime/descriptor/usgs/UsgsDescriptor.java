/*
 * Builds a classification analysis from end-member references read from up to five .mcf files, and
 * exposes its factors for tables, thumbnails and cell rendering. The constructor registers all
 * parameters. getAnalyse turns their current values into a hashed analysis id and hands
 * MembersSetting.createAnalyse a builder that reads the references, assembles the model with
 * createRtModel and adds category and property factors. The static lastFolder field is shared by
 * every instance and seeds the file dialogs. The nested group parameter stores per-class colors as
 * a quote-swapped JSON string in its saved XML.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.descriptor.usgs.groups.MicaGroups;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.register.RegInfo;

/**
 * In every index-based override, index 0 is the classification (type) result and any other index
 * is treated as quantification.
 */
public class UsgsDescriptor extends AbstractDescriptor implements ThumbnailDescriptor.ThumbnailQuantificationDescriptor, CustomRenderingDescriptor {
	/**
	 * Hidden parameter; getAnalyse writes the resolved analysis into it on every call.
	 */
	private final WorkflowAnalyseParameter analyseParameter;

	/**
	 * Card metadata for the descriptor; every getter returns a fixed value.
	 */
	public static class Info extends AbstractDescriptorInfo {
		@Override
		public String getImageIcon() {			
			return "usgs-logo";
		}
		
		@Override
		public AbstractBreezeFunction createFunction() {
			// Each call creates a new descriptor bound to this info.
			return new UsgsDescriptor(this);
		}
		
		@Override
		public String toString() {
			return "UsgsDescriptor";
		}

		@Override
		public String getShortDescription() {
			return "USGS PRISM MICA";
		}
		
		@Override
		public String getDescription() {
			return "Material Identification and Classification Algorithm Expert System";
		}

		@Override
		public RegInfo.LicenseFeature getLicenseFeature() {
			return RegInfo.LicenseFeature.Geo;
		}

		@Override
		public AbstractCardInfo.GroupType getGroup() {
			return AbstractCardInfo.GroupType.Geo;
		}

		@Override
		public String getHelp() {
			return "usgs-prism-mica";
		}

		@Override
		public List<String> getKeywords() {
			return Arrays.asList("usgs", "prism", "mica");
		}
	}
	
	/**
	 * Five file slots; only slot 0 gets the bundled default path, the rest start empty.
	 */
	private final MembersSetting.EndMemberFileParameter[] fileParameters = new MembersSetting.EndMemberFileParameter[5];
	private final PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;
	
	/**
	 * Static, so the folder of the last existing file chosen in any instance is reused by every
	 * dialog.
	 */
	private static File lastFolder = null;
	private BooleanParameter showRulesImagesParameter;
	private TransformationParameter transformationParameter;
	private NumberParameter thresholdParameter;
	private BooleanParameter saveAllParameter;
	private BooleanParameter showAverageParameter;
	private UsgsGroupParameter groupParameter;

	public UsgsDescriptor(AbstractBreezeFunctionInfo info) {
		super(info);
		// Registered first and hidden; it is not meant for user editing and only carries the
		// analysis chosen by getAnalyse.
		addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()));
		analyseParameter.setVisible(false);
		
		addParameter(groupParameter = new UsgsGroupParameter());
		
		for (int i=0;i<fileParameters.length;i++) {
			// Names run "library", "library2" … "library5" and labels "MICA file 1" … "MICA file
			// 5". For example, i=1 gives name "library2" and label "MICA file 2".
			addParameter(fileParameters[i] = new MembersSetting.EndMemberFileParameter("library" + (i > 0 ? i+1 : ""), "MICA file " + (i+1), i == 0 ? getDefaultMica() : "")
				{
					@Override
					public void customizeDialog(jopensaveDialog dialog) {
						dialog.addExtension("mcf", "USGS PRISM MICA files (*.mcf)");
						// Jumps to lastFolder only when nothing is selected, so an existing
						// selection keeps its own directory.
						if (dialog.getSelectedFile() == null) {
							dialog.setCurrentDirectory(lastFolder);
						}
					} 

					@Override
					public void setValueStr(String strvalue) {
						super.setValueStr(strvalue);
						File file = new File(strvalue);
						// Only a path that exists updates lastFolder; a mistyped path leaves the
						// previous folder in place.
						if (file.exists())
							lastFolder = file.getParentFile();
					}

					@Override
					protected List<Reference> parseReferences(Workflow workflow) {
						// The file is resolved against this descriptor's workflow, while the
						// workflow argument is handed to the parsed file objects.
						return UsgsDescriptor.getReferences(getFile(UsgsDescriptor.this.getWorkflow()), workflow);
					}
			});
		}
		
		addParameter(transformationParameter = new TransformationParameter(true));
		addParameter(thresholdParameter = new NumberParameter("threshold", "Threshold", 0.0, "Value between 0-1", new MinMax(0f, 1f)));
		addParameter(showRulesImagesParameter = new BooleanParameter("rule", "Fit value images", "", false));
		addParameter(showAverageParameter = new BooleanParameter("average", "Show majority class", "", false));
		addParameter(saveAllParameter = new BooleanParameter("saveall", "Save all statistics", "", false));
		addParameter(smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter());
		// Two outputs are declared: "type" (classification) and "depth".
		addOutput("type");
		addOutput("depth");					
	}

	public static String getDefaultMica() {
		// Resolved under Data/mica next to the running jar.
		return FileHelper.getJarPath().resolve(Paths.get("Data", "mica", "mica_cmds_2micron_usgshyspex_vswir3177_v4a_mtnpass.mcf")).toString();
	}
	
	@Override
	public RtAnalyse getAnalyse() {
		FunctionTreeNodeWithId node = getNode();
		Workflow workflow = Workflow.getWorkflow(node);
		RtAnalyse analyse = getOrCreateAnalyse(node, workflow);
		analyseParameter.setValue(analyse);
		return analyse;
	}
	
	@Override
	public List<ModelProperties.TransformationProperties> getTransformations() {
		return transformationParameter.getTransformations();
	}
	
	/**
	 * Flattens the references of every parsed file; getUsgsFiles currently yields at most one
	 * file.
	 */
	public static List <Reference> getReferences(File file, Workflow workflow) {
		ArrayList <Reference> list = new ArrayList<>();
		for (UsgsMicaFile f : getUsgsFiles(file, workflow)) {
			list.addAll(f.getReferences());
		}
		return list;
	}
	
	public static List <UsgsMicaFile> getUsgsFiles(File file, Workflow workflow) {		
		List <UsgsMicaFile> files = new ArrayList<>();
		// Returns an empty list when the file is null, has no parent folder (a bare file name), or
		// its extension is not "mcf". The extension check ignores case, so "a.MCF" is accepted.
		if (file != null && file.getParentFile() != null) {
			final String FILE_EXT = FileHelper.getFileExtension(file); 
	        if (FILE_EXT.equalsIgnoreCase("mcf")) { 
		 	   files.add(new UsgsMicaFile(file, workflow));
	        }
		}
        return files;
	}
	
	@Override
	public Factor getFactor(int index) {
		RtAnalyse analyse = getAnalyse();
		if (index==0) {
			return analyse.getCategoryFactor();
		}
		return analyse.getPropertyFactors().get(0);
	}

	
	/**
	 * Sum of the hashes of study id, node uid, each file slot, the group (index plus custom
	 * colors), transformation, threshold, rule-image and save-all values. The show-average and
	 * smooth settings are not included, so changing them keeps the same analysis id.
	 */
	private int getParameterHashCode(Workflow workflow, FunctionTreeNodeWithId node) {
		int hashCode = StringHelper.hashCode(workflow.getStudyId());
		hashCode += StringHelper.hashCode(node.getUid());
		for (MembersSetting.EndMemberFileParameter member : fileParameters) 
			hashCode += member.getHashCode();
		hashCode += groupParameter.getHashCode();
		hashCode += StringHelper.hashCode(transformationParameter.getValueStr());
		hashCode += StringHelper.hashCode(thresholdParameter.getValueStr());
		hashCode += StringHelper.hashCode(showRulesImagesParameter.getValueStr());
		hashCode += StringHelper.hashCode(saveAllParameter.getValueStr());
		return hashCode;
	}

	public UsgsGroupParameter getMineralGroup() {
		return groupParameter;
	}
	
	public RtAnalyse getOrCreateAnalyse(FunctionTreeNodeWithId node, Workflow workflow) {
		// The analysis id is "Usgs_" plus the parameter hash; the lambda builds a fresh analysis
		// for the uid it receives.
		return MembersSetting.createAnalyse(node, "Usgs_" + getParameterHashCode(workflow, node), analyseParameter, uid -> {
			ArrayList <Reference> references = new ArrayList<>();
			// References from every slot whose file exists are concatenated in slot order, so slot
			// 1 members come first.
			for (MembersSetting.EndMemberFileParameter parameter : fileParameters)  {
				if (parameter.exists(workflow)) {
					references.addAll(parameter.read(workflow));
				}				
			}
			// The display name uses the name of the first reference found.
			RtAnalyse analyse = new RtAnalyse(uid, "Usgs (" + MembersSetting.getFirstName(references) + ")", BasicAnalyse.ModelMethod.ClassificationUsgs, getStudyId());
			RtModelParameters model = new RtModelParameters();
			// Errors are not thrown here, because false is passed as throwExceptionIfError.
			model.addModel(createRtModel(references, thresholdParameter.getValue(), false));
			analyse.setModelParameters(model);

			CategoryFactor typeFactor = CategoryFactor.withNoClass("Type", "UsgsType", Color.black); // Class value 0 and up
			analyse.getCategoryFactors().add(typeFactor);
			
			// Options 0 and 1 (default and generalized group) build grouped classes; options 2
			// (None) and 3 (Custom) name classes directly and color them individually.
			int groupIndex = groupParameter.getIndex();
			CategoryFactor group = groupParameter.getGroup();
			
			RtModelParameters.RtModuleSetup module = model.getModel().getModule("Base");
			// The member count comes from the Base module's endMembers scalar set by
			// createRtModel; modules are then looked up as endMember1 … endMemberN.
			int members = module.getScalarInt("endMembers");
			for (int i=1; i<= members; i++) {
				// The cast holds because createRtModel adds only setups returned by
				// getOrParseEndMember.
				MicaEndMemberSetup endMember = (MicaEndMemberSetup) model.getModel().getModule("endMember" + i);
				String name = endMember.getString("name");
				if (groupIndex < 2) {
					typeFactor.addClass(new MicaGroups.MicaCatClass(name, typeFactor, groupIndex, group, i));
				} else {
					CatClass catClass = typeFactor.addClass(name);
					
					UsgsMicaFile.EndMemberReference reference = endMember.getEndMemberReference();
					// Color priority: the reference's custom color, then an "rgb" vector on the
					// setup, then a generated color from the member index i.
					if (reference.isCustomColor()) {
						catClass.setColor(reference.getColor());
					} else if (endMember.hasParameter("rgb")) {
						int [] rgb = endMember.getVectorInt("rgb");
						catClass.setColor(new Color(rgb[0], rgb[1], rgb[2]));
					} else {
						catClass.setColor(RtPerfectSpread.generateColor(i));
					}
				}
			}
		
			// Fit is always the first property factor, which getFactor returns for any non-zero
			// index.
			PropertyFactor fit = new PropertyFactor("Fit", "UsgsFit", "");
			fit.setMax(1f);
			analyse.getPropertyFactors().add(fit);
			
			// Property factor order is Fit, per-member Fit_, Depth, then with save-all per-member
			// Depth_, WeightedFitDepth and per-member WeightedFitDepth_. For example, 2 members
			// with rule images only gives 1+2+1=4 factors; with save-all it gives 1+2+1+2+1+2=9.
			if (showRulesImagesParameter.getValueBool() || saveAllParameter.getValueBool()) {
				for (int i=1; i<= members; i++) {
					RtModelParameters.RtModuleSetup endMember = model.getModel().getModule("endMember" + i);
					String name = endMember.getString("name");
					PropertyFactor factor = new PropertyFactor("Fit: " + name, "Fit_" + StringHelper.removeSpace(name), "");
					factor.setMax(1f);
					analyse.getPropertyFactors().add(factor);
				}
				PropertyFactor depth = new PropertyFactor("Depth", "UsgsDepth", "");
				depth.setMax(1f);
				analyse.getPropertyFactors().add(depth);
				
				if (saveAllParameter.getValueBool()) {
					for (int i=1; i<= members; i++) {
						RtModelParameters.RtModuleSetup endMember = model.getModel().getModule("endMember" + i);
						String name = endMember.getString("name");
						PropertyFactor factor = new PropertyFactor("Depth: " + name, "Depth_" + StringHelper.removeSpace(name), "");
						factor.setMax(1f);
						analyse.getPropertyFactors().add(factor);
					}
					{
	                    PropertyFactor factor = new PropertyFactor("WeightedFitDepth", "UsgsWeightedFitDepth", "");
	                    factor.setMax(1f);
	                    analyse.getPropertyFactors().add(factor);
	                }
					for (int i=1; i<= members; i++) {
	                RtModelParameters.RtModuleSetup endMember = model.getModel().getModule("endMember" + i);
                    String name = endMember.getString("name");
                    PropertyFactor factor = new PropertyFactor("WeightedFitDepth: " + name, "WeightedFitDepth_" + StringHelper.removeSpace(name), "");
                    factor.setMax(1f);
                    analyse.getPropertyFactors().add(factor);
					}
                }
			}
			
			return analyse;
		});
	}
	
	/**
	 * Base holds the threshold and the final member count. Each included reference must be an
	 * EndMemberReference, or the cast throws. Skipped references leave no gaps in numbering: for A
	 * (included), B (excluded), C (included), A becomes endMember1, C becomes endMember2, and
	 * endMembers is 2.
	 */
	public static RtModelParameters.RtModel createRtModel(List <Reference> references, double threshold, boolean throwExceptionIfError) {
		RtModelParameters.RtModel rtModel = new RtModelParameters.RtModel("Usgs");
		RtModelParameters.RtModuleSetup rtBase = new RtModelParameters.RtModuleSetup("Base");
		rtBase.add(new RtModelParameters.RtParameterScalar("threshold", threshold));
		RtModelParameters.RtParameterScalar endMembers = new RtModelParameters.RtParameterScalar("endMembers", 0.0);
		rtBase.add(endMembers);
		
		rtModel.getModules().add(rtBase);
		
		int number = 0;
		for (Reference reference : references) {
			if (reference.isIncluded()) {
				MicaEndMemberSetup endMember = ((UsgsMicaFile.EndMemberReference)reference).getOrParseEndMember();
				number++;
				// The module name must match the "endMember" + i lookups in getOrCreateAnalyse.
				endMember.setName("endMember" + number);
				rtModel.getModules().add(endMember);
			}				
		}
		endMembers.setScalar(number);
		return rtModel;
	}

	@Override
	public boolean hasResult(int index) {
		return showAverageParameter.getValueBool();
	}

	@Override
	public boolean hasThumbnail(int index) {
		return true;
	}
	
	@Override
	public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
		// In tables, index 0 is labelled "Type" and every other index "Depth"; outside tables
		// every index shows the fixed title.
		if (type.isTable()) {
			if (index==0) {
				return "Type";
			} else {
				return "Depth";
			}
		}
		return "USGS PRISM MICA";
	}
	
	@Override
	public ThumbnailDescriptor.ThumbType getThumbType(int index) {
		if (index==0) {
			return ThumbnailDescriptor.ThumbType.ThumbClassification;
		}
		return ThumbnailDescriptor.ThumbType.ThumbQuantification;
	}

	@Override
	public int getSmooth() {
		return smoothParameter.getSmooth();
	}

	@Override
	public String getStringValue(float value, int index, int digits) {
		Factor factor = getFactor(index);
		if (index==0) {
			if (factor instanceof CategoryFactor) {
				CategoryFactor categoryFactor = (CategoryFactor) factor;
				CatClass catClass = categoryFactor.getClassByValueIdx((int)value);
				if (catClass != null) {
					return catClass.getName();
				}
			}
		}
		return super.getStringValue(value, index, digits);
	}
	
	@Override
	public boolean renderCellAt(int index) {
		return index==0;
	}

	@Override
	public void renderCell(Sample sample, float value, Graphics g, int width, int height, int index) {
		if (index==0) {
			CategoryFactor cf = (CategoryFactor) getFactor(index);
			if (cf!=null) {
				CatClass.render(g, cf.getClassByValueIdx((int)value), height);
			}
		}
	}

	@Override
	public CustomRenderingDescriptor.RenderData getStringValueAndOptionalBoxColor(String stringValue, FunctionResult result) {
		// For index 0 the category color travels with the text as a hex box color; other results
		// carry text only.
		if (result.getIndex()==0) {
			return new CustomRenderingDescriptor.RenderData(stringValue, Optional.of(FunctionResult.getCategoryColorHexString(result)));
		}
		return new CustomRenderingDescriptor.RenderData(stringValue);
	}

	@Override
	public List<AdditionalFactor> getAdditionalFactors() {		
		if (showRulesImagesParameter.getValueBool()) {
			PropertyList factors = getAnalyse().getPropertyFactors();
			ArrayList <AdditionalFactor> list = new ArrayList<>();
			for (int i=1; i<factors.size(); i++) {
				list.add(new AdditionalFactor(factors.get(i)));
			}
			return list;
		}
		return null;
	}
	
	/**
	 * Option values "0" to "3" map to the default, generalized, none and custom groupings;
	 * settings holds optional per-class colors.
	 */
	public static class UsgsGroupParameter extends OptionParameter {
		private String settings;
		
		public UsgsGroupParameter() {
			super("group", "Group", "0", "");
			add(new OptionParameter.Option("0", "Default mineral group"));
			add(new OptionParameter.Option("1", "Generalized mineral group"));
			add(new OptionParameter.Option("2", "None"));
			add(new OptionParameter.Option("3", "Custom"));
		}
	
		/**
		 * Selected index plus the settings hash, so editing custom colors alone changes the
		 * analysis id.
		 */
		public int getHashCode() {
			int hashcode = getIndex();
			if (settings != null) {
				hashcode += StringHelper.hashCode(settings);
			}
			return hashcode;
		}

		
		public boolean hasCustom() {
			// Both null and empty settings count as no custom colors.
			return settings != null && settings.length() > 0;
		}

		/**
		 * Stores one color-only record per class in class order; GroupRecord.parse reverses the
		 * quote swap before parsing.
		 */
		public void setSettings(CategoryFactor variable) {
			JSONArray jsonArray = new JSONArray();
			for (CatClass catClass : variable.getClasses()) {
				jsonArray.put(new GroupRecord(catClass.getColor()).toJSON());
			}
			settings = jsonArray.toString().replaceAll("\"", "\'"); // Avoid quotes inside quotes
		}

		@Override
		public Element save(Element functionElement) {
			// The settings attribute is written only when present, so after reset() it is left out
			// of the saved XML.
			Element node = super.save(functionElement);
			if (settings != null) {
				XmlParserHelper.setAttribute(node, "settings", settings);
			}
			return node;
		}

		@Override
		public void parse(Node pn) {
			// Overwrites settings on every parse, so colors from an earlier parse are not kept.
			super.parse(pn);
			settings = XmlParserHelper.getAttribute(pn, "settings");
		}
				
		public CategoryFactor getGroup() {
			// Works on the clone returned by clone() rather than on the MicaGroups category
			// itself.
			CategoryFactor group = MicaGroups.getInstance().getCategory(getIndex()).clone();
			if (settings != null) {
				List<GroupRecord> list = GroupRecord.parse(settings);
				List<CatClass> classes = group.getClasses();
				// Colors are applied by position: records beyond the class count are ignored, and
				// classes past the last record keep their colors. For example, 3 records and 5
				// classes recolor only the first 3.
				for (int i = 0; i < list.size(); i++) {
					if (i < classes.size()) {
						classes.get(i).setColor(list.get(i).color());
					}
				}
			}
			return group;
		}

		public void reset() {
			// Clears custom colors; hasCustom then returns false and getGroup returns the base
			// grouping.
			settings = null;
		}

		private record GroupRecord(Color color) {
			public JSONObject toJSON() {
				JSONObject obj = new JSONObject();
				// Each record serializes to a single key "c" holding the color string.
				obj.put("c", RtPerfectSpread.getColorToString(color));
				return obj;
			}

			public static List<GroupRecord> parse(String settings) {
				// Null gives an empty list. Text starting with "[" is parsed as JSON after single
				// quotes are turned back into double quotes. Otherwise entries are split on ";"
				// and only the text before the first "," is used as the color. For example,
				// "x,y;z" yields two records colored from "x" and "z".
				ArrayList<GroupRecord> list = new ArrayList<>();
				if (settings != null) {
					if (settings.startsWith("[")) {
						JSONArray parsedArray = new JSONArray(settings.replaceAll("\'", "\""));
						for (int i = 0; i < parsedArray.length(); i++) {
							list.add(fromJSON(parsedArray.getJSONObject(i)));
						}
					} else {
						String[] split = settings.split(";");
						for (int i = 0; i < split.length; i++) {
							String[] split2 = split[i].split(",");
							list.add(new GroupRecord(RtPerfectSpread.getColorFromString(split2[0])));
						}
					}
				}
				return list;
			}

			public static GroupRecord fromJSON(JSONObject obj) {
				// A record without "c" falls back to "red".
				Color color = RtPerfectSpread.getColorFromString(obj.optString("c", "red"));
				return new GroupRecord(color);
			}
		}
	}
}
