/*
 * Fills the import and export lists of the post-processing panel for the current entry. Some
 * wizards are always added, some are added only when RegInfo reports the application feature, and
 * others depend on whether the entry is a Workflow, Group or Measurement. Each wizard is wrapped
 * in a PPViewClass built from its Info object, and the order of the add calls sets the order of
 * each list.
 */
package se.telsatia.breeze.frontend.main.play.group.panel;

import java.util.List;

import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.common.pp.PostProcessingPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportGroup;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportHtml;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportMeasurement;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportPredictedSegmentation;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportProperties;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportSegmentation;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportWorkflow;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportGroup;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportMeasurement;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportValues;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportWorkflowSettings;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportData;
import se.telsatia.map.register.RegInfo;

public class PostProcessingPlayPanel extends PostProcessingPanel {


    public PostProcessingPlayPanel(EntryMainPanel mainpanel, BreezeLevel level) {
        // Only the main panel is passed on. The base constructor receives null for its second
        // argument.
        super(mainpanel, null);
    }

    @Override
    protected void addPPToList(List<PPViewClass> iList, List<PPViewClass> eList, Object currentEntry) {
        // Import data, import values and import measurement are added for every entry type.
        iList.add(new PPViewClass(new PPImportData.Info()));
        iList.add(new PPViewClass(new PPImportValues.Info()));
        // Import of workflow settings is offered only when the application feature is registered.
        if (RegInfo.isApplicationFeature()){
        iList.add(new PPViewClass(new PPImportWorkflowSettings.Info()));}

        // Group import is offered only for a Workflow or a Group entry.
        if (currentEntry instanceof Workflow || currentEntry instanceof Group) {
            iList.add(new PPViewClass(new PPImportGroup.Info()));
        }

        iList.add(new PPViewClass(new PPImportMeasurement.Info()));

        // These four exports are added for every entry type.
        eList.add(new PPViewClass(new PPExportProperties.Info()));
        eList.add(new PPViewClass(new PPExportHtml.Info()));
        eList.add(new PPViewClass(new PPExportSegmentation.Info()));
        eList.add(new PPViewClass(new PPExportPredictedSegmentation.Info()));

        // Runtime and workflow exports need the application feature.
        if (RegInfo.isApplicationFeature()) {
            eList.add(new PPViewClass(new PPExportBreezeRuntime.Info()));
            eList.add(new PPViewClass(new PPExportWorkflow.Info()));
        }

        // Group export is offered for a Group or a Measurement entry, but not for a Workflow
        // entry.
        if (currentEntry instanceof Group || currentEntry instanceof Measurement) {
            eList.add(new PPViewClass(new PPExportGroup.Info()));
        }

        // Measurement export is offered only for a Measurement entry, so a Measurement gets both
        // group export and measurement export.
        if (currentEntry instanceof Measurement) {
            eList.add(new PPViewClass(new PPExportMeasurement.Info()));
        }
    }
}
