/*
 * Registers the "Breeze" extension library with the host framework. A byte key selects either the
 * data tree node read from a workspace stream or an array of table, import, export or statistics
 * descriptors. It also reports the library name, the license library and the integer version 2000.
 * The readable version string is loaded lazily from breeze.properties and cached in a static
 * field.
 */
package se.telsatia.breeze;

import java.io.IOException;
import java.util.Properties;

import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.evince.datasource.image.BreezeImportInfo;
import se.telsatia.breeze.evince.datasource.reference.AsdImportInfo;
import se.telsatia.breeze.evince.datasource.reference.EndMemberExportInfo;
import se.telsatia.breeze.evince.datasource.reference.EnviImportInfo;
import se.telsatia.breeze.evince.datasource.reference.McfImportInfo;
import se.telsatia.breeze.evince.datasource.reference.SliImportInfo;
import se.telsatia.breeze.frontend.client.workflow.RuntimeWorkflowTable;
import se.telsatia.breeze.frontend.common.entry.InteractionTable;
import se.telsatia.breeze.frontend.main.model.table.BreezeClassificationTable;
import se.telsatia.breeze.frontend.main.model.table.BreezeModelCompareTable;
import se.telsatia.breeze.frontend.main.model.table.BreezeModelTable;
import se.telsatia.breeze.frontend.main.model.table.ModelVersionsViewContainer;
import se.telsatia.breeze.frontend.main.model.table.PredictionTable;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MeasurementTable;
import se.telsatia.breeze.util.curveseparation.CurveSeparationStatisticsInfo;
import se.telsatia.map.PropertiesHelper;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.dataexport.AbstractExportInfo;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.extclass.ExtLibException;
import se.telsatia.map.main.extclass.InitInterface;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;

public class InitClass implements InitInterface {

    /**
     * Stays null until breeze.properties has loaded once; after that every call returns this same
     * object.
     */
    private static UpdateHelper.UpdateVersion BreezeVersion;
    /**
     * The only key for which createExtLibNodeFromStream builds a node, a MeasurementDataSource
     * read from the workspace stream.
     */
    public static final byte MEASUREMENTDATASOURCE = 0x1;
    private static final Integer Version = 2000;

    @Override
    public void Init() {
    }

    @Override
    public DataTreeExtLibInterface createExtLibNodeFromStream(Byte key, RandomInputStream workspacefile, MapProperty classinfo) throws IOException, ExtLibException {
        DataTreeExtLibInterface tmp;
        switch (key) {
            case MEASUREMENTDATASOURCE:
                tmp = new MeasurementDataSource(workspacefile, classinfo);
                break;
            default:
                tmp = null;
                break;

        }

        return tmp;
    }

    @Override
    public AbstractInfo[] getInfo(Byte key) {
        AbstractInfo[] tmp;
        // Each call creates new descriptor instances. Key 6 gives one export descriptor, 3 gives
        // five import formats, 0 gives nine table types and 11 gives one statistics descriptor.
        // Any other key, or a null key through unboxing, gives null or an exception.
        switch (key) {
            case 6:
                tmp = new AbstractExportInfo[]{new EndMemberExportInfo()};
                break;
            case 3:
                tmp = new AbstractImportInfo[]{new BreezeImportInfo(), new EnviImportInfo(), new McfImportInfo(), new SliImportInfo(), new AsdImportInfo()};
                break;
            case 0:
                tmp = new AbstractTableInfo[]{new InteractionTable.Info(), new MeasurementTable.Info(),  new BreezeModelTable.Info(), new BreezeClassificationTable.Info(), new PredictionTable.Info(), new RuntimeWorkflowTable.Info(), new BreezeModelCompareTable.Info(), new ModelVersionsViewContainer.BreezeModelVersionsTable.Info(), new ModelVersionsViewContainer.BreezeModelLogTable.Info()
                };
                break;
            case 11:
                tmp = new AbstractStatisticsInfo[]{new CurveSeparationStatisticsInfo()};
                break;

            default:
                tmp = null;
        }

        return tmp;
    }

    @Override
    public String getName() {
        return "Breeze";
    }

    @Override
    public ExtClassLoader.LicenseLibrary getLibrary() {
        return ExtClassLoader.LicenseLibrary.BREEZE;
    }

    @Override
    public Integer getVersion() {
        // This integer is separate from the breeze_version string that getVersionString reports.
        return Version;
    }

    public static UpdateHelper.UpdateVersion getBreezeVersion() {
        // When breeze.properties cannot be loaded, "0.0.0" is returned without being cached, so
        // each later call tries the load again.
        if (BreezeVersion == null) {
            Properties properties = PropertiesHelper.loadProperties(InitClass.class, "breeze.properties");

            if (properties == null) {
                return new UpdateHelper.UpdateVersion("0.0.0");
            }

            BreezeVersion = new UpdateHelper.UpdateVersion(properties.getProperty("breeze_version"));
        }

        return BreezeVersion;
    }

    @Override
    public String getVersionString() {
        return getBreezeVersion().toString();
    }
}
