/*
 * Builds a quantification model, turns on the Dcrit and Hotelling T2 limits, moves the T2 limit by
 * one, and saves the setup XML. A freshly built model is then restored from that XML through
 * ModelProperties.setFromProperties. The restored model must flag T2 as set by hand and Dcrit as
 * not.
 */
package se.telsatia.breeze.entry.analyse.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.EvinceTestSetUp;
import se.telsatia.breeze.test.stubs.AnalyseWithoutIO;
import se.telsatia.map.model.AbstractModel;

/**
 * The limits a model was saved with come back with their own manual flags when a model is built
 * again from the saved settings.
 */
public class ModelPropertiesTest extends EvinceTestSetUp {

    @Test
    public void aHotellingT2LimitSetByHandComesBackSetByHandAndLeavesDcritComputed() {
        Analyse analyse = new QuantificationModelTest().createAnalyseWithMeasurement(7, 0);
        QuantificationModel saved = createModel(analyse);
        AbstractModel model = saved.getModel();
        model.setUseDcrit(true);
        model.setUseHotelling(true);
        // Raising the computed T2 limit by one makes it a hand-set value, while Dcrit is only
        // switched on and keeps its computed limit.
        model.setHotellingt2(model.getHotellingt2() + 1);
        Element setup = XmlParserHelper.addRoot("setup", XmlParserHelper.createXMLdoc());
        saved.saveXml(setup);

        AbstractModel loaded = createModel(analyse).getModel();
        // The anonymous analysis hands the saved setup element to setFromProperties instead of
        // reading a setup from disk.
        ModelProperties.setFromProperties(BreezeProgressManager.createEmpty(), loaded, new AnalyseWithoutIO() {
            @Override
            public Node getSetupXmlNode() {
                return setup;
            }
        }, false);

        assertTrue(loaded.isHotellingT2manually());
        assertFalse(loaded.isDcriXmanually());
    }

    /**
     * The workflow's property factors must be set as variables before createModel. Each call
     * builds a separate model from the same analysis.
     */
    private static QuantificationModel createModel(Analyse analyse) {
        QuantificationModel quantificationModel = new QuantificationModel(BreezeProgressManager.createEmpty(), analyse);
        quantificationModel.setVariables(analyse.getWorkflow().getPropertyFactors().getList());
        quantificationModel.createModel(BreezeProgressManager.createEmpty());
        return quantificationModel;
    }
}
