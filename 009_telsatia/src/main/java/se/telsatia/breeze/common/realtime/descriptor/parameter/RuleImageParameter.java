/*
 * Combines a boolean switch with a settings string that records, for each end-member name, whether
 * that rule image is included. setSettings writes the list as JSON with double quotes turned into
 * single quotes, and getRuleImageRecords reads it back through RuleImageRecord.parse.
 * getRuleImages lists the end members of the descriptor's real-time model and marks each one from
 * those records; names not listed count as included. The settings string is copied, hashed, saved
 * and parsed along with the inherited value.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

public class RuleImageParameter extends BooleanParameter {
	/**
	 * Declares no members; getRuleImages casts the held function to AbstractDescriptor.
	 */
	public static interface RuleImageFunction {
	}

	public static record RuleImageRecord(String name, boolean included) {
		public JSONObject toJSON() {
			JSONObject data = new JSONObject();
			data.put("n", name);
			data.put("i", included);
			return data;
		}

		public static List<RuleImageRecord> parse(String p) {
			List<RuleImageRecord> records = new ArrayList<>();
			if (p != null) {
				if (p.startsWith("[")) {
					// JSON:
					JSONArray array = new JSONArray(p.replaceAll("'", "\""));
					for (int i = 0; i < array.length(); i++) {
						JSONObject data = array.getJSONObject(i);
						records.add(RuleImageRecord.fromJSON(data));
					}
				} else {
					// TEXT:
					String[] values = p.split(";");
					for (int i = 0; i < values.length; i++) {
						String[] t = values[i].split(",");
						// The text form separates entries with ";", and an entry with exactly two
						// comma parts is excluded: "a;b,0;c,1,2" gives a included, b excluded and
						// c included.
						records.add(new RuleImageRecord(t[0], t.length != 2));
					}
				}
			}
			return records;
		}

		public static RuleImageRecord fromJSON(JSONObject data) {
			// Missing keys fall back to an empty name and to included.
			String name = data.optString("n", "");
			boolean incl = data.optBoolean("i", true);
			return new RuleImageRecord(name, incl);
		}

		public static boolean isIncluded(List<RuleImageRecord> records, String name) {
			RuleImageRecord r = getByName(records, name);
			return r == null ? true : r.included;
		}

		private static RuleImageRecord getByName(List<RuleImageRecord> records, String name) {
			for (RuleImageRecord r : records) {
				// Names are compared ignoring case, and the first match wins.
				if (r.name.equalsIgnoreCase(name)) {
					return r;
				}
			}
			return null;
		}
	}

	private final RuleImageFunction function;

	private String settings;

	public RuleImageParameter(RuleImageFunction function, String title, String description,
			boolean value) {
		super("rule", title, description, value);
		this.function = function;
	}

	@Override
	public void copy(FunctionParameter other) {
		super.copy(other);
		this.settings = ((RuleImageParameter) other).settings;
	}

	@Override
	public int getValueHashCode() {
		return StringHelper.hashCode(getValueStr()) + StringHelper.hashCode(settings);
	}

	@Override
	public Element save(Element parent) {
		Element element = super.save(parent);
		if (settings != null) {
			XmlParserHelper.setAttribute(element, "settings", settings);
		}
		return element;
	}

	@Override
	public void parse(Node node) {
		super.parse(node);
		settings = XmlParserHelper.getAttribute(node, "settings");
	}

	public void setSettings(List<AddParameter.AddClass> classes) {
		JSONArray array = new JSONArray();
		for (AddParameter.AddClass clz : classes) {
			array.put(new RuleImageRecord(clz.toString(), clz.isIncluded()).toJSON());
		}
		settings = array.toString().replaceAll("\"", "'");
	}

	public RuleImageFunction getFunction() {
		return function;
	}

	public List<? extends AddParameter.AddBasic> getRuleImages() {
		List<AddRule> items = new ArrayList<>();
		if (((AbstractDescriptor) function).getAnalyse() instanceof RtAnalyse ana) {
			List<RuleImageRecord> records = getRuleImageRecords();
			RtModelParameters.RtModel model = ana.getRtModel();
			// End members are numbered from 1, so a count of 3 reads modules "endMember1" to
			// "endMember3". An analyse that is not an RtAnalyse gives an empty list.
			int endMembers = model.getModule("Base").getScalarInt("endMembers");
			for (int i = 1; i <= endMembers; i++) {
				String name = model.getModule("endMember" + i).getString("name");
				items.add(new AddRule(name, RuleImageRecord.isIncluded(records, name)));
			}
		}
		return items;
	}

	public List<RuleImageRecord> getRuleImageRecords() {
		return RuleImageRecord.parse(settings);
	}

	public static class AddRule extends AddParameter.AddBasic {
		private final String name;

		public AddRule(String name, boolean included) {
			this.name = name;
			// Sets the included field inherited from AddBasic.
			this.included = included;
		}

		@Override
		public Object getObject() {
			return name;
		}

		@Override
		public String getName() {
			return name;
		}
	}
}
