/*
 * Drives a real BreezeTable editor the way a user does. A one-column DynamicTableModel holds the
 * new sample's row, editCellAt opens the cell, the text is set on the field and triggerChange
 * commits it. The sample is then read back from a Measurement reopened from disk, so each test
 * checks the value parsed from the text as it is stored in the file.
 */
package se.telsatia.breeze.frontend.common.swing.table.editor;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.DynamicTableModel;
import se.telsatia.breeze.test.MockBreezePropertiesAndMasterCache;

/**
 * A property or identifier typed into the measurement table's cell is the sample's value, saved
 * with its measurement.
 */
public class PropertyCellEditorTest extends MockBreezePropertiesAndMasterCache {

    @Test
    public void typedPropertyIsTheSavedSampleValue() {
        Workflow workflow = new Workflow("study", tempFolder.getRoot());
        PropertyFactor q = new PropertyFactor("q");
        workflow.getPropertyFactors().add(q);
        // The text 5.61 must come back as the float 5.61 within 1e-6.
        assertEquals(5.61f, q.getValue(typeIntoCell(workflow, q, "5.61")), 1e-6f);
    }

    @Test
    public void typedIdentifierIsTheSavedSampleId() {
        Workflow workflow = new Workflow("study", tempFolder.getRoot());
        Identifier id = workflow.getIdentifiers().add(new Identifier("Id"));
        assertEquals("P-17", typeIntoCell(workflow, id, "P-17").getIdentifierValue(id));
    }

    /** Types the text into the column's cell of a new measurement's row; its sample as saved. */
    private static Sample typeIntoCell(Workflow workflow, Object column, String text) {
        Measurement measurement = new Measurement("m1", new Group("group", workflow));
        Sample sample = measurement.replaceRootSample(new RootSample());
        // The column header is the column object's text, while the row's cell holds the object
        // itself.
        DynamicTableModel model = new DynamicTableModel(new Vector<>(List.of(column.toString())), null, true);
        model.addRow(sample, new Vector<>(List.of(column)));
        BreezeTable table = new BreezeTable();
        table.setModel(model);

        // The measurement is never saved in this helper, so the file read below exists only if
        // committing the edit saved it.
        table.editCellAt(0, 0);
        BreezeTextField field = (BreezeTextField) table.getEditorComponent();
        field.getTextField().setText(text);
        // Fires the field's change with true, which here makes the cell write the typed value to
        // the sample.
        field.triggerChange(true);

        return new Measurement(measurement.getFolder(), measurement.getParent()).getRootSample();
    }
}
