/*
 * Stores pretreatments of band values as one comma-separated string, with each enabled
 * transformation written as its enum name followed by its property string. That string is turned
 * back into TransformationProperties or runtime modules. getTransformations yields one entry per
 * Transformation constant, in enum order. getTransformationModules creates a module for each
 * enabled entry, and getData runs those modules in turn over a copy of a float array.
 * SelectTransformationsPanel is the dialog that edits the list, and its result is the panel's
 * transformation list.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.module.ContinuumRemovalRtModule;
import se.telsatia.breeze.backend.realtime.module.DerivateRtModule;
import se.telsatia.breeze.backend.realtime.module.LogarithmRtModule;
import se.telsatia.breeze.backend.realtime.module.SNVRtModule;
import se.telsatia.breeze.backend.realtime.module.SavitzkyGolayRtModule;
import se.telsatia.breeze.backend.realtime.module.UVscaleRtModule;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.entry.analyse.model.Model.Transformation;
import se.telsatia.breeze.entry.analyse.model.ModelProperties.TransformationProperties;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.TransformationPanel;
import se.telsatia.map.main.script.ScriptHelper;

public class TransformationParameter extends TextParameter {
	
	public static class SelectTransformationsPanel extends AbstractBreezeCustomPanel {

		/**
		 * Built with the owning parameter's onlySmoothing flag and filled from the current map
		 * before display.
		 */
		private final TransformationPanel transformationPanel;

		public SelectTransformationsPanel(HashMap<Transformation, TransformationProperties> trMap, int noInputValues, TransformationParameter param) {
			setLayout(new GridBagLayout());
			BreezeTheme theme = BreezeTheme.getInstance();
			setBackground(theme.getDialogBackground());


			transformationPanel = new TransformationPanel(false, false, param.onlySmoothing());
			transformationPanel.setValues(trMap, noInputValues);
			BreezeScrollPane scrollpane = new BreezeScrollPane(transformationPanel);
			transformationPanel.setOpaque(true);
			transformationPanel.setBackground(theme.getDialogBackground());

			add(scrollpane, GridBagHelper.createLast(0, new Insets(24, 0, 0, 0)));
			setPreferredSize(new Dimension(600, 600));
		}

		@Override
		public void okPressed(boolean accept) {
			requestFocus();
			// Invalid fields keep the dialog open, because super.okPressed is reached only after
			// validateFields succeeds.
			if (!transformationPanel.validateFields()) {
				return;
			}
			super.okPressed(accept);
		}
		@Override
		public boolean usePreferredSize() {
			return true;
		}
		@Override
		public Object getResult() {
			return transformationPanel.getTransformations();
		}
	}

	/**
	 * Only handed to TransformationPanel when the editing dialog is built.
	 */
	private final boolean onlySmoothing;
	
	public TransformationParameter() {
		this(false);
	}
	
	public TransformationParameter(boolean onlySmoothing) {
		super("transformations", "Pretreatments", "", "Apply pretreatments to band values before expression");
		this.onlySmoothing = onlySmoothing;
	}
	
	/**
	 * Keyed by transformation, so each constant appears once, including the disabled ones.
	 */
	public HashMap<Transformation, TransformationProperties> getTransformationHashMap() {
		HashMap<Transformation, TransformationProperties> ret = new HashMap<>();
		for (TransformationProperties properties : getTransformations()) {
			ret.put(properties.getTransformation(), properties);
		}
		return ret;
	}
	
	/**
	 * Only enabled entries appear, each as its compound name, separated by ", ".
	 */
	public String getShortDescriptions() {
		StringBuffer str = new StringBuffer();
		for (TransformationProperties properties : getTransformations()) {
			if (properties.enabled()) {
				if (str.length() > 0) {
					str.append(", ");
				}
				str.append(properties.getTransformation().getCompoundName(properties.getProperties()));
			}
		}
		return str.toString();
	}

	public List<TransformationProperties> getTransformations() {
		return getTransformations(getValueStr());
	}
	public List<RtModule> getTransformationModules(int step) {
		return getTransformationModules(getValueStr(), step);
	}
	/**
	 * Despite the name, bandType holds the encoded transformation string.
	 */
	public static List<RtModule> getTransformationModules(String bandType, int step) {
		return getTransformationModules(bandType, step, null);
	}
	public static List<RtModule> getTransformationModules(String bandType, int step, List<Sample> samples) {
		ArrayList<RtModule> list = new ArrayList<>();
		// A null or empty string yields an empty list instead of being parsed.
		if (bandType != null && !bandType.isEmpty()) {
			for (TransformationProperties transformation : getTransformations(bandType)) {
				if (transformation.enabled()) {
					RtModule module = createModule(transformation, step, samples);
					list.add(module);
				}
			}
		}
		return list;
	}

	/**
	 * For each constant, the first token starting with its name enables it, and the rest of that
	 * token is its property string. Example: "SNV,Logarithm" enables Logarithm and SNV with empty
	 * property strings and disables every other constant. The result follows enum order, not token
	 * order, and tokens matching no name are ignored.
	 */
	public static List<TransformationProperties> getTransformations( String bandType) {
		String[] split = bandType.split(",");
		ArrayList<TransformationProperties> list = new ArrayList<>();
		for (Transformation tr : Transformation.values()) {
			String value = getValue(split, tr);
			if (value != null) {
				String propertyString = value.substring(tr.name().length());
				list.add(new TransformationProperties(tr, true, propertyString));
			}
			else {
				list.add(new TransformationProperties(tr, false));
			}
		}
		return list;
	}

	/**
	 * Returns the given array itself when there are no modules or no data; otherwise it returns
	 * the matrix data after every module has been applied in list order.
	 */
	public static float[] getData(List<RtModule> trModules, float[] data) {
		float[] fDate = data;
		if (trModules != null && !trModules.isEmpty() && data != null) {
			// Cloning keeps the caller's array out of the matrix the modules receive.
			FloatMatrix matrix = new FloatMatrix(data.clone());
			for (RtModule trModule : trModules) {
				trModule.apply(matrix, 0);
			}
			fDate = matrix.data;
		}
		return fDate;
	}
	
	private static String getValue(String[] split, Transformation tr) {
		for (String string : split) {
			if (string.startsWith(tr.name())) {
				return string;
			}
		}
		return null;
	}
	
	/**
	 * Inverse of getTransformations: disabled entries are dropped, the given order is kept, and a
	 * property string is appended only when properties exist.
	 */
	public void setTransformations(List<TransformationProperties> transformations) {
		StringBuilder builder = new StringBuilder();
		for (TransformationProperties transformationProperties : transformations) {
			if (transformationProperties.enabled()) {
				if (!builder.isEmpty()) {
					builder.append(",");
				}
				builder.append(transformationProperties.getTransformation().name());
				if (!transformationProperties.getProperties().isEmpty()) {
					builder.append(transformationProperties.getPropertyString());
				}
			}
		}
		setValueStr(builder.toString());
	}

	public boolean onlySmoothing() {
		return onlySmoothing;
	}
	
	/**
	 * Center throws a RuntimeException, and so does any constant without a case here. Step reaches
	 * only the derivative and Savitzky-Golay modules, samples reach only UV scaling, and the
	 * integer settings are read from properties by key.
	 */
	public static RtModule createModule(TransformationProperties transformation, int step, List<Sample> samples) {
		RtModule module = null;
		Transformation tr = transformation.getTransformation();
		Properties properties = transformation.getProperties();
		switch (transformation.getTransformation()) {
		case Logarithm:
			module = new LogarithmRtModule();
			break;
		case Center:
			throw new RuntimeException("Transformation  "+ tr + " not applicable");
		case Derivative:
			module = new DerivateRtModule(ScriptHelper.getPropertyInt(properties, "type"), step);
			break;
		case UvScale:
			module = new UVscaleRtModule(samples);
			break;
		case ContinuumRemoval:
			module = new ContinuumRemovalRtModule(ScriptHelper.getPropertyInt(properties, "leftoffset"), ScriptHelper.getPropertyInt(properties, "rightoffset"));
			break;
		case SavitzkyGolay:
			module = new SavitzkyGolayRtModule(
					ScriptHelper.getPropertyInt(properties, "leftpoints"),
					ScriptHelper.getPropertyInt(properties, "rightpoints"),
					ScriptHelper.getPropertyInt(properties, "polynomialorder"),
					ScriptHelper.getPropertyInt(properties, "derivativeorder"),
					step);
			break;
		case SNV:
			module = new SNVRtModule();
			break;
		default:
			throw new RuntimeException("No such transformation " + tr);
		}
		return module;
	}

}
