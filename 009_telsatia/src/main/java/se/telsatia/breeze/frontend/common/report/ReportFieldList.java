/*
 * Holds the ordered list of report columns, each a ReportField, and turns it into table headers
 * and rows. One constructor builds the columns for sample reports from a workflow; the other
 * builds columns for a model-statistics report from an analysis. headerList and every rowsFor
 * overload walk the same list in the same order, and this is what keeps each row's cells aligned
 * under the headers. Rows are produced either per sample, with progress reporting and
 * cancellation, or per model component.
 */
package se.telsatia.breeze.frontend.common.report;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableCell;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator.TableHeader;
import se.telsatia.breeze.frontend.common.report.field.ReportFieldCategory;
import se.telsatia.breeze.frontend.common.report.field.ReportFieldDescriptorList;
import se.telsatia.breeze.frontend.common.report.field.ReportFieldGroup;
import se.telsatia.breeze.frontend.common.report.field.ReportFieldIdentifier;
import se.telsatia.breeze.frontend.common.report.field.ReportFieldModelComponentRow;
import se.telsatia.breeze.frontend.common.report.field.ReportFieldProperty;
import se.telsatia.breeze.frontend.common.report.field.ReportFieldSampleInfo;
import se.telsatia.breeze.frontend.common.report.field.ReportFieldTimeStamp;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.main.model.table.BreezeModelTableModel;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;

public class ReportFieldList {
	/**
	 * A raw ReportField, so the same list can take Sample objects in one path and
	 * ModelComponentRow objects in the other. Each list is built for only one of these paths.
	 */
	private final List<ReportField> fields = new ArrayList<>();

	/**
	 * The column order is timestamp, sample info, group, identifiers, category factors, property
	 * factors, then the descriptor columns. Reordering these adds reorders the report's columns.
	 */
	public ReportFieldList(Workflow workflow, Group syncGroup) {
		fields.add(new ReportFieldTimeStamp());
		fields.add(new ReportFieldSampleInfo());
		fields.add(new ReportFieldGroup());

		for (final Identifier identifier : workflow.getIdentifiers()) {
			fields.add(new ReportFieldIdentifier(identifier));
		}

		final CategoryList cats = workflow.getCategoryFactors();
		for (final CategoryFactor cat : cats) {
			fields.add(new ReportFieldCategory(cat));
		}
		for (final PropertyFactor prop : workflow.getPropertyFactors()) {
			fields.add(new ReportFieldProperty(prop));
		}
		fields.addAll(new ReportFieldDescriptorList(
				workflow.getSegmentationLevelDescriptorNodes(true),
				workflow.getVisualisationNode().getDefaultLimitNode(syncGroup)).collection());
	}

	public ReportFieldList(BreezeProgressManager progress, Analyse analyse) {
		// The Component and R2X_cum columns are always present. With zero components, no further
		// columns are added, and the per-component rowsFor returns no rows.
		fields.add(new ReportFieldModelComponentRow("Component"));
		fields.add(new ReportFieldModelComponentRow("R2X_cum"));
		AbstractModel model = analyse.getBaseModel(progress);
		if (model.getComponentsInt() > 0) {
			// Component 0 is used only to probe which matrices the model has, so optional columns
			// are decided once and not per row.
			BreezeModelTableModel.ModelComponentRow modelComponentRow = new BreezeModelTableModel.ModelComponentRow(model, 0);
			if (modelComponentRow.hasMatrix("R2Y_cum")) {
				fields.add(new ReportFieldModelComponentRow("R2Y_cum"));
			}
			if (modelComponentRow.hasMatrix("Q2Y_cum")) {
				fields.add(new ReportFieldModelComponentRow("Q2Y_cum"));
			}
			AbstractDataMatrix rmsecvVar = modelComponentRow.model.getMatrixByName("RMSECV_var");
			if (rmsecvVar != null) {
				// One RMSECV column per column of RMSECV_var, named from its description. For
				// example, descriptions a and b give RMSECV_a and RMSECV_b.
				for (int col = 0; col < rmsecvVar.getK(); col++) {
					fields.add(new ReportFieldModelComponentRow("RMSECV_" + rmsecvVar.getColumnDescription(col, 0)));
				}
			}
			AbstractPrediction localPredictionNode = modelComponentRow.model.getLocalPredictionNode();
			if (localPredictionNode != null) {
				AbstractDataMatrix rmsepMatrix = localPredictionNode.getMatrixByName("RMSEP_var");
				if (rmsepMatrix != null) {
					for (int col = 0; col < rmsepMatrix.getK(); col++) {
						fields.add(new ReportFieldModelComponentRow("RMSEP_" + rmsepMatrix.getColumnDescription(col, 0)));
					}
				}
			}
		}
	}

	public List<TableHeader> headerList() {
		List<TableHeader> headers = new ArrayList<>();
		for (ReportField field : fields) {
			// A field may add more than one header, so the header count can exceed the field
			// count.
			headers.addAll(field.toTableHeaders());
		}
		return headers;
	}

	/**
	 * One row for each sample of the measurements at the segmentation level, in measurement
	 * order.
	 */
	public List<List<TableCell>> rowsFor(BreezeProgress progress, List<Measurement> measurements, int segmentationLevel, ReportFieldList fields) {
		// Samples are concatenated measurement by measurement, so rows keep measurement order and
		// then each measurement's own sample order.
		List<Sample> samples = new ArrayList<>();
		for (Measurement measurement : measurements) {
			samples.addAll(measurement.getSamples(segmentationLevel));
		}
		return rowsFor(progress, samples, fields);
	}

	public List<List<TableCell>> rowsFor(BreezeProgress progress, List<Sample> samples, ReportFieldList fields) {
		// The rows are built from the passed list's fields, not this instance's, and the result is
		// returned as a fresh list.
		return new ArrayList<>(fields.rowsFor(progress, samples));
	}

	public List<List<TableCell>> rowsFor(BreezeProgress progress, List<Sample> samples) {
		// The progress maximum equals the sample count, and each finished row adds one step.
		progress.setMaximumAndReset(samples.size());
		List<List<TableCell>> rows = new ArrayList<>();
		int i = 1;
		for (Sample sample : samples) {
			// With 3 samples, the info text reads "Sample 1 of 3" through "Sample 3 of 3".
			progress.setInfoText(String.format("Generating HTML Report (Sample %d of %d)", i, samples.size()));
			i++;
			// The abort check runs before each sample. Cancelling throws, so no partial row list
			// is returned.
			if (progress.isAborted()) {
				throw new BreezeProgress.ProgressActionCancelledException();
			}

			List<TableCell> cells = new ArrayList<>();
			for (ReportField field : this.fields) {
				cells.addAll(field.toTableCells(sample));
			}
			rows.add(cells);
			progress.incStep();
		}
		return rows;
	}

	public List<List<TableCell>> rowsFor(BreezeProgressManager progressManager, Analyse analyse) {
		List<List<TableCell>> rows = new ArrayList<>();
		// The base model is fetched again here, separately from the constructor, and gives one row
		// per component index from 0.
		AbstractModel model = analyse.getBaseModel(progressManager);
		for (int component = 0; component < model.getComponentsInt(); component++) {
			BreezeModelTableModel.ModelComponentRow modelComponentRow = new BreezeModelTableModel.ModelComponentRow(model, component);
			List<TableCell> cells = new ArrayList<>();
			for (ReportField field : fields) {
				cells.addAll(field.toTableCells(modelComponentRow));
			}
			rows.add(cells);
		}
		return rows;
	}

	public interface ReportField<T> {
		List<TableHeader> toTableHeaders();

		List<TableCell> toTableCells(T group);
	}
}
