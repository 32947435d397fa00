/*
 * Holds an ordered list of key/value/attribute properties plus named nested lists, read from and
 * written to "properties" XML elements under an analyse's setup node. fromModel captures a model's
 * components, dcrit and Hotelling T2 settings as properties, and setFromProperties applies them
 * back; for SIMCA models each sub-model gets its own nested list, matched by the sub-model's name.
 * TransformationProperties turns transformation settings into a "{k=v;k=v}" string stored as a
 * property value, and CriticalValues wraps a model to read, set and recalculate its critical
 * limits and cut-offs.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.model.AbstractModel;

/*
 * List of property elements
 */
public class ModelProperties {

	/**
	 * Kept in insertion order; put never replaces an existing key, so a key can appear twice and
	 * every lookup returns the first match.
	 */
	private final List<Property> properties = new ArrayList<>();
	// Sub-list has name. Do not mix with actual properties
	private final List<ModelProperties> subProperties = new ArrayList<>();
	private String name;

	public ModelProperties() {
		this("");
	}

	public ModelProperties(String name) {
		this.name = name;
	}

	/**
	 * Only the first "properties" element found is parsed; with none, name stays null and both
	 * lists stay empty.
	 */
	public ModelProperties(Analyse analyse) {
		List<Node> nodeList = XmlParserHelper.getNodeList(analyse.getSetupXmlNode(), "properties");
		if (!nodeList.isEmpty()) {
			parse(nodeList.get(0));
		}
	}

	public ModelProperties(Node node) {
		if (node != null) {
			parse(node);
		}
	}

	/**
	 * Only direct children are read: "property" elements become entries, nested "properties"
	 * elements become named sub-lists parsed recursively, and any other node is skipped.
	 */
	private void parse(Node propertiesNode) {
		name = XmlParserHelper.getAttribute(propertiesNode, "name");
		for (Node node : XmlParserHelper.getNodeList(propertiesNode)) {
			if (node.getNodeName().equals("property")) {
				put(XmlParserHelper.getAttribute(node, "key"), XmlParserHelper.getAttribute(node, "value"),
						XmlParserHelper.getAttribute(node, "attr"));
			} else if (node.getNodeName().equals("properties")) {
				subProperties.add(new ModelProperties(node));
			}
		}
	}

	public void put(String key, String value, String attr) {
		properties.add(new Property(key, value, attr));
	}

	/**
	 * The number is formatted through RtDataFormat, and a null attr leaves the property without an
	 * attribute, so saveProperties writes no "attr" for it.
	 */
	public void put(String key, double value, Boolean attr) {
		properties.add(new Property(key, RtDataFormat.toString(value), attr != null ? attr.toString() : null));
	}

	/**
	 * The default goes through the same string path, so an absent key gives def, while a stored
	 * value is true only if it reads "true" ignoring case.
	 */
	public boolean getPropertyBool(String key, boolean def) {
		return Boolean.parseBoolean(getProperty(key, String.valueOf(def)));
	}

	public double getPropertyDouble(String key, double def) {
		return RtDataFormat.toNumber(getProperty(key, String.valueOf(def)));
	}

	/**
	 * The cast truncates toward zero, so a stored "3.7" gives 3.
	 */
	public int getPropertyInt(String key, int def) {
		return (int) getPropertyDouble(key, def);
	}

	public String getProperty(String key, String def) {
		Property property = getProperty(key);
		if (property != null) {
			return property.getValue();
		}
		return def;
	}

	public Property getProperty(String key) {
		for (Property property : properties) {
			if (property.getKey().equals(key)) {
				return property;
			}
		}
		return null;
	}

	public void addProperty(Property property) {
		properties.add(property);
	}

	public void removeProperty(Property property) {
		properties.remove(property);
	}

	public boolean hasProperty(String string) {
		return getProperty(string) != null;
	}

	/**
	 * Appends a new element under parent without touching existing ones; sub-lists are written
	 * after the entries as nested "properties" elements carrying their names.
	 */
	public void saveProperties(Element parent) {
		Element propertiesRoot = XmlParserHelper.addElement(parent, "properties");
		if (name != null && name.length() > 0) {
			propertiesRoot.setAttribute("name", name);
		}

		for (Property p : properties) {
			Element nodeProperty = XmlParserHelper.addElement(propertiesRoot, "property");
			nodeProperty.setAttribute("key", p.getKey());
			nodeProperty.setAttribute("value", p.getValue());
			if (p.getAttribute() != null) {
				nodeProperty.setAttribute("attr", p.getAttribute());
			}
		}

		for (ModelProperties subSettings : subProperties) {
			subSettings.saveProperties(propertiesRoot);
		}
	}

	public void updateAnalyseProperties(Analyse analyse) {
		Node setupXml = analyse.getSetupXmlNode();
		// The old element is removed first so that the Analyse constructor, which reads the first
		// "properties" element it finds, sees the newly saved values.
		Node oldNode = XmlParserHelper.getNodeRecursive(setupXml.getChildNodes(), "properties");
		if (oldNode != null) {
			setupXml.removeChild(oldNode);
		}
		saveProperties((Element) setupXml);
	}

	public ModelProperties getSubProperties(String name) {
		for (ModelProperties p : subProperties) {
			if (name.equals(p.getName())) {
				return p;
			}
		}
		return null;
	}

	private String getName() {
		return name;
	}

	/**
	 * For SIMCA the top level holds no entries, only one sub-list per sub-model named after it;
	 * otherwise dcrit and Hotelling T2 are stored only when in use, with the manual flag as
	 * attribute, and components always.
	 */
	public static ModelProperties fromModel(AbstractModel activeModel) {
		ModelProperties settings = new ModelProperties();
		if (activeModel.getModelName().equals("SIMCA")) {
			for (AbstractModel m : EvinceModelParameters.getModels(activeModel)) {
				ModelProperties subSettings = fromModel(m);
				subSettings.name = m.getName();
				settings.subProperties.add(subSettings);
			}
		} else {
			if (activeModel.isUseDcrit()) {
				settings.put("dcrit", activeModel.getDcritX(), (Boolean) activeModel.isDcriXmanually());
			}
			if (activeModel.isUseHotelling()) {
				settings.put("hotellingt2", activeModel.getHotellingt2(),
						(Boolean) activeModel.isHotellingT2manually());
			}
			settings.put("components", activeModel.getComponentsInt(), null);
		}
		return settings;
	}

	public static class Property {

		public String key;
		public String value;
		public String attribute;

		public Property(String key, String value, String attr) {
			this.key = key;
			this.value = value;
			attribute = attr;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		public double getNumber() {
			return RtDataFormat.toNumber(value);
		}

		public int getNumberInt() {
			return (int) getNumber();
		}

		public boolean hasAttribute() {
			return attribute != null;
		}

		public String getAttribute() {
			return attribute;
		}

		public boolean getAttributeBool() {
			return Boolean.parseBoolean(attribute);
		}
	}

	public static class TransformationProperties {

		final Model.Transformation transformation;
		final boolean enabled;
		final Properties p;

		/**
		 * Drops the first and last character, splits on ";" and then on the first "=" only, so
		 * "{a=b=c}" maps a to "b=c"; keys and values cannot contain ";".
		 */
		public TransformationProperties(Model.Transformation transformation, boolean enbled, String properties) {
			this(transformation, enbled, new Properties());
			if (properties != null && properties.length() > 0) {
				// Strip the surrounding { }
				String[] split = properties.substring(1, properties.length() - 1).split(";");
				for (String entry : split) {
					String[] split2 = entry.split("=", 2);
					p.put(split2[0], split2[1]);
				}
			}

		}

		public TransformationProperties(Model.Transformation transformation, boolean enbled) {
			this(transformation, enbled, new Properties());
		}

		public TransformationProperties(Model.Transformation transformation, boolean enbled, Properties properties) {
			this.transformation = transformation;
			this.enabled = enbled;
			this.p = properties;
		}

		/**
		 * Enabled exactly when ti is non-null, and its properties are copied in when present.
		 */
		public TransformationProperties(Model.Transformation transformation, AbstractTransform ti) {
			this(transformation, ti != null, new Properties());
			// Pick properties from transformation info
			if (ti != null) {
				Properties properties = ti.getProperties();
				if (properties != null) {
					p.putAll(properties);
				}
			}

		}

		public Model.Transformation getTransformation() {
			return transformation;
		}

		public boolean enabled() {
			return enabled;
		}

		public Properties getProperties() {
			return p;
		}

		/**
		 * Entry order follows the Properties key set; length greater than one means something
		 * already follows the opening brace, so a separator is needed.
		 */
		public String getPropertyString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			for (Object key : p.keySet()) {
				if (sb.length() > 1) {
					sb.append(";");
				}
				sb.append(key);
				sb.append("=");
				sb.append(p.get(key));
			}
			sb.append("}");
			return sb.toString();
		}

		/**
		 * The enabled flag is stored under the transformation's XML name, and the properties
		 * string under that name plus "_properties" only when there is at least one entry.
		 */
		public void addToProperties(ModelProperties setting) {
			setting.put(transformation.getXmlName(), Boolean.toString(enabled), null);
			if (p != null && p.size() > 0) {
				setting.put(transformation.getXmlName() + "_properties", getPropertyString(), null);
			}
		}

	}

	/**
	 * For SIMCA, sub-models with no matching named sub-list are left unchanged.
	 */
	public static void setFromProperties(BreezeProgressManager pm, AbstractModel activeModel, Analyse analyse,
			boolean dcritX) {
		ModelProperties settings = new ModelProperties(analyse);
		if (activeModel.getModelName().equals("SIMCA")) {
			for (AbstractModel m : EvinceModelParameters.getModels(activeModel)) {
				ModelProperties subSettings = settings.getSubProperties(m.getName());
				if (subSettings != null) {
					setFromPropertiesLocal(pm, m, subSettings, dcritX);
				}
			}
		} else {
			setFromPropertiesLocal(pm, activeModel, settings, dcritX);
		}
	}

	private static void setFromPropertiesLocal(BreezeProgressManager pm, AbstractModel model, ModelProperties settings,
			boolean dcritX) {
		// Components and cut-offs change only when stored, so the defaults passed to the getters
		// are never used here.
		if (settings.hasProperty("components")) {
			model.setComponents(pm, settings.getPropertyInt("components", model.getComponentsInt()));
		}
		if (settings.hasProperty("cutOffLow")) {
			model.setCutOffLow(settings.getPropertyDouble("cutOffLow", 0.5));
		}
		if (settings.hasProperty("cutOffHigh")) {
			model.setCutOffHigh(settings.getPropertyDouble("cutOffHigh", 1.5));
		}

		Property dcrit = settings.getProperty("dcrit");
		Property hotellingT2 = settings.getProperty("hotellingt2");
		// Dcrit is on when stored, or when no Hotelling T2 is stored and dcritX is requested; with
		// neither stored and dcritX true, dcrit ends on and Hotelling T2 off.
		model.setUseDcrit(dcrit != null || (hotellingT2 == null && dcritX));

		if (dcrit != null) {
			model.setDcritX(dcrit.getNumber());
			if (dcrit.hasAttribute()) {
				model.setDcritXmanually(dcrit.getAttributeBool());
			}
		}
		model.setUseHotelling(hotellingT2 != null);
		if (hotellingT2 != null) {
			model.setHotellingt2(hotellingT2.getNumber());
			if (hotellingT2.hasAttribute()) {
				model.setHotellingT2manually(hotellingT2.getAttributeBool());
			}
		}
	}

	public static class CriticalValues {

		private final AbstractModel model;
		private final BasicAnalyse analyse;

		public CriticalValues(AbstractModel model, BasicAnalyse analyse) {
			this.model = model;
			this.analyse = analyse;
		}

		/**
		 * The model comes from the analyse's base model only for an Analyse; otherwise it is null,
		 * which only getDcrit and getCutOffLow check, returning 0.0.
		 */
		public CriticalValues(BasicAnalyse analyse) {
			this.analyse = analyse;
			if (analyse instanceof Analyse) {
				Analyse an = (Analyse) analyse;
				// Create a base model, for storing critical values
				model = an.getBaseModel(ProgressManager.createEmpty());
			} else {
				model = null;
			}
		}

		public boolean isDcrit() {
			return model.isUseDcrit();
		}

		public boolean isDcriXmanually() {
			return model.isDcriXmanually();
		}

		public double getDcrit() {
			if (model == null) {
				return 0.0;
			}
			return model.getDcritX();
		}

		public void setDcrit(double dcrit) {
			model.setDcritX(dcrit);
		}

		public boolean isHotellingT2() {
			return model.isUseHotelling();
		}

		public void setHotellingT2(double hotellingT2) {
			model.setHotellingt2(hotellingT2);
		}

		public boolean isHotellingT2manually() {
			return model.isHotellingT2manually();
		}

		public double getHotellingT2() {
			return model.getHotellingt2();
		}

		public double getCutOffLow() {
			if (model == null) {
				return 0.0;
			}
			return model.getCutOffLow();
		}

		public double getCutOffHigh() {
			return model.getCutOffHigh();
		}

		public boolean supportHighCutOff() {
			return analyse.getModelMethod() == BasicAnalyse.ModelMethod.ClassificationPlsDa;
		}

		/**
		 * Only limits not set manually are recalculated, so manual values survive.
		 */
		public void recalculate() {
			if (!isDcriXmanually()) {
				model.recalculateDcrit();
			}
			if (!isHotellingT2manually()) {
				model.recalculateHotellingT2();
			}
		}

		public void setCutOffCallback(AbstractModel.CutOffCallback callback) {
			model.setCutOffCallback(callback);
		}

		public void setCutOffLow(double cutOffLow) {
			model.setCutOffLow(cutOffLow);
		}

		public void setCutOffHigh(double cutOffHigh) {
			model.setCutOffHigh(cutOffHigh);
		}

		/**
		 * The model is saved to the file's absolute path with savetype "complete".
		 */
		public void save(ProgressManager pm, File file) {
			Properties properties = new Properties();
			properties.put("savetype", "complete");
			model.save(pm, file.getAbsolutePath(), properties);
		}

		public BasicAnalyse getAnalyse() {
			return analyse;
		}
	}
}
