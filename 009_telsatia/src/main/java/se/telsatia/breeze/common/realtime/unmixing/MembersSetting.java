/*
 * Sets up an unmixing step on its owning function and turns that setup into a runtime model and a
 * cached analyse. The constructor registers a range text field, ten end-member file slots, a
 * spectral library group parameter and a hidden analyse parameter on the function. Range text is
 * parsed into float pairs, and the files are read into Reference lists with their stored colour
 * and inclusion settings applied. createRtModel writes both into a "Base" module plus one module
 * per included end member. getOrCreateAnalyse keys the analyse by a parameter hash and swaps it in
 * the cache and in other tree nodes when that hash changes.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyseList;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction.MethodException;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtModel;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtModuleSetup;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtModuleSetupList;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtParameterScalar;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtParameterString;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtParameterVector;
import se.telsatia.breeze.common.realtime.descriptor.AbstractModelDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.PropertyFactorParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.segmentation.model.AbstractModelSegmentation;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public abstract class MembersSetting {

	protected final AbstractBreezeFunction function;
	@Getter
	private final TextParameter rangeParameter;
	/**
	 * Fixed ten slots, all filled by the constructor, so slot order decides the order in which end
	 * members are read.
	 */
	private final EndMemberFileParameter[] endMembersParameter = new EndMemberFileParameter[10];
	private final WorkflowAnalyseParameter analyseParameter;
	@Getter
	protected final SpectralLibraryGroupParameter spectralLibraryGroupParameter;

	public interface MembersSettingInterface {
		MembersSetting getSetting();
	}

	public MembersSetting(AbstractBreezeFunction function) {
		this.function = function;
		function.addParameter(rangeParameter = new TextParameter("range", "Range", "", "Eg: 460:980 or empty = all"), 3);
		for (int i = 0; i < endMembersParameter.length; i++) {
			function.addParameter(endMembersParameter[i] = new EndMemberFileParameter(i + 1), 2);
		}
		function.addParameter(spectralLibraryGroupParameter = new SpectralLibraryGroupParameter(endMembersParameter), 3);
		function.addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()), 2);
		analyseParameter.setVisible(false);
	}

	/**
	 * Without a function this is false; without a node it is true. createRtModel combines this
	 * with its strict flag, so a disabled node never raises validation errors.
	 */
	public boolean isEnabled() {
		if (function != null) {
			if (function.getNode() != null) {
				return function.getNode().isEnabled();
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	public List<float[]> getRange(boolean strict) {
		return getRange(function, rangeParameter, strict);
	}

	public static List<float[]> getRange(AbstractBreezeFunction function, TextParameter parameter, boolean strict) {
		return getRange(function, parameter, strict, -1, -1);
	}

	/**
	 * Segments are split on ";" and each must be "start:end", so "460:980;1000:1200" gives
	 * [460,980] and [1000,1200]. Blank text yields one pair of the defaults, which is [-1,-1]
	 * through the shorter overloads. Without strict, a malformed segment is only logged and
	 * dropped, so the list can be empty, and a reversed pair such as 980:460 is kept as is.
	 */
	public static List<float[]> getRange(AbstractBreezeFunction function, TextParameter parameter, boolean strict, float defaultStart, float defaultEnd) {
		var text = parameter.getText().trim();
		if (text.isEmpty()) {
			return List.of(new float[]{defaultStart, defaultEnd});
		} else {
			ArrayList<float[]> result = new ArrayList<>();
			for (var range : text.split(";")) {
				var part = range.trim().split(":");
				if (part.length != 2) {
					if (strict) {
						throw new MethodException(function, "Range is invalid: " + text);
					} else {
						Logg.warn("Invalid range: " + text);
					}
				} else {
					float start = RtDataFormat.toNumberFloat(part[0]);
					float end = RtDataFormat.toNumberFloat(part[1]);
					if (strict && (start > end)) {
						throw new MethodException(function, "Range is invalid: " + text);
					} else {
						result.add(new float[]{start, end});
					}
				}
			}
			return result;
		}
	}


	/**
	 * Only slots with a file set are returned. A file that does not exist throws when strict and
	 * is otherwise still returned, so later steps must check existence themselves.
	 */
	private List<EndMemberFileParameter> getEndMemberParameters(Workflow workflow, boolean strict) {
		var result = new ArrayList<EndMemberFileParameter>();
		for (var parameter : endMembersParameter) {
			if (parameter != null) {
				var file = parameter.getFile(workflow);
				if (file != null) {
					if (!file.exists() && strict) {
						throw new MethodException(function, "Cannot locate " + parameter.getAliasOrName() + " file: " + file.getAbsolutePath());
					} else {
						result.add(parameter);
					}
				}
			}
		}
		return result;
	}

	/**
	 * References are appended slot by slot in file order. In strict mode a second included
	 * reference whose name matches an earlier included one, ignoring case, throws.
	 */
	public List<Reference> getEndMembers(Workflow workflow, boolean strict) {
		var result = new ArrayList<Reference>();
		for (var parameter : getEndMemberParameters(workflow, strict)) {
			if (parameter.exists(workflow)) {
				var endMembers = parameter.read(workflow);
				for (var endMember : endMembers) {
					if (strict && nameExists(result, endMember)) {
						throw new MethodException(function, "More than one included end member with same name:\n\n" + endMember.getName());
					}
					result.add(endMember);
				}
			}
		}
		return result;
	}

	/**
	 * Excluded references never clash, neither as the new entry nor as an earlier one.
	 */
	private boolean nameExists(ArrayList<Reference> result, Reference endMember) {
		if (endMember.isIncluded()) {
			for (var e : result) {
				if (e.isIncluded() && e.getName().equalsIgnoreCase(endMember.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The study id, range text and each set file's path-plus-settings hash are summed. The result
	 * serves as the analyse uid, so editing any of them, including colours or inclusion, yields a
	 * new uid. Because the parts are added, moving a file to another slot does not change the
	 * value.
	 */
	protected int getParameterHashCode(FunctionTreeNode node) {
		int result = 0;
		var workflow = Workflow.getWorkflow(node);
		if (workflow != null) {
			result += StringHelper.hashCode(workflow.getStudyId());
		}
		result += FunctionParameter.hashCode(rangeParameter);
		var files = getEndMemberParameters(workflow, false);
		for (var f : files) {
			result += f.getHashCode();
		}
		return result;
	}

	protected abstract RtAnalyse createAnalyse(FunctionTreeNodeWithId node, String uid);

	protected abstract String getName();

	/**
	 * The callback runs only when no analyse with this uid is cached. It builds the model
	 * non-strictly, so bad ranges or missing files do not throw at this point.
	 */
	public RtAnalyse getOrCreateAnalyse(FunctionTreeNodeWithId fetcher) {
		return createAnalyse(fetcher, String.valueOf(getParameterHashCode(fetcher)), analyseParameter, u -> {
			RtAnalyse analyse = createAnalyse(fetcher, u);
			analyse.setObjectMethod(this);
			RtModelParameters parameters = new RtModelParameters();
			parameters.addModel(createRtModel(Workflow.getWorkflow(fetcher), false));
			analyse.setModelParameters(parameters);
			return analyse;
		});
	}

	/**
	 * create builds the analyse for a new uid. deferredCreate runs after it is in the cache and
	 * other nodes have been pointed at it.
	 */
	public static interface CreateAnalyseCallback {
		RtAnalyse create(String uid);

		default void deferredCreate(RtAnalyse analyse) {
		}
	}

	/**
	 * Returns null when no master cache instance exists. A cached analyse with the same uid is
	 * reused. Otherwise the analyse whose uid the parameter last stored is removed, with failures
	 * only logged, the new one is added, and nodes still pointing at the old one are redirected.
	 * The parameter then stores the new uid so the next call can find it.
	 */
	public static RtAnalyse createAnalyse(FunctionTreeNode node, String uid, TextParameter parameter, CreateAnalyseCallback callback) {
		if (!BreezeMasterCache.isInstanceMasterCache()) {
			return null;
		}
		var analyseList = BreezeMasterCache.getInstance().getRtAnalyseList();
		var result = analyseList.byId(uid);
		if (result == null) {
			var old = analyseList.byId(parameter.getValueStr());
			if (old != null) {
				try {
					analyseList.remove(old);
				} catch (Exception e) {
					Logg.error("Cannot remove analyse", e);
				}
			}
			result = callback.create(uid);
			analyseList.add(result);
			if (old != null && node != null) {
				if (!uid.equals(old.getUid())) {
					replaceAnalyse(node.getRoot(), node, old, result);
				}
			}
			callback.deferredCreate(result);
		}
		// The alias is reapplied on every call, including when a cached analyse is reused.
		result.setAlias(node != null ? node.getAlias() : null);
		parameter.setValueStr(result.getUid());
		return result;
	}


	/**
	 * Walks depth first from the root. The calling node itself is skipped, but its children are
	 * still visited. A node whose own analyse is the old one gets the new one directly if it is a
	 * segmentation or descriptor. Any other node has the old analyse replaced inside its property
	 * factor parameters.
	 */
	private static void replaceAnalyse(FunctionTreeNode node, FunctionTreeNode caller, BasicAnalyse oldAnalyse, BasicAnalyse newAnalyse) {
		if (node != caller) {
			var function = node.getFunction();
			if (oldAnalyse.getUid().equals(node.getAnalyseUid())) {
				if (function instanceof AbstractModelSegmentation segmentation) {
					segmentation.setAnalyse(newAnalyse);
				} else if (function instanceof AbstractModelDescriptor descriptor) {
					descriptor.setAnalyse(newAnalyse);
				}
			} else {
				boolean dirty = false;
				for (var parameter : function.getParameterList()) {
					if (parameter instanceof PropertyFactorParameter propertyFactorParameter) {
						if (propertyFactorParameter.replaceAnalyse(oldAnalyse, newAnalyse)) {
							dirty = true;
						}
					}
				}
				if (dirty) {
					function.getAnalyse();
				}
			}
		}
		for (var child : node.getChildList()) {
			replaceAnalyse(child, caller, oldAnalyse, newAnalyse);
		}
	}

	/**
	 * Does nothing when no master cache instance exists.
	 */
	public static void delete(RtAnalyse analyse) {
		if (!BreezeMasterCache.isInstanceMasterCache()) {
			return;
		}
		BreezeMasterCache.getInstance().getRtAnalyseList().remove(analyse);
	}

	/**
	 * A file parameter that also keeps a settings string holding per-reference colour and
	 * inclusion, saved as the "settings" XML attribute.
	 */
	public static class EndMemberFileParameter extends FileParameter {

		/**
		 * Shared by every instance: any slot set to an existing file moves the starting folder of
		 * every slot's dialog.
		 */
		private static File lastFolder = null;

		private String settings;
		/**
		 * One-based slot number used to pick a default colour. It stays zero when the
		 * three-argument constructor is used.
		 */
		private int index;

		public EndMemberFileParameter(String name, String alias, String value) {
			super(name, alias, value, "");
		}

		public EndMemberFileParameter(int index) {
			super("endMember" + index, "End Member " + index, "", "");
			this.index = index;
		}

		@Override
		public void copy(FunctionParameter parameter) {
			super.copy(parameter);
			settings = ((EndMemberFileParameter) parameter).settings;
		}

		public int getHashCode() {
			return StringHelper.hashCode(getValueStr()) + StringHelper.hashCode(settings);
		}

		@Override
		public Element save(Element parent) {
			var element = super.save(parent);
			if (settings != null) {
				XmlParserHelper.setAttribute(element, "settings", settings);
			}
			return element;
		}

		@Override
		public void parse(Node parent) {
			super.parse(parent);
			// Overwrites any settings held before parsing, so settings never carry over from an
			// earlier state.
			settings = XmlParserHelper.getAttribute(parent, "settings");
		}

		/**
		 * Stored records are applied by position: record i colours and includes or excludes
		 * reference i. Extra records are ignored, and extra references keep what the file gave
		 * them. With no settings, only a file holding exactly one reference gets the slot's
		 * generated colour, and only if that colour is not custom.
		 */
		public List<Reference> read(Workflow workflow) {
			var list = parseReferences(workflow);
			if (settings != null) {
				var parsed = EndMemberRecord.parse(settings);
				for (int i = 0; i < parsed.size(); i++) {
					if (i < list.size()) {
						var er1 = list.get(i);
						var er2 = parsed.get(i);
						er1.setColor(er2.color(), true);
						er1.setIncluded(er2.included());
					}
				}
			} else {
				for (var e : list) {
					if (list.size() == 1) {
						if (!e.isCustomColor()) {
							e.setColor(RtPerfectSpread.generateColor(index), false);
						}
					}
				}
			}
			return list;
		}

		protected List<Reference> parseReferences(Workflow workflow) {
			return Reference.read(getFile(workflow), workflow);
		}

		/**
		 * Writes one record per reference in list order with an empty group. Double quotes become
		 * single quotes, and EndMemberRecord.parse turns them back before reading the JSON.
		 */
		public void setSettings(List<Reference> endMembers) {
			JSONArray array = new JSONArray();
			for (var endMember : endMembers) {
				array.put(new EndMemberRecord(endMember.getColor(), endMember.isIncluded(), "").toJSON());
			}
			settings = array.toString().replaceAll("\"", "'");
		}

		@Override
		public void customizeDialog(jopensaveDialog dialog) {
			addAllSupported(dialog);
			dialog.setDialogTitle("Select " + getAliasOrName());
			if (dialog.getSelectedFile() == null) {
				if (lastFolder == null) {
					lastFolder = getDefaultFolder();
				}
				dialog.setCurrentDirectory(lastFolder);
			}
		}

		public static void addAllSupported(jopensaveDialog dialog) {
			dialog.addExtension(new String[]{"txt", "csv"}, "CSV and txt files");
			dialog.addExtension(new String[]{"mcf", ""}, "USGS PRISM MICA library file (*.mcf)");
			dialog.addExtension(new String[]{"sli", ""}, "Envi library files (*.sli)");
			dialog.addExtension(new String[]{"asd", ""}, "ASD file format (*.asd)");
			dialog.addAllSupported();
		}

		@Override
		public void setValueStr(String valueStr) {
			super.setValueStr(valueStr);
			var file = new File(valueStr);
			if (file.exists()) {
				lastFolder = file.getParentFile();
			}
		}
	}

	/**
	 * The JSON form uses "c" for colour, writes "i" only when excluded and "g" only when the group
	 * is non-empty. fromJSON defaults to included, an empty group and "red".
	 */
	private record EndMemberRecord(Color color, boolean included, String group) {
		public JSONObject toJSON() {
			JSONObject object = new JSONObject();
			object.put("c", RtPerfectSpread.getColorToString(color));
			if (!included) {
				object.put("i", included);
			}
			if (!group.isEmpty()) {
				object.put("g", group);
			}
			return object;
		}

		/**
		 * Text starting with "[" is read as JSON. Any other text is read as "colour[,flag];..."
		 * where an entry with exactly two comma parts is excluded, so "c1;c2,0" gives c1 included
		 * and c2 excluded.
		 */
		public static List<EndMemberRecord> parse(String text) {
			var result = new ArrayList<EndMemberRecord>();
			if (text != null) {
				if (text.startsWith("[")) {
					JSONArray array = new JSONArray(text.replaceAll("'", "\""));
					for (int i = 0; i < array.length(); i++) {
						result.add(fromJSON(array.getJSONObject(i)));
					}
				} else {
					for (var e : text.split(";")) {
						var p = e.split(",");
						result.add(new EndMemberRecord(RtPerfectSpread.getColorFromString(p[0]), p.length != 2, ""));
					}
				}
			}
			return result;
		}

		public static EndMemberRecord fromJSON(JSONObject object) {
			var color = RtPerfectSpread.getColorFromString(object.optString("c", "red"));
			boolean included = object.optBoolean("i", true);
			var group = object.optString("g", "");
			return new EndMemberRecord(color, included, group);
		}
	}

	/**
	 * Excluded references are skipped. "none" is returned when no reference is included or the
	 * list is empty.
	 */
	public static String getFirstName(List<Reference> endMembers) {
		for (var e : endMembers) {
			if (e.isIncluded()) {
				return e.getName();
			}
		}
		return "none";
	}

	/**
	 * Hook for subclasses: runs after the region values are added and before the end-member count.
	 */
	protected void addParameters(RtModuleSetup base) {
	}

	/**
	 * Strict checks apply only when both strict is set and the node is enabled.
	 */
	public RtModel createRtModel(Workflow workflow, boolean strict) {
		RtModel model = new RtModel(getName());
		RtModuleSetupList modules = model.getModules();
		boolean enabled = strict && isEnabled();
		RtModuleSetup setup = new RtModuleSetup("Base");
		{
			List<float[]> rangeList = getRange(enabled);
			setup.add(new RtParameterScalar("regions", rangeList.size()));
			for (int i = 0; i < rangeList.size(); i++) {
				var range = rangeList.get(i);
				// The first range uses plain "min"/"max" and later ones are numbered from 2, so
				// two ranges give regions=2, min, max, min2, max2.
				var number = i > 0 ? (i + 1) : "";
				setup.add(new RtParameterScalar("min" + number, range[0]));
				setup.add(new RtParameterScalar("max" + number, range[1]));
			}
		}
		addParameters(setup);
		List<Reference> endMembers = getEndMembers(workflow, enabled);
		// When not enabled, an empty list is allowed and the model ends with endMembers=0.
		if (endMembers.isEmpty() && enabled) {
			throw new MethodException(function, "No end member files are chosen");
		}
		modules.add(setup);
		int index = 0;
		for (Reference endMember : endMembers) {
			// Numbering counts included references only, so modules stay endMember1..N with no
			// gaps where references are excluded.
			if (endMember.isIncluded()) {
				index++;
				RtModuleSetup memberSetup = new RtModuleSetup("endMember" + index);
				memberSetup.add(new RtParameterString("name", endMember.getName()));
				memberSetup.add(new RtParameterString("color", RtPerfectSpread.getColorToString(endMember.getColor())));
				memberSetup.add(new RtParameterVector("wavelength", endMember.getWavelength()));
				memberSetup.add(new RtParameterVector("vector", endMember.getMatrix().data));
				modules.add(memberSetup);
			}
		}
		// Added to Base only after the loop, because the count of included members is known only
		// then.
		setup.add(new RtParameterScalar("endMembers", index));
		return model;
	}
}
