/*
 * Supplies the record page's import and export actions to the shared post-processing panel by
 * filling the two lists passed to addPPToList, in the order they are added. Some entries appear
 * only when RegInfo reports the application feature. Others depend on whether the current entry is
 * a Workflow, a Group or a Measurement.
 */
package se.telsatia.breeze.frontend.main.record.panel;

import java.util.List;

import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.common.pp.PostProcessingPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportEndMembers;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportGroup;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportHtml;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportMeasurement;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportPredictedSegmentation;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportProject;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportProperties;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportSegmentation;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportEvinceModel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportGroup;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportMeasurement;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportSpectra;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportValues;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportValuesIntoSegmentation;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportWorkflowSettings;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportData;
import se.telsatia.map.register.RegInfo;

public class PostProcessingRecordPanel extends PostProcessingPanel {

    public PostProcessingRecordPanel(EntryMainPanel mainPanel) {
        super(mainPanel, null);
    }

    @Override
    protected void addPPToList(List<PPViewClass> importList, List<PPViewClass> exportList, Object entry) {

        // Import
        importList.add(new PPViewClass(new PPImportData.Info()));
        importList.add(new PPViewClass(new PPImportSpectra.Info()));
        importList.add(new PPViewClass(new PPImportValues.Info()));
        // Three more imports appear only with the application feature.
        if (RegInfo.isApplicationFeature()) {
            importList.add(new PPViewClass(new PPImportValuesIntoSegmentation.Info()));
            importList.add(new PPViewClass(new PPImportEvinceModel.Info()));
            importList.add(new PPViewClass(new PPImportWorkflowSettings.Info()));
        }
        // Group import is offered for a Workflow or a Group entry.
        if (entry instanceof Workflow || entry instanceof se.telsatia.breeze.entry.group.Group) {
            importList.add(new PPViewClass(new PPImportGroup.Info()));
        }
        importList.add(new PPViewClass(new PPImportMeasurement.Info()));

        // Export
        exportList.add(new PPViewClass(new PPExportProperties.Info()));
        exportList.add(new PPViewClass(new PPExportHtml.Info()));
        exportList.add(new PPViewClass(new PPExportSegmentation.Info()));
        exportList.add(new PPViewClass(new PPExportPredictedSegmentation.Info()));
        // End members and runtime export appear only with the application feature.
        if (RegInfo.isApplicationFeature()) {
            exportList.add(new PPViewClass(new PPExportEndMembers.Info()));
            exportList.add(new PPViewClass(new PPExportBreezeRuntime.Info()));
        }
        exportList.add(new PPViewClass(new PPExportProject.Info()));
        // Group export is offered for a Group or a Measurement; measurement export is offered only
        // for a Measurement.
        if (entry instanceof se.telsatia.breeze.entry.group.Group || entry instanceof Measurement) {
            exportList.add(new PPViewClass(new PPExportGroup.Info()));
        }
        if (entry instanceof Measurement) {
            exportList.add(new PPViewClass(new PPExportMeasurement.Info()));
        }
    }
}
