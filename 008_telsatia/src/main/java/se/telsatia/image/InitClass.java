/*
 * Serves as the Image extension's entry point: it reports the library's name, license library,
 * version and help set, and hands out arrays of info objects for imports, plots, tables, analyses,
 * scripts, panels, statistics, descriptions and exports. getInfo maps a numeric object type to one
 * of these getters, and createExtLibNodeFromStream turns a byte id into a new data-tree node built
 * from a stream. Every getter builds fresh instances on each call, so no state is shared between
 * calls; the only branch on outside state is the license check in getImportInfo. Init has an empty
 * body, so no call has to come before the getters.
 */
package se.telsatia.image;

import java.io.IOException;
import java.net.URL;

import javax.help.HelpSet;
import javax.help.HelpSetException;

import se.telsatia.image.count.CountAnalysisClusterInfo;
import se.telsatia.image.count.CountAnalysisInfo;
import se.telsatia.image.count.CountAnalysisScriptInfo;
import se.telsatia.image.count.CountAnalysisTableInfo;
import se.telsatia.image.count.CountDataSetGroup;
import se.telsatia.image.count.algorithm.IdentifiedObjectDataClass;
import se.telsatia.image.count.algorithm.IdentifiedObjectListWithSummary;
import se.telsatia.image.count.grid.GridAnalysisInfo;
import se.telsatia.image.count.shrink.ShrinkAnalysisInfo;
import se.telsatia.image.count.statistics.CountStatisticsInfo;
import se.telsatia.image.dataimport.ImageImportInfo;
import se.telsatia.image.dataimport.calibration.CalibrationAlgorithm;
import se.telsatia.image.dataimport.calibration.CalibrationAnalysisInfo;
import se.telsatia.image.dataimport.calibration.CalibrationPanelInfo;
import se.telsatia.image.dataimport.calibration.CubeClass;
import se.telsatia.image.dataimport.hips.HIPSImageImportInfo;
import se.telsatia.image.dataimport.raman.RamanImportInfo;
import se.telsatia.image.dataimport.spf.SpfDataSource;
import se.telsatia.image.dataimport.spf.SpfImageImportInfo;
import se.telsatia.image.plot.FloatWindowRgbImage;
import se.telsatia.image.plot.PlotZoneSpectral;
import se.telsatia.image.plot.RgbImageAccessorPanel;
import se.telsatia.image.plot.RgbImageLayer;
import se.telsatia.image.plot.RgbImagePlot;
import se.telsatia.image.plot.info.Contour2DPredictionInfo;
import se.telsatia.image.plot.info.DensityScoreInfo;
import se.telsatia.image.plot.info.ImageDataSetPlotInfo;
import se.telsatia.image.plot.info.ImageModelPlotInfo;
import se.telsatia.image.plot.info.RGBImagePlotInfo;
import se.telsatia.image.plot.info.ScoreContourPlotInfo;
import se.telsatia.image.plot.info.ScoreRGBImagePlotInfo;
import se.telsatia.image.plot.info.SingleYPredConcentrationPlotInfo;
import se.telsatia.image.plot.info.SingleYPredContourPlotInfo;
import se.telsatia.image.plot.info.SpectralDescInfo;
import se.telsatia.image.plot.info.YPredConcentrationPlotInfo;
import se.telsatia.image.plot.info.YPredContourPlotInfo;
import se.telsatia.image.process.ImageProcessInfo;
import se.telsatia.image.process.ImageProcessMatrix;
import se.telsatia.image.sam.SAMAnalysisInfo;
import se.telsatia.image.sam.SamPanelInfo;
import se.telsatia.image.template.ImageImportSNVScriptInfo;
import se.telsatia.image.template.ImageImportScriptInfo;
import se.telsatia.image.template.ImageModelScriptInfo;
import se.telsatia.image.template.ImagePredictionScriptInfo;
import se.telsatia.map.common.AbstractPanelInfo;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.dataexport.AbstractExportInfo;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.image.hdr.HdrDataSource;
import se.telsatia.map.dataimport.image.hdr.HdrExportInfo;
import se.telsatia.map.dataimport.image.hdr.HdrImageImportInfo;
import se.telsatia.map.dataimport.image.hdr.HySpexImageImportInfo;
import se.telsatia.map.dataimport.image.pam.PamImportInfo;
import se.telsatia.map.dataimport.image.sac.SacDataSource;
import se.telsatia.map.dataimport.image.sac.SacImageImportInfo;
import se.telsatia.map.dataimport.image.sac.SacXMLImageImportInfo;
import se.telsatia.map.dataimport.image.sc.ScImportInfo;
import se.telsatia.map.dataimport.image.sif.SifImportInfo;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.extclass.ExtLibException;
import se.telsatia.map.main.extclass.InitInterface;
import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.model.modelgenerator.AbstractModelInfo;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;
import se.telsatia.map.plot.layout.AbstractDescInfo;
import se.telsatia.map.plot.plotgenerator.AbstractPlotInfo;
import se.telsatia.map.register.RegisterKeyManager;

public class InitClass implements InitInterface {

	/**
	 * Byte ids matched by the switch in createExtLibNodeFromStream; the values must stay distinct,
	 * since duplicate case labels would not compile, and changing a value makes the switch build a
	 * different class for the same nodeIdent.
	 */
	public static final byte SPFDATASOURCE = 0;
	public static final byte RGBIMAGEPLOT = 1;
	public static final byte RGBIMAGEPLOTWINDOW = 2;
	public static final byte RGBIMAGEPLOTLAYER = 3;
	public static final byte RGBIMAGEPLOTACCESSORPANEL = 4;
	public static final byte HDRDATASOURCE = 5;
	public static final byte PLOTZONESPECTRAL = 6;
	public static final byte HIPSDATASOURCE = 7;
	public static final byte SACDATASOURCE = 8;

	public static final byte OBJECTCOUNTER = 9;
	public static final byte SUBOJECT = 10;
	public static final byte UNITCONVERSIONALGORITHM = 11;

	public static final byte CUBECLASS = 12;

	public static final byte IMAGEPROCESSMATRIX = 13;
	public static final byte COUNTDATASETGROUP = 14;
	public static final byte PAMDATASOURCE = 15;

	/**
	 * Version and majorVersionStart together give the last part of the version string: 41 - 28 =
	 * 13, so GetVersionString yields "1.2.13", while getVersion returns the raw 41.
	 */
	private static final Integer Version = 41;

	private static final int majorVersionStart = 28;
	private static final String VersionString = "1.2";

	/**
	 * Static so the string can be read without an instance; the Integer Version is unboxed for the
	 * subtraction, and the result is appended as text.
	 */
	public static String GetVersionString() {
		return VersionString + "." + (Version - majorVersionStart);
	}

	/**
	 * Builds the node by handing the stream and property object to the constructor of the class
	 * chosen by nodeIdent; an IOException or ExtLibException from that constructor propagates
	 * unchanged.
	 */
	public DataTreeExtLibInterface createExtLibNodeFromStream(Byte nodeIdent,
			RandomInputStream stream, MapProperty mapProperty)
			throws IOException, ExtLibException {
		DataTreeExtLibInterface dataTreeNode = null;

		// The Byte is unboxed for the switch, so a null nodeIdent throws NullPointerException; an
		// id with no case leaves dataTreeNode null, and null is returned.
		switch (nodeIdent) {
			case SPFDATASOURCE:
				dataTreeNode = new SpfDataSource(stream, mapProperty);
				break;
			case RGBIMAGEPLOT:
				dataTreeNode = new RgbImagePlot(stream, mapProperty);
				break;
			case RGBIMAGEPLOTACCESSORPANEL:
				dataTreeNode = new RgbImageAccessorPanel(stream, mapProperty);
				break;
			case RGBIMAGEPLOTLAYER:
				dataTreeNode = new RgbImageLayer(stream, mapProperty);
				break;
			case RGBIMAGEPLOTWINDOW:
				dataTreeNode = new FloatWindowRgbImage(stream, mapProperty);
				break;
			case HDRDATASOURCE:
				dataTreeNode = new HdrDataSource(stream, mapProperty);
				break;
			case PLOTZONESPECTRAL:
				dataTreeNode = new PlotZoneSpectral(stream, mapProperty);
				break;
			case OBJECTCOUNTER:
				dataTreeNode = new IdentifiedObjectListWithSummary(stream, mapProperty);
				break;
			case SUBOJECT:
				dataTreeNode = new IdentifiedObjectDataClass(stream, mapProperty);
				break;
			case SACDATASOURCE:
				dataTreeNode = new SacDataSource(stream, mapProperty);
				break;
			case UNITCONVERSIONALGORITHM:
				dataTreeNode = new CalibrationAlgorithm(stream, mapProperty);
				break;
			case CUBECLASS:
				dataTreeNode = new CubeClass(stream, mapProperty);
				break;
			case IMAGEPROCESSMATRIX:
				dataTreeNode = new ImageProcessMatrix(stream, mapProperty);
				break;
			case COUNTDATASETGROUP:
				dataTreeNode = new CountDataSetGroup(stream, mapProperty);
				break;
		}
		return dataTreeNode;
	}

	/**
	 * Seven analyses in array order; CountAnalysisClusterInfo and CountAnalysisInfo each decide in
	 * their own supportParam whether they apply to a given selection.
	 */
	public AbstractAnalysisInfo[] getAnalysisInfo() {
		return new AbstractAnalysisInfo[] { new SAMAnalysisInfo(),
				new CalibrationAnalysisInfo(), new CountAnalysisInfo(),
				new CountAnalysisClusterInfo(), new ShrinkAnalysisInfo(),
				new GridAnalysisInfo(), new ImageProcessInfo() };
	}

	public AbstractDescInfo[] getDescInfo() {
		return new AbstractDescInfo[] {
				new SpectralDescInfo()};
	}

	public AbstractExportInfo[] getExportInfo() {
		return new AbstractExportInfo[] { new HdrExportInfo() };
	}

	/**
	 * Looks up "help/Image" through this class's own loader, so help resources packed with this
	 * library are found; on HelpSetException it prints the URL and returns null instead of
	 * throwing, so callers must cope with a null help set.
	 */
	public HelpSet getHelpSet() {
		ClassLoader cl = this.getClass().getClassLoader();
		URL url = HelpSet.findHelpSet(cl, "help/Image");
		HelpSet hsMain;
		try {
			hsMain = new HelpSet(null, url);
		} catch (HelpSetException e) {
			System.out.println("Image cannot create help system with: " + url);
			return null;
		}
		return hsMain;
	}

	/**
	 * Get information that is useful for loading the DESKTOP, like plots and
	 * tables Returns an array containing for example AbstractPlotInfo and/or
	 * AbstractTableInfo
	 */
	public AbstractInfo[] getInfo(Byte objectType) {
		AbstractInfo[] abstractInfos = null;

		// Each literal is cast to byte so that it boxes to Byte; without the cast it would box to
		// Integer, and Byte.equals would always be false. A null objectType throws
		// NullPointerException, and an unlisted code returns null rather than an empty array.
		// Codes: 0 table, 1 plot, 2 model, 3 import, 6 export, 10 desc, 11 statistics, 14 script,
		// 15 panel, 16 analysis.
		if (objectType.equals((byte) 3)) {
			abstractInfos = getImportInfo();
		} else if (objectType.equals((byte) 2)) {
			abstractInfos = getModelInfo();
		} else if (objectType.equals((byte) 1)) {
			abstractInfos = getPlotInfo();
		} else if (objectType.equals((byte) 0)) {
			abstractInfos = getTableInfo();
		} else if (objectType.equals((byte) 6)) {
			abstractInfos = getExportInfo();
		} else if (objectType.equals((byte) 14)) {
			abstractInfos = getScriptInfo();
		} else if (objectType.equals((byte) 16)) {
			abstractInfos = getAnalysisInfo();
		} else if (objectType.equals((byte) 10)) {
			abstractInfos = getDescInfo();
		} else if (objectType.equals((byte) 15)) {
			abstractInfos = getPanelInfo();
		} else if (objectType.equals((byte) 11)) {
			abstractInfos = getStatisticsInfo();
		}

		return abstractInfos;
	}

	public AbstractModelInfo[] getModelInfo() {
		// Returns an empty array rather than null, so getInfo with code 2 gives a non-null result
		// that holds no models.
		return new AbstractModelInfo[] {};
	}

	public String getName() {
		return "Image";
	}

	public AbstractPanelInfo[] getPanelInfo() {
		return new AbstractPanelInfo[] { new SamPanelInfo(),
				new CalibrationPanelInfo() };
	}

	public AbstractPlotInfo[] getPlotInfo() {
		return new AbstractPlotInfo[] { new ImageModelPlotInfo(),
				new ImageDataSetPlotInfo(), new RGBImagePlotInfo(),
				new DensityScoreInfo(), new ScoreRGBImagePlotInfo(),
				new ScoreContourPlotInfo(), new Contour2DPredictionInfo(),
				new YPredContourPlotInfo(), new YPredConcentrationPlotInfo(),
				new SingleYPredContourPlotInfo(),
				new SingleYPredConcentrationPlotInfo() };
	}

	public AbstractScriptInfo[] getScriptInfo() {
		return new AbstractScriptInfo[] { new ImageImportScriptInfo(),
				new ImageImportSNVScriptInfo(), new ImageModelScriptInfo(),
				new ImagePredictionScriptInfo(), new CountAnalysisScriptInfo() };
	}

	/**
	 * Ties this extension to the IMAGE entry of ExtClassLoader's license libraries.
	 */
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.IMAGE;
	}

	public AbstractStatisticsInfo[] getStatisticsInfo() {
		return new AbstractStatisticsInfo[] { new CountStatisticsInfo() };
	}

	public AbstractTableInfo[] getTableInfo() {
		return new AbstractTableInfo[] { new CountAnalysisTableInfo() };
	}

	public Integer getVersion() {
		return Version;
	}

	public String getVersionString() {
		return GetVersionString();
	}

	public void Init() {

	}

	private AbstractImportInfo[] getImportInfo() {
		// Both branches return the same eleven import infos; the only difference is that with a
		// Telsatia license RamanImportInfo comes before SacXMLImageImportInfo, and without one it
		// comes after. The license is checked on every call, so a change in license shows on the
		// next call.
		if (RegisterKeyManager.isTelsatiaLicense()) {
			return new AbstractImportInfo[] {
					new ImageImportInfo(),
					new SpfImageImportInfo(),
					new HdrImageImportInfo(),
					new HIPSImageImportInfo(),
					new SacImageImportInfo(),
					new RamanImportInfo(),
					new SacXMLImageImportInfo(),
					new HySpexImageImportInfo(),
					new PamImportInfo(),
					new ScImportInfo(),
					new SifImportInfo()
			};
		} else {
			return new AbstractImportInfo[] {
					new ImageImportInfo(),
					new SpfImageImportInfo(),
					new HdrImageImportInfo(),
					new HIPSImageImportInfo(),
					new SacImageImportInfo(),
					new SacXMLImageImportInfo(),
					new RamanImportInfo(),
					new HySpexImageImportInfo(),
					new PamImportInfo(),
					new ScImportInfo(),
					new SifImportInfo()
			};
		}
	}
}
