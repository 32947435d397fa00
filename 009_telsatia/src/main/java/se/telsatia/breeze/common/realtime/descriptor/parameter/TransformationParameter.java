/*
 * Stores a set of pretreatments as one comma-separated text value, in which each enabled
 * transformation is written as its enum name followed by its property string. getTransformations
 * parses that text back into one entry per Model.Transformation constant, whether enabled or not.
 * createModule turns each enabled entry into an RtModule. getData then runs a list of those
 * modules over a band vector, in list order. SelectTransformationsPanel is the dialog body for
 * editing the set, and it passes this parameter's onlySmoothing flag to the TransformationPanel it
 * wraps.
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
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.TransformationPanel;
import se.telsatia.map.main.script.ScriptHelper;

public class TransformationParameter extends TextParameter {
    private final boolean onlySmoothing;

    public TransformationParameter() {
        this(false);
    }

    public TransformationParameter(boolean onlySmoothing) {
        // The parameter name is "transformations" and the default is empty, so a new parameter
        // parses to every transformation disabled.
        super("transformations","Pretreatments","","Apply pretreatments to band values before expression");
        this.onlySmoothing=onlySmoothing;
    }

    /**
     * Holds one entry per Model.Transformation constant, because getTransformations yields exactly
     * one per constant; disabled entries are included.
     */
    public HashMap<Model.Transformation, ModelProperties.TransformationProperties> getTransformationHashMap() {
        HashMap<Model.Transformation, ModelProperties.TransformationProperties> map=new HashMap<>();
        for (ModelProperties.TransformationProperties tp:getTransformations()) {
            map.put(tp.getTransformation(),tp);
        }
        return map;
    }

    /**
     * Returns an empty string when no entry is enabled.
     */
    public String getShortDescriptions() {
        StringBuffer text=new StringBuffer();
        for (ModelProperties.TransformationProperties tr:getTransformations()) {
            if (tr.enabled()) {
                if (!text.isEmpty()) text.append(", ");
                text.append(tr.getTransformation().getEvinceName());
            }
        }
        return text.toString();
    }

    public List<ModelProperties.TransformationProperties> getTransformations() {
        return getTransformations(getValueStr());
    }

    public List<RtModule> getTransformationModules(int noOfChannels) {
        return getTransformationModules(getValueStr(),noOfChannels);
    }

    /**
     * A null or empty string gives an empty list. Otherwise the modules come in
     * Model.Transformation declaration order, not in the order the text lists them, because
     * getTransformations walks the enum.
     */
    public static List<RtModule> getTransformationModules(String transformationString, int noOfChannels) {
        ArrayList<RtModule> list = new ArrayList<>();
        if (transformationString != null && !transformationString.isEmpty()) {
            for (ModelProperties.TransformationProperties tp : getTransformations(transformationString)) {
                if (tp.enabled()) {
                    list.add(createModule(tp, noOfChannels));
                }
            }
        }
        return list;

    }
    /**
     * For each enum constant, the first field that starts with the constant's name is used, and
     * the rest of that field becomes the property string. Example: "SNV,Logarithm" enables SNV and
     * Logarithm with empty property strings and disables every other constant. A null string
     * throws on split.
     */
    public static List<ModelProperties.TransformationProperties> getTransformations(String transformationString) {
        String[] s1=transformationString.split(",");
        ArrayList<ModelProperties.TransformationProperties> list=new ArrayList<>();
        for (Model.Transformation tr:Model.Transformation.values()) {
            String s=getValue(s1,tr);
            if (s!=null) {
                String p = s.substring(tr.name().length());
                ModelProperties.TransformationProperties tp=
                        new ModelProperties.TransformationProperties(tr,true,p);
                list.add(tp);
            } else {
                ModelProperties.TransformationProperties tp=
                        new ModelProperties.TransformationProperties(tr,false);
                list.add(tp);
            }
        }
        return list;
    }

    /**
     * When the list is null or empty, or the input is null, the same input array is returned, not
     * a copy.
     */
    public static float[] getData(List<RtModule> transformationModules, float[] inputData) {
        if (transformationModules!=null &&
                !transformationModules.isEmpty() &&
                inputData!=null) {

            // jblas keeps the passed array as the matrix data, so the clone keeps in-place changes
            // off the caller's array.
            FloatMatrix m1 = new FloatMatrix(inputData.clone());
            // The modules act on m1 in list order and any return value of apply is ignored, so the
            // result is whatever they leave in m1's data.
            for (RtModule module : transformationModules) {
                module.apply(m1,0);
            }
            return m1.data;
        } else {
            return inputData;
        }
    }

    /**
     * Prefix match that takes the first hit in field order; returns null when no field starts with
     * the name.
     */
    private static String getValue(String[] fields, Model.Transformation tr) {
        for (String s:fields) {
            if (s.startsWith(tr.name())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Inverse of getTransformations. Only enabled entries are written, comma-joined in list order,
     * each as its enum name directly followed by getPropertyString when it has properties. When no
     * entry is enabled, an empty string is stored.
     */
    public void setTransformations(List<ModelProperties.TransformationProperties> transformations) {
        StringBuilder s=new StringBuilder();
        for (ModelProperties.TransformationProperties tp:transformations) {
            if (tp.enabled()) {
                if (!s.isEmpty()) s.append(",");
                s.append(tp.getTransformation().name());
                if (!tp.getProperties().isEmpty()) {
                    s.append(tp.getPropertyString());
                }
            }
        }
        setValueStr(s.toString());

    }

    public boolean onlySmoothing() {
        return onlySmoothing;
    }

    /**
     * Picks the module class from the transformation and reads its integer settings from the
     * properties by fixed keys. Center and UvScale throw here, and any other unlisted constant
     * falls through to the final throw.
     */
    public static RtModule createModule(ModelProperties.TransformationProperties tp, int noOfChannels) {
        Model.Transformation tr=tp.getTransformation();
        Properties p= tp.getProperties();
        switch (tp.getTransformation()) {
            case Logarithm: {
                return new LogarithmRtModule();
            }
            case SavitzkyGolay: {
                return new SavitzkyGolayRtModule(
                        ScriptHelper.getPropertyInt(p, "leftpoints"),
                        ScriptHelper.getPropertyInt(p, "rightpoints"),
                        ScriptHelper.getPropertyInt(p, "polynomialorder"),
                        ScriptHelper.getPropertyInt(p, "derivativeorder"),
                        noOfChannels
                );
            }
            case Derivative: {
                return new DerivateRtModule(
                        ScriptHelper.getPropertyInt(p, "type"), noOfChannels
                );

            }
            case SNV: {
                return new SNVRtModule();

            }
            case ContinuumRemoval: {
                return new ContinuumRemovalRtModule(
                        ScriptHelper.getPropertyInt(p, "leftoffset"),
                        ScriptHelper.getPropertyInt(p, "rightoffset"));
            }
            case Center:
            case UvScale: {
                throw new RuntimeException("Transformation  " + tr + " not applicable");

            }
        }
        throw new RuntimeException("No such transformation "+tr);
    }

    /**
     * getResult returns the wrapped panel's current transformations, starting from the values in
     * the given map.
     */
    public static class SelectTransformationsPanel extends AbstractBreezeCustomPanel {
        private final TransformationPanel transformationPanel;
        public SelectTransformationsPanel(HashMap<Model.Transformation, ModelProperties.TransformationProperties> map, int noOfChannels, TransformationParameter parameter) {
            super();
            setLayout(new GridBagLayout());
            BreezeTheme theme = BreezeTheme.getInstance();
            setBackground(theme.getDialogBackground());
            transformationPanel = new TransformationPanel(false, false, parameter.onlySmoothing());
            transformationPanel.setValues(map,noOfChannels);
            BreezeScrollPane scrollPane;
            scrollPane = new BreezeScrollPane(transformationPanel);
            transformationPanel.setOpaque(true);
            transformationPanel.setBackground(theme.getDialogBackground());
            add(scrollPane, GridBagHelper.createLast(0, new Insets(24, 0, 0, 0)));
            setPreferredSize(new Dimension(600, 600));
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

}
