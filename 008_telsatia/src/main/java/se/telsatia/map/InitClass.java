/*
 * Plug-in entry point that registers this library's component descriptors and exposes build and
 * version metadata. A static initializer reads build.properties once at class load into static
 * fields that the getters return, while the library version is loaded lazily from a second
 * properties file and cached. getInfo maps a numeric category code to one of the factory methods,
 * each returning a freshly built array of descriptor objects, and returns null for codes it does
 * not handle.
 */
package se.telsatia.map;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.help.HelpSet;

import se.telsatia.map.common.AbstractPanelInfo;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.data.MatrixOperationInfo;
import se.telsatia.map.data.datasettable.DataSetTableInfo;
import se.telsatia.map.data.datasettable.NewDataSetTableInfo;
import se.telsatia.map.data.modeltable.ModelTableInfo;
import se.telsatia.map.data.quicktable.QuickTableInfo;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.dataexport.AbstractExportInfo;
import se.telsatia.map.dataexport.ExportCSV;
import se.telsatia.map.dataexport.ExportHTML;
import se.telsatia.map.dataexport.ExportHdf;
import se.telsatia.map.dataexport.ExportRaw;
import se.telsatia.map.dataexport.ExportXLS;
import se.telsatia.map.dataexport.matlab.ExportMAT;
import se.telsatia.map.dataexport.matlab.ExportMATRaw;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.arff.ArffImportInfo;
import se.telsatia.map.dataimport.jdf.JdfImportInfo;
import se.telsatia.map.dataimport.map.MapImportInfo;
import se.telsatia.map.dataimport.mat.HdfImportInfo;
import se.telsatia.map.dataimport.mat.MatImportInfo;
import se.telsatia.map.dataimport.raw.RawImportInfo;
import se.telsatia.map.dataimport.spc.SpcImportInfo;
import se.telsatia.map.dataimport.xls.XlsImportInfo;
import se.telsatia.map.datasetcontainer.dataset.selection.AbstractSelectionInfo;
import se.telsatia.map.datasetcontainer.dataset.selection.EvenlySpreadAlgorithm;
import se.telsatia.map.datasetcontainer.dataset.selection.RepresentativeAlgorithm;
import se.telsatia.map.datasetcontainer.transform.AbstractTransformInfo;
import se.telsatia.map.datasetcontainer.transform.baseline.BaseLineCorrectionInfo;
import se.telsatia.map.datasetcontainer.transform.category.CategoryAnalysisInfo;
import se.telsatia.map.datasetcontainer.transform.category.CategoryInfo;
import se.telsatia.map.datasetcontainer.transform.category.EqualSizeAnalysisInfo;
import se.telsatia.map.datasetcontainer.transform.center.TCenterInfo;
import se.telsatia.map.datasetcontainer.transform.cr.ContinuumRemovalInfo;
import se.telsatia.map.datasetcontainer.transform.derivative.DerivativeInfo;
import se.telsatia.map.datasetcontainer.transform.function.FunctionInfo;
import se.telsatia.map.datasetcontainer.transform.interactionterm.InteractionTermInfo;
import se.telsatia.map.datasetcontainer.transform.logarithm.LogarithmInfo;
import se.telsatia.map.datasetcontainer.transform.msc.MscInfo;
import se.telsatia.map.datasetcontainer.transform.pareto.ParetoInfo;
import se.telsatia.map.datasetcontainer.transform.quadterm.QuadTermInfo;
import se.telsatia.map.datasetcontainer.transform.reduce.ReduceInfo;
import se.telsatia.map.datasetcontainer.transform.savitzky.SavitzkyInfo;
import se.telsatia.map.datasetcontainer.transform.snv.SnvInfo;
import se.telsatia.map.datasetcontainer.transform.uvscale.TUVScaleInfo;
import se.telsatia.map.datasetcontainer.transform.value.AddedValueAnalysisInfo;
import se.telsatia.map.datasetcontainer.transform.value.ObservationAddedValueInfo;
import se.telsatia.map.datasetcontainer.transform.value.VariablesAddedValueInfo;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.extclass.ExtLibException;
import se.telsatia.map.main.extclass.InitInterface;
import se.telsatia.map.main.script.gui.template.AbstractScriptTemplateInfo;
import se.telsatia.map.main.script.gui.template.BatchScriptTemplateInfo;
import se.telsatia.map.main.script.gui.template.ImportScriptTemplateInfo;
import se.telsatia.map.main.script.gui.template.PlotScriptTemplateInfo;
import se.telsatia.map.main.script.gui.template.TableScriptTemplateInfo;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.model.analysis.CompareAnalysisInfo;
import se.telsatia.map.model.modelgenerator.AbstractModelInfo;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2DInfo;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.QuickSpectralInfo;
import se.telsatia.map.plot.axisplot.plot2D.radar.design.Design2DInfo;
import se.telsatia.map.plot.axisplot.plot2D.scatter.DensityScatter2DInfo;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2DInfo;
import se.telsatia.map.plot.axisplot.plot2D.scatter.intensity.IntensityAnalysisInfo;
import se.telsatia.map.plot.axisplot.plot2D.scatter.intensity.IntensityPanelInfo;
import se.telsatia.map.plot.axisplot.plot2D.scatter.nnearest.NnearestPanelInfo;
import se.telsatia.map.plot.axisplot.plot2D.scatter.statistic.HistogramStatisticsInfo;
import se.telsatia.map.plot.axisplot.plot2D.scatter.statistic.LimitsScatter2DStatisticsInfo;
import se.telsatia.map.plot.axisplot.plot2D.scatter.statistic.RegressionStatisticsInfo;
import se.telsatia.map.plot.axisplot.plot2D.serie.dendogram.DendogramInfo;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.Histogram2DInfo;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.bucket.BucketAnalysisInfo;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.bucket2D.Bucket2DAnalysisInfo;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2DInfo;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2DStackedInfo;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.box.Box2DInfo;
import se.telsatia.map.plot.axisplot.plot2D.serie.statistic.LimitsSerieStatisticInfo;
import se.telsatia.map.plot.axisplot.plot2D.spectral.SpectralInfo;
import se.telsatia.map.plot.axisplot.plot2D.spectral.SpectralStackedInfo;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.Contour3DInfo;
import se.telsatia.map.plot.axisplot.plot3D.cube3D.Cube3DInfo;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.DensityScatter3DInfo;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.Scatter3DInfo;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;
import se.telsatia.map.plot.axisplot.settings.Statistics.ConfidenceIntervalInfo;
import se.telsatia.map.plot.axisplot.windows.ImageDescInfo;
import se.telsatia.map.plot.layout.AbstractDescInfo;
import se.telsatia.map.plot.plotgenerator.AbstractPlotInfo;

public class InitClass implements InitInterface {
    /**
     * Cached version from the version properties file, filled by getEvinceVersion; stays null
     * until a load succeeds.
     */
    private static UpdateHelper.UpdateVersion EvinceVersion;

    public static final Integer Version = 183;

    public static final int majorVersionStart = 177;
    public static String VersionString = "2.7";
    public static final Integer OldestPlotVersion = 65;

    // Build data from properties file
    private static String Build = "development";
    private static boolean Internal = false;
    /**
     * Stays null unless build.properties holds a timestamp value that parses.
     */
    private static Date Timestamp = null;
    /**
     * True exactly when build.properties is found, even if parsing its values fails.
     */
    private static boolean IsReleaseVersion = false;

    public static final int DATAIMPORT = 0;
    public static final int DATASET = 1;
    public static final int CENTER = 2;
    public static final int UVSCALE = 3;
    public static final int COMPOSITE = 5;
    public static final int MERGE = 6;
    public static final int REALTIME = 7;

    static {
        // Runs once when the class is loaded; PropertiesHelper resolves the name relative to this
        // class's package.
        Properties buildProps = PropertiesHelper.loadProperties(InitClass.class, "build.properties");
        // A null result means the file was missing or unreadable, and then every build field keeps
        // its initial default.
        if (buildProps != null) {
            try {
                // The second argument of getProperty is the fallback used when the key is absent.
                Build = buildProps.getProperty("build", "0");
                // parseBoolean gives true only for the text "true" in any letter case; any other
                // value, including the "false" fallback, gives false.
                Internal = Boolean.parseBoolean(buildProps.getProperty("internal", "false"));
                String timestampStr = buildProps.getProperty("timestamp", null);
                if (timestampStr != null) {
                    // The timestamp must be fourteen digits, year through seconds; a value that
                    // fails to parse throws ParseException here, leaving Timestamp null while
                    // Build and Internal keep the values already assigned.
                    SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    Timestamp = inputDateFormat.parse(timestampStr);
                }
            } catch (Exception ex) {
                Logg.error("Cannot parse build.properties", ex);
            }

            // Placed after the try so the flag is set even when a value could not be parsed.
            IsReleaseVersion = true;
        }
    }

    public static String getBuild() {
        return Build;
    }

    public static boolean isInternal() {
        return Internal;
    }

    public static Date getTimestamp() {
        return Timestamp;
    }

    public static boolean isReleaseVersion() {
        return IsReleaseVersion;
    }

    /**
     * Pairs of version label and release date, newest first; getLastVersionDate reads only row 0,
     * so a newer release must be inserted at the top.
     */
    private static final String[][] versiondates = new String[][]{
        {
            "2.6.0", "2013/03/27"
        },
        {
            "2.5.0", "2010/10/08"
        },
        {
            "2.4.0", "2010/04/16"
        }
    };

    public static Date getLastVersionDate() {
        try {
            // A new SimpleDateFormat is built on each call, and its year/month/day pattern with
            // slashes must match the strings stored in versiondates.
            return new SimpleDateFormat("yyyy/MM/dd").parse(versiondates[0][1]);
        } catch (ParseException ex) {
            ErrorHandler.logAndReportException(ex);
            // Callers receive null when the stored date string does not match the pattern.
            return null;
        }
    }

    /**
     * Returns the same text as GetVersionString and getVersionString, all taken from the cached
     * version object.
     */
    public static String getNextVersionString() {
        return InitClass.getEvinceVersion().toString();
    }

    public static String GetVersionString() {
        return getEvinceVersion().toString();
    }

    /**
     * The first successful read is cached in EvinceVersion. When the properties file is missing, a
     * new 0.0.0 version is returned without caching, so later calls try the load again.
     */
    public static UpdateHelper.UpdateVersion getEvinceVersion() {
        if (EvinceVersion == null) {
            Properties buildProps = PropertiesHelper.loadProperties(InitClass.class, "evince.properties");
            if (buildProps == null) {
                return new UpdateHelper.UpdateVersion("0.0.0");
            }

            EvinceVersion = new UpdateHelper.UpdateVersion(buildProps.getProperty("evince_version"));
        }
        return EvinceVersion;
    }

    @Override
    public DataTreeExtLibInterface createExtLibNodeFromStream(Byte type, RandomInputStream is, MapProperty prop) throws IOException, ExtLibException {
        // This library builds no tree nodes from streams; every call returns null whatever the
        // type.
        return null;
    }

    /**
     * Each factory method creates new descriptor instances on every call, so callers never share
     * instances, and entries come back in the order listed.
     */
    public AbstractAnalysisInfo[] getAnalysisInfo() {
        return new AbstractAnalysisInfo[]{
            new EqualSizeAnalysisInfo(),
            new BucketAnalysisInfo(),
            new Bucket2DAnalysisInfo(),
            new CategoryAnalysisInfo(),
            new AddedValueAnalysisInfo(),
            new MatrixOperationInfo(),
            new IntensityAnalysisInfo(),
            new CompareAnalysisInfo()
        };
    }

    public AbstractDescInfo[] getDescInfo() {
        return new AbstractDescInfo[]{
            new ImageDescInfo()
        };
    }

    public AbstractExportInfo[] getExportInfo() {
        return new AbstractExportInfo[]{
            new ExportRaw(),
            new ExportCSV(),
            new ExportXLS(),
            new ExportHTML(),
            new ExportHdf(),
            new ExportMAT(),
            new ExportMATRaw()
        };
    }

    public HelpSet getHelpSet() {
        return null;
    }

    @Override
    public AbstractInfo[] getInfo(Byte type) {
        // Switching on the Byte unboxes it, so a null type throws NullPointerException; codes
        // without a case, for example 4, 5, 8, 9 or 18, return null. Code 2 returns an empty array
        // rather than null, because getModelInfo lists no entries.
        switch (type) {
            case 0:
                return getTableInfo();
            case 1:
                return getPlotInfo();
            case 2:
                return getModelInfo();
            case 3:
                return getImportInfo();
            case 6:
                return getExportInfo();
            case 7:
                return getTransformInfo();
            case 10:
                return getDescInfo();
            case 11:
                return getStatisticsInfo();
            case 15:
                return getPanelInfo();
            case 16:
                return getAnalysisInfo();
            case 17:
                return getScriptTemplateInfo();
            case 19:
                return getScriptSelectionInfo();
            default:
                return null;
        }
    }

    @Override
    public String getName() {
        // Name reported through InitInterface; toString returns the upper-case form of the same
        // word.
        return "Evince";
    }

    @Override
    public ExtClassLoader.LicenseLibrary getLibrary() {
        return ExtClassLoader.LicenseLibrary.EVINCE;
    }

    public AbstractStatisticsInfo[] getStatisticsInfo() {
        return new AbstractStatisticsInfo[]{
            new ConfidenceIntervalInfo(),
            new RegressionStatisticsInfo(),
            new LimitsScatter2DStatisticsInfo(),
            new LimitsSerieStatisticInfo(),
            new HistogramStatisticsInfo()
        };
    }

    public AbstractTransformInfo[] getTransformInfo() {
        return new AbstractTransformInfo[]{
            new CategoryInfo(),
            new ObservationAddedValueInfo(),
            new VariablesAddedValueInfo(),
            new TCenterInfo(),
            new TUVScaleInfo(),
            new ParetoInfo(),
            new QuadTermInfo(),
            new InteractionTermInfo(),
            new FunctionInfo(),
            new LogarithmInfo(),
            new ReduceInfo(),
            new MscInfo(),
            new DerivativeInfo(),
            new SavitzkyInfo(),
            new SnvInfo(),
            new BaseLineCorrectionInfo(),
            new ContinuumRemovalInfo()
        };
    }

    @Override
    public Integer getVersion() {
        // Returns the numeric Version constant, while getVersionString returns text from the
        // properties-based version, so the two values are independent.
        return Version;
    }

    @Override
    public String getVersionString() {
        return getEvinceVersion().toString();
    }

    @Override
    public void Init() {
    }

    @Override
    public String toString() {
        return "EVINCE";
    }

    public static final int TESTDISTRIBUTION = 99;

    private AbstractImportInfo[] getImportInfo() {
        return new AbstractImportInfo[]{
            new RawImportInfo(),
            new XlsImportInfo(),
            new MatImportInfo(),
            new HdfImportInfo(),
            new JdfImportInfo(),
            new SpcImportInfo(),
            new MapImportInfo(),
            new ArffImportInfo()
        };
    }

    private AbstractModelInfo[] getModelInfo() {
        // Empty array, so getInfo code 2 yields zero model descriptors.
        return new AbstractModelInfo[]{
        };
    }

    private AbstractPanelInfo[] getPanelInfo() {
        return new AbstractPanelInfo[]{
            new NnearestPanelInfo(),
            new IntensityPanelInfo()
        };
    }

    private AbstractPlotInfo[] getPlotInfo() {
        return new AbstractPlotInfo[]{
            new Scatter2DInfo(),
            new DensityScatter2DInfo(),
            new Scatter3DInfo(),
            new Cube3DInfo(),
            new DensityScatter3DInfo(),
            new Histogram2DInfo(),
            new DendogramInfo(),
            new Serie2DInfo(),
            new Serie2DStackedInfo(),
            new SpectralInfo(),
            new SpectralStackedInfo(),
            new Contour2DInfo(),
            new Contour3DInfo(),
            new Design2DInfo(),
            new QuickSpectralInfo(),
            new Box2DInfo()
        };
    }

    private AbstractSelectionInfo[] getScriptSelectionInfo() {
        return new AbstractSelectionInfo[]{
            new RepresentativeAlgorithm(),
            new EvenlySpreadAlgorithm()
        };
    }

    private AbstractScriptTemplateInfo[] getScriptTemplateInfo() {
        return new AbstractScriptTemplateInfo[]{
            new ImportScriptTemplateInfo(),
            new BatchScriptTemplateInfo(),
            new PlotScriptTemplateInfo(),
            new TableScriptTemplateInfo()
        };
    }

    private AbstractTableInfo[] getTableInfo() {
        // The array has five slots but only indices 0, 1, 2 and 4 are assigned, so element 3 stays
        // null in the returned array and ModelTableInfo sits at position 4.
        AbstractTableInfo[] info = new AbstractTableInfo[5];
        info[0] = new QuickTableInfo();
        info[1] = new DataSetTableInfo();
        info[2] = new NewDataSetTableInfo();
        info[4] = new ModelTableInfo();
        return info;
    }
}
