/*
 * Tests ClassificationModel along two separate paths that share no state. The first builds an
 * analysis of seven samples in memory, each labelled with one class of a three-class factor and
 * carrying an average profile, then fits a classification model on that factor and checks the
 * component count and the first score. The second imports a ten-row data set into a new project,
 * adds a three-class category column, runs the nested ClassificationBalanceModel and checks which
 * rows end up in the data set's "included" array. Each test builds all of its own fixtures before
 * calling the model under test.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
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
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Project_GUI;

/**
 * Put in the slow-test category, so test runs that filter by JUnit category can leave this class
 * out.
 */
@Category({SlowTestCategory.class})
public class ClassificationModelTest extends EvinceTestSetUp {

    // Class label of each of the seven samples in the first test, indexed like the rows of
    // averageProfiles. The tally is three V, two B and two P, so each class of the Type factor has
    // at least two samples.
    private final String[] factorValues = {
            "V",
            "B",
            "P",
            "P",
            "B",
            "V",
            "V",
    };

    // One average profile per sample: row i goes to the sample labelled factorValues[i]. The first
    // row holds 67 values, numbered 0 to 66 by its inline comments. The expected score in the
    // first test comes from these exact numbers, so editing any value can break that assertion.
    private final float[][] averageProfiles = {
            // obs 0    [] mdat                0       1          2         3          4          5          6          7          8          9          10
            {0.10132416f, 0.09935438f, 0.09664381f, 0.09548440f, 0.10156127f, 0.12029494f, 0.13880987f, 0.15377349f, 0.13764930f, 0.13000573f, 0.12815589f, // 10
             // obs 0    [] mdat                11        12         13         14         15         16         17         18         19         20         21
             0.120886125f, 0.11965976f, 0.12972613f, 0.15300596f, 0.16350271f, 0.18288721f, 0.29034314f, 0.24926919f, 0.26411557f, 0.27058607f, 0.27006882f, // 21
             // obs 0    [] mdat                22         23         24         25         26         27         28         29         30         31         32
             0.26282050f, 0.26501358f, 0.26292083f, 0.24149124f, 0.22343485f, 0.21395904f, 0.22379029f, 0.23467667f, 0.29451954f, 0.25841823f, 0.26048493f, // 32
             // obs 0    [] mdat                33         34         35         36         37         38         39         40         41         42         43
             0.24101186f, 0.23549482f, 0.22268066f, 0.21113327f, 0.20952038f, 0.21642572f, 0.22285570f, 0.22629690f, 0.23139790f, 0.25080398f, 0.30537608f, // 43
             // obs 0    [] mdat                44         45         46         47         48         49         50         51         52         53         54
             0.35935724f, 0.46868390f, 0.50359940f, 0.44300940f, 0.40321812f, 0.39359950f, 0.35690942f, 0.35208370f, 0.34134617f, 0.37440455f, 0.43472020f, // 54
             // obs 0    [] mdat                55         56         57         58         59         60         61         62         63         64         65
             0.48060670f, 0.70257470f, 0.54588210f, 0.63175630f, 0.56481340f, 0.58522530f, 0.63350743f, 0.62165594f, 0.58570540f, 0.59383010f, 0.56727330f, // 65
             // obs 0    [] mdat                66
             0.54318050f, // 66
             },
            {
                    // obs 1    [] mdat                0          1          2          3          4          5          6          7          8          9          10
                    0.11232059f, 0.11052050f, 0.10988131f, 0.112504385f, 0.12111206f, 0.14210132f, 0.15751179f, 0.17220636f, 0.15758643f, 0.14868930f, 0.14607611f, // 10
                    // obs 1    [] mdat                11         12         13         14         15         16         17         18         19         20         21
                    0.14581992f,
                    0.15083945f, 0.16395153f, 0.17968230f, 0.20712179f, 0.26232764f, 0.31297280f, 0.32617226f, 0.32250565f, 0.31039143f, 0.30127198f, 0.29849910f, 0.29681012f, 0.29438785f,
                    0.28960088f, 0.28710133f, 0.28848666f, 0.30031994f, 0.32926580f, 0.38065282f, 0.36584195f, 0.38327235f, 0.38087717f, 0.38749138f, 0.39048153f, 0.39765465f, 0.43069700f,
                    0.52178820f, 0.58654930f, 0.58660686f, 0.56551300f, 0.54748670f, 0.54103464f, 0.54818124f, 0.56236243f, 0.57307863f, 0.57435130f,
                    0.56791090f, 0.56158257f, 0.55787480f, 0.55602260f, 0.56014407f, 0.57329863f, 0.61491130f, 0.67916660f, 0.86531276f, 0.72720860f, 0.83141714f, 0.77938900f, 0.81194840f,
                    0.82427800f, 0.84117610f, 0.80667394f, 0.80477023f, 0.78608745f, 0.76774320f},
            {0.13509421f, 0.12893488f, 0.124722846f, 0.1252029f, 0.13946201f, 0.17631699f, 0.20496136f, 0.22762215f, 0.2013454f, 0.18390067f, 0.17703289f, 0.17286555f, 0.17854361f, 0.20164363f,
             0.23019093f, 0.27102488f, 0.35996056f, 0.45207512f, 0.47397843f, 0.46428448f, 0.44198075f, 0.42424813f, 0.41691196f, 0.4110305f, 0.39928713f, 0.37856176f, 0.3575351f, 0.34245074f,
             0.34624362f, 0.38453054f, 0.44190988f, 0.41845995f, 0.43274334f, 0.413859f, 0.40096733f, 0.3826846f, 0.37268537f, 0.4226865f, 0.58387464f, 0.693104f, 0.6809114f, 0.6232974f,
             0.5722399f, 0.5567404f, 0.58338344f, 0.6241377f, 0.6516939f, 0.6542827f, 0.6327725f, 0.6029173f, 0.5746097f, 0.54984117f, 0.5359107f, 0.551968f, 0.6371894f, 0.74487174f,
             0.9799794f, 0.7978415f, 0.92066777f, 0.84849113f, 0.8864449f, 0.91410154f, 0.9526041f, 0.92000395f, 0.92409486f, 0.89269763f, 0.8625673f},
            {0.106801264f, 0.1030617f, 0.099550925f, 0.099067554f, 0.10862222f, 0.13515969f, 0.15796134f, 0.17560494f, 0.15549083f, 0.14387596f, 0.13992155f, 0.13432547f, 0.13653736f, 0.15268302f,
             0.17766911f, 0.20250192f, 0.25818163f, 0.35671178f, 0.3492148f, 0.3511094f, 0.34312338f, 0.33446294f, 0.32722703f, 0.32565767f, 0.31900084f, 0.29757124f, 0.27788946f, 0.2653114f,
             0.27183226f, 0.29536784f, 0.34944445f, 0.32319897f, 0.3314669f, 0.3139548f, 0.30445644f, 0.28922936f, 0.27902102f, 0.306159f, 0.4069919f, 0.48005927f, 0.472952f, 0.43751472f,
             0.41124183f, 0.42184535f, 0.46129352f, 0.5383689f, 0.57323235f, 0.54296577f, 0.5122809f, 0.49156338f, 0.45810235f, 0.44247603f, 0.4289708f, 0.45358443f, 0.52560127f, 0.6000213f,
             0.81081516f, 0.6554663f, 0.7500858f, 0.685194f, 0.71341926f, 0.7533893f, 0.7713869f, 0.7431f, 0.75126797f, 0.7239171f, 0.696852f},
            {0.13234669f, 0.12814216f, 0.12534827f, 0.1266857f, 0.13749628f, 0.16613469f, 0.18868865f, 0.20796704f, 0.18698259f, 0.1732744f, 0.16827372f, 0.16578922f, 0.17064178f, 0.18835089f,
             0.21052901f, 0.24389254f, 0.3147295f, 0.38893312f, 0.4080264f, 0.4016056f, 0.3843929f, 0.3708908f, 0.3658682f, 0.36207148f, 0.3545421f, 0.34118074f, 0.32884088f, 0.32149744f,
             0.3294881f, 0.3632304f, 0.41735455f, 0.39850438f, 0.41430163f, 0.40389916f, 0.40123692f, 0.39434534f, 0.3932539f, 0.43157282f, 0.5539159f, 0.643468f, 0.63824195f, 0.59904695f,
             0.5651066f, 0.5547262f, 0.5721071f, 0.60062885f, 0.6205026f, 0.62265545f, 0.6084944f, 0.5900035f, 0.574215f, 0.5610012f, 0.55675006f, 0.57169914f, 0.63407356f, 0.7178545f,
             0.92037797f, 0.7676583f, 0.8759558f, 0.8162918f, 0.8501098f, 0.8720304f, 0.90043837f, 0.8698125f, 0.87234175f, 0.8478597f, 0.82427f},
            {0.10910477f, 0.10689368f, 0.10465074f, 0.10493559f, 0.11189049f, 0.13179456f, 0.14937383f, 0.165028f, 0.14835984f, 0.13954136f, 0.13713849f, 0.13270049f, 0.13407823f, 0.1453021f,
             0.16516876f, 0.18412453f, 0.22060521f, 0.30583426f, 0.2857153f, 0.29311413f, 0.29233456f, 0.28877926f, 0.28285792f, 0.2833095f, 0.28118652f, 0.2659056f, 0.254035f, 0.24931401f,
             0.26047426f, 0.28068683f, 0.3386926f, 0.31125858f, 0.32116455f, 0.30992743f, 0.31081206f, 0.30670762f, 0.3052609f, 0.32320553f, 0.3795551f, 0.42142662f, 0.42234308f, 0.4104732f,
             0.4048305f, 0.42055383f, 0.44817674f, 0.5146469f, 0.54205126f, 0.5067061f, 0.48145866f, 0.47270977f, 0.45139593f, 0.44753918f, 0.44475695f, 0.4681997f, 0.51926124f, 0.5764499f,
             0.78444725f, 0.63321567f, 0.7302011f, 0.6698263f, 0.69744265f, 0.7278211f, 0.730585f, 0.69361293f, 0.6974211f, 0.6727801f, 0.6525822f},
            {0.12205964f, 0.119010374f, 0.11629886f, 0.11680358f, 0.12590246f, 0.15070279f, 0.17159727f, 0.18905012f, 0.16990264f, 0.15856636f, 0.1547908f, 0.15056689f, 0.15321043f, 0.16808708f,
             0.19039707f, 0.21578622f, 0.26989478f, 0.35642675f, 0.35266194f, 0.35360488f, 0.34512872f, 0.33664438f, 0.33050197f, 0.32884893f, 0.3233843f, 0.3063578f, 0.29140222f, 0.2830578f,
             0.29160717f, 0.31695288f, 0.37265167f, 0.34783766f, 0.35891473f, 0.34572944f, 0.34181613f, 0.33324218f, 0.32905495f, 0.3564747f, 0.44915676f, 0.51740676f, 0.5130692f, 0.48390698f,
             0.46168667f, 0.46673244f, 0.49509513f, 0.5546017f, 0.5827615f, 0.5596956f, 0.53542876f, 0.5194189f, 0.4954569f, 0.4844149f, 0.47754094f, 0.49866903f, 0.5603471f, 0.6319181f,
             0.8417933f, 0.6864049f, 0.78730005f, 0.7248154f, 0.75453776f, 0.7854647f, 0.8010668f, 0.7680171f, 0.77287346f, 0.7464539f, 0.7225861f},

    };

    @Test
    public void shouldCreateClassificationModelWithSevenObservations() {
        Analyse analyse = new AnalyseWithoutIO();
        analyse.getProperties().getPropertyBoolLocal("modelling/cvfull", true);
        // The holder is fetched here but filled only at the end, once the group holds all seven
        // measurements.
        RecordGroupHolder holder = analyse.getRecordGroupHolder();
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();
        // The three classes cover every label used in factorValues. Their order here is B, V, P,
        // which differs from the order in which labels first appear in the data.
        CategoryFactor categoryType = new CategoryFactor("Type");
        categoryType.addClass("B");
        categoryType.addClass("V");
        categoryType.addClass("P");
        // The factor is registered on the workflow before the group is built from that workflow.
        workflow.getCategoryFactors().add(categoryType);
        GroupWithoutIO group = new GroupWithoutIO(workflow);
        // The bound of 7 matches the length of both factorValues and averageProfiles. A larger
        // bound would throw ArrayIndexOutOfBoundsException on those arrays.
        for(int i =0; i < 7; i++) {
            MeasurementWithoutIO measurement = new MeasurementWithoutIO();
            RootSample sample = new RootSample();
            // The sample is labelled through the factor rather than through a setter on the
            // sample. For example, i = 1 gives class B and i = 2 gives class P.
            categoryType.setValue(factorValues[i], sample);
            // Each measurement gets its own new root sample. The profile for row i is then set on
            // that sample's path.
            measurement.replaceRootSample(sample);
            sample.getPath().setAverageProfile(averageProfiles[i]);
            group.addChild(measurement);
        }
        holder.addGroup(group);

        // The model is built over the whole analysis, with an empty progress manager since no
        // progress is observed here.
        ClassificationModel model = new ClassificationModel(BreezeProgressManager.createEmpty(), analyse);
        // Only the Type factor is passed as a variable. List.of gives an immutable one-element
        // list.
        model.setVariables(List.of(categoryType));
        model.createModel(BreezeProgressManager.createEmpty());
        // With these seven samples and three classes, the fitted model is expected to have exactly
        // two components.
        MatcherAssert.assertThat(model.getModel().getComponentsInt(), CoreMatchers.is(2));
        // The score is compared with equalTo on a double, so it must match bit for bit. A change
        // to the profiles, the labels, the properties or the order of arithmetic inside the model
        // can break it.
        MatcherAssert.assertThat(model.getModel().getScores().getScalar(0), CoreMatchers.equalTo(2.0143695144795495));
    }
    // Checks that balancing keeps the same number of rows from each class of a category column.
    @Test
    public void testClassificationBalanceModel() {
        ProgressManager pManager = ProgressManager.createEmpty();
        // The new project named Test supplies the primary case that the data set is imported into.
        Project_GUI project_GUI = Project_GUI.createNewProject(false, "Test");

        Case newCase = project_GUI.getOrCreatePrimaryCase();
        // The matrix has ten rows, so the category column built below gets one value per row, at
        // row indices 0 to 9.
        MVmatrix matrix = new MVmatrix(10, 1);
        DataSet dataSet = newCase.importCaseFromMatrix(matrix, project_GUI, pManager, 1);

        // The fully qualified name avoids a clash with JUnit's Category annotation imported above.
        // The cast goes through Object so the compiler accepts it whatever the declared return
        // type is. It is still checked at run time and throws ClassCastException if the result is
        // not a Category.
        se.telsatia.map.datasetcontainer.transform.category.Category category =
                (se.telsatia.map.datasetcontainer.transform.category.Category) (Object) dataSet.createModification(pManager, "obs", "category");
        InnerColumnClass icc = category.getInnerColumnClass();
        // addString returns the short index given to each class string. The rows store these
        // indices, not the strings.
        short aIndex = icc.getObject().addString("A");
        short bIndex = icc.getObject().addString("B");
        short cIndex = icc.getObject().addString("C");
        // Five A rows, three B rows and two C rows, so C is the smallest class with two members.
        short[] indices = {aIndex, aIndex, aIndex, aIndex, aIndex, bIndex, bIndex, bIndex, cIndex, cIndex};
        // Row i gets the class index indices[i]. The array length, ten, equals the matrix row
        // count.
        for (int i = 0; i < indices.length; i++)
            icc.setValueShort(i, indices[i]);


        // The balance model gets both the data set and the column whose values label its rows.
        ClassificationModel.ClassificationBalanceModel balanceModel = new ClassificationModel.ClassificationBalanceModel(dataSet, icc);
        balanceModel.performAnalysis(BreezeProgressImpl.createEmpty(), false, false);
        // This step runs between the analysis and the read of "included" from the data set.
        dataSet.updateReferences(BreezeProgressManager.createEmpty(), true);
        // The included set is read back as an array of doubles holding row numbers.
        double[] included = ((double[]) dataSet.get("included"));
        // The expected result is two rows per class, the size of the smallest class. Read as
        // 1-based row numbers, 1 and 3 are A rows (A covers rows 1 to 5), 6 and 7 are B rows (B
        // covers rows 6 to 8), and 9 and 10 are both C rows, which makes six rows in all.
        MatcherAssert.assertThat(included.length, CoreMatchers.is(6));
        MatcherAssert.assertThat(included[0], CoreMatchers.is(1.0));
        MatcherAssert.assertThat(included[1], CoreMatchers.is(3.0));
        MatcherAssert.assertThat(included[2], CoreMatchers.is(6.0));
        MatcherAssert.assertThat(included[3], CoreMatchers.is(7.0));
        MatcherAssert.assertThat(included[4], CoreMatchers.is(9.0));
        MatcherAssert.assertThat(included[5], CoreMatchers.is(10.0));
    }

}
