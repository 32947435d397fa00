/*
 * Builds the rows and column headers of the prediction table. A row holds the sample, its group, a
 * thumbnail or the measurement, the group's identifiers, the sample prediction list, and then each
 * factor of the data source. Headers list the same sections in the same order, but take their
 * identifiers from the workflow. The static helpers work without a table, while the instance
 * methods fetch the data source and root from the owning PredictionTable.
 */
package se.telsatia.breeze.frontend.main.model.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.AnalyseDataHelper;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailSample;

/**
 * Prediction Table.
 */
public class PredictionTableModel extends DefaultBreezeTableImpl {

  /** Prediction table. */
  private PredictionTable predictionTable_;
  /**
   * Set by the constructor or setRoot, but replaced by the table's root on each getTableHeader
   * call whenever a table is attached.
   */
  private Workflow  root;

  /**
   * Creator.
   * 
   * @param predictionTable
   *          Prediction table
   */
  public PredictionTableModel(final PredictionTable predictionTable) {
    predictionTable_ = predictionTable;
  }

  /**
   * Creator.
   * 
   * @param root
   *          Workflow
   */
  public PredictionTableModel(final Workflow root) {
    this.root = root;
  }
  
  public PredictionTableModel() {
  }

  /**
   * Set workflow.
   * 
   * @param root
   *          Workflow
   */
  public void setRoot(final Workflow root) {
    this.root = root;
  }

  @Override
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public Vector createVOVector(final Object object) {
    // Table rows are always Samples and always use the thumbnail image column.
    return createTableRowVector(getDataSource(), (Sample) object, true);
  }

  /**
   * Only works when the model was built with a PredictionTable whose data source is a
   * PredictionDataSource; otherwise the dereference or the cast fails.
   */
  public AnalyseDataHelper.PredictionDataSource getDataSource() {
    AnalyseDataHelper.PredictionDataSource source = (AnalyseDataHelper.PredictionDataSource) predictionTable_.getDataSource();
    return source;
  }
  
  @SuppressWarnings("unchecked")
  public static Vector createTableRowVector(AnalyseDataHelper.PredictionDataSource dataSource, final Sample sample, boolean useImage) {
    Vector v = new Vector();
    Measurement m = sample.measurement();
    Group g = m.getParent();
    // add sample to first column
    v.add(sample);
    // add group to correct place in table
    v.add(g);
    // useImage chooses between a thumbnail cell and the plain measurement, matching the "Image" or
    // "Measurement" header chosen by the same flag in collectTableHeader.
    if (useImage) {
      v.add(new ThumbnailSample(m.getCustomImageFile(), m, sample));
    } else {
      v.add(m);
    }
    for (final Identifier identifier : g.getIdentifiers()) {
      v.add(identifier);
    }
    // The whole prediction list goes into one cell, in line with the single "Predicted_" header,
    // and is followed by one cell per factor.
    v.addElement(dataSource.getSamplePredictionList());
    for (Object node: dataSource.getFactorList())
      v.add(node);
    return v;
  }
  
  @Override
  public List<Object> getTableHeader(final List categoryfactors) {
    if (predictionTable_ != null) {
      root = predictionTable_.getRoot();
    }
    // The instanceof test also rejects a null root, and in that case the header is empty.
    if (root instanceof Workflow) {
      final Workflow workflow = root;
      AnalyseDataHelper.PredictionDataSource dataSource = getDataSource();
      return createTableHeader(dataSource, categoryfactors, workflow, true);
    }
    return new ArrayList<Object>();
  }

  public static List<Object> createTableHeader(AnalyseDataHelper.PredictionDataSource dataSource, final List categoryfactors,
      final Workflow workflow, boolean image) {
    List<Object> headerlist = new ArrayList<Object>();
    for (Object column : collectTableHeader(dataSource, categoryfactors, workflow, image)) {
      // Descriptor nodes are shown by their alias or node string; every other column uses
      // toString, which includes identifiers and factor nodes.
      if (column instanceof DescriptorTreeNode) {
        headerlist.add(((DescriptorTreeNode) column).getAliasOrNodeString());
      } else {
        headerlist.add(column.toString());
      }
    }
    return headerlist;
  }

  public static List<Object> collectTableHeader(AnalyseDataHelper.PredictionDataSource dataSource, final List categoryfactors,
      final Workflow workflow, boolean image) {
    final List<Object> headerlist = new ArrayList<Object>();
    headerlist.add("Sample");
    headerlist.add("Group");
    if (image) {
      headerlist.add("Image");
    } else {
      headerlist.add("Measurement");
    }
    for (final Identifier identifier : workflow.getIdentifiers()) {
      headerlist.add(identifier);
    }
    // The prediction column is named from the actual factor, so for a factor named "pH" the header
    // reads "Predicted_pH".
    headerlist.add("Predicted_" + dataSource.getSamplePredictionList().getActualFactor().getName());
    for (Object node: dataSource.getFactorList())
      headerlist.add(node);
    return headerlist;
  }

}
