/*
 * Registers the MDA extension library with the host program. getInfo returns arrays of descriptor
 * objects, chosen by a category byte, for models, plots, selections, statistics, tables, analyses,
 * scripts, script templates and transforms. createExtLibNodeFromStream rebuilds tree nodes from a
 * stream by switching on the byte ids declared further down. The two private plot subclasses reuse
 * the shared biplot classes but report the MDA library and their own ids, so the same constants
 * link them to the stream factory. GetVersionString combines three static constants into the
 * version text, and the class keeps no instance state.
 */
package se.telsatia.mda;

import java.io.IOException;

import javax.help.HelpSet;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.datasetcontainer.dataset.selection.AbstractSelectionInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransformInfo;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.extclass.ExtLibException;
import se.telsatia.map.main.extclass.InitInterface;
import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.main.script.gui.template.AbstractScriptTemplateInfo;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.model.modelgenerator.AbstractModelInfo;
import se.telsatia.map.plot.axisplot.plot2D.scatter.biplot.FloatWindowScatterBiPlot;
import se.telsatia.map.plot.axisplot.plot2D.scatter.biplot.Scatter2DBiPlot;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;
import se.telsatia.map.plot.plotgenerator.AbstractPlotInfo;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.mda.model.ComponentHistoryNode;
import se.telsatia.mda.model.GA.PlsGAInfo;
import se.telsatia.mda.model.GA.PlsGAVarSelectionInfo;
import se.telsatia.mda.model.GA.plsda.PlsDaGAInfo;
import se.telsatia.mda.model.ModelContainer;
import se.telsatia.mda.model.ModelContainerSummary;
import se.telsatia.mda.model.PCA.PCAModel;
import se.telsatia.mda.model.PCA.PCAModelInfo;
import se.telsatia.mda.model.PCA.PCApredictionNode;
import se.telsatia.mda.model.PCY.PCYModelInfo;
import se.telsatia.mda.model.PLS.PLSModel;
import se.telsatia.mda.model.PLS.PLSModelInfo;
import se.telsatia.mda.model.PLS.PLSpredictionNode;
import se.telsatia.mda.model.PLS.predictiontable.PredictionTable;
import se.telsatia.mda.model.PLS.predictiontable.PredictionTableInfo;
import se.telsatia.mda.model.PLS.predictiontable.quantification.QuantificationTable;
import se.telsatia.mda.model.PLS.predictiontable.quantification.QuantificationTableInfo;
import se.telsatia.mda.model.PLSDA.PLSDAModel;
import se.telsatia.mda.model.PLSDA.PLSDAModelInfo;
import se.telsatia.mda.model.SIMCA.SIMCAModel;
import se.telsatia.mda.model.SIMCA.SIMCAModelInfo;
import se.telsatia.mda.model.SIMCA.SIMCAclassification;
import se.telsatia.mda.model.SIMCA.SIMCApredictionNode;
import se.telsatia.mda.model.info.BiPlotTPInfo;
import se.telsatia.mda.model.info.BiPlotTWInfo;
import se.telsatia.mda.model.info.CoefficientPlotInfo;
import se.telsatia.mda.model.info.CoomansPlotInfo;
import se.telsatia.mda.model.info.DModXHotellingT2PlotInfo;
import se.telsatia.mda.model.info.DModXPlotInfo;
import se.telsatia.mda.model.info.HotellingT2PlotInfo;
import se.telsatia.mda.model.info.InnerRelationPlotInfo;
import se.telsatia.mda.model.info.LoadingColumnPlotInfo;
import se.telsatia.mda.model.info.LoadingLinePlotInfo;
import se.telsatia.mda.model.info.LoadingPlot3dInfo;
import se.telsatia.mda.model.info.LoadingPlotInfo;
import se.telsatia.mda.model.info.ModelContainerOverviewPlotInfo;
import se.telsatia.mda.model.info.ModelContributionInfo;
import se.telsatia.mda.model.info.ModelOverviewPlotInfo;
import se.telsatia.mda.model.info.ModelPlotInfo;
import se.telsatia.mda.model.info.ScorePlot3dInfo;
import se.telsatia.mda.model.info.ScorePlotInfo;
import se.telsatia.mda.model.info.VIPPlotInfo;
import se.telsatia.mda.model.info.WeightsLinePlotInfo;
import se.telsatia.mda.model.info.WeightsPlot3dInfo;
import se.telsatia.mda.model.info.WeightsPlotInfo;
import se.telsatia.mda.model.info.YImagePlotInfo;
import se.telsatia.mda.model.info.YvsYcalcCVPlotInfo;
import se.telsatia.mda.model.info.YvsYcalcPlotInfo;
import se.telsatia.mda.model.info.statistics.ConfidenceRegionInfo;
import se.telsatia.mda.model.info.statistics.CoomansStatisticsInfo;
import se.telsatia.mda.model.info.statistics.CriticalDistanceHistogramInfo;
import se.telsatia.mda.model.info.statistics.CriticalDistanceInfo;
import se.telsatia.mda.model.info.statistics.HotellingStatisticsInfo;
import se.telsatia.mda.model.info.statistics.HotellingT2HistogramInfo;
import se.telsatia.mda.model.info.statistics.HotellingT2Info;
import se.telsatia.mda.model.info.statistics.VipSignificanceDistanceInfo;
import se.telsatia.mda.model.info.statistics.YvsYcalcStatisticsInfo;
import se.telsatia.mda.model.info.transformation.ScoreTransformation;
import se.telsatia.mda.model.info.transformation.ScoreTransformationInfo;
import se.telsatia.mda.model.tSNE.TSNEModel;
import se.telsatia.mda.model.tSNE.TSNEModelInfo;
import se.telsatia.mda.model.tSNE.TSNEScorePlotInfo;
import se.telsatia.mda.model.transform.PropertyTransformInfo;
import se.telsatia.mda.selection.BinningAlgorithm;
import se.telsatia.mda.selection.MarengoTodeschiniAlgorithm;
import se.telsatia.mda.template.MDAImportScriptInfo;
import se.telsatia.mda.template.MDAModelScriptInfo;
import se.telsatia.mda.template.MDAPredictionScriptInfo;
import se.telsatia.mda.template.MDASpectralImportScriptInfo;
import se.telsatia.mda.template.scripttemplate.BackgroundScriptTemplateInfo;
import se.telsatia.mda.template.scripttemplate.ModelScriptTemplateInfo;
import se.telsatia.mda.template.scripttemplate.PredictionScriptTemplateInfo;

/**
 * MDA specific classes are initiated via this InitClass.
 */
public class InitClass implements InitInterface {

	@Override
	public AbstractInfo[] getInfo(Byte t) {
		// A category byte with no case leaves result null, so callers get null rather than an
		// empty array. Switching on the Byte unboxes it, so a null argument throws
		// NullPointerException.
		AbstractInfo[] result;
		//Selects which kind of information is returned based on the byte t
		switch (t) {
		// MODELS
		case 2:
			result = getModelInfo();
			break;
		// PLOTTERS
		case 1:
			result = getPlotInfo();
			break;

		// SELECTIONS
		case 19:
			result = getScriptSelectionInfo();
			break;

		// STATISTICS
		case 11:
			result = getStatisticsInfo();
			break;

		// TABLES
		case 0:
			result = getTableInfo();
			break;	
			
		// ANALYSIS SCRIPTS
		case 16:
			result=getAnalysisInfo();
			break;
			
		// SYSTEM SCRIPTS
		case 14:
			result=getScriptInfo();
			break;
			
		// SCRIPT TEMPLATES
		case 17:
			result=getScriptTemplateInfo();
			break;
			
		// DATASET TRANSFORMS
		case 7:
			result=getTransformInfo();
			break;

		default:
			result = null;
		}
		return result;
	}

	@Override
	public String getName() {
		return "MDA";
	}

	@Override
	public DataTreeExtLibInterface createExtLibNodeFromStream(Byte type, RandomInputStream ris, MapProperty props)
			throws IOException, ExtLibException {

		// ed stays null for any byte without a case. That includes the declared INFORMATIONMATRIX,
		// SBCMODEL, SBCMODELCONTAINER, PCYMODEL and ACTRANSFORM ids as well as unknown values. A
		// null type throws NullPointerException when it is unboxed for the switch.
		DataTreeExtLibInterface ed = null;
		//For all MDA nodes that should be constructed from a random input stream. The id:s are defined in this class.
		switch (type) {
		// Each case passes the caller's stream and properties to that node's stream constructor,
		// and any IOException it throws propagates. Adding a node type means adding both a
		// constant below and a case here.
		case PCAMODEL:
			ed = new PCAModel(ris, props);
			break;
		case PLSMODEL:
			ed = new PLSModel(ris, props);
			break;
		case PCAPREDICTIONNODE:
			ed = new PCApredictionNode(ris, props);
			break;
		case PLSPREDICTIONNODE:
			ed = new PLSpredictionNode(ris, props);
			break;
		case COMPONENTHISTORY:
			ed = new ComponentHistoryNode(ris, props);
			break;
		case SCORETRANSFORMATION:
			ed = new ScoreTransformation(ris, props);
			break;
		case PREDICTIONTABLE:
			ed = new PredictionTable(ris, props);
			break;
		case MODELCONTAINER:
			ed = new ModelContainer(ris, props);
			break;
		case MODELCONTAINERSUMMARY:
			ed = new ModelContainerSummary(ris, props);
			break;
		case PLSDAMODEL:
			ed = new PLSDAModel(ris, props);
			break;
		case SIMCAPREDICTIONNODE:
			ed = new SIMCApredictionNode(ris, props);
			break;
		case SIMCAMODEL:
			ed = new SIMCAModel(ris, props);
			break;
		case SCATTER2DBIPLOT:
			// The private wrappers are built here instead of the library's own biplot classes, so
			// the resulting node reports the MDA library and an MDA tree id.
			ed = new MdaScatter2DBiPlot(ris, props);
			break;
		case FLOATWINDOWSCATTERBIPLOT:
			ed = new MdaFloatWindowScatterBiPlot(ris, props);
			break;
		case QUANTIFICATIONTABLE:
			ed=new QuantificationTable(ris, props);
			break;
		case TSNEMODEL:
			ed=new TSNEModel(ris,props);
			break;
		}
		return ed;
	}

	@Override
	public Integer getVersion() {
		return version;
	}

	@Override
	public String getVersionString() {
		return GetVersionString();
	}
	/**
	 * Static so the version text is available without an instance, and getVersionString delegates
	 * here. The minor part is the build number minus majorVersionStart: 119 minus 106 gives
	 * "2.5.13".
	 */
	public static String GetVersionString(){
		return versionString + "."+(version-majorVersionStart);
	}

	public HelpSet getHelpSet() {
		// The library supplies no help set, so this always yields null.
		return null;
	}

	/**
	 * Nothing needs preparing before the other methods are used, because descriptors and nodes are
	 * created on demand.
	 */
	@Override
	public void Init() {
		
	}

	/**
	 * Stream node ids, which must stay unique within this library. Being compile-time constants,
	 * they can serve as case labels in createExtLibNodeFromStream. Changing a value changes which
	 * constructor that byte selects.
	 */
	public static final byte PCAMODEL = 0;
	public static final byte PLSMODEL = 1;
	public static final byte PCAPREDICTIONNODE = 2;
	public static final byte PLSPREDICTIONNODE = 3;
	public static final byte INFORMATIONMATRIX = 4;
	public static final byte COMPONENTHISTORY = 5;
	public static final byte SCORETRANSFORMATION = 6;
	public static final byte PREDICTIONTABLE = 7;
	public static final byte MODELCONTAINER = 8;
	public static final byte PLSDAMODEL = 9;
	public static final byte SIMCAPREDICTIONNODE = 10;
	public static final byte SIMCAMODEL = 11;
	public static final byte SCATTER2DBIPLOT = 12;
	public static final byte FLOATWINDOWSCATTERBIPLOT = 13;
	public static final byte MODELCONTAINERSUMMARY = 14;
	public static final byte SBCMODEL = 15;
	public static final byte SBCMODELCONTAINER = 16;
	public static final byte QUANTIFICATIONTABLE = 17;
	public static final byte PCYMODEL=18;
	public static final byte ACTRANSFORM=19;
	public static final byte TSNEMODEL=20;
	
	/**
	 * Build number; raising it also raises the minor part produced by GetVersionString.
	 */
	private static final Integer version = 119;

	// subtracted from version to give the minor part of the version string
	private static final int majorVersionStart = 106;
	/**
	 * Fixed major prefix placed before the computed minor part.
	 */
	private static final String versionString = "2.5";

	/**
	 * Each get...Info method returns a new array of new descriptor instances on every call, so
	 * callers may keep or alter the array without affecting later calls.
	 */
	private AbstractModelInfo[] getModelInfo() {
		return new AbstractModelInfo[] { new PCAModelInfo(), new PCYModelInfo(), new PLSModelInfo(), new PLSDAModelInfo(),new SIMCAModelInfo(),
				new TSNEModelInfo()};
	}

	private AbstractTableInfo[] getTableInfo() {
		return new AbstractTableInfo[] { new PredictionTableInfo(),new QuantificationTableInfo()};
	}

	private AbstractPlotInfo[] getPlotInfo() {
		return new AbstractPlotInfo[] { new ModelPlotInfo(), new ModelOverviewPlotInfo(),
				new ModelContainerOverviewPlotInfo(), new ScorePlotInfo(), new ScorePlot3dInfo(),
				new LoadingPlotInfo(), new LoadingPlot3dInfo(), new LoadingLinePlotInfo(), new LoadingColumnPlotInfo(),
				new BiPlotTPInfo(), new BiPlotTWInfo(), new InnerRelationPlotInfo(), new DModXPlotInfo(),
				new YvsYcalcPlotInfo(), new CoefficientPlotInfo(), new ModelContributionInfo(),
				new WeightsPlotInfo(), new WeightsPlot3dInfo(), new WeightsLinePlotInfo(), new YImagePlotInfo(),
				new CoomansPlotInfo(), new YvsYcalcCVPlotInfo(), new TSNEScorePlotInfo(), new VIPPlotInfo(),
				new HotellingT2PlotInfo(),new DModXHotellingT2PlotInfo()};
	}

	/**
	 * Public, so it can be called directly as well as through getInfo with category 11.
	 */
	public AbstractStatisticsInfo[] getStatisticsInfo() {
		return new AbstractStatisticsInfo[] { new HotellingStatisticsInfo(), new CriticalDistanceInfo(),
				new CriticalDistanceHistogramInfo(), new ConfidenceRegionInfo(), new CoomansStatisticsInfo(),
				new YvsYcalcStatisticsInfo(), new VipSignificanceDistanceInfo (), new HotellingT2Info (),
				new HotellingT2HistogramInfo()};
	}
	
	/**
	 * Wraps the shared 2D scatter biplot so it can sit in the data tree as an MDA node. It reports
	 * the MDA library, plot node type 5, and SCATTER2DBIPLOT as its tree type, which is the same
	 * id createExtLibNodeFromStream switches on to rebuild it.
	 */
	private static class MdaScatter2DBiPlot extends Scatter2DBiPlot implements DataTreeExtLibInterface {

		@Override
		public ExtClassLoader.LicenseLibrary getLibrary() {
			return ExtClassLoader.LicenseLibrary.MDA;
		}
		@Override
		public byte getNodeType() {
			// plot node
			return 5;
		}
		@Override
		public byte getTreeType() {
			return SCATTER2DBIPLOT;
		}
		
		/**
		 * The only constructor reads from a stream, so this wrapper is created solely through
		 * createExtLibNodeFromStream.
		 */
		public MdaScatter2DBiPlot(RandomInputStream ris, MapProperty initReason) throws IOException {
			super(ris, initReason);
		}
 	}
	
	/**
	 * Same wrapping for the floating-window biplot, with FLOATWINDOWSCATTERBIPLOT as its tree id.
	 */
	private static class MdaFloatWindowScatterBiPlot extends FloatWindowScatterBiPlot implements DataTreeExtLibInterface {

		public MdaFloatWindowScatterBiPlot(RandomInputStream ris, MapProperty initReason) throws IOException {
			super(ris, initReason);
		}

		@Override
		public ExtClassLoader.LicenseLibrary getLibrary() {
			return ExtClassLoader.LicenseLibrary.MDA;
		}

		@Override
		public byte getNodeType() {
			// plot node
			return 5;
		}

		@Override
		public byte getTreeType() {
			return FLOATWINDOWSCATTERBIPLOT;
		}

 	}
	
	public AbstractAnalysisInfo[] getAnalysisInfo()
	{
		// Served by getInfo for category 16.
		return new AbstractAnalysisInfo[] {new SIMCAclassification(),new PlsGAInfo(),new PlsDaGAInfo(),new PlsGAVarSelectionInfo() };
	}

	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.MDA;
	}
	
	public AbstractScriptInfo[] getScriptInfo()
	{
		// Served by getInfo for category 14.
		return new AbstractScriptInfo[] {new MDAImportScriptInfo(),new MDASpectralImportScriptInfo(),new MDAModelScriptInfo(),new MDAPredictionScriptInfo()};
	}

	private AbstractSelectionInfo[] getScriptSelectionInfo() {
		// Served by getInfo for category 19.
		return new AbstractSelectionInfo[] { new BinningAlgorithm(), new MarengoTodeschiniAlgorithm() };
	}
	
	private AbstractScriptTemplateInfo[] getScriptTemplateInfo()
	{
		// Served by getInfo for category 17.
		return new AbstractScriptTemplateInfo[] { new ModelScriptTemplateInfo(), new BackgroundScriptTemplateInfo(),
				new PredictionScriptTemplateInfo() };
	}
	
	public AbstractTransformInfo[] getTransformInfo()
	{
		// Transform descriptors are offered only when the development license check passes.
		// Otherwise an empty array is returned, so getInfo with category 7 yields an empty array
		// rather than the null given for unknown categories.
		if(RegisterKeyManager.isTelsatiaDevelopmentLicense()){
		return new AbstractTransformInfo[] {new ScoreTransformationInfo(), new PropertyTransformInfo()};
		}
		return new AbstractTransformInfo[] {};
	}
}
