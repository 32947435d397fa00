/*
 * A table that shows one row per runtime object value of a workflow. setApplication stores the
 * workflow, rebuilds the list of analyse factors, and passes the column configuration to the table
 * model. The model must get that configuration before createVOVector or getTableHeader runs,
 * because both read it. createVOVector has two paths. With a sample, it builds the row from the
 * measurement and its sample descriptors. Without one, it uses the start time and one
 * RuntimeWorkflowObject per result descriptor, paired by position with an analyse factor.
 * getTableHeader follows the column order of the path without a sample.
 */
package se.telsatia.breeze.frontend.client.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.entry.application.RuntimeObjectFormat;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.evince.data.VisualizationDataHelper;
import se.telsatia.breeze.frontend.common.swing.table.BreezeInteractionTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanelInterface;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MeasurementTableModel;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;

public class RuntimeWorkflowTable extends BreezeInteractionTable {

    private RuntimeWorkflow application;
    private final List<RuntimeWorkflow.AnalyseFactor> analyseList = new ArrayList<>();
    private ApplicationWorkflowTableModel workflowTableModel;

    public RuntimeWorkflowTable(DataInit dataInfo) {
        super(dataInfo, 1);
    }

    /**
     * Describes this table to the table generator. It creates the window, and it supports only
     * data that VisualizationDataHelper reports as a Breeze matrix.
     */
    public static class Info extends AbstractTableInfo {

        public AbstractWindow createWindow(final AbstractWindow_GUI wizard, final AbstractInit dataInfo) {
            return new RuntimeWorkflowTable((DataInit) dataInfo);
        }

        public ImageIcon getWizardImage() {
            return null;
        }

        public String getWizardInfo() {
            return "Creates a table per entries";
        }

        public boolean supportData(DataTreeInterface dti) {
            return VisualizationDataHelper.isBreezeMatrix(dti);
        }

        @Override
        public String toString() {
            return "Application Workflow Table";
        }
    }

    @Override
    public String getGUI_Name() {
        return "ApplicationWorkflowTable";
    }

    @Override
    protected BreezeTablePanelInterface createTableModel() {
        // The model is kept in a field so that setApplication can later pass the column
        // configuration to it.
        return workflowTableModel = new ApplicationWorkflowTableModel(this);
    }

    public void setApplication(RuntimeWorkflow application, RTableConfig config) {
        this.application = application;
        // The factor list is cleared before it is refilled, so calling setApplication again
        // replaces the factors instead of adding more.
        analyseList.clear();
        analyseList.addAll(application.createDescriptorAnalyseList());
        // If the model has not been created yet, the configuration is not applied here.
        if (workflowTableModel != null)
            workflowTableModel.setApplication(config);
    }

    public class ApplicationWorkflowTableModel extends DefaultBreezeTableImpl {

        private RTableConfig config;

        public ApplicationWorkflowTableModel(final BreezeInteractionTable table) {
        }

        public ApplicationWorkflowTableModel() {
        }

        public void setApplication(RTableConfig config) {
            this.config = config;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Vector createVOVector(final Object objectValues) {
            final Vector vector = new Vector();
            // Any value that is not a DescriptorValues gives an empty row.
            if (objectValues instanceof RuntimeObjectFormat.DescriptorValues v) {
                Sample sample = v.getSample();
                if (sample != null) {
                    Measurement mes = sample.measurement();
                    vector.add(mes.getTimestamp());
                    if (config.showCameraId)
                        vector.add(getCamera(v.getCameraId()));
                    vector.add(mes.getName());
                    Group parent = mes.getParent();
                    // The sample path returns straight away. Its columns come from
                    // MeasurementTableModel and do not use this model's descriptor loop.
                    return MeasurementTableModel.addSampleDescriptors(vector, sample, config.addThumbnail, mes, parent, MeasurementTableModel.TableSource.Table, new SegmentationIdentifier(sample.getSegmentationLevel(), null));
                }
                vector.add(v.getStartTime().toTimestamp());
                if (config.showCameraId)
                    vector.add(getCamera(v.getCameraId()));
                if (config.addThumbnail)
                    vector.add(null);
                // i moves forward for every descriptor, not only for result descriptors, so values
                // and factors stay aligned with descriptor positions. With descriptors [thumbnail,
                // result A, result B], the cells use vs[1] and vs[2] and factors 1 and 2.
                int i = 0;
                float[] vs = v.getValues();
                if (application != null) {
                    for (RuntimeObjectFormat.DescriptorTuple tuple : application.getDescriptors()) {
                        if (config.addThumbnail && tuple.isThumbnail())
                            vector.add(null);
                        if (tuple.isResult())
                            vector.add(new RuntimeWorkflowObject(vs[i], getAnalyseFactor(i)));
                        i++;
                    }
                } else {
                    // Without a workflow, every value becomes a column and takes its factor by
                    // position.
                    for (float v1 : vs) {
                        vector.add(new RuntimeWorkflowObject(v1, getAnalyseFactor(i++)));
                    }
                }
            }
            return vector;
        }

        private Object getCamera(int cameraId) {
            // Camera ids are shown counting from 1, so id 0 is displayed as 1.
            return cameraId + 1;
        }

        private RuntimeWorkflow.AnalyseFactor getAnalyseFactor(int i) {
            // An index past the end of the factor list gives null instead of throwing.
            return i < analyseList.size() ? analyseList.get(i) : null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public List<Object> getTableHeader(final List listVarSpec) {
            // The columns are Timestamp, then optional Camera, then optional Measurement, then
            // thumbnail and result names in descriptor order. This matches the cells of the path
            // without a sample.
            final ArrayList list = new ArrayList<>();
            list.add("Timestamp");
            if (config.showCameraId)
                list.add("Camera");
            if (config.addThumbnail)
                list.add("Measurement");
            if (application != null) {
                for (RuntimeObjectFormat.DescriptorTuple tuple : application.getDescriptors()) {
                    if (config.addThumbnail && tuple.isThumbnail())
                        list.add(tuple.getName());
                    if (tuple.isResult())
                        list.add(tuple.getName());
                }
            }
            return list;
        }
    }

    /**
     * An immutable pair of switches that decides whether the thumbnail and camera columns appear
     * in both the header and the rows.
     */
    public static class RTableConfig {
        public final boolean addThumbnail;
        public final boolean showCameraId;

        public RTableConfig(boolean addThumbnail, boolean showCameraId) {
            this.addThumbnail = addThumbnail;
            this.showCameraId = showCameraId;
        }
    }
}
