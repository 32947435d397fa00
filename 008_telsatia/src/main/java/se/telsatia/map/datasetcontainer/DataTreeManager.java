package se.telsatia.map.datasetcontainer;

import java.awt.event.ActionEvent;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.TreeHeader;
import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.propagation.PropagationInterface;
import se.telsatia.map.common.resource.ImageResource;
import se.telsatia.map.common.resource.ResourceNode;
import se.telsatia.map.data.DataGroupLayer;
import se.telsatia.map.data.DescriptionLayer;
import se.telsatia.map.data.datasettable.DataSetTable;
import se.telsatia.map.data.intervall.IntervallTable;
import se.telsatia.map.data.modeltable.ModelTable;
import se.telsatia.map.data.quicktable.QuickTable;
import se.telsatia.map.data.sparsetable.SparseTable;
import se.telsatia.map.dataimport.database.DatabaseTableModel;
import se.telsatia.map.dataimport.merge.MergeDataSource;
import se.telsatia.map.dataimport.merge.OriginalDataSource;
import se.telsatia.map.dataimport.multi.MultiCellIdentifierModel;
import se.telsatia.map.dataimport.raw.RawDataSource;
import se.telsatia.map.datasetcontainer.classes.Classes;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.database.DataBaseControl;
import se.telsatia.map.datasetcontainer.datainfo.DNAclass;
import se.telsatia.map.datasetcontainer.datainfo.DataImage;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.IncExclude;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.datainfo.Smiles;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.datainfo.obsinfo.ProjectLink;
import se.telsatia.map.datasetcontainer.datainfo.obsinfo.Test;
import se.telsatia.map.datasetcontainer.datainfo.obsinfo.Train;
import se.telsatia.map.datasetcontainer.datainfo.varinfo.Datatype;
import se.telsatia.map.datasetcontainer.datainfo.varinfo.XYclass;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.dataset.DataSetHistoryNode;
import se.telsatia.map.datasetcontainer.dataset.DataSetMatrix;
import se.telsatia.map.datasetcontainer.dataset.type.DataSetGroup;
import se.telsatia.map.datasetcontainer.dataset.type.DataSetHierarchy;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.DataSourceMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrixInterface;
import se.telsatia.breeze.evince.matrix.FrameMatrix;
import se.telsatia.map.datasetcontainer.matrix.GroupMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrixByte;
import se.telsatia.map.datasetcontainer.matrix.MVmatrixFloat;
import se.telsatia.map.datasetcontainer.matrix.MVmatrixShort;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.matrix.NormalizedModelMatrix;
import se.telsatia.map.datasetcontainer.matrix.ReferenceMatrix;
import se.telsatia.map.datasetcontainer.matrix.SparseMatrix;
import se.telsatia.map.datasetcontainer.matrix.TransformedReferenceMatrix;
import se.telsatia.map.datasetcontainer.nodecase.ProjectDataSource;
import se.telsatia.map.datasetcontainer.transform.TransformMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.datasetcontainer.transform.baseline.BaseLineCorrection;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.datasetcontainer.transform.center.TCenter;
import se.telsatia.map.datasetcontainer.transform.cr.ContinuumRemovalTransform;
import se.telsatia.map.datasetcontainer.transform.derivative.Derivative;
import se.telsatia.map.datasetcontainer.transform.function.Function;
import se.telsatia.map.datasetcontainer.transform.interactionterm.InteractionTerm;
import se.telsatia.map.datasetcontainer.transform.logarithm.Logarithm;
import se.telsatia.map.datasetcontainer.transform.msc.MscTransform;
import se.telsatia.map.datasetcontainer.transform.quadterm.QuadTerm;
import se.telsatia.map.datasetcontainer.transform.reduce.ReduceToAverage;
import se.telsatia.map.datasetcontainer.transform.savitzky.Savitzky;
import se.telsatia.map.datasetcontainer.transform.snv.SnvTransform;
import se.telsatia.map.datasetcontainer.transform.uvscale.TUVScale;
import se.telsatia.map.datasetcontainer.transform.value.AddedValue;
import se.telsatia.map.graphcollection.GraphManager;
import se.telsatia.map.history.HistoryManager;
import se.telsatia.map.history.HistoryScrollPane;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.extclass.ExtLibException;
import se.telsatia.map.main.layer.LayerContainer;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.model.ModelWrapper;
import se.telsatia.map.model.output.OutputClass;
import se.telsatia.map.plot.PlotContainer;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2D;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2DLayer;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.ContourAccessorPanel;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.FloatWindowContour2D;
import se.telsatia.map.plot.axisplot.plot2D.pie.FloatWindowPie;
import se.telsatia.map.plot.axisplot.plot2D.pie.Pie2D;
import se.telsatia.map.plot.axisplot.plot2D.pie.PieLayer;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.FloatWindowQuickSpectral;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.QuickSpectral;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.QuickSpectralLayer;
import se.telsatia.map.plot.axisplot.plot2D.radar.FloatWindowRadar;
import se.telsatia.map.plot.axisplot.plot2D.radar.Radar2D;
import se.telsatia.map.plot.axisplot.plot2D.radar.RadarLayer;
import se.telsatia.map.plot.axisplot.plot2D.radar.design.Design2D;
import se.telsatia.map.plot.axisplot.plot2D.radar.design.DesignLayer;
import se.telsatia.map.plot.axisplot.plot2D.radar.design.FloatWindowDesign;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2D;
import se.telsatia.map.plot.axisplot.plot2D.scatter.ScatterLayer;
import se.telsatia.map.plot.axisplot.plot2D.scatter.biplot.FloatWindowScatterBiPlot;
import se.telsatia.map.plot.axisplot.plot2D.scatter.biplot.Scatter2DBiPlot;
import se.telsatia.map.plot.axisplot.plot2D.serie.contribution.Contribution;
import se.telsatia.map.plot.axisplot.plot2D.serie.contribution.ContributionLayer;
import se.telsatia.map.plot.axisplot.plot2D.serie.contribution.FloatWindowContribution;
import se.telsatia.map.plot.axisplot.plot2D.serie.dendogram.Dendogram;
import se.telsatia.map.plot.axisplot.plot2D.serie.dendogram.DendogramLayer;
import se.telsatia.map.plot.axisplot.plot2D.serie.dendogram.FloatWindowDendogram;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.FloatWindowHistogram;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.Histogram2D;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.HistogramLayer;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.FloatWindowSerie;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.Serie2D;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.SerieLayer;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.box.Box2D;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.box.BoxLayer;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.box.FloatWindowBox;
import se.telsatia.map.plot.axisplot.plot2D.spectral.FloatWindowSpectral;
import se.telsatia.map.plot.axisplot.plot2D.spectral.FloatWindowSpectralSingle;
import se.telsatia.map.plot.axisplot.plot2D.spectral.Spectral2D;
import se.telsatia.map.plot.axisplot.plot2D.spectral.SpectralLayer;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.Contour3D;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.Contour3DLayer;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.FloatWindowContour3D;
import se.telsatia.map.plot.axisplot.plot3D.cube3D.Cube3D;
import se.telsatia.map.plot.axisplot.plot3D.cube3D.Cube3DLayer;
import se.telsatia.map.plot.axisplot.plot3D.cube3D.FloatWindowCube3D;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.FloatWindowScatter3D;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.Scatter3D;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.Scatter3DLayer;
import se.telsatia.map.plot.axisplot.windows.FloatImageWindow;
import se.telsatia.map.plot.axisplot.windows.FloatTextWindow;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;
import se.telsatia.map.plot.layout.DescriptionTextBox;
import se.telsatia.map.plot.layout.SwitchTextBox;

/**
 * DataTreeManager is used for loading/saving the abstract Trees using inherited 
 * DataTreeClass instances. It keeps track on all nodes in the tree by their IDs.
 */
public class DataTreeManager extends CleanUpClass {
	/**
	 * The type codes in each group below are stored in saved files; changing or reusing a value
	 * breaks reading of files already saved.
	 */
	public static final byte			JDATASETCONTAINER 	= 0;
	public static final byte			DATASET		 		= 1;
	public static final byte			DATACONTAINER 		= 2;
	public static final byte			MODELWRAPPER		= 3;
	public static final byte			RESOURCENODE		= 4;
	public static final byte			IMAGERESOURCE		= 5;
	public static final byte			DATASETGROUP		= 6;
	public static final byte			DATASETHIERARCHY	= 7;
	public static final byte			OUTPUTCLASS	= 8;
	
	public static final byte			MVMATRIX			= 0;
	public static final byte			MODELMATRIX			= 1;
	public static final byte			MATRIXCONTAINER		= 2;
	public static final byte			SPARSEMATRIX		= 3;
	public static final byte			REFERENCEMATRIX		= 4;
	public static final byte			DATASETMATRIX		= 5;
	public static final byte			TRANSFORMMATRIX		= 6;
	public static final byte			DATASOURCEMATRIX	= 7;
	public static final byte			LAYERMATRIX			= 8;
	public static final byte			FOLDMATRIX			= 9;
	public static final byte			TRANSFORMEDREFERENCEMATRIX	= 10;
	public static final byte			ORIGINALDATA		= 11;
	public static final byte			MVMATRIX_SHORT		= 12;
	public static final byte			MVMATRIX_FLOAT		= 13;
	public static final byte			MVMATRIX_BYTE		= 14;
	public static final byte			NORMALIZEDMATRIX	= 15;
	public static final byte			GROUPMATRIX			= 16;
	public static final byte			FRAMEMATRIX			= 17;
	
	public static final byte			SCATTERPLOT	 		= 0;
	public static final byte			SERIEPLOT	 		= 1;
	public static final byte			SCATTERPLOT3D 		= 2;
	public static final byte			LINEPLOT		 	= 3;
	public static final byte			CONTOURPLOT3D 		= 4;
	public static final byte			HISTOGRAM	 		= 5;
	public static final byte			PLOTCONTAINER 		= 6;
	public static final byte			DENDOGRAM	 		= 7;
	public static final byte			PIEPLOT		 		= 8;
	public static final byte			CONTOURPLOT2D 		= 9;
	public static final byte			CONTRIBUTION  		= 10;
	public static final byte			QUICKSPECTRALPLOT	= 11;
	public static final byte			SCATTERBIPLOT 		= 12;
	public static final byte			RADARPLOT	 		= 13;
	public static final byte			DESIGNPLOT	 		= 14;
	public static final byte			CUBE3DPLOT	 		= 15;
	public static final byte			BOXPLOT				= 16;
	
	
	public static final byte			TEXTWINDOW			= 0;
	public static final byte			LEGENDWINDOW		= 1;
	public static final byte			SCATTERPLOTWINDOW	= 2;
	public static final byte			SERIEPLOTWINDOW		= 3;
	public static final byte			SCATTER3DPLOTWINDOW	= 4;
	public static final byte			LINEPLOTWINDOW		= 5;
	public static final byte			EMPTYPLOTWINDOW		= 6;
	public static final byte			CONTOUR3DPLOTWINDOW	= 7;
	public static final byte			HISTOGRAMPLOTWINDOW	= 8;
	public static final byte			DENDOGRAMPLOTWINDOW	= 9;
	public static final byte			PIEPLOTWINDOW		= 10;
	public static final byte			CONTOUR2DPLOTWINDOW	= 11;
	public static final byte			CONTRIBUTIONPLOTWINDOW	= 12;
	public static final byte			DESCRIPTIONTEXTWINDOW	= 13;
	public static final byte			QUICKSPECTRALPLOTWINDOW	= 14;
	public static final byte			IMAGEWINDOW					= 15;
	public static final byte			SWITCHWINDOW				= 16;
	public static final byte			SCATTERBIPLOTWINDOW			= 17;
	public static final byte			RADARPLOTWINDOW				= 18;
	public static final byte			DESIGNPLOTWINDOW			= 19;
	public static final byte			CUBE3DPLOTWINDOW			= 20;
	public static final byte			LINESINGLEPLOTWINDOW = 21;
	public static final byte			BOXPLOTWINDOW		 = 22;
	
	public static final byte			SCATTERPLOTLAYER	= 0;
	public static final byte			SERIEPLOTLAYER		= 1;
	public static final byte			SCATTER3DPLOTLAYER	= 2;
	public static final byte			LINEPLOTLAYER		= 3;
	public static final byte			EMPTYPLOTLAYER		= 4;
	public static final byte			CONTOUR3DPLOTLAYER	= 5;
	public static final byte			HISTOGRAMPLOTLAYER	= 6;
	public static final byte			DENDOGRAMPLOTLAYER	= 7;
	public static final byte			PIEPLOTLAYER		= 8;
	public static final byte			CONTOUR2DPLOTLAYER	= 9;
	public static final byte			CONTRIBUTIONPLOTLAYER	= 10;
	public static final byte			CONTOURACCESSORPANEL	= 11;
	public static final byte			QUICKSPECTRALPLOTLAYER	= 12;
	public static final byte			RADARPLOTLAYER		= 13;
	public static final byte			DESIGNPLOTLAYER		= 14;
	public static final byte			CUBE3DPLOTLAYER		= 15;
	public static final byte			BOXPLOTLAYER		= 16;
	
	public static final byte			QUICKTABLE			= 0;
	public static final byte			SPARSETABLE			= 1;
	public static final byte			DATASETTABLE		= 2;
	public static final byte			FILTERTABLE			= 3;
	public static final byte			MODELTABLE			= 4;
	
	public static final byte			DATAGROUPLAYER		= 0;
	public static final byte			DESCRIPTIONLAYER	= 1;
	public static final byte			DATACELLLAYER		= 2;
	
	public static final byte			CENTER				= 0;
	public static final byte			UVSCALE				= 1;
	public static final byte			INTERACTION			= 2;
	public static final byte			QUAD				= 3;
	public static final byte			CATEGORY			= 4;
	public static final byte			LAYERCONTAINER 		= 5;
	public static final byte			FUNCTION			= 6;
	public static final byte			LOGARITHM			= 7;
	public static final byte			MSC					= 8;
	public static final byte			DERIVATIVE			= 9;
	public static final byte			SAVITZKY			= 10;
	public static final byte			SNV					= 11;
	public static final byte			REDUCE				= 12;
	public static final byte			ADDEDDATA			= 13;
	public static final byte			BASELINECORR		= 14;
	public static final byte			CONTINUUMREMOVAL	= 15;
	
	public static final byte			OBSERVATIONS		= 0;
	public static final byte			VARIABLES			= 1;
	
	public static final byte			DESCRIPTION			= 0;
	public static final byte			INCEXL				= 1;
	public static final byte			CLASSES				= 2;
	public static final byte			XY					= 3;
	public static final byte			TRAIN				= 4;
	public static final byte			TEST				= 5;
	public static final byte			DATATYPE			= 6;
	public static final byte			DATA				= 7;
	public static final byte			DATASMILES			= 8;
	public static final byte			DATADNA				= 9;
	public static final byte			TRANSFORMATIONS		= 10;
	public static final byte			PREDICTION_CLASSES	= 11;
	public static final byte			DATAIMAGE			= 12;
	public static final byte			PROJECTLINK			= 13;
	
	public static final byte			RAWDATASOURCE			= 0;
	public static final byte			MERGEDATASOURCE			= 1;
	public static final byte			DATABASEDATASOURCE		= 2;
	public static final byte			PROJECTDATASOURCE		= 3;
	public static final byte			ORIGINALDATASOURCE		= 4;
	public static final byte			MULTIIMPORTDATASOURCE	= 5;
	
	public static final byte			HISTORYMANAGER		= 0;
	public static final byte			DATASETHISTORY		= 1;
	
	/**
	 * the item pairing an integer ID with its DataTreeInterface
	 */
	class IDItems {
		private int				ID;
		private DataTreeInterface	node;
		
		public IDItems() {}
		
		public IDItems(int ID, DataTreeInterface node) {
			// Only a local manager rewrites the ID into its own prefix; a non-local manager keeps
			// the given ID unchanged and relies on uniqueness alone.
			if (islocal) {
				setID(ID);
			} else {
				this.ID = ID;
			}
			this.node = node;
		}
		
		public String toString() {
			return ID+" "+node.toString();
		}
		
		private void setID(int id) {
			// Bits above the lowest 24 are dropped before the database prefix is added, so two IDs
			// that differ only in their top byte collapse to the same local ID.
			this.ID  = (IDMASK & id) | databaseID;
		}
	}

	/**
	 * compares the IDItems according to the integer Id instead of in which order they
	 * are added
	 */
	static class SortedIDComparator implements Comparator<IDItems> {
		@Override
		public int compare(IDItems o1, IDItems o2) {
			// The int IDs are compared as doubles, which is exact for every int, so negative IDs
			// sort before positive ones as plain integers would.
			return Double.compare(o1.ID, o2.ID);
		}
	}

	private static int				globalsaveindex = 0;
	/**
	 * Top eight bits of an ID hold the database prefix; hasDataMask compares this masked part
	 * against databaseID, so a local manager with databaseID 0 only accepts IDs whose top byte is
	 * zero.
	 */
	public static final int			DATABASEMASK	= 0xFF000000;
	private static final String ErrorMessage = "There is a critial error in the saved file, can't be restored";
	/**
	 * Low 24 bits of an ID hold the local number; setID keeps only these and ORs in databaseID, so
	 * 0x1234567 with databaseID 0 becomes 0x234567.
	 */
	private static final int		IDMASK			= 0xFFFFFF;
	
	/* Local ids use the 24 lowest bits. When >=DATABASEBEGIN (or negative) we know that it is a DatabaseNode
	 * and we have to retrieve the database node from there instead (<DATABASEBEGIN we look into the local
	 * memory database)
	 */
	public static final int			DATABASEBEGIN	= 0x1000000;

	/**
	 * creates an absolute path from the name of the current node but only using the
	 * name items of the tree. "Project Root" is the root of each tree and is not
	 * included in the path:
	 * "Project 1" / ...
	 */
	public static final String getAbsolutePath(DataTreeInterface dti) {
		String fullname = dti.toString();
		DataTreeInterface parent = dti.getTreeParent();
		// Example: a node "Model" under "Data" under "Project 1" under "Project Root" yields
		// "Project 1/Data/Model".
		while (parent != null && !parent.toString().equals("Project Root")) {
			fullname = parent +"/"+ fullname;
			parent = parent.getTreeParent();
		}
		return fullname;
	}
	
	/**
	 * returns the ancestor directly below the root of the tree of the dti given as input
	 * 
	 * @param dti
	 * @return
	 */
	public static DataTreeInterface getAncestor(DataTreeInterface dti) {
		return getAncestor(dti, null);
	}

	/**
	 * returns the ancestor directly below the root of the tree of the dti given as input,
	 * or the first node on the way up that has the type cls
	 * 
	 * @param dti
	 * @param cls
	 *        optional type of the ancestor to look for
	 * @return
	 */
	public static DataTreeInterface getAncestor(DataTreeInterface dti,
			Class cls) {
		if (dti == null) {
			return null;
		}
		while (true) {
			// Each step checks both the current node and its parent, so the nearest node of type
			// cls is found; without a match the walk stops at the node just below the root.
			DataTreeInterface parent = dti;
			dti = getParent(dti);
			if (dti == null) {
				return parent;
			}
			if (cls != null) {
				if (cls.isAssignableFrom(parent.getClass()))
					return parent;
				if (cls.isAssignableFrom(dti.getClass()))
					return dti;
			}
			// When the parent has no parent of its own, it is the root and the current node is the
			// one directly below it.
			if (getParent(dti) == null) {
				return parent;
			}
		}
	}

	/**
	 * same as getAncestor but returns null instead of a dti that doesn't have the type
	 * given by cls
	 * @param dti
	 * @param cls
	 * @return
	 */
	public static DataTreeInterface getAncestorNull(DataTreeInterface dti,
			Class cls) {
		DataTreeInterface dtip = getAncestor(dti, cls);
		// getAncestor returns the node below the root when no match is found, so its type is
		// checked again here.
		if (dtip != null && cls.isAssignableFrom(dtip.getClass())) {
			return dtip;
		}
		return null;
	}
	
	
	/**
	 * returns the first node among dti and its children that has the given name. The
	 * comparison is case independent, and ignores spaces. The search is executed recursively.
	 * @param dti
	 * @param name
	 * @return
	 */
	public static DataTreeInterface getChildByName(DataTreeInterface dti, String name) {
		// Spaces are removed from both names and the check ignores case, so "My Data" matches
		// "mydata"; the search is depth first, and dti itself is checked first.
		if (EvinceScriptCommands.removeSpace(dti.toString().toLowerCase())
				.equalsIgnoreCase(EvinceScriptCommands.removeSpace(name)))
			return dti;
		for (int i=0;i<dti.getTreeNodeCount();i++) {
			DataTreeInterface child = getChildByName(dti.getTreeNodeAt(i), name);
			if (child != null) {
				return child;
			}
		}
		return null;
	}
	
	/**
	 * returns the root of the tree dti belongs to
	 * 
	 * @param dti
	 * @return
	 */
	public static DataTreeInterface getRoot(DataTreeInterface dti) {
		while (true) {
			DataTreeInterface parent = getParent(dti);
			if (parent == null) {
				return dti;
			}
			dti = parent;
		}
	}
	
	/**
	 * returns the first parent to the node that is an AbstractDataNode with a type
	 * other than -1
	 * 
	 * @param dti
	 * @return null if no such parent exists
	 */
	public static AbstractDataNode getScriptParent(DataTreeInterface dti) {
		if (dti.getTreeParent() instanceof AbstractDataNode) {
			AbstractDataNode adn = (AbstractDataNode) dti.getTreeParent();
			// Nodes of type -1 are passed over and the search goes on upward.
			if (adn.getType() != -1) {
				// found
				return adn;
			} else {
				// recursive up the tree until found
				return getScriptParent(adn);
			}
		}
		return null;
	}

	/**
	 * find the start index of this node among the nodes of the parent of class type,
	 * counting the children of class cls of each preceding node
	 * 
	 * @return -1 if not found otherwise the index of the instance
	 */
	public static int getStartIndex(DataTreeInterface dti,
			Class type, Class cls) {
		int index = 0;
		DataTreeInterface parent = dti.getTreeParent();
		for (int i=0;i<parent.getTreeNodeCount();i++) {
			if (type.equals(parent.getTreeNodeAt(i).getClass())) {
				if (dti.equals(parent.getTreeNodeAt(i))) {
					return index;
				}
				// Each earlier sibling of class type adds its number of children of class cls, so
				// the result is where dti's cls children start in a list that runs over all
				// siblings.
				index+=getTreeNodeCount(parent.getTreeNodeAt(i),cls);
			}
		}
		return -1;
	}
	
	/**
	 * returns the number of childs that have this class
	 * 
	 * @param dti
	 * @param cls
	 * @return
	 */
	public static int getTreeNodeCount(DataTreeInterface dti, Class cls) {
		int count = 0;
		for (int i=0;i<dti.getTreeNodeCount();i++) {
			if (cls.equals(dti.getTreeNodeAt(i).getClass())) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * generates a unique name which do not collide with already existing names on the
	 * same level. Modifies the name using a number in parentheses ()
	 * 
	 * @param parent
	 * @param name
	 * @return
	 */
	public static String getUniqueName(DataTreeInterface parent, String name) {
		int max = parent.getTreeNodeCount();
		if (max == 0)
			return name;
		int lname = name.length();
		int number = 1;
		boolean found = false;
		for (int i = 0; i < max; i++) {
			DataTreeInterface dti = parent.getTreeNodeAt(i);
			if (dti == null)
				continue;
			String ename = dti.toString();
			// For a Case the original matrix name is compared, so it is that name the new one must
			// not collide with.
			if (dti instanceof Case) {
				if (((Case) dti).getOriginalMatrix() != null)
					ename = ((Case) dti).getOriginalMatrix().toString();
			}
			// Any name that begins with the given name counts, so "Data 2" also counts as a
			// collision for "Data", and the number inside its parentheses is read if present.
			if (ename.startsWith(name)) {
				// found name, figure out which valid postfix number we can have
				found = true;
				// Example: with "Data" and "Data (2)" already present, the result is "Data (3)";
				// with only "Data", it is "Data (1)".
				int p1 = ename.indexOf('(', lname) + 1;
				int p2 = ename.indexOf(')', lname);
				if ((p1 > 0) && (p2 > p1)) {
					try {
						int n = Integer.parseInt(ename.substring(p1, p2));
						if (n >= number)
							number = n + 1;
					} catch (NumberFormatException nfe) {
						// ignore error only filter out the indexing
					}
				}
			}
		}
		if (found) {
			return name + " (" + number + ")";
		}
		return name;
	}
	
	/**
	 * function that generates consecutively increasing integers, used as save index
	 * @return the index before it is incremented
	 */
	public static final int incSaveIndex() {
		// The counter is static and not synchronized, so all managers share one sequence of save
		// indices.
		return globalsaveindex++;
	}
	
	/**
	 * find the index of this object among the nodes of the parent (only checks for the
	 * class)
	 * 
	 * @return -1 if not found otherwise the index of the instance
	 */
	public static int indexOfTreeNode(DataTreeInterface dti, DataTreeInterface tag, Class cls) {
		int index = 0;
		for (int i=0;i<dti.getTreeNodeCount();i++) {
			// Only children of exactly class cls are counted, not subclasses, so the index is a
			// position among those siblings alone.
			if (cls.equals(dti.getTreeNodeAt(i).getClass())) {
				if (tag.equals(dti.getTreeNodeAt(i))) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}
	
	/**
	 * returns true if the layer sent in is a layer that belongs to the originaldata
	 * matrix and false if it belongs to any other matrix or node.
	 * 
	 * @param dti
	 * @return
	 */
	public static boolean isOrigMatrixLayer(DataTreeInterface dti) {
		Case cas = (Case) getAncestorNull(dti, Case.class);
		if (cas != null) {
			AbstractDataMatrix matrix = cas.getOriginalMatrix();
			if (matrix != null) {
				// Only LayerMatrix and FrameMatrix count as original matrix layers.
				return (matrix instanceof LayerMatrix) || (matrix instanceof FrameMatrix);
			}
		}
		return false;
	}
	
	/**
	 * Recursively finds whether node equals one of the parents of the input dti
	 * @param node
	 * @param dti
	 * @return
	 */
	public static boolean isParentTo(final DataTreeInterface node,
			DataTreeInterface dti) {
		if (dti == null) {
			return false;
		}
		if (dti.equals(node)) {
			// found!
			return true;
		}
		// check for prediction API and for foldmatrices
		if (dti instanceof AbstractPrediction) {
			return isParentTo(node, ((AbstractPrediction) dti).getDataSet());
		}
		if (dti instanceof FoldMatrix) {
			// A fold matrix is followed through the parent of the matrix it references, so fold
			// matrices count as part of that matrix's tree.
			return isParentTo(node, ((FoldMatrix) dti).getReferencedMatrix()
					.getTreeParent());
		}
		// not found recursive up the map tree
		return isParentTo(node, dti.getTreeParent());
	}
	
	public static DataTreeInterface Load(Object root, RandomInputStream rip) 
					throws IOException, ExtLibException {
		TreeHeader header = rip.getCT();
		MapProperty node = rip.readNodeProperties();
		DataTreeInterface dti = createFromStream(header.node, header.type,
				header.extlibserial, rip, node);
		if (dti != null) {
			if (node.hasProperty("childs")) {
				int childs = node.getLVInt();
				for (int i=0;i<childs;i++) {
					DataTreeInterface dtic = 
						node.resolveNodeFromName(root, rip,"childs"+i);
					if (dtic != null) {
						// check for shortcuts (i.e. references)
						if (dtic.getTreeParent() != null && dtic.getTreeParent() != dti) {
							dti.addShortcut(dtic);
						} else {
							dti.addTreeNode(dtic);
						}
					}
				}
			}
		}
		return dti;
	}
	
	public static DataTreeInterface LoadFromStream(RandomInputStream rip) 
					throws IOException, ExtLibException {
		DataTreeInterface root = null;
		while (true) {
			// The boolean written as lastNode marks the root; the loop runs until it is read, and
			// a stream missing it ends in an EOF or read error.
			boolean loaded = rip.readBoolean();
			byte node = rip.readByte();
			byte type = rip.readByte();
			int extlibrary = 0;
			// node category 5 is an extension library node
			if (node == 5) {
				extlibrary = rip.readInt();
			}
			rip.readByte();//empty
			int id = rip.readInt();
			// The stream ID is set before the properties are read so that child references can be
			// resolved against this node.
			rip.setStreamID(id);
			MapProperty mp = rip.readNodeProperties();
			DataTreeInterface dti = createFromStream(node, type,
					extlibrary, rip, mp);
			// the last node in the stream is the root
			root = dti;
			if (dti != null) {
				if (mp.hasProperty("childs")) {
					int childs = mp.getLVInt();
					for (int i=0;i<childs;i++) {
						DataTreeInterface dtic = mp.resolveNodeFromName(
								null, rip, "childs"+i);
						if (dtic != null) {
							dti.addTreeNode(dtic);
						}
					}
				}
			}
			// The memory block follows right after the properties in the stream, so it has to be
			// read now, before the next record header.
			if (dti instanceof MemoryInterface) {
				// read data to memory already now
				((MemoryInterface) dti).LoadIntoMemory(rip);
			}
			if (loaded) break;
		}
		return root;
	}
	
	public static void LoadIntoMemory(final Project_GUI gui, 
			final DataTreeInterface dti, 
			final boolean reloadall) {
		ProgressManager progress = new ProgressManagerImpl(
				new Object[] {gui, dti, reloadall}) {
			public Object doWork() {
				LoadIntoMemory(
						(Project_GUI) this.arguments[0],
						this,
						(DataTreeInterface) this.arguments[1],
						(Boolean) this.arguments[2]);
				return null;
			}
		};
		progress.setInfoText("Loading data into memory");
		SwingUtilities.invokeLater(progress);
	}
	
	/**
	 * load the whole tree into memory
	 * 
	 * @param gui
	 * @param progress
	 * @param dti
	 * @param reloadall
	 */
	public static void LoadIntoMemory(Project_GUI gui, 
			ProgressManager progress, DataTreeInterface dti, boolean reloadall) {
		if (dti == null) return;
		// The data size may exceed the int range and is truncated by this cast; the progress
		// maximum is one step beyond it for the final step below.
		int size = (int) CountDataSizeRecursive(dti, false);
		if (progress != null)
			progress.setMaximumAndReset(size+1);
		RandomInputStream rin = null;
		rin = LoadIntoMemoryRecursive(gui, progress, dti, reloadall, rin);
		if (rin != null) {
			try {
				rin.close();
			} catch (IOException ex) {
				ErrorHandler.logAndReportException(ex);
			}
		}
		if (progress != null)
			progress.incStep();
	}
	
	public static final void printTree(final DataTreeInterface dti) {
		System.out.println(dti.getID()+" - "+DataTreeManager.getAbsolutePath(dti));
		for (int i=0;i<dti.getTreeNodeCount();i++) {
			printTree(dti.getTreeNodeAt(i));
		}
	}
	
	/**
	 * function that stores one MemoryInterface to the RandomOutputStream
	 * 
	 * @param mi instance to store
	 * @param rop output stream
	 * @param localsaveindex the save index stored in the nodes that are saved
	 * @throws IOException
	 */
	public static void SaveMemoryInterface(final MemoryInterface mi, final RandomOutputStream rop,
			final int localsaveindex) throws IOException {
		// data not on file is saved directly, otherwise it is copied from its save file
		if ((mi.getMemoryState() & 1) == 0) {
			mi.SaveData(rop, localsaveindex);
		} else {
			try {
				File file = mi.getSaveFile();
				RandomInputStream rin = rop.getSwapFile();
				// The swap file cached on the output stream is reused while consecutive nodes
				// share a save file; on a change it is closed and replaced.
				if (rin != null && !rin.getFile().equals(file)) {
					rin.close();
					rin = null;
				}
				if (rin == null) {
					rin = new RandomInputStream(file, null);
					rop.setSwapFile(rin);
				}
				// The position is taken before the copy so the node can point at where its block
				// starts in the new file.
				long position = rop.getFilePointer();
				rin.copyDataBlock(mi, rop);
				if (rop.isStorePosition()) {
					// we have to update the beginning of the object
					mi.setBlockBeginning(position);
				}
			} catch (EOFException ex) {
				String mes = ex.getMessage();
				if (mes == null) mes = mi.toString();
				else mes += " " + mi;
				// The rethrown exception keeps the original stack trace and adds the node name, so
				// the failing node can be identified.
				EOFException ex2 = new EOFException(mes);
				ex2.setStackTrace(ex.getStackTrace());
				throw (ex2);
			}
		}
	}
	
	/**
	 * function that saves the DataTreeInterface down into the RandomOutputStream
	 * @param dti interface to save to stream
	 * @param rop output stream
	 * @param localsaveindex the save index stored in the nodes that are saved
	 * @throws IOException
	 */
	public static void SaveToStream(DataTreeInterface dti, RandomOutputStream rop, 
			final int localsaveindex, boolean lastNode) throws IOException {
		// Children are written before their parent, so by the time LoadFromStream reads a parent
		// its children exist; the last record written, flagged by lastNode, is the root.
		if (dti.isNode()) {
			for (int i=0;i<dti.getTreeNodeCount();i++) {
				SaveToStream(dti.getTreeNodeAt(i), rop, localsaveindex, false);
			}
		}
		if (dti.getSaveIndex() < localsaveindex) {
			// This flag ends the read loop in LoadFromStream; only the top call should pass true,
			// otherwise the reader stops early.
			rop.writeBoolean(lastNode);
			rop.writeByte(dti.getNodeType());
			rop.writeByte(dti.getTreeType());
			// node category 5 is an extension library node
			if (dti.getNodeType() == 5) {
				rop.writeInt(((DataTreeExtLibInterface) dti).getLibrary().getSerial());
			}
			// This padding byte is read and thrown away by LoadFromStream; removing it on one side
			// alone shifts every field after it.
			rop.writeByte(0);
			if (dti.getID() != null) {
				rop.writeInt(dti.getID());
			} else {
				// A node without an ID is written as 0, which on load sets the stream ID to 0.
				rop.writeInt(0);
			}
			rop.beginNodeProperty();
			rop.writePropertyInt("childs", dti.getTreeNodeCount());
			for (int i=0;i<dti.getTreeNodeCount();i++) {
				rop.writePropertyNode("childs"+i, dti.getTreeNodeAt(i));
			}
			dti.SaveProperty(rop, localsaveindex);
			rop.endProperty();
			if (dti instanceof MemoryInterface) {
				SaveMemoryInterface((MemoryInterface) dti, rop, localsaveindex);
			}
		}
	}
	
	/**
	 * function that count the whole size of all data needed to store in memory for specified object
	 * 
	 * @param dti interface of the object to calc size for
	 * @param loaded if what should be budget, only data loaded in memory (true) or on file (false)
	 * @return number of bytes stored in the object under dti
	 */
	private static long CountDataSizeRecursive(final DataTreeInterface dti, boolean loaded) {
		// Only nodes whose memory cannot be cleared are counted directly; nodes that support
		// clearing are counted through their children.
		if (dti instanceof MemoryInterface
				&& !((MemoryInterface) dti).isSupportClearMemory()) {
			MemoryInterface mi = (MemoryInterface) dti;
			if (mi.isLoaded() == loaded) {
				return mi.getDataSize();
			}
		}
		long size = 0;
		if (!dti.isCleaned() && dti.isNode()) {
			// Iterating backward matches the order used by LoadIntoMemoryRecursive.
			for (int i = dti.getTreeNodeCount()-1;i>=0;i--) {
				size += CountDataSizeRecursive(dti.getTreeNodeAt(i),loaded);
			}
		}
		return size;
	}

	private static DataTreeInterface createDataGroupValuesFromStream(byte type,
			RandomInputStream rip, MapProperty mp) throws IOException {
		switch (type) {
			case DATADNA:
				return new DNAclass(rip, mp);
			case DATASMILES:
				return new Smiles(rip, mp);
			case DATATYPE:
				return new Datatype(rip, mp);
			case DESCRIPTION:
				return new Description(rip, mp);
			case INCEXL:
				return new IncExclude(rip, mp);
			case CLASSES:
				return new Classes(rip, mp);
			case XY:
				return new XYclass(rip, mp);
			case TRAIN:
				return new Train(rip, mp);
			case TEST:
				return new Test(rip, mp);
			case TRANSFORMATIONS:
				return new Transformations(rip, mp);
			case PREDICTION_CLASSES:
				return new PredictionClasses(rip, mp);
			case DATAIMAGE:
				return new DataImage(rip, mp);
			case PROJECTLINK:
				return new ProjectLink(rip, mp);
			// An unknown type code means the file cannot be read, so loading stops with an
			// IOException.
			default:
				throw new IOException(ErrorMessage);
		}
	}

	private static DataTreeInterface createDataInfoFromStream(byte type,
			RandomInputStream rip, MapProperty mp) throws IOException {
		switch (type) {
			case OBSERVATIONS:
				return new ObservationInfo(rip, mp);
			case VARIABLES:
				return new VariablesInfo(rip, mp);
			default:
				throw new IOException(ErrorMessage);
		}
	}

	private static DataTreeInterface createDataSourceFromStream(byte type,
			RandomInputStream rip, MapProperty mp) throws IOException {
		switch (type) {
			case RAWDATASOURCE:
				return new RawDataSource(rip, mp);
			case MERGEDATASOURCE:
				return new MergeDataSource(rip, mp);
			case DATABASEDATASOURCE:
				return new DatabaseTableModel(rip, mp);
			case PROJECTDATASOURCE:
				return new ProjectDataSource(rip, mp);
			case ORIGINALDATASOURCE:
				return new OriginalDataSource(rip, mp);
			case MULTIIMPORTDATASOURCE:
				return new MultiCellIdentifierModel(rip, mp);
			default:
				throw new IOException(ErrorMessage);
		}
	}

	/**
	 * creates a node from the stream, node is the node category and type the
	 * type within that category
	 */
	private static DataTreeInterface createFromStream(byte node,
			byte type, int extlibrary, RandomInputStream rip, MapProperty mp)
			throws IOException, ExtLibException {
		// The node category byte picks the factory group and the type byte picks the class within
		// it; each byte value is part of the file format and must not be renumbered.
		switch (node) {
		case 0:
			return createNodeFromStream(type, rip, mp);
		case 1:
			return createLeafFromStream(type, rip, mp);
		case 2:
			return createPlotFromStream(type, rip, mp);
		case 3:
			return createPlotWindowFromStream(type, rip, mp);
		case 4:
			return createPlotLayerFromStream(type, rip, mp);
		case 5:
			return ExtClassLoader.createExtLibNodeFromStream(
							extlibrary, type, rip, mp);
		case 6:
			return createTablesFromStream(type, rip, mp);
		case 7:
			return createTransformFromStream(type, rip, mp);
		case 8:
			return createDataInfoFromStream(type, rip, mp);
		case 9:
			return createDataGroupValuesFromStream(type, rip, mp);
		case 10:
			return createDataSourceFromStream(type, rip, mp);
		case 11:
			return createTableLayerFromStream(type, rip, mp);
		case 12:
			return createHistoryFromStream(type, rip, mp);
		default:
			throw new IOException(ErrorMessage);
		}
	}

	private static DataTreeInterface createHistoryFromStream(byte type,
			RandomInputStream rip, MapProperty mp) throws IOException {
		switch (type) {
		case HISTORYMANAGER:
			return new HistoryManager(rip, mp);
		case DATASETHISTORY:
			return new DataSetHistoryNode(rip, mp);
		default:
			throw new IOException(ErrorMessage);
		}
	}

	private static DataTreeInterface createLeafFromStream(byte type,
			RandomInputStream rip, MapProperty mp) throws IOException {
		switch (type) {
			case MODELMATRIX:
				return new ModelMatrix(rip, mp);
			case MVMATRIX:
				return new MVmatrix(rip, mp);
			case MVMATRIX_BYTE:
				return new MVmatrixByte(rip, mp);
			case MVMATRIX_SHORT:
				return new MVmatrixShort(rip, mp);
			case MVMATRIX_FLOAT:
				return new MVmatrixFloat(rip, mp);
			case MATRIXCONTAINER:
				return new MatrixContainer(rip, mp);
			case SPARSEMATRIX:
				return new SparseMatrix(rip, mp);
			case REFERENCEMATRIX:
				return new ReferenceMatrix(rip, mp);
			case DATASETMATRIX:
				return new DataSetMatrix(rip, mp);
			case TRANSFORMMATRIX:
				return new TransformMatrix(rip, mp);
			case DATASOURCEMATRIX:
				return new DataSourceMatrix(rip, mp);
			case LAYERMATRIX:
				return new LayerMatrix(rip, mp);
			case FOLDMATRIX:
				return new FoldMatrix(rip, mp);
			case TRANSFORMEDREFERENCEMATRIX:
				return new TransformedReferenceMatrix(rip, mp);
			case ORIGINALDATA:
				return new OriginalData(rip, mp);
			case NORMALIZEDMATRIX:
				return new NormalizedModelMatrix(rip, mp);
			case GROUPMATRIX:
				return new GroupMatrix(rip, mp);
			case FRAMEMATRIX:
				return new FrameMatrix(rip, mp);
			default:
				throw new IOException(ErrorMessage);
		}
	}

	private static DataTreeInterface createNodeFromStream(byte type,
			RandomInputStream rip, MapProperty mp) throws IOException {
		switch (type) {
			case JDATASETCONTAINER:
				return new Case(rip, mp);
			case DATASET:
				return new DataSet(rip, mp);
			case DATACONTAINER:
				return new DataContainer(rip, mp);
			case MODELWRAPPER:
				return new ModelWrapper(rip, mp);
			case RESOURCENODE:
				return new ResourceNode(rip, mp);
			case IMAGERESOURCE:
				return new ImageResource(rip, mp);
			case DATASETGROUP:
				return new DataSetGroup(rip, mp);
			case DATASETHIERARCHY:
				return new DataSetHierarchy(rip, mp);
			case OUTPUTCLASS:
				return new OutputClass(rip, mp);
			default:
				throw new IOException(ErrorMessage);
		}
	}

	private static DataTreeInterface createPlotFromStream(byte type,
			RandomInputStream rip, MapProperty mp) throws IOException {
		switch (type) {
			case SCATTERPLOT:
				return new Scatter2D(rip, mp);
			case SERIEPLOT:
				return new Serie2D(rip, mp);
			case SCATTERPLOT3D:
				return new Scatter3D(rip, mp);
			case LINEPLOT:
				return new Spectral2D(rip, mp);
			case CONTOURPLOT3D:
				return new Contour3D(rip, mp);
			case HISTOGRAM:
				return new Histogram2D(rip, mp);
			case PLOTCONTAINER:
				return new PlotContainer(rip, mp);
			case DENDOGRAM:
				return new Dendogram(rip, mp);
			case PIEPLOT:
				return new Pie2D(rip, mp);
			case CONTOURPLOT2D:
				return new Contour2D(rip, mp);
			case CONTRIBUTION:
				return new Contribution(rip, mp);
			case QUICKSPECTRALPLOT:
				return new QuickSpectral(rip, mp);
			case SCATTERBIPLOT:
				return new Scatter2DBiPlot(rip, mp);
			case RADARPLOT:
				return new Radar2D(rip, mp);
			case DESIGNPLOT:
				return new Design2D(rip, mp);
			case CUBE3DPLOT:
				return new Cube3D(rip, mp);
			case BOXPLOT:
				return new Box2D(rip, mp);
			default:
				throw new IOException(ErrorMessage);
		}
	}

	private static DataTreeInterface createPlotLayerFromStream(byte type,
			RandomInputStream rip, MapProperty mp) throws IOException {
		switch (type) {
			case SCATTERPLOTLAYER:
				return new ScatterLayer(rip, mp);
			case SERIEPLOTLAYER:
				return new SerieLayer(rip, mp);
			case SCATTER3DPLOTLAYER:
				return new Scatter3DLayer(rip, mp);
			case LINEPLOTLAYER:
				return new SpectralLayer(rip, mp);
			case CONTOUR3DPLOTLAYER:
				return new Contour3DLayer(rip, mp);
			case HISTOGRAMPLOTLAYER:
				return new HistogramLayer(rip, mp);
			case DENDOGRAMPLOTLAYER:
				return new DendogramLayer(rip, mp);
			case PIEPLOTLAYER:
				return new PieLayer(rip, mp);
			case CONTOUR2DPLOTLAYER:
				return new Contour2DLayer(rip, mp);
			case CONTRIBUTIONPLOTLAYER:
				return new ContributionLayer(rip, mp);
			case CONTOURACCESSORPANEL:
				return new ContourAccessorPanel(rip, mp);
			case QUICKSPECTRALPLOTLAYER:
				return new QuickSpectralLayer(rip, mp);
			case RADARPLOTLAYER:
				return new RadarLayer(rip, mp);
			case DESIGNPLOTLAYER:
				return new DesignLayer(rip, mp);
			case CUBE3DPLOTLAYER:
				return new Cube3DLayer(rip, mp);
			case BOXPLOTLAYER:
				return new BoxLayer(rip, mp);
			default:
				throw new IOException(ErrorMessage);
		}
	}

	private static DataTreeInterface createPlotWindowFromStream(byte type,
			RandomInputStream rip, MapProperty mp) throws IOException {
		switch (type) {
			case TEXTWINDOW:
				return new FloatTextWindow(rip, mp);
			case LEGENDWINDOW:
				return new LegendWindow(rip, mp);
			case SCATTERPLOTWINDOW:
				return new FloatWindowScatter(rip, mp);
			case SERIEPLOTWINDOW:
				return new FloatWindowSerie(rip, mp);
			case SCATTER3DPLOTWINDOW:
				return new FloatWindowScatter3D(rip, mp);
			case LINEPLOTWINDOW:
				return new FloatWindowSpectral(rip, mp);
			case CONTOUR3DPLOTWINDOW:
				return new FloatWindowContour3D(rip, mp);
			case HISTOGRAMPLOTWINDOW:
				return new FloatWindowHistogram(rip, mp);
			case DENDOGRAMPLOTWINDOW:
				return new FloatWindowDendogram(rip, mp);
			case PIEPLOTWINDOW:
				return new FloatWindowPie(rip, mp);
			case CONTOUR2DPLOTWINDOW:
				return new FloatWindowContour2D(rip, mp);
			case CONTRIBUTIONPLOTWINDOW:
				return new FloatWindowContribution(rip, mp);
			case DESCRIPTIONTEXTWINDOW:
				return new DescriptionTextBox(rip, mp);
			case QUICKSPECTRALPLOTWINDOW:
				return new FloatWindowQuickSpectral(rip, mp);
			case IMAGEWINDOW:
				return new FloatImageWindow(rip, mp);
			case SWITCHWINDOW:
				return new SwitchTextBox(rip, mp);
			case SCATTERBIPLOTWINDOW:
				return new FloatWindowScatterBiPlot(rip, mp);
			case RADARPLOTWINDOW:
				return new FloatWindowRadar(rip, mp);
			case DESIGNPLOTWINDOW:
				return new FloatWindowDesign(rip, mp);
			case CUBE3DPLOTWINDOW:
				return new FloatWindowCube3D(rip, mp);
			case LINESINGLEPLOTWINDOW:
				return new FloatWindowSpectralSingle(rip, mp);
			case BOXPLOTWINDOW:
				return new FloatWindowBox(rip, mp);
			default:
				throw new IOException(ErrorMessage);
		}
	}

	private static DataTreeInterface createTableLayerFromStream(byte type,
			RandomInputStream rip, MapProperty mp) throws IOException {
		switch (type) {
		case DataTreeManager.DATAGROUPLAYER:
			return new DataGroupLayer(rip, mp);
		case DataTreeManager.DESCRIPTIONLAYER:
			return new DescriptionLayer(rip, mp);
		default:
			throw new IOException(ErrorMessage);
		}
	}

	private static DataTreeInterface createTablesFromStream(byte type,
			RandomInputStream rip, MapProperty mp) throws IOException {
		switch (type) {
			case QUICKTABLE:
				return new QuickTable(rip, mp);
			case SPARSETABLE:
				return new SparseTable(rip, mp);
			case DATASETTABLE:
				return new DataSetTable(rip, mp);
			case FILTERTABLE:
				return new IntervallTable(rip, mp);
			case MODELTABLE:
				return new ModelTable(rip, mp);
			default:
				throw new IOException(ErrorMessage);
		}
	}

	private static DataTreeInterface createTransformFromStream(byte type,
			RandomInputStream rip, MapProperty mp) throws IOException {
		switch (type) {
			case CENTER:
				return new TCenter(rip, mp);
			case UVSCALE:
				return new TUVScale(rip, mp);
			case INTERACTION:
				return new InteractionTerm(rip, mp);
			case QUAD:
				return new QuadTerm(rip, mp);
			case CATEGORY:
				return new Category(rip, mp);
			case LAYERCONTAINER:
				return new LayerContainer(rip, mp);
			case FUNCTION:
				return new Function(rip, mp);
			case LOGARITHM:
				return new Logarithm(rip, mp);
			case MSC:
				return new MscTransform(rip, mp);
			case DERIVATIVE:
				return new Derivative(rip, mp);
			case SAVITZKY:
				return new Savitzky(rip, mp);
			case SNV:
				return new SnvTransform(rip, mp);
			case REDUCE:
				return new ReduceToAverage(rip, mp);
			case ADDEDDATA:
				return new AddedValue(rip, mp);
			case BASELINECORR:
				return new BaseLineCorrection(rip, mp);
			case CONTINUUMREMOVAL:
				return new ContinuumRemovalTransform(rip, mp);
			default:
				throw new IOException(ErrorMessage);
		}
	}

	private static DataTreeInterface getParent(DataTreeInterface dti) {
		// External predictions and fold matrices have a logical parent other than their tree
		// parent; the ancestor walks follow that link so they reach the tree their data comes
		// from.
		if (dti instanceof AbstractPrediction) {
			AbstractPrediction ap = (AbstractPrediction) dti;
			if (ap.isExternal()) {
				return ap.getDataSet();
			}
		}
		if (dti instanceof FoldMatrixInterface) {
			return ((FoldMatrixInterface) dti).getReferencedMatrix();
		}
		return dti.getTreeParent();
	}

	/**
	 * loads whole tree into memory
	 * 
	 * @param dti
	 * @param reloadall
	 *            (if false only load non cleanupable also into memory)
	 */
	private static synchronized RandomInputStream LoadIntoMemoryRecursive(
			Project_GUI gui, ProgressManager progress, 
			DataTreeInterface dti, boolean reloadall, RandomInputStream rin) {
		if (dti instanceof MemoryInterface) {
			MemoryInterface mi = (MemoryInterface) dti;
			// Only data that lives in a save file is loaded; unless reloadall is set, nodes whose
			// memory can be cleared stay on file.
			if ((mi.getMemoryState() & 1) == 1
					&& (reloadall || !mi.isSupportClearMemory())) {
				try {
					// One input stream is kept open across the recursion and is reopened only when
					// the save file changes, so nodes sharing a file are read through one stream.
					if (rin != null && !rin.getFile().equals(mi.getSaveFile())) {
						rin.close();
						rin = null;
					}
					if (rin == null) {
						rin = new RandomInputStream(gui,mi.getSaveFile(), progress);
					}
					mi.LoadIntoMemory(rin);
				} catch (IOException ex) {
					ErrorHandler.logAndReportException("Cannot load " +
							"data into memory (" + dti + "), data will be cleaned",
							ex);
					// A node that fails to load is cleaned and detached from its parent, so the
					// loop below skips it and the rest of the tree still loads.
					dti.cleanUp();
					if (dti.getTreeParent() != null) {
						dti.getTreeParent().removeTreeNode(dti);
					}
				}
			}
		}
		if (!dti.isCleaned() && dti.isNode()) {
			// Children are visited from last to first, so removing a failed child does not shift
			// the indices of those not yet visited.
			for (int i = dti.getTreeNodeCount()-1; i >= 0; i--) {
				rin = LoadIntoMemoryRecursive(gui, progress, 
						dti.getTreeNodeAt(i), reloadall, rin);
			}
		}
		return rin;
	}

	// list sorted by ID for fast lookup of nodes
	private final ArrayList<IDItems>		randomList = new ArrayList<IDItems>(500);
	private final LinkedList<Integer>		removeList = new LinkedList<Integer>();
	private final SortedIDComparator sortedIDComparator = new SortedIDComparator();
	
	// dummy value used only for binary search
	private final IDItems					dummy = new IDItems();

	protected int							databaseID	= 0;

	protected int							maxnumber	= 0;
	private boolean						islocal		= true;
	private File swapfile;
	private HistoryScrollPane history;
	private GraphManager graphManager;
	// references to the Project
	private Project_GUI					project		= null;
	
	/**
	 * The timer fires only once per restart, so repeated calls to updateHistory within 500 ms
	 * cause a single refresh.
	 */
	private final Timer historyTimer = new Timer(500,(ActionEvent ae) -> {
		if ((history != null) && history.isVisibleGUI())
			history.updateHistory();
		if ((graphManager != null) && graphManager.isVisibleGUI())
			updateGraph();
	});
	
	public void updateGraph() {
		if (graphManager != null) graphManager.updateGraph();
	}

	/**
	 * create a new DataTreeManager
	 * 
	 * @param islocal
	 *        should ids be forced to 24 bit (setID) or only uniqueness is assumed (addUniqueId)
	 */
	public DataTreeManager(boolean islocal) {
		this(islocal, 0);
	}

	/**
	 * create a new DataTreeManager
	 * 
	 * @param islocal
	 *        should ids be forced to 24 bit (setID) or only uniqueness is assumed (addUniqueId)
	 */
	public DataTreeManager(boolean islocal, int maxnumber) {
		super("DataTreeManager");
		this.islocal = islocal;
		this.maxnumber = maxnumber;
		// Without turning off repeats, the history and graph would be refreshed every 500 ms for
		// as long as the manager lives.
		historyTimer.setRepeats(false);
	}

	/**
	 * ensures that the current ID is not registered in idcount register. if it is we need
	 * to create a new specific ID.
	 * 
	 * @param id
	 *        id to verify if it exists
	 * @return
	 */
	public final Integer addUniqueID(Integer id, DataTreeInterface dti) {
		synchronized (randomList) {
			if (id == null) {
				if (removeList.isEmpty()) {
					id = maxnumber++;
				} else {
					// IDs freed by removeUniqueID are reused first, oldest first, before maxnumber
					// grows.
					id = removeList.removeFirst();
				}
			}
			IDItems idit = new IDItems(id, dti);
			// maxnumber must stay above every registered ID so that later calls with a null id
			// never hand out one already in use.
			if (idit.ID >= maxnumber) {
				maxnumber = idit.ID+1;
			}
			// randomList must stay sorted by ID for this binary search and for
			// getDataTreeInterface; an insert anywhere but the returned point breaks every later
			// lookup.
			int insert = Collections.binarySearch(randomList, idit, sortedIDComparator);
			// A duplicate ID is not rejected: the node gets a fresh number from maxnumber, which
			// is above all IDs, so appending at the end keeps the list sorted.
			if (insert >= 0) {
				// already inside map
				idit.setID(maxnumber++);
				randomList.add(idit);
			} else {
				randomList.add(-insert-1,idit);
			}
			return idit.ID;
		}
	}
	
	/**
	 * function that stores the DataTreeInterface down into the swap file
	 * @param dti interface to save to stream, everything under it will also be cleaned including dti
	 */
	public synchronized void ClearDataFromMemory(final DataTreeInterface dti) {
		ProgressManager progress = new ProgressManagerImpl(
				new Object[] {dti}) {
			public Object doWork() {
				ClearDataFromMemory((DataTreeInterface) this.arguments[0], 
						0,
						Long.MAX_VALUE,
						this);
				System.gc();
				return null;
			}
		};
		progress.setInfoText("Clearing data from memory");
		SwingUtilities.invokeLater(progress);
	}
	
	/**
	 * function that stores the DataTreeInterface down into the swap file
	 * but only the objects that are at least minsize bytes and last used no later than maxlastused
	 * 
	 * @param dti interface to save to stream
	 */
	public synchronized void ClearDataFromMemory(final DataTreeInterface dti, 
			int minsize, long maxlastused, ProgressManager progress) {
		try {
			if (swapfile == null) {
				// One swap file is created on first use and reused for the manager's lifetime; it
				// is removed when the JVM exits.
				swapfile = File.createTempFile("swap", ".map", 
										IniManager.getTempDir());
				swapfile.deleteOnExit();
			}
			if (progress != null) progress.setMaximumAndReset(0);
			RandomOutputStream rop = new RandomOutputStream(swapfile, true, progress);
			// A fresh save index is drawn for each clearing pass, so no node counts as already
			// handled from an earlier pass.
			ClearDataFromMemory(dti, rop, incSaveIndex(), minsize, maxlastused);
			rop.close();
		} catch (IOException ex) {
			// convert it into RuntimeException
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * function that stores the DataTreeInterface down into the swap file
	 * @param dti interface to save to stream
	 * @param progress progress manager
	 * @throws IOException
	 */
	public synchronized void ClearDataFromMemory(final DataTreeInterface dti,
			ProgressManager progress) throws IOException {
		ClearDataFromMemory(dti, 0, Long.MAX_VALUE, progress);
	}
	
	/**
	 * clears the data under dti from memory if the used memory plus allocations
	 * exceeds the fraction limit of the maximum memory
	 * 
	 * @param dti interface to save to stream
	 * @return true if the data was cleared
	 */
	public synchronized boolean ClearDataFromMemoryIfExceedPercent(final DataTreeInterface dti, 
			final ProgressManager progress, long allocations, double limit) {
		Runtime rt = Runtime.getRuntime();
		long max = rt.maxMemory();
		long total = rt.totalMemory();
		long free = rt.freeMemory();
		// Example: max 1000 MB, total 600 MB, free 100 MB and allocations 300 MB give
		// (600-100+300)/1000 = 0.8, so with limit 0.75 the data is cleared.
		double percent = (total - free + allocations) / (double) max;
		boolean clear = percent > limit;
		if (clear) {
			// progress must not be null here, unlike in the other ClearDataFromMemory overloads.
			progress.setInfoText("Unloading "+
					ScriptManager.getType(dti).toLowerCase() + " from memory");
			ClearDataFromMemory(dti, 0, Long.MAX_VALUE, progress);
		}
		return clear;
	}

	/**
	 * get the DataTreeInterface given the global ID, first looks in local memory then in the database
	 * 
	 * @param id
	 *        unique ID of the DataTreeInterface
	 * @return the DataTreeInterface or null if it does not exists
	 */
	public final DataTreeInterface getDataTreeInterface(int id) {
		synchronized (randomList) {
			// set the dummy and search for it
			dummy.ID = id;
			int idx = Collections.binarySearch(randomList, dummy, sortedIDComparator);
			if (idx >= 0) {
				return randomList.get(idx).node;
			}
		}
		// Only the manager with databaseID 0 falls back to the database, and only for IDs outside
		// the local 24-bit range, which includes every negative ID.
		if (databaseID == 0 && (id < 0 || id >= DataTreeManager.DATABASEBEGIN)) {
			return DataBaseControl.getDataTreeInterface(id);
		} 
		return null;
	}
	
	/**
	 * get one of the files where the data is stored
	 * @param node
	 * @return
	 */
	public File getFirstSaveFile(DataTreeInterface node) {
		if (node instanceof MemoryInterface) {
			File file = ((MemoryInterface) node).getSaveFile();
			if (file != null) return file;
		}
		if (node.isNode()) {
			for (int i=0;i<node.getTreeNodeCount(); i++) {
				File file = getFirstSaveFile(node.getTreeNodeAt(i));
				if (file != null) return file;
			}
		}
		return null;
	}
	
	/**
	 * get ID associated with the DataTreeInterface
	 * @param node
	 */
	public final Integer getId(DataTreeInterface node) {
		synchronized (randomList) {
			// This is a linear scan by reference identity, not a binary search, because randomList
			// is sorted by ID and not by node.
			for (IDItems idit : randomList) {
				if (idit.node == node) {
					return idit.ID;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the current active project
	 * @return
	 */
	public Project_GUI getProject() {
		return project;
	}

	/**
	 * tests whether the ID of dti has the database prefix of this manager
	 * @param dti
	 * @return
	 */
	public boolean hasDataMask(DataTreeInterface dti) {
		if (dti == null) {
			return false;
		} else {
			Integer id = dti.getID();
			// A null ID never matches, so a node not yet registered is skipped by Save and
			// ClearDataFromMemory together with its whole subtree.
			if (id != null && (id.intValue() & DATABASEMASK) == databaseID) {
				return true;
			}
		}
		return false;
	}
	
	public void printIdList() {
		for (final IDItems idit : randomList) {
			if (idit.node instanceof DataContainer) {
				System.out.print("\t");
				System.out.println(idit);
			}
		}
	}

	public void printRemovedIdList() {
		Iterator<Integer> it = removeList.iterator();
		while (it.hasNext()) {
			System.out.print("\t");
			System.out.println(it.next());
		}
	}
	
	/**
	 * runs through the whole DataTreeInterface and updates it so that all changes are 
	 * propagated.
	 */
	public void PropagateAllChanges(DataTreeInterface dti, ProgressManager progress) {
		if (dti instanceof PropagationInterface) {
			((PropagationInterface) dti).doUpdate(progress);
		}
		for (int i=0;i<dti.getTreeNodeCount();i++) {
			PropagateAllChanges(dti.getTreeNodeAt(i),progress);
		}
	}

	/**
	 * remove from the map if the tree is in same tree
	 * 
	 * @param id
	 */
	public final void removeUniqueID(Integer id) {
		if (id == null) return;
		synchronized (randomList) {
			// set the dummy and search for it
			dummy.ID = id;
			int idx = Collections.binarySearch(randomList, dummy, sortedIDComparator);
			if (idx >= 0) {
				randomList.remove(idx);
				// The list position idx is queued for reuse, not the removed ID, so addUniqueID
				// later hands out that position number as an ID.
				removeList.add(idx);
			}
		}
	}
	
	/**
	 * function that stores the DataTreeInterface as root to  the RandomOutputStream
	 * @param dti interface to save to stream
	 * @param rop output stream
	 * @param localsaveindex the save index stored in the nodes that are saved
	 * @throws IOException
	 */
	public void SaveRoot(DataTreeInterface dti, RandomOutputStream rop, 
			final int localsaveindex) throws IOException {
		if (dti.getID() == null) {
			// is not connected to this Manager so update the Manager by setting it as root manager
			dti.setDataTreeManager(this,false);
		}
		rop.setRootID(dti.getID());
		Save(dti, rop, localsaveindex);
	}
	
	/**
	 * find node based on name, usually used for the root nodes
	 * 
	 * @param name
	 * @return the first DataTreeInterface node that match the input toString (if any)
	 */
	public final DataTreeInterface searchNode(String name) {
		synchronized (randomList) {
			for (IDItems idit : randomList) {
				if (idit.node.toString().equals(name)) {
					return idit.node;
				}
			}
		}
		return null;
	}
	
	public final void setGraphManager(GraphManager manager) {
		graphManager = manager;
	}
	
	public final void setHistory(HistoryScrollPane _history) {
		history = _history;
	}
	
	public void setProject(Project_GUI project) {
		this.project = project;
	}
	
	public void setProjectChanged() {
		if (project != null) {
			project.setProjectChanged();
		}
	}
	
	/**
	 * Used to set a new savefile for all MemoryInterfaces to enable it to be loaded again
	 * (needed after a saveas is executed).
	 * 
	 * @param dti
	 * @param file
	 */
	public void setSaveFile(DataTreeInterface dti, File file) {
		if (dti instanceof MemoryInterface) {
			((MemoryInterface) dti).setSaveFile(file);
		}
		if (dti.isNode()) {
			for (int i=0;i<dti.getTreeNodeCount();i++) {
				setSaveFile(dti.getTreeNodeAt(i),file);
			}
		}
	}
	
	/**
	 * registers root under a new unique ID
	 * @param root
	 * @return
	 */
	public final Integer setUniqueRoot(DataTreeInterface root) {
		return addUniqueID(null,root);
	}

	public void touchSwapFile() {
		if (swapfile != null) {
			swapfile.setLastModified(System.currentTimeMillis());
		}
	}
	
	/**
	 * Update the history within half a second unless it is updated again before then
	 */
	public final void updateHistory() {
		historyTimer.restart();
	}

	@Override
	protected void cleanUpChild() {
		// Each entry is taken from the front; if a node's cleanUp returns false the entry stays,
		// with its node set to null, and is removed on the next turn.
		while (!randomList.isEmpty()) {
			IDItems idit = randomList.get(0);
			if (idit.node == null) {
				randomList.remove(0);
			} else {
				if (idit.node.cleanUp()) randomList.remove(0);
				idit.node = null;
			}
		}
		removeList.clear();
		// The ID counter restarts at 0 after cleanup, so IDs from before the cleanup may be handed
		// out again.
		maxnumber = 0;
	}
	
	/**
	 * function that stores the DataTreeInterface down into the RandomOutputStream
	 * @param dti interface to save to stream
	 * @param rop output stream where data is stored
	 * @param localsaveindex the global running index at the start of the save, dti and all childs under
	 *        dti with a saveindex below localsaveindex will be stored to rop
	 * @throws IOException
	 */
	private void ClearDataFromMemory(final DataTreeInterface dti, 
			RandomOutputStream rop, final int localsaveindex, 
			int minsize, long maxlastused) throws IOException {
		if (hasDataMask(dti)) {
			// The same save index is used for the whole pass, so a node already handled in this
			// pass is not swapped out twice.
			if (dti.getSaveIndex() < localsaveindex) {
				if (dti instanceof MemoryInterface) {
					MemoryInterface mi = (MemoryInterface) dti;
					// A node is swapped only if it is loaded, clearable, not busy, at least
					// minsize bytes and last used no later than maxlastused; with minsize 0 and
					// Long.MAX_VALUE every clearable loaded node qualifies.
					if (mi.isLoaded() 
							&& mi.isSupportClearMemory()
							&& !mi.isCalculating()
							&& (mi.getDataSize() >= minsize)
							&& (mi.getLastUsed() <= maxlastused)) {
						// The data is written to the swap file before it is dropped, so it can be
						// loaded back later.
						mi.SaveData(rop, localsaveindex);
						mi.ClearFromMemory();
					}
				}
			}
			if (dti.isNode()) {
				for (int i=0; i<dti.getTreeNodeCount(); i++) {
					ClearDataFromMemory(dti.getTreeNodeAt(i), 
							rop, localsaveindex, minsize, maxlastused);
				}
			}
		}
	}
	
	/**
	 * function that stores the DataTreeInterface down into the RandomOutputStream
	 * @param dti interface to save to stream
	 * @param rop output stream where data is stored
	 * @param localsaveindex the global running index at the start of the save, dti and all childs under
	 *        dti with a saveindex below localsaveindex will be stored to rop
	 * @throws IOException
	 */
	private void Save(final DataTreeInterface dti, RandomOutputStream rop, 
													final int localsaveindex) throws IOException {
		// Nodes from another manager's ID range are neither written nor descended into, so their
		// subtrees are left out of this save.
		if (hasDataMask(dti)) {
			// A cleaned node is skipped together with everything under it, with no error raised.
			if (dti.isCleaned()) {
				System.out.println("Trying to save cleaned child: "+dti);
				return;
			}
			// A node whose save index is already at or above this save's index was written earlier
			// in the same pass and is skipped, so a node reachable by several paths is written
			// only once.
			if (dti.getSaveIndex() < localsaveindex) {
				TreeHeader header = new TreeHeader(dti);
				header.save(rop);
				rop.beginNodeProperty();
				boolean nolinks = false;
				if (dti instanceof LayerContainer) {
					nolinks = ((LayerContainer) dti).isShortcut();
				}
				// A LayerContainer that is a shortcut writes no child list, so on load its
				// children are not attached to it.
				if (!nolinks) {
					rop.writePropertyInt("childs", dti.getTreeNodeCount());
					for (int i=0;i<dti.getTreeNodeCount();i++) {
						rop.writePropertyNode("childs"+i, dti.getTreeNodeAt(i));
					}
				}
				dti.SaveProperty(rop, localsaveindex);
				rop.endProperty();
				if (dti instanceof MemoryInterface) {
					SaveMemoryInterface((MemoryInterface) dti, rop, localsaveindex);
				}
				// The CRC is written after the properties and the memory block, so it covers
				// everything this node puts in the stream.
				header.writeCRC(rop);
			}
			// Children are written after their parent here, whereas SaveToStream writes children
			// first.
			if (dti.isNode()) {
				for (int i=0; i<dti.getTreeNodeCount(); i++) {
					Save(dti.getTreeNodeAt(i), rop, localsaveindex);
				}
			}
		}
	}
}
