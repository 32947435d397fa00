/*
 * Trains a quantification model on an analyse with a measurement, saves the model's XML into a
 * setup element, and serves that element through a stub analyse that does no file IO. It then
 * checks that the stub reports the measurement's root sample as used in training.
 */
package se.telsatia.breeze.entry.analyse.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseSample.SampleIncluded;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.EvinceTestSetUp;
import se.telsatia.breeze.test.stubs.AnalyseWithoutIO;

/**
 * A measurement's root sample, which has no segmentation hash, is found among the samples that
 * training saved for the model (saved under seg="").
 */
public class UidIndexTest extends EvinceTestSetUp {

    @Test
    public void aRootSampleIsFoundAmongTheSamplesTrainingSaved() {
        Analyse analyse = new QuantificationModelTest().createAnalyseWithMeasurement(3, 0);
        QuantificationModel model = new QuantificationModel(BreezeProgressManager.createEmpty(), analyse);
        model.setVariables(analyse.getWorkflow().getPropertyFactors().getList());
        model.createModel(BreezeProgressManager.createEmpty());
        Element setup = XmlParserHelper.addRoot("setup", XmlParserHelper.createXMLdoc());
        // saveXml writes the trained model into setup, and the stub below returns that same
        // element as its setup node.
        model.saveXml(setup);

        // The stub's setup node is the saved element, so sampleIncluded looks at the trained
        // model's saved samples without reading any files.
        Analyse trained = new AnalyseWithoutIO() {
            @Override
            public Node getSetupXmlNode() {
                return setup;
            }
        };
        // The original group is registered with the stub so that the root sample being looked up
        // belongs to one of its record groups.
        trained.getRecordGroupHolder().addGroup(analyse.getFirstGroup());
        // AllTrain requires the root sample to match a saved sample even though it has no
        // segmentation hash of its own.
        assertEquals(SampleIncluded.AllTrain, trained.sampleIncluded(analyse.getFirstGroup().getChild(0).getRootSample()));
    }
}
