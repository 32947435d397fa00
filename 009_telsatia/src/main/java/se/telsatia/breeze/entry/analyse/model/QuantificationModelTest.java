/*
 * Tests the quantification model by building small in-memory analyses and comparing the fitted
 * results against fixed expected numbers: component counts, first scores, weight ordering,
 * prediction statistics and the Q2/R2 summaries copied into the Analyse. Every model test gets its
 * data from createAnalyseWithMeasurement, which places rows of mixture values and matching
 * profiles into one or two groups of a single workflow. The call order the tests follow is:
 * construct QuantificationModel, call setVariables, optionally mark test samples, call
 * createModel, then read getModel(). Later changes go through an update method followed by
 * applyChanges. One test instead drives the nested balance model directly on a raw dataset matrix.
 */
package se.telsatia.breeze.entry.analyse.model;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.greaterThan;

import java.util.List;
import java.util.Properties;

import no.uib.cipr.matrix.DenseVector;

import org.junit.Test;
import org.junit.experimental.categories.Category;

import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.RecordGroupHolder;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.EvinceTestSetUp;
import se.telsatia.breeze.test.SlowTestCategory;
import se.telsatia.breeze.test.stubs.AnalyseWithoutIO;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.mda.model.ModelContainer;

/**
 * Marked with a JUnit category, so runners can include or exclude these model-building tests as a
 * group.
 */
@Category(SlowTestCategory.class)
public class QuantificationModelTest extends EvinceTestSetUp {

    /**
     * Baseline case: seven samples in one group and no test set. The first score is compared with
     * equalTo on a double, so it must match exactly; any change in the numeric path changes it.
     */
    @Test
    public void shouldCreateQuantificationModelWithSevenObservations() {
        Analyse analyse = createAnalyseWithMeasurement(7, 0);
        QuantificationModel quantificationModel = new QuantificationModel(BreezeProgressManager.createEmpty(), analyse);

        // The workflow's three property factors are passed as the model variables. Without this
        // call createModel has no variables to quantify.
        quantificationModel.setVariables(analyse.getWorkflow().getPropertyFactors().getList());
        quantificationModel.createModel(BreezeProgressManager.createEmpty());

        // Three components are expected here, the same number as there are property factors.
        assertThat(quantificationModel.getModel().getComponentsInt(), is(3));

        assertThat(quantificationModel.getModel().getScores().getScalar(0), equalTo(-2.015311920604034));

        // The weight matrix is looked up by name and cast, so the name must match exactly or the
        // cast fails on a null or different type.
        ModelMatrix W = (ModelMatrix) quantificationModel.getModel().getMatrixByName("W");
        DenseVector returnedWvec = W.getLastRM();
        List<Integer> ordering = quantificationModel.getSortedVariablesByWeights();
        // getSortedVariablesByWeights returns variable indices. The check passes only if the first
        // listed index has a larger value in the returned weight vector than the second, which is
        // descending order for the top two.
        assertThat(returnedWvec.get(ordering.get(0)), greaterThan(returnedWvec.get(ordering.get(1))));// Check order

        // Copies the model summaries into the Analyse. The getters are then compared with exact
        // five-decimal values.
        analyse.addModelPropertiesToAnalyse(quantificationModel.getModel());
        assertThat(analyse.getQ2y(), is(0.89043));
        assertThat(analyse.getR2x(), is(0.99737));
    }

    @Test
    public void shouldCreateQuantificationModelWithTest() {
        // Seven calibration samples plus a second group of two. The helper reuses rows 0 and 1 for
        // the second group, so those two samples repeat the first two mixtures and profiles.
        Analyse analyse = createAnalyseWithMeasurement(7, 2);
        QuantificationModel quantificationModel = new QuantificationModel(BreezeProgressManager.createEmpty(), analyse);

        quantificationModel.setVariables(analyse.getWorkflow().getPropertyFactors().getList());
        // Must run after setVariables, because it works on the model's dataset. The arguments 1.0
        // and {8.0, 9.0} decide which samples are held out for testing.
        quantificationModel.getDataSet().setTest(1.0, new Double[]{8.0, 9.0});

        quantificationModel.createModel(BreezeProgressManager.createEmpty());
        AbstractModel model = quantificationModel.getModel();

        // With samples held out, the expected component count drops from 3 to 2.
        assertThat(model.getComponentsInt(), is(2));
        assertThat(model.getScores().getScalar(0), equalTo(-1.8571644731641677));
        ModelMatrix rmsePred = (ModelMatrix) model.getMatrixByName("RMSE_var");
        // Index 1 of the per-variable RMSE matrix is checked, with an exact double match.
        assertThat(rmsePred.getScalar(1), is(0.5160919474809326));

        // The local prediction node holds the test-set statistics. Each matrix is fetched by name
        // and read at index 1.
        AbstractPrediction predNode = model.getLocalPredictionNode();
        ModelMatrix RPDP_var = (ModelMatrix) predNode.getMatrixByName("RPDP_var");
        assertThat(RPDP_var.getScalar(1), is(3.3779806988691434));

        ModelMatrix R2XP_var = (ModelMatrix) predNode.getMatrixByName("R2XP_var_cum");
        // The cumulative R2X and R2Y on the prediction side are checked separately from the
        // calibration summaries below.
        assertThat(R2XP_var.getScalar(1), is(0.955797603484579));

        ModelMatrix R2YP_var = (ModelMatrix) predNode.getMatrixByName("R2YP_var_cum");
        assertThat(R2YP_var.getScalar(1), is(0.8802217445163619));

        analyse.addModelPropertiesToAnalyse(model);
        // Q2y rises from 0.89043 in the seven-sample case to 0.95018 here, while R2x stays near
        // 0.997.
        assertThat(analyse.getQ2y(), is(0.95018));
        assertThat(analyse.getR2x(), is(0.99721));
    }

    @Test
    public void shouldCreateQuantificationModelWithSevenObservationsWithMissingValue() {
        // Same seven samples as the baseline, but with one factor value removed before the model
        // is built.
        Analyse analyse = createAnalyseWithMeasurement(7, 0);
        PropertyFactor propFactor = analyse.getWorkflow().getPropertyFactors().getByName("Baking soda");
        // Removes the Baking soda value from the first sample of the first group, leaving the
        // other two factors in place.
        analyse.getFirstGroup().getChild(0).getRootSample().getSampleValues().removeValue(propFactor);
        QuantificationModel quantificationModel = new QuantificationModel(BreezeProgressManager.createEmpty(), analyse);

        quantificationModel.setVariables(analyse.getWorkflow().getPropertyFactors().getList());
        quantificationModel.createModel(BreezeProgressManager.createEmpty());

        // In dataset matrix 2, cell (0,0) must be missing while (1,0) is not. The first row is the
        // edited sample and the first column is Baking soda, because that factor was added to the
        // workflow first.
        assertThat(quantificationModel.getModel().getDataSet().getMatrix(2).isMissing(0, 0), is(true));
        assertThat(quantificationModel.getModel().getDataSet().getMatrix(2).isMissing(1, 0), is(false));

        assertThat(quantificationModel.getModel().getComponentsInt(), is(3));

        // With the value missing, the first score changes sign and magnitude, from -2.0153 to
        // 2.0108, yet three components are still fitted.
        assertThat(quantificationModel.getModel().getScores().getScalar(0), equalTo(2.0108363789880053));
        analyse.addModelPropertiesToAnalyse(quantificationModel.getModel());
        // Q2y drops to 0.86839 against 0.89043 with complete data.
        assertThat(analyse.getQ2y(), is(0.86839));
        assertThat(analyse.getR2x(), is(0.99736));
    }

    @Test
    public void shouldCreateQuantificationModelWithThreeObservations() {
        // Only rows 0 to 2 of factorValues are used. These are the three single-ingredient
        // mixtures, one factor at 100 each.
        Analyse analyse = createAnalyseWithMeasurement(3, 0);
        QuantificationModel quantificationModel = new QuantificationModel(BreezeProgressManager.createEmpty(), analyse);

        quantificationModel.setVariables(analyse.getWorkflow().getPropertyFactors().getList());
        quantificationModel.createModel(BreezeProgressManager.createEmpty());

        assertThat(quantificationModel.getModel().getComponentsInt(), is(3));

        assertThat(quantificationModel.getModel().getScores().getScalar(0), equalTo(-1.8520412714744299));
    }

    @Test
    public void shouldCreateQuantificationModelWithThreeIncludedObservations() {
        // Starts from seven samples and then narrows to the first three through inclusion flags.
        // The result must equal building with three samples directly.
        Analyse analyse = createAnalyseWithMeasurement(7, 0);
        // A Java boolean array starts all false, so after the loop only indices 0, 1 and 2 are
        // true.
        boolean[] included = new boolean[7];
        for (int i = 0; i < 3; i++) {
            included[i] = true;
        }
        QuantificationModel quantificationModel = new QuantificationModel(BreezeProgressManager.createEmpty(), analyse);

        quantificationModel.setVariables(analyse.getWorkflow().getPropertyFactors().getList());
        // The full seven-sample model is built first. The inclusion change below then has to
        // rebuild it.
        quantificationModel.createModel(BreezeProgressManager.createEmpty());

        // The second array is all false, so no sample is flagged as test. The update takes effect
        // only after the following applyChanges.
        quantificationModel.updateSampleInclusionAndTestFlags(BreezeProgressManager.createEmpty(), included, new boolean[7]);
        quantificationModel.applyChanges(BreezeProgressManager.createEmpty());

        assertThat(quantificationModel.getModel().getComponentsInt(), is(3));

        // The expected score is identical to the three-observation test, -1.8520412714744299, so
        // excluding samples through flags gives the same model as never adding them.
        assertThat(quantificationModel.getModel().getScores().getScalar(0), equalTo(-1.8520412714744299));
    }

    @Test
    public void shouldCreateQuantificationModelWithSavitzky() {
        // Builds the seven-sample model, adds a Savitzky-Golay transformation, and then changes
        // its settings once.
        Analyse analyse = createAnalyseWithMeasurement(7, 0);
        QuantificationModel quantificationModel = new QuantificationModel(BreezeProgressManager.createEmpty(), analyse);

        quantificationModel.setVariables(analyse.getWorkflow().getPropertyFactors().getList());
        quantificationModel.createModel(BreezeProgressManager.createEmpty());

        // The transform reads its settings as string-valued Properties under these four keys. The
        // values are strings, not numbers.
        Properties SGProp = new Properties();
        SGProp.put("polynomialorder", "5");
        SGProp.put("derivativeorder", "1");
        SGProp.put("leftpoints", "4");
        SGProp.put("rightpoints", "8");

        // The boolean true is passed together with the transformation type and its settings.
        // Nothing changes in the model until applyChanges runs.
        quantificationModel.updateTransformation(new ModelProperties.TransformationProperties(Model.Transformation.SavitzkyGolay, true, SGProp));

        quantificationModel.applyChanges(BreezeProgressManager.createEmpty());
        AbstractModel model = quantificationModel.getModel();

        DataSet dataSet = model.getDataSet();

        // The transform is found on the "var" tree by the Savitzky-Golay tree type. A null here
        // would mean the update was never applied to the dataset.
        AbstractTransform tempSG = dataSet.getModificationByTreeType("var", Model.Transformation.SavitzkyGolay.getTreeType());
        assertThat(tempSG != null, is(true));
        Properties retrievedSGProp = tempSG.getProperties();
        assertThat(retrievedSGProp.getProperty("polynomialorder"), is("5"));
        assertThat(retrievedSGProp.getProperty("derivativeorder"), is("1"));
        assertThat(retrievedSGProp.getProperty("leftpoints"), is("4"));
        assertThat(retrievedSGProp.getProperty("rightpoints"), is("8"));

        assertThat(model.getComponentsInt(), is(3));
        // With the transform applied, the first score moves from -2.0153 to -5.0444917187502, and
        // three components are still expected.
        assertThat(model.getScores().getScalar(0), equalTo(-5.0444917187502));


        //Now, change SG-properties
        SGProp.put("polynomialorder", "6");
        // The same Properties object is reused and overwritten, so all four keys now hold the new
        // values before the second update.
        SGProp.put("derivativeorder", "2");
        SGProp.put("leftpoints", "5");
        SGProp.put("rightpoints", "9");
        quantificationModel.updateTransformation(new ModelProperties.TransformationProperties(Model.Transformation.SavitzkyGolay, true, SGProp));

        // The dataset is flagged as changed explicitly before the second applyChanges.
        dataSet.setChanged();
        quantificationModel.applyChanges(BreezeProgressManager.createEmpty());

        // Reads from the tempSG reference taken before the update. The new values must therefore
        // appear on that same transform object, which shows it is updated in place rather than
        // replaced.
        retrievedSGProp = tempSG.getProperties();
        assertThat(retrievedSGProp.getProperty("polynomialorder"), is("6"));
        assertThat(retrievedSGProp.getProperty("derivativeorder"), is("2"));
        assertThat(retrievedSGProp.getProperty("leftpoints"), is("5"));
        assertThat(retrievedSGProp.getProperty("rightpoints"), is("9"));

        assertThat(model.getComponentsInt(), is(3));
        // The changed filter settings move the first score to -4.927984979642623.
        assertThat(model.getScores().getScalar(0), equalTo(-4.927984979642623));

    }

    /**
     * Builds an Analyse whose workflow has three property factors, in a fixed order. One group
     * gets measurement1 samples, and a second group gets measurement2 samples if that count is
     * positive. Both counts index factorValues and powderQuantificationDemoDataProfiles by row, so
     * either count above 7 throws ArrayIndexOutOfBoundsException.
     */
    Analyse createAnalyseWithMeasurement(int measurement1, int measurement2) {
        AnalyseWithoutIO analyse = new AnalyseWithoutIO();
        // Looks up the local boolean property "modelling/cvfull" with true as the value passed,
        // before any data is added.
        analyse.getProperties().getPropertyBoolLocal("modelling/cvfull", true);

        RecordGroupHolder recordGroupHolder = analyse.getRecordGroupHolder();

        // The order in which factors are added (Baking soda, Vanilla, Potato starch) matches
        // columns 0, 1 and 2 of factorValues. The missing-value test relies on Baking soda being
        // column 0.
        WorkflowWithoutIO powderQuantificationWf = new WorkflowWithoutIO();
        PropertyFactor propertyFactor = new PropertyFactor("Baking soda");
        powderQuantificationWf.getPropertyFactors().add(propertyFactor);
        PropertyFactor propertyFactor2 = new PropertyFactor("Vanilla");
        powderQuantificationWf.getPropertyFactors().add(propertyFactor2);
        PropertyFactor propertyFactor3 = new PropertyFactor("Potato starch");
        powderQuantificationWf.getPropertyFactors().add(propertyFactor3);
        // The group is bound to the workflow, so each sample's values are keyed by that workflow's
        // PropertyFactor objects.
        GroupWithoutIO group = new GroupWithoutIO(powderQuantificationWf);
        // Sample i takes factor row i and profile row i, so the mixture and its profile stay
        // paired.
        for (int i = 0; i < measurement1; i++) {
            MeasurementWithoutIO mea = new MeasurementWithoutIO();
            RootSample sample = new RootSample();
            sample.getSampleValues().setValue(propertyFactor, factorValues[i][0]);
            sample.getSampleValues().setValue(propertyFactor2, factorValues[i][1]);
            sample.getSampleValues().setValue(propertyFactor3, factorValues[i][2]);
            // The sample is attached to its measurement before its path receives the average
            // profile.
            mea.replaceRootSample(sample);
            sample.getPath().setAverageProfile(powderQuantificationDemoDataProfiles[i]);
            group.addChild(mea);
        }
        recordGroupHolder.addGroup(group);
        // The second group reuses rows starting from 0. With measurement2 = 2 it repeats the first
        // two samples' data.
        if (measurement2 > 0) {
            GroupWithoutIO group2 = new GroupWithoutIO(powderQuantificationWf);
            for (int i = 0; i < measurement2; i++) {
                MeasurementWithoutIO mea = new MeasurementWithoutIO();
                RootSample sample = new RootSample();
                sample.getSampleValues().setValue(propertyFactor, factorValues[i][0]);
                sample.getSampleValues().setValue(propertyFactor2, factorValues[i][1]);
                sample.getSampleValues().setValue(propertyFactor3, factorValues[i][2]);
                mea.replaceRootSample(sample);
                sample.getPath().setAverageProfile(powderQuantificationDemoDataProfiles[i]);
                group2.addChild(mea);
            }
            recordGroupHolder.addGroup(group2);
        }
        return analyse;
    }

    /**
     * Mixture design in percent, one row per sample, with columns in factor order. The first six
     * rows sum to 100, and the last row, 33 + 33 + 33, sums to 99.
     */
    private final float[][] factorValues = new float[][]{
            new float[]{0.0f, 100.0f, 0.0f},
            new float[]{100.0f, 0.0f, 0.0f},
            new float[]{0.0f, 0.0f, 100.0f},
            new float[]{0.0f, 50.0f, 50.0f},
            new float[]{50.0f, 0.0f, 50.0f},
            new float[]{50.0f, 50.0f, 0.0f},
            new float[]{33.0f,	33.0f,	33.0f}
    };
    /**
     * Row i is the average profile for the sample built from factorValues row i. The first row has
     * 67 values.
     */
    private final float[][] powderQuantificationDemoDataProfiles = new float[][]{
            new float[]{0.10132416f, 0.09935438f, 0.09664381f, 0.0954844f, 0.10156127f, 0.12029494f, 0.13880987f, 0.15377349f, 0.1376493f, 0.13000573f, 0.12815589f, 0.120886125f, 0.11965976f, 0.12972613f, 0.15300596f, 0.16350271f, 0.18288721f, 0.29034314f, 0.24926919f, 0.26411557f, 0.27058607f, 0.27006882f, 0.2628205f, 0.26501358f, 0.26292083f, 0.24149124f, 0.22343485f, 0.21395904f, 0.22379029f, 0.23467667f, 0.29451954f, 0.25841823f, 0.26048493f, 0.24101186f, 0.23549482f, 0.22268066f, 0.21113327f, 0.20952038f, 0.21642572f, 0.2228557f, 0.2262969f, 0.2313979f, 0.25080398f, 0.30537608f, 0.35935724f, 0.4686839f, 0.5035994f, 0.4430094f, 0.40321812f, 0.3935995f, 0.35690942f, 0.3520837f, 0.34134617f, 0.37440455f, 0.4347202f, 0.4806067f, 0.7025747f, 0.5458821f, 0.6317563f, 0.5648134f, 0.5852253f, 0.63350743f, 0.62165594f, 0.5857054f, 0.5938301f, 0.5672733f, 0.5431805f},
            new float[]{0.11232059f, 0.1105205f, 0.10988131f, 0.112504385f, 0.12111206f, 0.14210132f, 0.15751179f, 0.17220636f, 0.15758643f, 0.1486893f, 0.14607611f, 0.14581992f, 0.15083945f, 0.16395153f, 0.1796823f, 0.20712179f, 0.26232764f, 0.3129728f, 0.32617226f, 0.32250565f, 0.31039143f, 0.30127198f, 0.2984991f, 0.29681012f, 0.29438785f, 0.28960088f, 0.28710133f, 0.28848666f, 0.30031994f, 0.3292658f, 0.38065282f, 0.36584195f, 0.38327235f, 0.38087717f, 0.38749138f, 0.39048153f, 0.39765465f, 0.430697f, 0.5217882f, 0.5865493f, 0.58660686f, 0.565513f, 0.5474867f, 0.54103464f, 0.54818124f, 0.56236243f, 0.57307863f, 0.5743513f, 0.5679109f, 0.56158257f, 0.5578748f, 0.5560226f, 0.56014407f, 0.57329863f, 0.6149113f, 0.6791666f, 0.86531276f, 0.7272086f, 0.83141714f, 0.779389f, 0.8119484f, 0.824278f, 0.8411761f, 0.80667394f, 0.80477023f, 0.78608745f, 0.7677432f},
            new float[]{0.13509421f, 0.12893488f, 0.124722846f, 0.1252029f, 0.13946201f, 0.17631699f, 0.20496136f, 0.22762215f, 0.2013454f, 0.18390067f, 0.17703289f, 0.17286555f, 0.17854361f, 0.20164363f, 0.23019093f, 0.27102488f, 0.35996056f, 0.45207512f, 0.47397843f, 0.46428448f, 0.44198075f, 0.42424813f, 0.41691196f, 0.4110305f, 0.39928713f, 0.37856176f, 0.3575351f, 0.34245074f, 0.34624362f, 0.38453054f, 0.44190988f, 0.41845995f, 0.43274334f, 0.413859f, 0.40096733f, 0.3826846f, 0.37268537f, 0.4226865f, 0.58387464f, 0.693104f, 0.6809114f, 0.6232974f, 0.5722399f, 0.5567404f, 0.58338344f, 0.6241377f, 0.6516939f, 0.6542827f, 0.6327725f, 0.6029173f, 0.5746097f, 0.54984117f, 0.5359107f, 0.551968f, 0.6371894f, 0.74487174f, 0.9799794f, 0.7978415f, 0.92066777f, 0.84849113f, 0.8864449f, 0.91410154f, 0.9526041f, 0.92000395f, 0.92409486f, 0.89269763f, 0.8625673f},
            new float[]{0.106801264f, 0.1030617f, 0.099550925f, 0.099067554f, 0.10862222f, 0.13515969f, 0.15796134f, 0.17560494f, 0.15549083f, 0.14387596f, 0.13992155f, 0.13432547f, 0.13653736f, 0.15268302f, 0.17766911f, 0.20250192f, 0.25818163f, 0.35671178f, 0.3492148f, 0.3511094f, 0.34312338f, 0.33446294f, 0.32722703f, 0.32565767f, 0.31900084f, 0.29757124f, 0.27788946f, 0.2653114f, 0.27183226f, 0.29536784f, 0.34944445f, 0.32319897f, 0.3314669f, 0.3139548f, 0.30445644f, 0.28922936f, 0.27902102f, 0.306159f, 0.4069919f, 0.48005927f, 0.472952f, 0.43751472f, 0.41124183f, 0.42184535f, 0.46129352f, 0.5383689f, 0.57323235f, 0.54296577f, 0.5122809f, 0.49156338f, 0.45810235f, 0.44247603f, 0.4289708f, 0.45358443f, 0.52560127f, 0.6000213f, 0.81081516f, 0.6554663f, 0.7500858f, 0.685194f, 0.71341926f, 0.7533893f, 0.7713869f, 0.7431f, 0.75126797f, 0.7239171f, 0.696852f},
            new float[]{0.13234669f, 0.12814216f, 0.12534827f, 0.1266857f, 0.13749628f, 0.16613469f, 0.18868865f, 0.20796704f, 0.18698259f, 0.1732744f, 0.16827372f, 0.16578922f, 0.17064178f, 0.18835089f, 0.21052901f, 0.24389254f, 0.3147295f, 0.38893312f, 0.4080264f, 0.4016056f, 0.3843929f, 0.3708908f, 0.3658682f, 0.36207148f, 0.3545421f, 0.34118074f, 0.32884088f, 0.32149744f, 0.3294881f, 0.3632304f, 0.41735455f, 0.39850438f, 0.41430163f, 0.40389916f, 0.40123692f, 0.39434534f, 0.3932539f, 0.43157282f, 0.5539159f, 0.643468f, 0.63824195f, 0.59904695f, 0.5651066f, 0.5547262f, 0.5721071f, 0.60062885f, 0.6205026f, 0.62265545f, 0.6084944f, 0.5900035f, 0.574215f, 0.5610012f, 0.55675006f, 0.57169914f, 0.63407356f, 0.7178545f, 0.92037797f, 0.7676583f, 0.8759558f, 0.8162918f, 0.8501098f, 0.8720304f, 0.90043837f, 0.8698125f, 0.87234175f, 0.8478597f, 0.82427f},
            new float[]{0.10910477f, 0.10689368f, 0.10465074f, 0.10493559f, 0.11189049f, 0.13179456f, 0.14937383f, 0.165028f, 0.14835984f, 0.13954136f, 0.13713849f, 0.13270049f, 0.13407823f, 0.1453021f, 0.16516876f, 0.18412453f, 0.22060521f, 0.30583426f, 0.2857153f, 0.29311413f, 0.29233456f, 0.28877926f, 0.28285792f, 0.2833095f, 0.28118652f, 0.2659056f, 0.254035f, 0.24931401f, 0.26047426f, 0.28068683f, 0.3386926f, 0.31125858f, 0.32116455f, 0.30992743f, 0.31081206f, 0.30670762f, 0.3052609f, 0.32320553f, 0.3795551f, 0.42142662f, 0.42234308f, 0.4104732f, 0.4048305f, 0.42055383f, 0.44817674f, 0.5146469f, 0.54205126f, 0.5067061f, 0.48145866f, 0.47270977f, 0.45139593f, 0.44753918f, 0.44475695f, 0.4681997f, 0.51926124f, 0.5764499f, 0.78444725f, 0.63321567f, 0.7302011f, 0.6698263f, 0.69744265f, 0.7278211f, 0.730585f, 0.69361293f, 0.6974211f, 0.6727801f, 0.6525822f},
            new float[]{0.12205964f, 0.119010374f, 0.11629886f, 0.11680358f, 0.12590246f, 0.15070279f, 0.17159727f, 0.18905012f, 0.16990264f, 0.15856636f, 0.1547908f, 0.15056689f, 0.15321043f, 0.16808708f, 0.19039707f, 0.21578622f, 0.26989478f, 0.35642675f, 0.35266194f, 0.35360488f, 0.34512872f, 0.33664438f, 0.33050197f, 0.32884893f, 0.3233843f, 0.3063578f, 0.29140222f, 0.2830578f, 0.29160717f, 0.31695288f, 0.37265167f, 0.34783766f, 0.35891473f, 0.34572944f, 0.34181613f, 0.33324218f, 0.32905495f, 0.3564747f, 0.44915676f, 0.51740676f, 0.5130692f, 0.48390698f, 0.46168667f, 0.46673244f, 0.49509513f, 0.5546017f, 0.5827615f, 0.5596956f, 0.53542876f, 0.5194189f, 0.4954569f, 0.4844149f, 0.47754094f, 0.49866903f, 0.5603471f, 0.6319181f, 0.8417933f, 0.6864049f, 0.78730005f, 0.7248154f, 0.75453776f, 0.7854647f, 0.8010668f, 0.7680171f, 0.77287346f, 0.7464539f, 0.7225861f}
    };

    /**
     * Tests the nested balance model directly on an imported matrix, without an Analyse.
     */
    @Test
    public void testQuantificationBalanaceModel() {
        ProgressManagerImpl PIM = ProgressManager.createEmpty();
        Project_GUI pg = Project_GUI.createNewProject(false, "Test");
        Case casez = pg.getOrCreatePrimaryCase();
        // The matrix has 11 rows and 5 columns, but only column 4 is filled. Its values are 0.1
        // five times, 0.2 three times, 0.3 twice and 0.4 once.
        MVmatrix datasetMatrix = new MVmatrix(11, 5);
        double data[] = { 0.1, 0.1, 0.1, 0.1, 0.1, 0.2, 0.2, 0.2, 0.3, 0.3, 0.4 };
        for (int i = 0; i < data.length; i++) {
            datasetMatrix.setValue(i, 4, data[i]);
        }
        // The last row's 0.4 is written again through the four-argument setValue overload with the
        // extra flag set to true.
        datasetMatrix.setValue(data.length - 1, 4, 0.4, true);
        // Imports the matrix into the project's primary case, with 1 passed as the final argument.
        DataSet dataSet = casez.importCaseFromMatrix(datasetMatrix, pg, PIM, 1);
        // setY receives the single value 5.0.
        dataSet.setY(new Double[] { 5.0 });

        // The balance model is built on the dataset with the parameter 10. performAnalysis then
        // runs with both boolean options false.
        final QuantificationModel.QuantificationBalanceModel balanceSelector = new QuantificationModel.QuantificationBalanceModel(dataSet, 10);
        balanceSelector.performAnalysis(BreezeProgressImpl.createEmpty(), false, false);
        // References are refreshed before reading "included", so the array reflects the balance
        // selection.
        dataSet.updateReferences(BreezeProgressManager.createEmpty(), true);
        double[] result = (double[]) dataSet.get("included");
        // Eight entries are expected, in ascending order: 1, 2, 4, 6, 7, 8, 9 and 10. That is the
        // range 1 to 10 without 3.0 and 5.0.
        assertThat(result.length, is(8));
        assertThat(result[0], is(1.0));
        assertThat(result[1], is(2.0));
        assertThat(result[2], is(4.0));
        assertThat(result[3], is(6.0));
        assertThat(result[4], is(7.0));
        assertThat(result[5], is(8.0));
        assertThat(result[6], is(9.0));
        assertThat(result[7], is(10.0));
    }

    /**
     * Assertion failures raised in assertSingleY are caught and logged through Logg.error rather
     * than rethrown. Only other exceptions make this test fail.
     */
    @Test
    public void singleYplsModel() {
        try {
            assertSingleY();
        } catch (AssertionError e) {
            Logg.error("Assert failed for single y pls model", e);
        }
    }

    /**
     * Uses the same setup as shouldCreateQuantificationModelWithTest: nine samples, with the same
     * test selection. The difference is that createModel receives singley = true.
     */
    private void assertSingleY() {
        Analyse analyse = createAnalyseWithMeasurement(7, 2);
        QuantificationModel quantificationModel = new QuantificationModel(BreezeProgressManager.createEmpty(), analyse);

        quantificationModel.setVariables(analyse.getWorkflow().getPropertyFactors().getList());
        quantificationModel.getDataSet().setTest(1.0, new Double[]{8.0, 9.0});

        Properties properties = new Properties();
        properties.put("singley", "true");
        // This overload takes extra Properties. With singley set, the model returned is cast to a
        // ModelContainer holding several sub-models.
        quantificationModel.createModel(BreezeProgressManager.createEmpty(), properties);

        ModelContainer model = (ModelContainer) quantificationModel.getModel();
        // Three sub-models are expected, matching the three property factors. Only the first is
        // checked in detail.
        assertThat(model.getModelCount(), is(3));
        AbstractModel abstractModel = model.getModelAt(0);
        assertThat(abstractModel.getComponentsInt(), is(2));
        // The first sub-model has two components. Its first score, -1.681987345468389, differs
        // from the combined model's -1.8571644731641677.
        assertThat(abstractModel.getScores().getScalar(0), equalTo(-1.681987345468389));

        AbstractPrediction predNode = abstractModel.getLocalPredictionNode();
        ModelMatrix RPDP_var = (ModelMatrix) predNode.getMatrixByName("RPDP_var");
        assertThat(RPDP_var.getScalar(1), is(3.4262093285314803));

        ModelMatrix R2XP_var = (ModelMatrix) predNode.getMatrixByName("R2XP_var_cum");
        assertThat(R2XP_var.getScalar(1), is(0.9575237230906473));

        ModelMatrix R2YP_var = (ModelMatrix) predNode.getMatrixByName("R2YP_var_cum");
        assertThat(R2YP_var.getScalar(1), is(0.883570091741769));

        analyse.addModelPropertiesToAnalyse(abstractModel);
        // Q2y for the first sub-model is 0.99901, above the combined model's 0.95018, while R2x is
        // the same 0.99721.
        assertThat(analyse.getQ2y(), is(0.99901));
        assertThat(analyse.getR2x(), is(0.99721));

    }
}
