/*
 * Runs a Python script as a classification step and registers an RtAnalyse for it in the master
 * cache. The analyse id is built from a hash of the study, the names file, the script, the
 * interpreter, the type and the transformation parameters. The analyse holds a category factor
 * whose classes come from the lines of a names file, plus one numeric "Value" property factor.
 * Output column 1 is treated as the class and is rendered by class, while the other columns use
 * the numeric factor. Setting a names file immediately builds or looks up the analyse and stores
 * it in a hidden parameter.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyseList;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.validator.FileExistsValidator;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class PythonClassificationDescriptor extends PythonScriptDescriptor implements CustomRenderingDescriptor, ThumbnailDescriptor.ThumbnailQuantificationDescriptor {
    private static final String version = "1";

    /**
     * Static, so it is shared by every instance; the names dialog opens in the folder of the last
     * existing file chosen in any instance.
     */
    private static File lastFolder;
    private final FileParameter namesFileParameter;
    private final TransformationParameter transformationParameter;
    private final WorkflowAnalyseParameter analyseParameter;

    @Override
    public List<ModelProperties.TransformationProperties> getTransformations() {
        return transformationParameter.getTransformations();
    }

    public static class Info extends AbstractDescriptorInfo {
        @Override
        public AbstractBreezeFunction createFunction() {
            return new PythonClassificationDescriptor(this);
        }

        @Override
        public String toString() {
            return "PythonClassificationScript";
        }

        @Override
        public String getDescription() {
            return "Python classification and confidence";
        }

        @Override
        public String getShortDescription() {
            return "Python classification";
        }

        @Override
        public String getImageIcon() {
            return "python";
        }

        @Override
        public String getHelp() {
            return "python-classification-descriptor";
        }
    }

    public PythonClassificationDescriptor(AbstractBreezeFunctionInfo info) {
        super(info);
        addParameter(namesFileParameter = new FileParameter("names", "Names file", "", "Classes in newline separated file") {
            @Override
            public void customizeDialog(jopensaveDialog dialog) {
                dialog.addChoosableFileFilter(new FileNameExtensionFilter("Label text file (*.txt; *.names)", "txt", "names"));
                // The current directory is set only when no file is selected yet, so an existing
                // choice keeps its own folder.
                if (dialog.getSelectedFile() == null)
                    dialog.setCurrentDirectory(lastFolder);
            }

            @Override
            public void setValueStr(String value) {
                super.setValueStr(value);
                File file1 = new File(value);
                // Only an existing path updates lastFolder.
                if (file1.exists())
                    lastFolder = file1.getParentFile();
                // Builds or looks up the analyse for the new names file right away and stores it
                // in the hidden analyse parameter.
                PythonClassificationDescriptor.this.getAnalyse();
            }
        });
        namesFileParameter.addValidator(FileExistsValidator.andNotDirectory());

        addParameter(transformationParameter = new TransformationParameter());
        addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()));
        analyseParameter.setVisible(false);
        addOutput("type");
    }

    @Override
    public String getStringValue(float value, int sourceIndex, int col) {
        Factor factor = getFactor(sourceIndex);
        // Source 1 is the class output; the value is truncated to a class index, so 2.0 maps to
        // the second line of the names file, and an unknown index falls back to the parent's text.
        if (sourceIndex == 1 && factor instanceof CategoryFactor) {
            CatClass clazz = ((CategoryFactor) factor).getClassByValueIdx((int) value);
            if (clazz != null)
                return clazz.getName();
        }
        return super.getStringValue(value, sourceIndex, col);
    }

    private int getParameterHashCode() {
        // Analyses whose hashes are equal share an id, so they are reused instead of rebuilt.
        return StringHelper.hashCode(getStudyId()) + FunctionParameter.hashCode(namesFileParameter, scriptFileParameter, interpreterParameter, typeParameter, transformationParameter);
    }

    @Override
    public BasicAnalyse getAnalyse() {
        BasicAnalyse method = getOrCreateAnalyse(namesFileParameter.getFile(getWorkflow()), scriptFileParameter.getFile(getWorkflow()));
        // Keeps the hidden analyse parameter in step with the current settings on every call.
        analyseParameter.setValue(method);
        return method;
    }

    public BasicAnalyse getOrCreateAnalyse(File namesFile, File scriptFile) {
        RtAnalyseList analyseList = BreezeMasterCache.getRtAnalyseListOrNull();
        // Without a cache list, no analyse can be created or found, and null is returned.
        if (analyseList == null) return null;
        String analyseId = "PythonClassification_" + getParameterHashCode();
        BasicAnalyse method = analyseList.byId(analyseId);
        if (method != null) return method;
        RtAnalyse rtAnalyse = new RtAnalyse(analyseId, "Python (" + FileHelper.getFileName(scriptFile) + ")", BasicAnalyse.ModelMethod.ClassificationPython, getStudyId(), version);
        RtModelParameters params = new RtModelParameters();
        RtModelParameters.RtModel model = new RtModelParameters.RtModel("Python");
        RtModelParameters.RtModuleSetup base = new RtModelParameters.RtModuleSetup("Base");
        base.add(new RtModelParameters.RtParameterString("interpreter", interpreterParameter.getValueStr()));
        // The names path is added to the model only when it is set.
        if (StringUtils.isNotEmpty(namesFileParameter.getValueStr())) {
            base.add(new RtModelParameters.RtParameterString("names", namesFileParameter.getValueStr()));
        }
        base.add(new RtModelParameters.RtParameterString("file", scriptFileParameter.getValueStr()));
        model.getModules().add(base);
        params.addModel(model);
        rtAnalyse.setModelParameters(params);

        try {
            CategoryFactor category = new CategoryFactor("Type", "PythonType");
            // The "-" no-class entry takes index 0, so the file lines get indices 1..n: the lines
            // "rock" and "soil" give -=0, rock=1, soil=2.
            category.addNoClass("-", Color.RED).setIndex(0);
            // A missing names file leaves the category with only the "-" entry.
            if (FileHelper.exists(namesFile)) {
                List<String> classes = Files.readAllLines(namesFile.toPath());
                for (int a = 0, last = classes.size(); a < last; a++) {
                    CatClass clazz = category.addClass(StringHelper.formatLabel(classes.get(a)));
                    clazz.setIndex(a + 1);
                    clazz.setIncluded(true);
                }
            }
            rtAnalyse.getCategoryFactors().add(category);
        } catch (IOException e) {
            // A read failure returns null before the analyse is added, so the next call builds it
            // again.
            Logg.error(e.getMessage(), e);
            return null;
        }
        // The single numeric factor that getFactor returns for every index except 1.
        rtAnalyse.getPropertyFactors().add(new PropertyFactor("Value", "PythonValue", ""));

        // Once registered, later calls with the same id return this instance.
        analyseList.add(rtAnalyse);
        return rtAnalyse;
    }

    @Override
    public boolean renderCellAt(int col) {
        // Only column 1, the class column, is drawn by renderCell.
        return col == 1;
    }

    @Override
    public void renderCell(Sample sample, float value, Graphics g, int x, int y, int col) {
        if (col == 1) {
            CategoryFactor categoryFactor = (CategoryFactor) getFactor(col);
            // A null factor, for example when no analyse exists, draws nothing.
            if (categoryFactor != null)
                CatClass.render(g, categoryFactor.getClassByValueIdx((int) value), x, y);
        }
    }

    @Override
    public RenderData getStringValueAndOptionalBoxColor(String str, FunctionResult result) {
        // The box color is the hex color of the category held in the result.
        return new RenderData(str, Optional.of(FunctionResult.getCategoryColorHexString(result)));
    }

    @Override
    public boolean hasThumbnail(int sourceIndex) {
        // Whether any index has a thumbnail depends only on the inherited type parameter.
        return !typeParameter.isObject();
    }

    @Override
    public ThumbnailDescriptor.ThumbType getThumbType(int sourceIndex) {
        return sourceIndex == 1 ? ThumbnailDescriptor.ThumbType.ThumbClassification : ThumbnailDescriptor.ThumbType.ThumbQuantification;
    }

    @Override
    public int getSmooth() {
        // Thumbnails from this descriptor use no smoothing.
        return 0;
    }

    @Override
    public Factor getFactor(int index) {
        // Index 1 gives the category factor and any other index gives the first property factor;
        // the result is null when there is no analyse or no property factor.
        BasicAnalyse method = getAnalyse();
        if (method != null) {
            if (index == 1)
                return method.getCategoryFactor();
            PropertyList factors = method.getPropertyFactors();
            if (!factors.isEmpty())
                return factors.get(0);
        }
        return null;
    }

    @Override
    public ResultType getResultType(int index) {
        // The same result type applies to every index, including the class column.
        return ResultType.Numeric;
    }
}
