package se.telsatia.map.main.script;

import java.awt.Color;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.resource.ImageResource;
import se.telsatia.map.common.resource.ResourceManager;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.common.wizard.script.BasicWizard;
import se.telsatia.map.common.wizard.script.BasicWizardPage;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.data.tablegenerator.TableGeneratorWizard;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.datasetcontainer.BasicTreeInterface;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.DataTreeMemoryClass;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.graphcollection.GraphManager;
import se.telsatia.map.main.DataMonitor;
import se.telsatia.map.main.Data_GUI;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.ProjectLayout;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.hints.HintDialog;
import se.telsatia.map.main.script.report.ReportHelper;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindowInfo;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.model.ModelManager;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.plot.AbstractPlot;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.FloatWindowHistogram;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.FloatWindowSerie;
import se.telsatia.map.plot.axisplot.plot2D.spectral.FloatWindowSpectral;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.map.plot.axisplot.windows.FloatMainWindow;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;
import se.telsatia.map.plot.axisplot.windows.PlotZone;
import se.telsatia.map.plot.layout.AbstractPlotLayout;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

public class EvinceScriptCommands extends AbstractScriptCommands
{
	/**
	 * A File snapshot of a directory: total size, latest modification time and count of direct
	 * children, plus whether any child file could not be opened for reading. Two snapshots are
	 * compared to detect whether a folder changed or is still being written.
	 */
	private static class FileC extends File
	{
		long lastchanged;
		long datasize;
		int files;
		boolean isreading;
		
		public FileC(File file)
		{
			// The absolute path is used so that equals and indexOf in getChangedDirectories match
			// the same folder from separate scans.
			super(file.getAbsolutePath());
			update();
		}
		
		public long getDatasize()
		{
			return datasize;
		}
		
		public int getFiles()
		{
			return files;
		}
		
		public long getLastchanged()
		{
			return lastchanged;
		}
		
		/**
		 * Any difference in latest modification time, total size or child count counts as a
		 * change.
		 */
		public boolean hasChanged(FileC otherfile)
		{
					return otherfile.getLastchanged() != lastchanged
						|| otherfile.getDatasize() != datasize
						|| otherfile.getFiles() != files;
		}
		
		/**
		 * Blocks the calling thread for 100 ms, then takes a new snapshot. The folder counts as
		 * still changing if that snapshot differs from this one or a child file could not be
		 * opened.
		 */
		public boolean isChanging() throws InterruptedException
		{
			Thread.sleep(100);
			FileC temp = new FileC(this);
			return hasChanged(temp) || temp.isreading;
			
		}
		
		/**
		 * Recomputes the snapshot from the direct children only; subdirectories contribute their
		 * File.length and modification time but are not descended into.
		 */
		public void update()
		{
			lastchanged = 0;
			datasize = 0;
			isreading = false;
			// listFiles returns null when this path is not a readable directory. Callers only
			// build FileC for directories found by addLeafDirectoryContenct.
			File[] files_list = listFiles();
			files = files_list.length;
			for (int i = 0; i < files; i++)
			{
				datasize += files_list[i].length();
				if (lastchanged < files_list[i].lastModified())
				{
					lastchanged = files_list[i].lastModified();
				}
				// Opening each file and closing it at once tests whether it can be read now.
				if (files_list[i].isFile())
				{
					try
					{
						FileInputStream im = new FileInputStream(files_list[i]);
						im.close();
					}
					catch (FileNotFoundException fne)
					{
						isreading = true;
					} 
					catch (Exception e)
					{
						ErrorHandler.logAndReportException(e);
					}
				}
			}
		}
	}
	
	private static long time = 0;
	
	/**
	 * Prints the given objects to system out
	 * 
	 * @param value
	 *            Objects
	 */
	public static void add(Object[] value)
	{
		System.out.print("Add(");
		for(int i = 0; i < value.length; i += 1 )
		{
			System.out.print(value[i]);
			if (i < value.length - 1)
			{
				System.out.print(",");
			}
		}
		System.out.println(")");
	}
	
	/**
	 * Logical comparatot "And"
	 * 
	 * @param number
	 * @return result of "And"
	 * @throws Exception
	 */
	public static Double and(Double number) throws Exception
	{
		// The one-argument form is the value's own truth, since it is combined with 1.
		return and(number, new Double(1));
	}
	
	/**
	 * Logical comparatot "And"
	 * 
	 * @param number1
	 * @param number2
	 * @return result of "And"
	 * @throws Exception
	 */
	public static Double and(Double number1, Double number2) throws Exception
	{
		// Any nonzero value counts as true. The result is 1.0 or 0.0.
		return number1 != 0.0 && number2 != 0.0? 1.0 : 0.0;
	}
	
	/**
	 * Append list with another list of objects
	 * 
	 * @param lists
	 * @return
	 */
	public static Object[] appendlist(Object[] lists)
	{
		int len = 0;
		for(Object o: lists)
		{
			if (o instanceof Object[])
			{
				Object[] arr = (Object[])o;
				len += arr.length; 
			}
		}
		Object[] newlist = new Object[len];
		int pos = 0;
		for(Object o: lists)
		{
			if (o instanceof Object[])
			{
				Object[] arr = (Object[])o;
				System.arraycopy(arr, 0, newlist, pos, arr.length);
				pos += arr.length;
			}
		}
		return newlist;
	}

	/**
	 * Append a number to a list of numbers
	 * 
	 * @param value
	 * @return
	 */
	public static Double[] appendnum(Double value)
	{
		return appendnum(new Double[0], value);
	}
	
	/**
	 * Append a number to a list of numbers
	 * 
	 * @param values
	 * @param value
	 * @return
	 */
	public static Double[] appendnum(Double[] values, Double value)
	{
		Double[] newlist = new Double[values.length + 1];
		System.arraycopy(values, 0, newlist, 0, values.length );
		newlist[values.length] = value;
		return newlist;
	}

	/**
	 * Get analysis information object
	 * 
	 * @param algorithm
	 *            Name of algorithm
	 * @return An instance of AbstractAnalysisInfo
	 */
	public static AbstractAnalysisInfo getAnalysisInfo(String algorithm)
	{
		// Names are compared case-insensitively with all spaces removed, so "Partial Least
		// Squares" and "partialleastsquares" match the same analysis. Returns null if none
		// matches.
		String sw = removeSpace(algorithm);
		List<AbstractInfo> list = ExtClassLoader.getAbstractInfoFromType(AbstractInfo.ANALYSIS_INFO.byteValue());
		for (AbstractInfo absinfo: list)
		{
			AbstractAnalysisInfo ainfo = (AbstractAnalysisInfo) absinfo;
			if (removeSpace(ainfo.toString()).equalsIgnoreCase(sw))
			{
				return ainfo;
			}
		}
		return null;
	}
	
	/**
	 * Applies an algorithm on a data tree.
	 * 
	 * @param manager
	 *            Thread progressmanager
	 * @param value
	 *            Algorithm name followed by the input data and optional properties
	 * @return Result object
	 */
	public static Object apply(ProgressManager manager, Object[] value)
	{
		// The first element must be the algorithm name. Properties anywhere after it are split off
		// by ScriptHelper, and the remaining items go to the analysis as input data.
		String algorithm = (String) value[0];
		AbstractAnalysisInfo ainfo = getAnalysisInfo(algorithm);
		if (ainfo != null)
		{
			Object[] param = ScriptHelper.splitPropertiesFromParam(value, 1);
			Object[] data = (Object[]) param[0];
			Properties props = (Properties) param[1];
			manager.setInfoText("Applying: " + ainfo.getApplyName(algorithm));
			manager.setIndeterminate(true);
			return ainfo.performAnalysis(manager, data, props);
		}
		throw new RuntimeException("Algorithm " + algorithm + " not found");
	}
	
	/**
	 * Applies an algorithm on a data tree.
	 * 
	 * @param manager
	 *            Thread progressmanager
	 * @param algorithm
	 *            Algorithm name
	 * @param treeobject
	 *            Input data object
	 * @return Result object
	 */
	public static Object apply(ProgressManager manager, String algorithm, BasicTreeInterface treeobject)
	{
		return apply(manager, new Object[] {algorithm, treeobject});
	}

	/**
	 * Applies an algorithm on a data tree.
	 * 
	 * @param manager
	 *            Thread progressmanager
	 * @param algorithm
	 *            Algorithm name
	 * @param treeobject
	 *            Input data object
	 * @param properties
	 *            Parameters to the algorithm
	 * @return Result object
	 */
	public static Object apply(ProgressManager manager, String algorithm, BasicTreeInterface treeobject, Properties properties)
	{
		return apply(manager, new Object[] {algorithm, treeobject, properties});
	}

	/**
	 * Bring progress window to front
	 * 
	 * @param manager
	 *            Thread progressmanager
	 */
	public static void bringToFront(ProgressManager manager)
	{
		if (manager != null)
		{
			manager.bringToFront();
		}
	}
	
	/**
	 * Changes the state in the datatreeinterface 
	 * @param manager ProgressManager
	 * @param dti DataTreeInerface
	 * @param optionProperties Optional properties
	 */
	public static void changeState(ProgressManager manager, DataTreeInterface dti, Properties optionProperties)
	{
		String stateStr = ScriptHelper.getProperty(optionProperties, "state");
		if (dti instanceof DataSet)
		{
			DataSet ds = (DataSet) dti;
			ds.getCase().changeState(manager, stateStr, optionProperties); 
		}
		else if (dti instanceof DataTreeMemoryClass)
		{
			DataTreeMemoryClass dtmc = (DataTreeMemoryClass) dti;
			dtmc.changeState(manager, stateStr, optionProperties); 
		}
		else
		{
			throw new RuntimeException("Data object is not supported: " + dti);
		}
	}

	/**
	 * Cleans up memory for given DataTreeInterface object
	 * 
	 * @param dti
	 *            DataTreeInterface object
	 */
	public static void cleanUp(DataTreeInterface dti)
	{
		dti.cleanUp();
	}

	/**
	 * Runs the garbage collector
	 */
	public static void close()
	{
		// Named close but only asks the JVM for garbage collection; the freeMemory result is not
		// used.
		Runtime runtime = Runtime.getRuntime();
		runtime.gc();
		runtime.freeMemory();
	}
	
	/**
	 * Creates combinations from min to max possibilities
	 * @param min Minimum index to start from
	 * @param max Maximum number to use as max
	 * @return The list.
	 */
	public static Double[][] combinations(Double min, Double max)
	{
		// The Double arguments are truncated to int. min is the length of each combination and max
		// the count of distinct values, so the fractional part is ignored.
		int mini = min.intValue();
		int maxi = max.intValue();
		
		// The working array has one slot per position. Filling starts at the last index (mini - 1)
		// and moves towards 0.
		int[] curlist = new int[mini];
		ArrayList<int[]> list = new ArrayList<int[]>();
		addCombination(list, curlist, mini - 1, maxi);
		// Every kept array has length mini, so each row of the result has exactly mini entries.
		// The values are 0-based.
		Double[][] ret = new Double[list.size()][mini];
		for(int i = 0; i < list.size(); i++)
		{
			int[] inlist = list.get(i);
			for(int n = 0; n < inlist.length; n++)
			{
				ret[i][n] = (double)inlist[n];
			}
		}
		return ret;
	}
	
	/**
	 * Compare two files and check if thay are equal
	 * 
	 * @param file1
	 *            First file to compare
	 * @param file2
	 *            Second file to compare
	 * @return Return 1 if files are equal and 0 if not
	 * @throws Exception
	 */
	public static Double comparefiles(String file1, String file2) throws Exception
	{
		File fa = new File(file1);
		if (!fa.exists())
		{
			throw new Exception("File: " + fa.getAbsolutePath() + " does not exist");
		}
		File fb = new File(file2);
		if (!fb.exists())
		{
			throw new Exception("File: " + fb.getAbsolutePath() + " does not exist");
		}
		// Files of different byte length are reported as different without reading them. Equal
		// lengths are compared line by line, so line-ending style is ignored by readLine.
		if (fa.length() == fb.length())
		{
			BufferedReader br1 = new BufferedReader(new FileReader(fa));
			BufferedReader br2 = new BufferedReader(new FileReader(fb));
			String line;
			boolean equal = true;
			while ( (line = br1.readLine()) != null)
			{
				String linetoCompare = br2.readLine();
				if (linetoCompare == null || !line.equals(linetoCompare))
				{
					equal = false;
					break;
				}
			}
			br1.close();
			br2.close();
			return equal? 1.0 : 0.0;
		}
		return 0.0;
	}

	/**
	 * Condition to compare two values.
	 * 
	 * @param mode
	 *            Type of values comparing for e.g.; equal, greather, less, etc0
	 * @param value1
	 *            First value
	 * @param value2
	 *            Second value
	 * @return
	 * @throws Exception
	 */
	public static Double cond(String mode, Double value1, Double value2) throws Exception
	{
		Double number1 = value1;
		Double number2 = value2;
		Double result;
		if (mode.equalsIgnoreCase("equal"))
		{
			result = number1.doubleValue() == number2.doubleValue()? 1.0 : 0.0;
		}
		else if (mode.equalsIgnoreCase("greater"))
		{
			// These comparisons unbox the Doubles; "equal" compares with ==, so NaN never equals
			// itself.
			result = number1 > number2? 1.0 : 0.0;
		}
		else if (mode.equalsIgnoreCase("greater_equal"))
		{
			result = number1 >= number2? 1.0 : 0.0;
		}
		else if (mode.equalsIgnoreCase("less") || mode.equalsIgnoreCase("smaller"))
		{
			result = number1 < number2? 1.0 : 0.0;
		}
		else if (mode.equalsIgnoreCase("less_equal"))
		{
			result = number1 <= number2? 1.0 : 0.0;
		}
		else
		{
			throw new Exception("No such type: " + mode);
		}
		return result;
	}

	/**
	 * Returns if specific object is connected to another
	 * 
	 * @param values
	 * @return
	 */
	public static Double connected(Object[] values)
	{
		if (values.length == 2)
		{
			AbstractModel connectedmodel = (AbstractModel) values[0];
			AbstractModel nextmodel = (AbstractModel) values[1];
			// When the next model has a replace model, object equality decides; otherwise the
			// stored replace-model id is compared with the connected model's id.
			if (nextmodel.getReplaceModel() != null)
			{
				if (nextmodel.getReplaceModel().equals(connectedmodel))
				{
					return 1.0;
				}
			}
			else if (nextmodel.getReplaceModelID() == connectedmodel.getID())
			{
				return 1.0;
			}
		}
		return 0.0;
	}

	/**
	 * Create a plot for a given data object.
	 * 
	 * @param manager
	 *            Thread progresmanager
	 * @param plotname
	 *            Plot name for data
	 * @param object
	 *            Data tree interface object
	 * @return An instance of AbstractPlotLayout
	 */
	public static AbstractPlot createPlot(ProgressManager manager, String plotname, DataTreeInterface object)
	{
		return createPlot(manager, plotname, object, null, null);
	}

	/**
	 * Create a plot for a given data object.
	 * 
	 * @param manager
	 *            Thread progresmanager
	 * @param plotname
	 *            Plot name for data
	 * @param object
	 *            Data tree interface object
	 * @param index
	 *            Index order for showed plot
	 * @return An instance of AbstractPlotLayout
	 */
	public static AbstractPlot createPlot(ProgressManager manager, String plotname, DataTreeInterface object, Double index)
	{
		return createPlot(manager, plotname, object, index, null);
	}

	/**
	 * Create a plot for a given data object.
	 * 
	 * @param manager
	 *            Thread progresmanager
	 * @param plotname
	 *            Plot name for data
	 * @param object
	 *            Data tree interface object
	 * @param index
	 *            Index order for showed plot
	 * @return An instance of AbstractPlotLayout
	 */
	public static AbstractPlot createPlot(ProgressManager manager, String plotname, DataTreeInterface object, Double index, Properties properties)
	{
		Main_GUI main = Main_GUI.get();
		Project_GUI project_gui = null;
		if (main != null)
		{
			project_gui = main.getCurrentProject();
		}
		return createPlot(project_gui, manager, plotname, object, index, properties);
	}
	
	/**
	 * Create a plot for a given data object.
	 * 
	 * @param manager
	 *            Thread progresmanager
	 * @param plotname
	 *            Plot name for data
	 * @param object
	 *            Data tree interface object
	 * @param index
	 *            Index order for showed plot
	 * @return An instance of AbstractPlotLayout
	 */
	
	public static AbstractPlot createPlot(Project_GUI project_gui, ProgressManager manager, String plotname, DataTreeInterface object, Double index, Properties properties)
	{
		Main_GUI main = Main_GUI.get();
		Plot_GUI plot_gui = null;
		if (project_gui != null)
		{
			plot_gui = project_gui.getPlot_GUI();
		}
		
		// Plot names match the same way as algorithm names: spaces removed, case ignored, compared
		// against the plot types offered for this data object.
		plotname = removeSpace(plotname);
		List list = new ArrayList<AbstractWizardInfo>();
		PlotGeneratorWizard.addExternPlots(list, object, null);
		for (AbstractWizardInfo winfo : (List<AbstractWizardInfo>) list)
		{
			AbstractWindowInfo info = (AbstractWindowInfo) winfo;
			if (removeSpace(info.toString()).equalsIgnoreCase(plotname))
			{
				if (manager != null)
				{
					manager.setInfoText("Creating plot (" + info + ")");
				}
				// The settings written to the PlotInit here are set before createWindow below, so
				// they shape the window that is built.
				if (properties != null)
				{
					PlotInit init = (PlotInit) info.getInit(object);
					if (ScriptHelper.hasKey(properties, "direction"))
					{
						String directionstr = ScriptHelper.getProperty(properties, "direction");
						if (directionstr.equalsIgnoreCase("columns"))
						{
							// direction "columns" sets plot type 1 and "rows" sets type 2. Any
							// other value leaves the default.
							init.plotType = 1;
						}
						if (directionstr.equalsIgnoreCase("rows"))
						{
							init.plotType = 2;
						}
					}
					
					if (ScriptHelper.hasKey(properties, "fold"))
					{
						init.dofold = ScriptHelper.getPropertyBool(properties, "fold");
					}
					
					if (ScriptHelper.hasKey(properties, "rotatefold"))
					{
						init.rotatefold = ScriptHelper.getPropertyBool(properties, "rotatefold");
					}
					
					if (ScriptHelper.hasKey(properties, "aspectratio"))
					{
						init.aspectratio = ScriptHelper.getPropertyBool(properties, "aspectratio");
					}
					
					if (ScriptHelper.hasKey(properties, "selectioncolor"))
					{
						String colorStr =  ScriptHelper.getProperty(properties, "selectioncolor");
						// The selection colour is made partly transparent with alpha 100 out of
						// 255.
						init.selectionColor = PerfectSpread.createTransparentColor(PerfectSpread.getColorFromString(colorStr), 100);
					}
					
					if (ScriptHelper.hasKey(properties, "bins"))
					{
						init.bins = ScriptHelper.getPropertyInt(properties, "bins");
					}	
				}
				
				AbstractPlot plotWindow = (AbstractPlot) info.createWindow(plot_gui, object);
				if (plotWindow != null)
				{
					// main is not null-checked here, so this overload expects the main GUI to
					// exist.
					plotWindow.setContentReady(main.isVisible());
				}
				
				// Options that affect the built window are applied after creation and only when
				// the main window is a layout plot.
				if (properties != null && plotWindow instanceof AbstractPlotLayout)
				{
					FloatMainWindow fmw = ((AbstractPlotLayout) plotWindow).getMainWindow();
					AbstractAxisPlot fmwa = (AbstractAxisPlot)fmw;
					if (ScriptHelper.hasKey(properties, "grid"))
					{
						fmwa.setShowGrid(ScriptHelper.getPropertyBool(properties, "grid"));
					}
					if (ScriptHelper.hasKey(properties, "zeroline"))
					{
						fmwa.setShowZeroLines(ScriptHelper.getPropertyBool(properties, "zeroline"));
					}
					if (ScriptHelper.hasKey(properties, "percent"))
					{
						boolean percent = ScriptHelper.getPropertyBool(properties, "percent");
						if (fmw instanceof FloatWindowSerie)
						{
							((FloatWindowSerie)fmw).setPercent(percent);
						}
					}
					if (fmw instanceof FloatWindowSpectral)
					{
						FloatWindowSpectral spectral = (FloatWindowSpectral)fmw;
						if (ScriptHelper.hasKey(properties, "stacked"))
						{
							// Shows the given number of spectra stacked, each with its own Y
							// range.
							int visible = ScriptHelper.getPropertyInt(properties, "stacked");
							spectral.setVisibleRowCount(visible);
							spectral.setShowMultiSpectral(true);
							spectral.setSpectrasHaveSameAxisRangeY(false);
						}
					}
					else if (fmw instanceof FloatWindowHistogram)
					{
						if (ScriptHelper.hasKey(properties, "min") || ScriptHelper.hasKey(properties, "max"))
						{
							// If only one of min or max is given, the other is read anyway; the
							// value returned for a missing key depends on ScriptHelper.
							double min = ScriptHelper.getPropertyDouble(properties, "min");
							double max = ScriptHelper.getPropertyDouble(properties, "max");
							((FloatWindowHistogram)fmw).setMinMax(min, max);
						}
						
						if (ScriptHelper.hasKey(properties, "buckets"))
						{
							int buckets = ScriptHelper.getPropertyInt(properties, "buckets");
							((FloatWindowHistogram)fmw).setBuckets(buckets);
						}
					}
					
				}

				if (plotWindow != null)
				{
					// Plots are shown unless "show" is explicitly false.
					boolean show = true;
					if (properties != null && ScriptHelper.hasKey(properties, "show"))
					{
						show = ScriptHelper.getPropertyBool(properties, "show");
					}
					if (show)
					{
						show(plotWindow, index, properties);
					}
				}
				return plotWindow;
			}
		}
		// Reached when no plot type offered for this data object matches the name.
		throw new RuntimeException("Plot \"" + plotname + "\" not found for chosen data");
	}
	
	/**
	 * Create plot and assign date in the state in the plot properties.
	 * @param manager ProgressManager
	 * @param plotname String
	 * @param object DataTreeInterface
	 * @param optionProperties Optional properties
	 * @return Plot that is created
	 */
	public static AbstractPlot createPlot(ProgressManager manager, String plotname, DataTreeInterface object, Properties optionProperties)
	{
		return createPlot(manager, plotname, object, null, optionProperties);
	}

	public static void createReport(String headerfile, String reportfile, String reportname)
	{
		createReport(headerfile, reportfile, reportname, null);
	}
	
	public static void createReport(String headerfile, String reportfile, String reportname, Properties props)
	{
		ReportHelper.createReport(headerfile, reportfile, reportname, props);
	}

	/**
	 * Create a table for a given data object.
	 * 
	 * @param manager
	 *            Thread progresmanager
	 * @param tablename
	 *            Table name for data
	 * @param datainterface
	 *            Data tree interface object
	 * @return An instance of AbstractTable
	 */
	public static DataTreeInterface createTable(ProgressManager manager, String tablename, DataTreeInterface datainterface)
	{
		return createTable(manager, tablename, datainterface, null);
	}
	
	/**
	 * Create a table for a given data object.
	 * 
	 * @param manager
	 *            Thread progresmanager
	 * @param tablename
	 *            Table name for data
	 * @param datainterface
	 *            Data tree interface object
	 * @return An instance of AbstractTable
	 */
	public static DataTreeInterface createTable(ProgressManager manager, String tablename, DataTreeInterface datainterface, Properties properties)
	{
		return createTable(Main_GUI.get().getCurrentProject(), manager, tablename, datainterface, properties);
	}
	
	/**
	 * Create a table for a given data object.
	 * 
	 * @param manager
	 *            Thread progresmanager
	 * @param tablename
	 *            Table name for data
	 * @param object
	 *            Data tree interface object
	 * @return An instance of AbstractTable
	 */
	public static DataTreeInterface createTable(Project_GUI project_gui, ProgressManager manager, String tablename, DataTreeInterface object, Properties properties)
	{
		Data_GUI data_gui = null;
		if (project_gui != null)
		{
			data_gui = project_gui.getData_GUI();
		}
		tablename = removeSpace(tablename);
		
		Vector<AbstractWizardInfo> vector = new Vector<AbstractWizardInfo>();
		TableGeneratorWizard.addExternTables(vector, object);
	
		
		for (AbstractWizardInfo winfo : vector)
		{
			if (winfo instanceof AbstractTableInfo)
			{
				AbstractTableInfo info = (AbstractTableInfo) winfo;
				if (removeSpace(winfo.toString()).equalsIgnoreCase(tablename))
				{
					if (manager != null)
					{
						manager.setInfoText("Creating table (" + info + ")");
					}
					// The wizard info has to be started for this data object before the window can
					// be created from it.
					info.beginWizard(object);
					AbstractTable table = (AbstractTable) info.createWindow(data_gui, object);
					boolean show = true;
					if (properties != null && ScriptHelper.hasKey(properties, "show"))
					{
						show = ScriptHelper.getPropertyBool(properties, "show");
					}
					if (show)
					{
						show(table);
					}
					return table;
				}
			}
		}
		// Reached when no table type offered for this data object matches the name.
		throw new RuntimeException("Table \"" + tablename + "\" not found for chosen data");
	}
	
	public static BasicWizard createWizard(ProgressManager manager)
	{
		return createWizard(manager, "Basic Wizard");
	}
	
	public static BasicWizard createWizard(ProgressManager manager, String headername)
	{
        return createWizard(manager, headername, null);
	}
	
	public static BasicWizard createWizard(ProgressManager manager, String headername, Properties properties)
	{
		Project_GUI project = Main_GUI.get().getCurrentProject();
        // The first progress-manager argument has to be the running ScriptParser; the wizard uses
        // it to run script events.
        ScriptParser parser = (ScriptParser)manager.getArguments()[0];
		return new BasicWizard(project, parser, headername, properties);
	}
	
	public static Object defaultvalue(Object[] values) throws Exception
	{
		return values[0];
	}
	
	/**
	 * Delete data rows from original matrix
	 * @param rows Rows to delete.
	 */
	public static void deleteData(Double[] rows)
	{
		deleteData(rows, null);
	}
	
	/**
	 * Delete data rows from original matrix
	 * @param rows Rows to delete.
	 * @param optionProperties Optional properties
	 */
	public static void deleteData(Double[] rows, Properties optionProperties)
	{
		Project_GUI pj = Main_GUI.get().getCurrentProject();
		if (rows.length > 0 && pj.getCases().hasNext())
		{
			Case cas = pj.getCases().next();
			if (cas != null)
			{
				int[] intRows = new int[rows.length];
				for(int i = 0; i < rows.length; i += 1)
				{
					// Script row numbers are 1-based and are converted to 0-based here. Only the
					// first case of the current project is affected.
					intRows[i] = rows[i].intValue() - 1;
				}
				cas.deleteData(intRows, null);
			}
		}
	}

	/**
	 * Difference between files, in square root error
	 * 
	 * @return always 2.0
	 */
	public static Double difference()
	{
		Double diff = 2.0;
		return diff;
	}
	
	/**
	 * Compare two objects for equal.
	 * 
	 * @param values
	 *            Object comparing for e.g.; files, variations, etc0
	 * @return True if two object values are equal, else False
	 * @throws Exception
	 */
	public static Double equal(Object[] values) throws Exception
	{
		return equals(values);
	}
	
	/**
	 * Compare two or more objects for equal. The property "ancestor" compares data tree ancestry instead.
	 * 
	 * @param values
	 * @return 1 if all objects are equal, else 0
	 * @throws Exception
	 */
	public static Double equals(Object[] values) throws Exception
	{
		// Properties anywhere among the arguments are split off first, so they do not count as
		// values.
		Object[] splitobj = ScriptHelper.splitPropertiesFromParam(values);
		values = (Object[])splitobj[0];
		Properties props = (Properties)splitobj[1];
		if (values.length <= 1)
		{
			throw new Exception("Equal method require atleast two parameters");
		}
		boolean checkancestors = false;
		if (props != null && ScriptHelper.hasKey(props, "ancestor"))
		{
			checkancestors = ScriptHelper.getPropertyBool(props, "ancestor");
		}
		// Compares neighbours pairwise, so all values must be equal for the result to be 1; any
		// null gives 0.
		for (int i = 0; i < values.length - 1; i++)
		{
			if (values[i] == null || values[i + 1] == null)
			{
				return 0.0;
			}
			// In ancestor mode, neighbouring values count as equal if either one is a parent of
			// the other in the data tree, in either direction.
			if (checkancestors)
			{
				DataTreeInterface parent = (DataTreeInterface)values[i];
				DataTreeInterface child = (DataTreeInterface)values[i + 1];
				if (!DataTreeManager.isParentTo(parent, child))
				{
					if (!DataTreeManager.isParentTo(child, parent))
					{
						return 0.0;
					}
				}
			}
			else if (!values[i].equals(values[i + 1]))
			{
				return 0.0;
			}
		}
		return 1.0;
	}

	/**
	 * Check if a given variation or file exist
	 * 
	 * @param value
	 *            The value or the specified file.
	 * @return True if the specified value or file exist, else False
	 * @throws Exception
	 */
	public static Double exist(Object value) throws Exception
	{
		return exists(value);
	}
	
	/**
	 * Check if a given variation or file exist
	 * 
	 * @param value
	 *            The value or the specified file.
	 * @return True if the specified value or file exist, else False
	 * @throws Exception
	 */
	public static Double exists(Object value) throws Exception
	{
		double exist;
		if (value instanceof Double || value instanceof Double[])
		{
			exist = 1.0;
		}
		else if (value instanceof String)
		{
			// The literal text "null" (any case) counts as not existing, since a script variable
			// without a value can show up as that string.
			exist = !((String)value).equalsIgnoreCase("null")? 1.0 : 0.0;
		}
		else if (value instanceof StringDataClass)
		{
			exist = !((StringDataClass)value).getValue().equalsIgnoreCase("null")? 1.0 : 0.0;
		}
		else if (value instanceof FileDataClass || value instanceof FileDataClass[] || value instanceof AbstractDataMatrix || value instanceof DataSet)
		{
			exist = 1.0;
		}
		else if(value instanceof AbstractModel)
		{
			exist = 1.0;
		}
		else if(value instanceof AbstractPrediction)
		{
			exist = 1.0;
		}
		else if (value instanceof AbstractWindow)
		{
			exist = 1.0;
		}
		else if (value instanceof AbstractTable)
		{
			exist = 1.0;
		}
		else if(value instanceof AbstractInnerColumn)
		{
			exist = 1.0;
		}
		else
		{
			// Any type not listed, including null, counts as not existing.
			exist = 0.0;
		}

	
		return exist;
	}
	
	/**
	 * Exit Evince
	 */
	public static void exit()
	{
		System.exit(0);
	}
	
	/**
	 * Export report to specified location
	 * 
	 * @param manager
	 *            ProgressManager
	 * @param dirlocation
	 *            Location of the directory
	 * @param props
	 *            Used messages
	 * @throws Exception
	 */
	public static void exportReport(ProgressManager manager, String dirlocation, Properties props) throws Exception
	{
		ReportHelper.export(manager, dirlocation, props);
	}

	/**
	 * Create a File data object
	 * 
	 * @param filepath
	 *            Path to file
	 * @return An instance of FileDataClass
	 * @throws Exception
	 */
	public static FileDataClass file(String filepath) throws Exception
	{
		return file(filepath, null);
	}
	
	/**
	 * Create a File data object
	 * 
	 * @param filepath
	 *            Path to file
	 * @return An instance of FileDataClass
	 * @throws Exception
	 */
	public static FileDataClass file(String filepath, Properties properties) throws Exception
	{
		boolean createtempfile = false;
		if (properties != null && ScriptHelper.hasKey(properties, "tempfile"))
		{
			createtempfile = ScriptHelper.getPropertyBool(properties, "tempfile");
		}
	
		if (createtempfile)
		{
			// With "tempfile", the given path is used as the suffix of a new empty temporary file
			// named with the prefix "script".
			return new FileDataClass(File.createTempFile("script", filepath));
		}
		return new FileDataClass(filepath);
	}
	
	/**
	 * Create a list of files from a list of parameters
	 * 
	 * @param values
	 *            Parameters for files
	 * @return Multiple instances of FileDataClass
	 */
	public static FileDataClass[] filelist(Object[] values)
	{
		FileDataClass[] filelist = new FileDataClass[values.length];
		for (int i = 0; i < values.length; i++)
		{
			filelist[i] = new FileDataClass(String.valueOf(values[i]));
		}
		return filelist;
	}
	
	/**
	 * Filter the data tree with a given filter type
	 * 
	 * @param filter
	 *            Name of filter
	 * @return Null
	 * @throws Exception
	 */
	public static DataTreeInterface filter(String filter) throws Exception
	{
		Project_GUI project_gui = Main_GUI.get().getCurrentProject();
		// The filter is first reset to index 0, so an unknown name leaves filter 0 active before
		// the exception is thrown.
		project_gui.setDataTreeFilter(0);
		String[] filternames = DataMonitor.filterNames;
		for (int i = 0; i < filternames.length; i++)
		{
			if (filternames[i].equalsIgnoreCase(filter))
			{
				project_gui.setDataTreeFilter(i);
				// Returns null on purpose: this command only changes the tree view state.
				return null;
			}
		}
		throw new Exception("Illigal data tree filter: " + filter);
	}

	/**
	 * Format a value as string
	 * 
	 * @param value
	 *            The value to be formated
	 * @return The formated value.
	 * @throws Exception
	 */
	public static String format(Object value) throws Exception
	{
		return format(value, null);
	}
	
	/**
	 * Format a value as string using a set of Properties
	 * @param obj Object to be formating
	 * @param properties Properties (may be null)
	 * @return The formated string
	 * @throws Exception
	 */
	public static String format(Object obj, Properties properties) throws Exception
	{
		// Defaults: 4 decimals, no scaling, negatives kept, not percent, not rounded.
		boolean zeros = true;
		double multiplier = 1;
		boolean percent = false;
		boolean capPercent = false;
		boolean intvalue = false;
		int digit = 4;
		if (properties != null)
		{
			if (ScriptHelper.hasKey(properties, "negativevalue"))
			{
				// The key "negativevalue" feeds the showzero flag. When false, any value below
				// 0.01, negatives included, is printed as 0.
				zeros = ScriptHelper.getPropertyBool(properties, "negativevalue");
			}
			
			if (ScriptHelper.hasKey(properties, "scale"))
			{
				// The scale factor is only applied in the generic branch below, not to Double or
				// Double[] input.
				multiplier = ScriptHelper.getPropertyDouble(properties, "scale");
			}
			
			if (ScriptHelper.hasKey(properties, "percent"))
			{
				percent = ScriptHelper.getPropertyBool(properties, "percent");
			}
			if (ScriptHelper.hasKey(properties, "cappercent"))
			{
				capPercent = ScriptHelper.getPropertyBool(properties, "cappercent");
			}
			
			if (ScriptHelper.hasKey(properties, "intvalue"))
			{
				intvalue = ScriptHelper.getPropertyBool(properties, "intvalue");
			}
			
			if (ScriptHelper.hasKey(properties, "digits"))
			{
				digit = ScriptHelper.getPropertyInt(properties, "digits");
			}
			
		}
		String str;
		if (obj instanceof Double)
		{
			str = format(((Double)obj).doubleValue(), zeros, percent, capPercent, intvalue, digit);
		}
		else if (obj instanceof Double[])
		{
			Double[] objlist = (Double[])obj;
			StringBuilder strbld = new StringBuilder();
			for(int i = 0; i < objlist.length; i++)
			{
				strbld.append(format(objlist[i].doubleValue(), zeros, percent, capPercent, intvalue, digit));
				if (i < objlist.length - 1)
				{
					strbld.append(", ");
				}
			}
			str = strbld.toString();
		}
		else
		{
			// Any other object is formatted through its text. A trailing or embedded "%" is
			// removed before parsing and appended again after formatting, so "12.3456%" becomes
			// "12.3456%" with the chosen digits.
			str = obj.toString();
			boolean hasPercent = false;
			if (str.contains("%"))
			{
				hasPercent = true;
				str = str.replace("%", "");
			}
			double num = NiceDataFormat.toNumber(str);
			num *= multiplier;	
			// If the text is not a number, NaN leaves the original text unchanged.
			if (!Double.isNaN(num))
			{
				str = format(num, zeros, percent, capPercent, intvalue, digit);
			}
			if (hasPercent)
			{
				str += "%";
			}
		}
		return str;
	}

	public static String formatTime(Double date1)
	{
		// Each step divides by the next factor, and the unit is accepted once the result is below
		// the factor after it. Example: 90000 ms / 1 = 90000 (not < 1000), / 1000 = 90 (not < 60),
		// / 60 = 1.5 (< 60), so the result is "1.5 min". The final factor Double.MAX_VALUE makes
		// "year" accept any remaining size.
		double[] fact = {1.0, 1000, 60, 60, 24, 365, Double.MAX_VALUE};
		String[] str = {"msec", "sec", "min", "hour", "day", "year"};
		Double calc = date1;
		for(int i = 0; i < fact.length - 1; i++)
		{
			calc /= fact[i];
			if (calc < fact[i + 1])
			{
				return NiceDataFormat.toString(calc, 4) + " " + str[i];
			}
		}
		return "N/A";
	}
	
	public static String formatTime(String date) throws Exception
	{
		try
		{
			// Converts a compact stamp such as 20240105134500 into "yyyy-MM-dd HH:mm", dropping
			// the seconds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			java.util.Date d = sdf.parse(date);
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			return sdf.format(d);
		}
		catch (Exception e)
		{
			// Input not in the yyyyMMddHHmmss form is returned unchanged rather than reported as
			// an error.
			return date;
		}
	}
	
	/**
	 * Polls the directory tree until at least one leaf data folder is new or changed compared with
	 * the first scan and has stopped changing, then returns those folders. The method never
	 * returns with an empty array; it keeps waiting instead.
	 */
	public static FileDataClass[] getChangedDirectories(ProgressManager manager, FileDataClass dir) throws Exception
	{
		List<FileC> list = new ArrayList<FileC>();
		File file = dir.getFile();
		manager.setInfoText("Waiting for changes in folder: " + file.getAbsolutePath());
		List<FileC> oldlist = new ArrayList<FileC>();
		// Baseline snapshot taken once. Later scans are always compared with this first state, not
		// with the previous scan.
		addLeafDirectoryContenct(file, oldlist);
		while (true)
		{
			List<FileC> curlist = new ArrayList<FileC>();
			addLeafDirectoryContenct(file, curlist);
			for (int i = 0; i < curlist.size(); i++)
			{
				boolean changed = false;
				FileC curfc = curlist.get(i);
				FileC old = null;
				// indexOf relies on File.equals (path equality), so a folder from the baseline
				// matches the same folder in the current scan even though the sizes held differ.
				int idx = oldlist.indexOf(curfc);
				if (idx >= 0)
				{
					old = oldlist.get(idx);
					changed |= old.hasChanged(curfc);
				}
				else
				{
					// A folder missing from the baseline is new and counts as changed.
					changed = true;
				}
				// list.contains prevents a folder from being added twice across polling rounds.
				if (changed && !list.contains(curfc))
				{
					// isChanging adds 100 ms per candidate and skips folders still in progress;
					// they are checked again in the next round.
					if (!curfc.isChanging())
					{
						list.add(curfc);
					}
				}
			}
			if (!list.isEmpty())
			{
				FileDataClass[] ret = new FileDataClass[list.size()];
				for (int i = 0; i < list.size(); i++)
				{
					ret[i] = new FileDataClass(list.get(i));
				}
				return ret;
			}
			// Half a second between full rescans of the tree.
			Thread.sleep(500);
		}
	}
	
	public static FileDataClass[] getChangedDirectories(ProgressManager manager, String dir) throws Exception
	{
		return getChangedDirectories(manager, new FileDataClass(dir));
	}

	/**
	 * Get a color object from standard RGB or HTML
	 * 
	 * @param r
	 *            Red value
	 * @param g
	 *            Green value
	 * @param b
	 *            Blue value
	 * @return An instance of Color
	 * @throws Exception
	 */
	public static Color getColor(Double r, Double g, Double b) throws Exception
	{
		return getColor(r, g, b, null);
	}
	
	/**
	 * Get a color object from standard RGB or HTML
	 * 
	 * @param r
	 *            Red value
	 * @param g
	 *            Green value
	 * @param b
	 *            Blue value
	 * @param a
	 *            Trasparency value
	 * @return An instance of Color
	 * @throws Exception
	 */
	public static Color getColor(Double r, Double g, Double b, Double a) throws Exception
	{
		if (a != null)
		{
			// Components are truncated to int and must lie in 0..255, or java.awt.Color throws.
			return new Color(r.intValue(), g.intValue(), b.intValue(), a.intValue());
		}
		return new Color(r.intValue(), g.intValue(), b.intValue());
	}
	
	/**
	 * Get a color object from a string
	 * @param value Either HTML or RGB
	 * @return The color
	 * @throws Exception
	 */
	public static Color getColor(String value) throws Exception
	{
		return PerfectSpread.getColorFromString(value);	
	}

	/**
	 * Get a constant or property from Evince
	 * 
	 * @param constname
	 *            Name of constant/property
	 * @return The constant value
	 * @throws Exception
	 */
	public static Object getConstant(String constname) throws Exception
	{
		return getConstant(constname, null);
	}
	
	/**
	 * Get a constant or property from Evince
	 * 
	 * @param constname
	 *            Name of constant/property
	 * @param format
	 *            Date format used for the "date" constant
	 * @return The constant value
	 */
	public static Object getConstant(String constname, String format)
	{
		Object data = null;
		if (constname.equalsIgnoreCase("filename"))
		{
			Project_GUI gui = Main_GUI.get().getCurrentProject();
			if (gui != null)
			{
				data = gui.getProjectName();
			}
			else
			{
				throw new RuntimeException("No project initiated for constant: " + constname);
			}
		}
		else if (constname.equalsIgnoreCase("version"))
		{
			data = InitClass.GetVersionString();
		}
		else if (constname.equalsIgnoreCase("date"))
		{
			// The default pattern applies only when no format is given.
			if (format == null)
			{
				format = "yyyy-MM-dd HH:mm:ss";
			}
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			data = sdf.format(new Date());
		}
		else if (constname.equalsIgnoreCase("logo"))
		{
			data = new ImageResource(new ImageIcon(Main_GUI.class.getResource("gif/banner.gif")), "Logo");
		}
		else
		{
			// Warning icon constants are named "warning_" plus one of these sizes and are loaded
			// from the images folder next to this class.
			String[] warningtypes = {"icon", "icon16", "icon32", "large", "medium", "small"};
			for(String wv: warningtypes)
			{
				String warning = "warning_" + wv;
				if (constname.equalsIgnoreCase(warning))
				{
					data = new ImageResource(new ImageIcon(EvinceScriptCommands.class.getResource("images/" + warning + ".png")), "Warning");
					break;
				}
			}
			if (data == null)
			{
				throw new RuntimeException("No such constant: " + constname);
			}
		}
		return data;
	}

	/**
	 * Get a 'Setting' object from setting name or an empty string if the object
	 * was null
	 * 
	 * @param settingname
	 *            Name of setting
	 * @return Returns the value of the object
	 */
	public static String getSettings(String settingname)
	{
		String settings = IniManager.getUserSettings(settingname);
		return settings != null ? settings : "";
	}
	
	/**
	 * Hide Main GUI layout
	 */
	public static void hide()
	{
		Main_GUI main = Main_GUI.get();
		main.setVisible(false);
	}

	/**
	 * List which layout areas of the projects that should be hidden
	 * 
	 * @param objectlist
	 *            Hide and rezise the window to not show the specified area. May
	 *            contain one or several of the layout names
	 * @throws Exception
	 */
	public static void hide(Object[] objectlist) throws Exception
	{
		Project_GUI project_gui = Main_GUI.get().getCurrentProject();
		if (project_gui != null)
		{
			byte areastoShow = project_gui.getAreasToShow();
			for (Object name : objectlist)
			{
				boolean checkOK = false;
				String strlayout = name.toString().toLowerCase();
				for (int i = 0; i < ProjectLayout.LAYOUT.length; i++)
				{
					if (ProjectLayout.LAYOUT[i].equals(strlayout))
					{
						// Layout name i corresponds to bit 2^i in the byte mask of visible areas.
						int val = (int) Math.pow(2, i);
						// The bit is subtracted only when it is set, so naming an area that is
						// already hidden leaves the mask unchanged.
						if ( (areastoShow & val) > 0)
						{
							areastoShow -= val;
						}
						checkOK = true;
						break;
					}
				}
				if (!checkOK)
				{
					throw new Exception("Illegal plot layout: " + strlayout);
				}
			}
			// The 0x11 bits, i.e. layout indices 0 and 4, are always forced on in the stored mask,
			// so those areas can never be hidden this way. The mask passed to
			// updateUnhideablePanels is the one without that forcing.
			project_gui.setAreasToShow((byte)(areastoShow | 0x11));
            project_gui.updateUnhideablePanels(areastoShow);
		}
	}
	
	/**
	 * List all data objects
	 * @param root Data to be checked
	 * @return An list that contains all data objects.
	 */
	public static Object[] list(DataTreeInterface root)
	{
		return list(root, null);
	}
	
	/**
	 * List all data objects
	 * @param root Data to be checked
	 * @param optionProperties Optional properties for listing
	 * @return An list that contains all data objects.
	 */
	public static Object[] list(DataTreeInterface root, Properties optionProperties)
	{
		ArrayList<DataTreeInterface> list = new ArrayList<DataTreeInterface>();
		listlocal(root, list);
		return list.toArray();
	}
	
	/**
	 * List values in a list
	 * @param values
	 * @return
	 * @throws Exception
	 */
	public static Object[] list(Object[] values) throws Exception
	{
		return list(values, null);
	}
	
	public static Object[] list(Object[] values, Properties properties) throws Exception
	{
		// A single Category gives the values of its inner column.
		if (values.length == 1 && values[0] instanceof Category)
		{
			Category cat = (Category)values[0];
			return cat.getInnerColumn().getObject().toArray();
		}
		else if (properties != null && ScriptHelper.hasKey(properties, "connectedmodels"))
		{
			// With "connectedmodels", the models are filtered by whether they replace another
			// model: true keeps the models that have a replace model, false keeps those that do
			// not.
			boolean replace = ScriptHelper.getPropertyBool(properties, "connectedmodels");
			List<AbstractModel> modelslist = new ArrayList<AbstractModel>();
			for(Object o: values)
			{
				AbstractModel model = (AbstractModel)o;
				if ((model.getReplaceModel() != null) == replace)
				{
					modelslist.add(model);
				}
			}
			return modelslist.toArray();
		}
		return values;
	}
	
	/**
	 * List all data in a specified mode. Modes are; plot, table, model, connectedmodels and dataset
	 * 
	 * @param type
	 *            Mode to list; plot, table, model, connectedmodels and dataset
	 * @return An list that contains all data objects in the specified mode.
	 * @throws Exception
	 */
	public static Object[] list(String type) throws Exception
	{
		return list(type, null);
	}
			
	/**
	 * List all data in a specified mode. Modes are; plot, table, model, connectedmodels and dataset
	 * 
	 * @param type
	 *            Mode to list; plot, table, model, connectedmodels and dataset
	 * @return An list that contains all data objects in the specified mode.
	 * @throws Exception
	 */
	public static Object[] list(String type, Properties props) throws Exception
	{
		// A type string with ',' or ';' is treated as a literal list rather than a list mode. Note
		// that strlist splits on ',' only.
		if (type.contains(",") || type.contains(";"))
		{
			return strlist(type);
		}
		Project_GUI main = Main_GUI.get().getCurrentProject();
		Object[] result = null;
		if (type.equalsIgnoreCase("plot"))
		{
			result = main.getPlot_GUI().createWindowList(props);
		}
		else if (type.equalsIgnoreCase("table"))
		{
			result = main.getData_GUI().createWindowList(props);
		}
		else if (type.equalsIgnoreCase("model"))
		{
			result = main.getModel_GUI().createWindowList(props);
		}
		else if (type.equalsIgnoreCase("connectedmodels"))
		{
			List<AbstractModel> modellist = new ArrayList<AbstractModel>();
			ModelManager.collectModels(main.getRootNode(), modellist);
			result = new Object[modellist.size()];
			for(int i = 0; i < modellist.size(); i++)
			{
				result[i] = modellist.get(i);
			}
		}
		else if (type.equalsIgnoreCase("dataset"))
		{
			Case mcase = main.getPrimaryCase();
			if (mcase == null)
			{
				throw new Exception("Project contains no data, cannot create DataSet list");
			}
			result = mcase.listDataSet();
		}
		else
		{
			throw new Exception("No such list type: " + type);
		}
		return result;
	}
	
	public static String list2str(Object[] list) throws Exception
	{
		return list2str(list, null);
	}	
	
	public static String list2str(Object[] list, Properties props) throws Exception
	{
		String prefix = null;
		String delimiter = ";";
		if (props != null)
		{
			if (ScriptHelper.hasKey(props, "prefix"))
			{
				prefix = ScriptHelper.getProperty(props, "prefix");
			}
			if (ScriptHelper.hasKey(props, "delimiter"))
			{
				delimiter = ScriptHelper.getProperty(props, "delimiter");
			}
			
		}
		StringBuilder strb = new StringBuilder();
		for(int i = 0; i < list.length; i++)
		{
			if (i > 0)
			{
				strb.append(delimiter);
			}
			if (prefix != null)
			{
				strb.append(prefix);
			}
			strb.append(list[i]);
		}
		return strb.toString();
	}
	
	/**
	 * List all columns in a matrix. The column are returned as string objects
	 * of the column name
	 * 
	 * @param matrix
	 *            Matrix object to list
	 * @return An list that contains all columns in a specified matrix.
	 */
	public static StringDataClass[] listColumns(AbstractDataMatrix matrix)
	{
		int colcount = matrix.getK();
		StringDataClass[] cols = new StringDataClass[colcount];
		for (int i = 0; i < colcount; i++)
		{
			String colname = matrix.getColumnDescription(i, 0);
			// For prediction columns the "Ypred." prefix and the text after the last '.' are
			// removed. Example: "Ypred.Fat.3" becomes "Fat". The column name must then contain a
			// '.' after the prefix.
			if (colname.startsWith("Ypred."))
			{
				colname = colname.substring(6, colname.lastIndexOf("."));
			}
			cols[i] = new StringDataClass(colname);
		}
		return cols;
	}
	
	public static StringDataClass[] listColumns(AbstractModel model)
	{
		// First pass counts model children so the array can be sized exactly; the second pass
		// fills it in the same order.
		int sum = 0;
		for(int i = 0; i < model.getTreeNodeCount(); i++)
		{
			if (model.getTreeNodeAt(i) instanceof AbstractModel)
			{
				sum++;	
			}
		}
		StringDataClass[] cols = new StringDataClass[sum];
		sum = 0;
		for(int i = 0; i < model.getTreeNodeCount(); i++)
		{
			if (model.getTreeNodeAt(i) instanceof AbstractModel)
			{
				cols[sum] = new StringDataClass(model.getTreeNodeAt(i).toString());
				sum++;
			}
		}
		return cols;
	}
	
	/**
	 * Create lists combining other lists
	 * @param manager The progress manager
	 * @param values Type of combine to be used (merge, intersect or intersect_sorted) and the lists to be combined
	 * @return The combined list
	 * @throws Exception
	 */
	public static Object listCombine(ProgressManager manager, Object[] values) throws Exception
	{
		// Combines several lists by the mode given as a String argument: "merge" keeps every
		// distinct element, "intersect" keeps elements found in all lists, and "intersect_sorted"
		// does the same with binary search on Double arrays. The result is distinct and sorted.
		manager.setInfoText("Combining lists");
		
		String type = "";
		Object[] arrayT = null; 
		List<Object[]> objlist = new ArrayList<Object[]>();
		for(Object o: values)
		{
			if (o instanceof String)
			{
				// If several strings are passed, the last one wins as the mode.
				type = (String)o;
			}
			else if (o instanceof Object[])
			{
				// Only the last array passed decides the element type of the result array below.
				arrayT = (Object[])o;
				objlist.add(arrayT);
			}
			else
			{
				throw new Exception("Illigal parameter: " + o);
			}
		}
		// The map acts as a set: equal elements collapse to one entry, which removes duplicates
		// both within and across lists.
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		if (type.equalsIgnoreCase("merge"))
		{
			for(Object[] list: objlist)
			{
				for(Object o: list)
				{
					map.put(o, o);
				}
			}
		}
		else if (type.equalsIgnoreCase("intersect"))
		{
			manager.setMaximumAndReset(objlist.size());
			// Every list is scanned as a source, not only the first. An element enters the result
			// when every other list contains it. Example: [1,2,3] and [2,3,4] give [2,3].
			for(int num1 = 0; num1 < objlist.size(); num1++)
			{
				Object[] list1 = objlist.get(num1);
				for(Object o: list1)
				{
					boolean ok = true;
					// Comparing with the list itself is skipped, so with a single list every
					// element passes.
					for(int num2 = 0; num2 < objlist.size(); num2++)
					{
						if (num1 != num2)
						{
							boolean hasobj = false;
							Object[] list2 = objlist.get(num2);
							for(Object o2: list2)
							{
								if (o.equals(o2))
								{
									hasobj = true;
									break;
								}
							}
							if (!hasobj)
							{
								ok = false;
								break;
							}
						}
					}
					if (ok)
					{
						map.put(o, o);
					}
				}
				manager.incStep();
			}
		}
		else if (type.equalsIgnoreCase("intersect_sorted"))
		{
			manager.setMaximumAndReset(objlist.size());
			for(int num1 = 0; num1 < objlist.size(); num1++)
			{
				// This mode casts each list to Double[] and uses Arrays.binarySearch, so every
				// list must be a Double[] sorted in ascending order, otherwise lookups give wrong
				// answers or the cast fails.
				Double[] list1 = (Double[])objlist.get(num1);
				for(Double o: list1)
				{
					boolean ok = true;
					for(int num2 = 0; num2 < objlist.size(); num2++)
					{
						if (num1 != num2 && Arrays.binarySearch((Double[])objlist.get(num2), o) < 0)
						{
							ok = false;
							break;
						}
					}
					if (ok)
					{
						map.put(o, o);
					}
				}
				manager.incStep();
			}
		}
		else
		{
			throw new Exception("No such type: " + type);
		}

		Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
		int i = 0;
		Object[] list;
		// The result array takes the type of the last input list so callers get a Double[] or
		// String[] back when the inputs were typed that way.
		if (arrayT instanceof Double[])
		{
			list = new Double[map.size()];
		}
		else if (arrayT instanceof String[])
		{
			list = new String[map.size()];
		}
		else
		{
			list = new Object[map.size()];
		}
		while (it.hasNext())
		{
			Map.Entry<Object, Object> entry = it.next();
			Object o = entry.getValue();
			list[i++] = o;
		}
	    // Sorting imposes a stable order on the HashMap output and needs mutually comparable
	    // elements. A mixed-type list would throw here.
	    Arrays.sort(list);
	    
	    return list;
	}
	
	/**
	 * Returns the 1-based position of the first match, or 0 when not found. String options match
	 * case-insensitively against each element's toString.
	 */
	public static Double listContains(Object[] params)
	{
		Object[] strlist = (Object[])params[0];
		Object option = params[1];
		for(int i = 0; i < strlist.length; i++)
		{
			if (option instanceof String)
			{
				if (((String)option).equalsIgnoreCase(strlist[i].toString()))
				{
					return i + 1.0;
				}
			}
			else if (strlist[i].equals(option))
			{
				return i + 1.0;
			}
		}
		return 0.0;
	}
	
	/**
	 * List the files named in a list file. Each name is resolved relative to the list file's folder
	 * @param parentfile The list file
	 * @return The list of files
	 * @throws Exception
	 */
	public static FileDataClass[] listfiles(FileDataClass parentfile) throws Exception
	{
		// Reads the whole list file, treats line breaks and ';' as separators and resolves each
		// name against the list file's folder. A name that is a folder is replaced by
		// <name>/<name>.brz, or by <name>.xml when no .brz exists.
		File file = parentfile.getFile();
		if (file.exists())
		{
			FileInputStream im = new FileInputStream(file);
			// available() is used as the file size. A single read call fills the buffer for a
			// regular local file.
			byte[] buff = new byte[im.available()];
			im.read(buff);
			im.close();
			String result = new String(buff);
			// Removing '\r' before mapping '\n' to ';' makes CRLF and LF files split the same way.
			// StringTokenizer drops empty tokens, so blank lines do not produce entries.
			result = result.replace("\r", "");
			result = result.replace('\n', ';');
			StringTokenizer stok = new StringTokenizer(result, ";");
			FileDataClass[] list = new FileDataClass[stok.countTokens()];
			for (int i = 0; i < list.length; i++)
			{
				String filename = stok.nextToken();
				File parentlistring = new File(file.getParentFile(), filename);
				if (parentlistring.isDirectory())
				{
					File dir = parentlistring;
					parentlistring = new File(dir, filename + ".brz");
					if (!parentlistring.exists())
					{
						parentlistring = new File(dir, filename + ".xml");
					}
				}
				// Names that do not resolve to an existing file are left out.
				if (parentlistring.exists())
				{
					list[i] = new FileDataClass(parentlistring);
				}
			}
			list = Arrays.stream(list).filter(f -> f != null).toArray(FileDataClass[]::new);
			// Ordered by file size, smallest first.
			Arrays.sort(list, (a,b)-> Double.compare(a.getSize(), b.getSize()));
			return list;
		}
		// A missing list file gives null, not an empty array.
		return null;
	}
	
	/**
	 * List the files named in a list file. Each name is resolved relative to the list file's folder
	 * @param parentfile The list file
	 * @return The list of files
	 * @throws Exception
	 */
	public static FileDataClass[] listfiles(String parentfile) throws Exception
	{
		return listfiles(new FileDataClass(parentfile));
	}
	
	/**
	 * List all files in a given directory. The files are returned as file
	 * objects, <br>
	 * 
	 * @param parentfile
	 *            Parent directory
	 * @param extensionlist
	 *            List of extensions to be used
	 * @return Multiple instances of FileDataClass
	 * @throws Exception
	 */
	public static FileDataClass[] listFiles(FileDataClass parentfile, String extensionlist) throws Exception
	{
		return listFiles(parentfile.getPath(), extensionlist, null);
	}
	
	public static FileDataClass[] listFiles(FileDataClass parentfile, String extensionlist, Properties props) throws Exception
	{
		return listFiles(parentfile.getPath(), extensionlist, props);
	}
	
	/**
	 * List all files in a given directory. The files are returned as file
	 * objects, <br>
	 * 
	 * @param parentfile
	 *            Parent directory
	 * @param extensionlist
	 *            List of extensions to be used
	 * @return Multiple instances of FileDataClass
	 * @throws Exception
	 */
	public static FileDataClass[] listFiles(String parentfile, String extensionlist) throws Exception
	{
		return listFiles(parentfile, extensionlist, null);
	}
	
	/**
	 * List all files in a path as files, either recursive or only in the given folder
	 * @param parentfile The path to be used
	 * @param extensionlist Extensions to be searches for
	 * @param props List of properties exist; recursive, includerootfolder, checkmapfile, indices and includereference
	 * @return List of found files
	 * @throws Exception
	 */
	public static FileDataClass[] listFiles(String parentfile, String extensionlist, Properties props) throws Exception
	{
		boolean recursive = false;
		// When includerootfolder is false, files directly in parentfile are skipped while matching
		// files in subfolders are still collected, because the recursive call always passes true.
		boolean includerootfolder = true;
		boolean checkmapfile = false;
		boolean includereference = true;
        double[] indices = null;
        
		if (props != null)
		{
			if (ScriptHelper.hasKey(props, "recursive"))
			{
				recursive = ScriptHelper.getPropertyBool(props, "recursive");
			}
			if (ScriptHelper.hasKey(props, "includerootfolder"))
			{
				includerootfolder = ScriptHelper.getPropertyBool(props, "includerootfolder");
			}
			if (ScriptHelper.hasKey(props, "checkmapfile"))
			{
				checkmapfile = ScriptHelper.getPropertyBool(props, "checkmapfile");
			}
            if (ScriptHelper.hasKey(props, "indices"))
            {
                indices = ScriptHelper.breakIntoNumberTokens(ScriptHelper.getProperty(props, "indices"), ",");
            }
            if (ScriptHelper.hasKey(props, "includereference"))
            {
                includereference = ScriptHelper.getPropertyBool(props, "includereference");
            }
            

		}
		ArrayList<FileDataClass> listvector = new ArrayList<FileDataClass>();
		listFiles(listvector, parentfile, extensionlist, recursive, includerootfolder, checkmapfile, includereference);
		if (indices != null)
        {
            // count is the position in the full list before any removal, so indices refer to the
            // original order. Example: indices "1,3" keeps the first and third files found.
            int count = 0;
            for(Iterator<FileDataClass> it = listvector.iterator(); it.hasNext();)
            {
                it.next();
                boolean found = false;
                for(double index: indices)
                {
                    // Indices are 1-based and truncated to int.
                    if ((int)(index - 1) == count)
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    it.remove();
                }
                count++;
            }
        }
		Object[] list = listvector.toArray();
		FileDataClass[] filereturn = new FileDataClass[list.length];
		System.arraycopy(list, 0, filereturn, 0, list.length);
		return filereturn;
	}
	
	/**
	 * Typed array branches return the same element as the generic path; a 0 or out-of-range
	 * position throws.
	 */
	public static Object listGet(Object[] list, Double value)
	{
		// Script list positions are 1-based.
		int idx = value.intValue() - 1;
		if (list instanceof StringDataClass[])
		{
			return ((StringDataClass[])list)[idx];
		}
		else if (list instanceof FileDataClass[])
		{
			return ((FileDataClass[])list)[idx];
		}
		else if (list instanceof Object[])
		{
			
		}
		return list[idx];
	}
	
	/**
	 * Recursive list of data objects
	 * @param node Parent node (or object)
	 * @param list List to be filled with data object
	 */
	public static void listlocal(DataTreeInterface node, ArrayList<DataTreeInterface> list)
	{
		// Only tree items visible in the tree are listed. Nodes are descended into and only leaves
		// are added, in depth-first order.
		for (int i = 0; i < node.getTreeNodeCount(); i++)
		{
			DataTreeInterface dti = node.getTreeNodeAt(i);
			if (dti.isVisibleInTree())
			{
				if (dti.isNode())
				{
					listlocal(dti, list);
				}
				else
				{
					list.add(dti);
				}
			}
		}
	}
	
	public static Double listSize(Object[] list)
	{
		return (double)list.length;
	}
	
	public static DataTreeInterface load(ProgressManager manager, String filename)
	{
		return load(manager, filename, null, null, null, null);
	}
	
	public static DataTreeInterface load(ProgressManager manager, String filename, Double[] columnPositionList, Double[] observationsPositionList)
	{
		return load(manager, filename, columnPositionList, observationsPositionList, null, null);
	}
	
	public static DataTreeInterface load(ProgressManager manager, String filename, Double[] columnPositionList, Double[] observationsPositionList, Properties optionProperties)
	{
		return load(manager, filename, columnPositionList, observationsPositionList, null, null, optionProperties);
	}
	
	public static DataTreeInterface load(ProgressManager manager, String filename, Double[] columnPositionList, Double[] observationsPositionList, String loaderName, String loaderSettings)
	{
		return load(manager, filename, columnPositionList, observationsPositionList, loaderName, loaderSettings, null);
	}
	
	public static DataTreeInterface load(ProgressManager manager, String filename, Double[] columnPositionList, Double[] observationsPositionList, String loaderName, String loaderSettings, Properties optionProperties)
	{
    	Project_GUI project_gui = Main_GUI.getOrCreateScriptProject();
        return load(project_gui, manager, filename, columnPositionList, observationsPositionList, loaderName, loaderSettings, optionProperties);
	}
	
	public static DataTreeInterface load(Project_GUI project_gui, ProgressManager manager, String filename, Double[] columnPositionList, Double[] observationsPositionList, String loaderName, String loaderSettings, Properties optionProperties)
	{
        return LoadHelper.load(project_gui, manager, filename, columnPositionList, observationsPositionList, loaderName, loaderSettings, optionProperties);
	}
	
	public static DataTreeInterface load(ProgressManager manager, String filename, Properties optionProperties)
	{
		return load(manager, filename, null, null, null, null, optionProperties);
	}
	
	/**
	 * Loads a dataset into the project that will be predicted.
	 * 
	 * @param filename
	 *            Filename specifying data
	 * @param loaderName
	 *            Loader for the specified file
	 * @param loaderSettings
	 *            Specific settings for the loader.
	 * @return The loaded data object
	 * @throws Exception 
	 */
	public static DataTreeInterface load(ProgressManager manager, String filename, String loaderName, String loaderSettings) throws Exception
	{
		return load(manager, filename, null, null, loaderName, loaderSettings);
	}
	
	public static DataTreeInterface load(ProgressManager manager, String filename, String loaderName, String loaderSettings, Properties optionProperties) throws Exception
	{
		return load(manager, filename, null, null, loaderName, loaderSettings, optionProperties);
	}
	
	public static DataTreeInterface loadImage(ProgressManager manager, String filename) throws Exception
	{
		return loadImage(manager, filename, null);
	}
	
	public static DataTreeInterface loadImage(ProgressManager manager, String filename, Properties optionProperties) throws Exception
	{
		File file;
		// Tries the name as a URL, then as a path, then relative to the stored work directory of
		// type 1.
		if (LoadHelper.isUrlFile(filename))
		{
			file = LoadHelper.downloadFile(manager, filename);
		}
		else
		{
			file = new File(filename);
		}
		if (!file.exists())
		{
			file = new File(IniManager.getWorkDir((byte) 1) + IniManager.getFileSeparator() + filename);
		}
		if (!file.exists())
		{
			throw new Exception("Image file not found: " + filename);
		}
		return ResourceManager.loadImage(file);
	}
	
	/**
	 * Loads a calibration model from an exported result file.
	 * @param manager The progress manager
	 * @param file The model file
	 * @return model
	 * @throws Exception
	 */
	public static DataTreeInterface loadModel(ProgressManager manager, FileDataClass file) throws Exception
	{
		return loadModel(manager, file.getAbsolutePath(), file.getMapID(),  null);
	}
	
	public static DataTreeInterface loadModel(ProgressManager manager, String filename)
	{
		return loadModel(manager, filename, -1, null);
	}
	
	public static DataTreeInterface loadModel(ProgressManager manager, String filename, Properties optionProperties)
	{
		return loadModel(manager, filename, -1, optionProperties);
	}
	
	public static DataTreeInterface loadModel(ProgressManager manager, String filename, String mapid)
	{
		return loadModel(manager, filename, Integer.parseInt(mapid), null);
	}
	
	public static AbstractModel[] loadModels(ProgressManager manager, String filename)
	{
		List<AbstractModel> modellist = loadModelList(manager, filename);
		// The array type AbstractModel[] lets callers cast the result without copying.
		AbstractModel[] ret = modellist.toArray(new AbstractModel[modellist.size()]);
		return ret;
	}
	
	public static List<AbstractModel> loadModelList(ProgressManager manager, String filename)
	{
		List<AbstractModel> list = new ArrayList<AbstractModel>();
		File rf = new File(filename);
		if (LoadHelper.isProjectFile(rf))
		{
			ModelManager.collectModels(manager, rf, list);
		}
		else
		{
			throw new RuntimeException("Not an Evince project file: " + filename);
		}
		return list;
	}
	
	public static DataSet loadMulti(ProgressManager manager, Object[] params, Properties properties)
	{
		return LoadHelper.loadMulti(manager, params, properties);
	}
	
	public static void main(String[] argc)
	{
		// Example call: 2 positions filled from 20 values, keeping only arrays that use every
		// value. With 20 values and length 2 none qualify, so this prints 0.
		Double[][] combs = combinations(20d,2d);
		System.out.println(combs.length);
	}

	/**
	 * Computes a Mathematical operations. Possible modes are; abs, min, max, sqrt, pow, exp, mod, pi, div, floor, ceil and int.
	 * @param mode Mathematical mode
	 * @return Computed value.
	 * @throws Exception
	 */
	public static Double math(String mode) throws Exception
	{
		return math(mode, (Double[])null);
	}
	
	/**
	 * Computes a Mathematical operations. Possible modes are; abs, min, max, sqrt, pow, exp, mod, pi, div, floor, ceil and int.
	 * @param mode Mathematical mode
	 * @param value Value to be used in calculation
	 * @return Computed value.
	 * @throws Exception
	 */
	public static Double math(String mode, Double value) throws Exception
	{
		return math(mode, new Double[] {value});
	}
	
	/**
	 * Computes a Mathematical operations. Possible modes are; abs, min, max, sqrt, pow, exp, mod, pi, div, floor, ceil and int.
	 * @param mode Mathematical mode
	 * @param valuelist Values to be used in calculation
	 * @return Computed value.
	 * @throws Exception
	 */
	public static Double math(String mode, Double[] valuelist) throws Exception
	{
		Double result;
		if (mode.equalsIgnoreCase("abs"))
		{
			result = Math.abs(valuelist[0].doubleValue());
		}
		else if (mode.equalsIgnoreCase("min"))
		{
			result = Math.min(valuelist[0].doubleValue(), valuelist[1].doubleValue());
		}
		else if (mode.equalsIgnoreCase("max"))
		{
			result = Math.max(valuelist[0].doubleValue(), valuelist[1].doubleValue());
		}
		else if (mode.equalsIgnoreCase("sqrt"))
		{
			result = Math.sqrt(valuelist[0].doubleValue());
		}
		else if (mode.equalsIgnoreCase("exp"))
		{
			result = Math.exp(valuelist[0].doubleValue());
		}
		else if (mode.equalsIgnoreCase("pow"))
		{
			result = Math.pow(valuelist[0].doubleValue(), valuelist[1].doubleValue());
		}
		else if (mode.equalsIgnoreCase("pi"))
		{
			result = Math.PI;
		}
		else if (mode.equalsIgnoreCase("mod"))
		{
			// Java % on doubles keeps the sign of the dividend: -7 mod 3 gives -1.
			result = valuelist[0] % valuelist[1];
		}
		else if (mode.equalsIgnoreCase("div"))
		{
			// Division truncated toward zero by the int cast: 7/2 gives 3 and -7/2 gives -3.
			result = (double)(int)(valuelist[0] / valuelist[1]);
		}
		else if (mode.equalsIgnoreCase("floor"))
		{
			result = Math.floor(valuelist[0].doubleValue());
		}
		else if (mode.equalsIgnoreCase("ceil"))
		{
			result = Math.ceil(valuelist[0].doubleValue());
		}
		else if (mode.equalsIgnoreCase("int"))
		{
			// Truncates toward zero, unlike floor: -2.5 gives -2.
			result = (double)(valuelist[0].intValue());
		}
		else
		{
			throw new Exception("No such operation: " + mode);
		}
		return result;	
	}
	
	/**
	 * Computes a Mathematical operations. Possible modes are; abs, min, max, sqrt, pow, exp, mod, pi, div, floor, ceil and int.
	 * @param mode Mathematical mode
	 * @param value1 First value to be used in calculation
	 * @param value2 Second value to be used in calculation
	 * @return Computed value.
	 * @throws Exception
	 */
	public static Double math(String mode, Double value1, Double value2) throws Exception
	{
		return math(mode, new Double[] {value1, value2});
	}
	
	/**
	 * Modulus
	 * @param value1 First value
	 * @param value2 Second value
	 * @return The modulus
	 */
	public static Double mod(Double value1, Double value2)
	{
		return value1 % value2;
	}
	
	/**
	 * Negation of a logical parameter
	 * @param value
	 * @return ~value
	 * @throws Exception
	 */
	public static Double not(Double value) throws Exception
	{	
		// Nonzero gives 0, zero gives 1.
		return value != 0.0d? 0.0 : 1.0;
	}
	
	/**
	 * Returns the number value of a specified value.
	 * @param value Value to be parsed
	 * @return The number value of the given parameter
	 */
	public static Double number(Object value)
	{
		return number(value, null);
	}
	
	/**
	 * Returns the number value of a specified value.
	 * @param value Value to be parsed
	 * @param optionProperties Option properties
	 * @return The number value of the given parameter
	 */
	public static Double number(Object value, Properties optionProperties)
	{
		double back = NiceDataFormat.toNumber(value.toString());
		if (optionProperties != null)
		{
			if (ScriptHelper.hasKey(optionProperties, "round"))
			{
				// "round" and "int" act on key presence only. If both are given, rounding happens
				// first.
				back = Math.round(back);
			}
			if (ScriptHelper.hasKey(optionProperties, "int"))
			{
				back = (int)back;
			}
		}
		return back;
	}
	
	/**
	 * Creates a list of number parameters
	 * @param max Maximum index to be used
	 * @return The list of number parameters
	 */
	public static Double[] numlist(Double max)
	{
		// numlist(max) starts from 0.
		return numlist(0.0, max);
	}
	
	/**
	 * Creates a list of number parameters
	 * @param list The list to have numbers
	 * @return The list of number parameters
	 */
	public static Double[] numlist(Double[] list)
	{
		return list;
	}
	
	/**
	 * Creates a list of number parameters
	 * @param min Minimum index to be used
	 * @param max Maximum index to be used
	 * @return The list of number parameters
	 */
	public static Double[] numlist(Double min, Double max)
	{
		// Called with max and len max - min + 1, so the step is 1. Example: numlist(1, 3) gives
		// the values 1, 2, 3.
		return numlist(min, max, max - min + 1);
	}
	
	/**
	 * Creates a list of number parameters
	 * @param min Minimum index to be used
	 * @param max Maximum index to be used
	 * @param len Length of returned length
	 * @return The list of number parameters
	 */
	public static Double[] numlist(Double min, Double max, Double len)
	{
		// Builds len values that start at min and rise in even steps of (max - min + 1) / len.
		// Example: numlist(0, 5, 5) gives step 6/5 = 1.2 and the values 0, 1.2, 2.4, 3.6, 4.8.
		Double dlen = len;
		Double dmax = max;
		Double dmin = min;
		// The array length is the truncated len, so a fractional len leaves the extra loop turns
		// unstored by the bound check below.
		Double[] list = new Double[dlen.intValue()];
		if (len > 0)
		{
			double add = (dmax - dmin + 1) / dlen;
			Double value = dmin;
			for(int i = 0; i < len; i++)
			{
				if (i < list.length)
				{
					list[i] = value;
				}
				value += add;
			}
		}
		return list;
	}
	
	/**
	 * Logical "Or" condition between two parameters
	 * @param value1
	 * @param value2
	 * @return Or (logical)
	 * @throws Exception
	 */
	public static Double or(Double value1, Double value2) throws Exception
	{
		// True unless both values are exactly 0.
		return value1 == 0.0 && value2 == 0.0? 0.0 : 1.0;
	}
	
	/**
	 * Start performance timer
	 * 
	 * @param timertype
	 *            Either "Start" or "Stop"
	 * @return time from last
	 * @throws Exception
	 */
	public static Double performance(String timertype) throws Exception
	{
		if (timertype.equalsIgnoreCase("start"))
		{
			// The start time is kept in a static field, so all scripts in this JVM share one
			// timer.
			time = System.currentTimeMillis();
			return (double) time;
		}
		else if (timertype.equalsIgnoreCase("stop") || timertype.equalsIgnoreCase("end"))
		{
			// Milliseconds since the last "start". Calling stop without a start measures from the
			// epoch.
			return (double) (System.currentTimeMillis() - time);
		}
		throw new Exception("No such type: " + timertype);
	}
	
	/**
	 * Writes data to console
	 * 
	 * @param value The value to be printed
	 * @throws Exception
	 */
	public static void print(Object value) throws Exception
	{
		print(value, null);
	}
	
	/**
	 * Writes data to console
	 * 
	 * @param value The value to be printed
	 * @param optionProperties Optional parameters
	 * @throws Exception
	 */
	public static void print(Object value, Properties optionProperties) throws Exception
	{
		boolean newlines = true;
		if (optionProperties != null && ScriptHelper.hasKey(optionProperties, "newline"))
		{
			newlines = ScriptHelper.getPropertyBool(optionProperties, "newline");
		}
		if (value instanceof Double[])
		{
			Double[] dlist = (Double[]) value;
			for (int i = 0; i < dlist.length; i++)
			{
				if (newlines)
				{
					System.out.println(NiceDataFormat.toString( (dlist[i].doubleValue())));
				}
				else
				{
					if (i > 0)
					{
						System.out.print(", ");
					}
					System.out.print(NiceDataFormat.toString( (dlist[i].doubleValue())));
				}
			}
		}
		else if (value instanceof Double)
		{
			double val = ((Double) value).doubleValue();
			if (newlines)
			{
				System.out.println(NiceDataFormat.toString(val));
			}
			else
			{
				System.out.print(NiceDataFormat.toString(val));
			}
		}
		else if (value instanceof String[])
		{
			String[] slist = (String[]) value;
			for (int i = 0; i < slist.length; i++)
			{
				if (newlines)
				{
					System.out.println(slist[i]);
				}
				else
				{
					if (i > 0)
					{
						System.out.print(", ");
					}
					System.out.print(slist[i]);
				}
			}
		}
		else
		{
			if (newlines)
			{
				System.out.println(value);
			}
			else
			{
				System.out.print(value);
			}
		}
	}
	
	/**
	 * Get the current project, create a new project or select the project of a dataset.
	 * @param state "current", "new" or "select"
	 * @return Project_GUI
	 * @throws Exception
	 */
	public static Project_GUI project(String state) throws Exception
	{
		return project(state, null);
	}
	
	/**
	 * Get the current project, create a new project or select the project of a dataset.
	 * @param state "current", "new" or "select"
	 * @param ds Dataset whose project is selected
	 * @return Project_GUI
	 * @throws Exception
	 */
	public static Project_GUI project(String state, DataSet ds) throws Exception
	{
		if (state.equalsIgnoreCase("current"))
		{
			return Main_GUI.get().getCurrentProject();
		}
		else if (state.equalsIgnoreCase("new"))
		{
			return Project_GUI.createNewProject(false);
		}
		else if (state.equalsIgnoreCase("select"))
		{
			Project_GUI maing  = ds.getProject_GUI();
			Main_GUI.get().setCurrentProject(maing);
			return Main_GUI.get().getCurrentProject();
		}

		throw new Exception("No valid option: " + state);
	}
	
	/**
	 * Create a properties object from a string parameter
	 * 
	 * @param values
	 *            Parameters to convert. Format = Name0="Value0",Name1="Value1"
	 * @return
	 */
	public static Properties properties(Object[] values)
	{
		// Only a single argument is parsed; any other count gives null.
		if ( (values != null) && (values.length == 1))
		{
			return properties(values[0].toString());
		}
		return null;
	}
	
	/**
	 * Create a properties object from a string parameter
	 * 
	 * @param parameters
	 *            Parameters to convert. Format = Name0="Value0",Name1="Value1"
	 * @return
	 */
	public static Properties properties(String parameters)
	{
		// Parses Name0="Value0",Name1="Value1". All double quotes are removed and each pair is
		// split on the first '='. A comma or '=' inside a value is not supported: a comma starts a
		// new pair and text after a second '=' is dropped.
		Properties properties = new Properties();
		StringTokenizer tokenizer = new StringTokenizer(parameters, ",");
		while (tokenizer.hasMoreTokens())
		{
			String asplit = tokenizer.nextToken();
			asplit = asplit.replace("\"", "");
			StringTokenizer subtoken = new StringTokenizer(asplit, "=");
			String key = "";
			String value = "";
			if (subtoken.hasMoreTokens())
			{
				key = subtoken.nextToken();
			}
			if (subtoken.hasMoreElements())
			{
				value = subtoken.nextToken();
			}
			// A token without '=' is stored as a key with an empty value; keys and values are
			// trimmed.
			properties.put(key.trim(), value.trim());
		}
		return properties;
	}
	
	/**
	 * Publishes the report to specified location
	 * 
	 * @param manager
	 *            ProgressManager
	 * @param dirlocation
	 *            Location of the directory
	 * @param props
	 *            Used messages include
	 * @throws Exception
	 */
	public static void publishReport(ProgressManager manager, String dirlocation, Properties props) throws Exception
	{
		ReportHelper.publish(manager, dirlocation, props);
	}
	
	/**
	 * Gets a random value between the given min and max
	 * @param min Minimum value
	 * @param max Maximum value
	 * @return A random value.
	 * @throws Exception
	 */
	public static Double random(Double min, Double max) throws Exception
	{
		return random(min, max, null);
	}
	
	/**
	 * Gets a random value between the given min and max
	 * @param min Minimum value
	 * @param max Maximum value
	 * @param optionProperties Option properties (null allowed)
	 * @return A random value.
	 * @throws Exception
	 */
	public static Double random(Double min, Double max, Properties optionProperties) throws Exception
	{
		Double dmin = min;
		Double dmax = max;
		// A new Random is made on every call; without a "seed" key the seed is the current time,
		// so calls within the same millisecond return the same value.
		long seed = System.currentTimeMillis();
		if (optionProperties != null && ScriptHelper.hasKey(optionProperties, "seed"))
		{
			seed = ScriptHelper.getPropertyInt(optionProperties, "seed");
		}
		
		// Uniform in [min, max).
		return (new Random(seed)).nextDouble() * (dmax - dmin) + dmin;
	}
	
	/**
	 * Gets a randomlist value between the given min and max
	 * @param min Minimum value
	 * @param max Maximum value
	 * @param number Number of values to retrieve
	 * @return A random value.
	 * @throws Exception
	 */
	public static Double[] randomlist(Double min, Double max, Double number) throws Exception
	{
		// Draws distinct whole numbers from min up to max - 1 without repeats. If fewer candidates
		// exist than requested, the rest of the array stays null. Example: min 0, max 3, number 5
		// gives three distinct values from {0,1,2} and two nulls.
		Double[] back = new Double[number.intValue()];
		List<Double> typelist = new LinkedList<Double>();
		Random rand = new Random(System.currentTimeMillis());
		for(int i = min.intValue(); i < max.intValue(); i++)
		{
			typelist.add((double)i);
		}
		for(int back2 = 0; back2 < number.intValue(); back2++)
		{
			if (typelist.isEmpty())
			{
				break;
			}
			back[back2] = typelist.remove(rand.nextInt(typelist.size()));
		}
		return back;
	}

	/**
	 * Ranks the given value by using a linear method between the minimum [out] and maximum [out] by using the scale between min [in] and max [in]
	 * @param value Between min [in] and max [in]
	 * @param in0 minimum 0 scale
	 * @param in1 maximum 1 scale
	 * @param out0 Out 0 scale
	 * @param out1 Out 1 scale
	 * @return The ranked value
	 * @throws Exception
	 */
	public static Double rank(Double value, Double in0, Double in1, Double out0, Double out1) throws Exception
	{
		return rank(value, in0, in1, out0, out1, null);
	}
	
	/**
	 * Ranks the given value by using a linear method between the minimum [out] and maximum [out] by using the scale between min [in] and max [in]
	 * @param value Between min [in] and max [in]
	 * @param in0 minimum 0 scale
	 * @param in1 maximum 1 scale
	 * @param out0 Out 0 scale
	 * @param out1 Out 1 scale
	 * @param optionProperties Optional properties.
	 * @return The ranked value
	 * @throws Exception
	 */
	public static Double rank(Double value, Double in0, Double in1, Double out0, Double out1, Properties optionProperties) throws Exception
	{
		double val = value;
		double x0 = in0;
		double x1 = in1;
		double x2 = out0;
		
		// Linear map: in0 maps to out0 and in1 maps to out1. Example: value 5, in 0..10, out
		// 0..100 gives 50. in0 equal to in1 divides by zero.
		double result = ( (val - x0) / (x1 - x0)) * (out1 - x2) + x2;
        if (optionProperties != null && ScriptHelper.hasKey(optionProperties, "precision") && ScriptHelper.getProperty(optionProperties, "precision").equalsIgnoreCase("int"))
        {
            result = Math.round(result);
        }
		return result;
	}
	
	/**
	 * Read a ';' separated list from a file.
	 * 
	 * @return The list of read strings
	 * @throws Exception
	 */
	public static Object[] readList(FileDataClass file) throws Exception
	{
		BufferedReader br = new BufferedReader(new FileReader(file.getFile()));

		// Read
		List<String> list = new ArrayList<String>();
		String line;
		Object[] type = null;
		while ( (line = br.readLine()) != null)
		{
			// Each line is split on ';', so values from all lines form one flat list. Empty parts
			// between separators are kept, trailing empty parts are dropped by String.split.
			Collections.addAll(list, line.split(";"));
		}

		br.close();

		// Store
		String[] slist = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
		{
			slist[i] = list.get(i);
		}
		
		return slist;
	}

	/**
	 * Read a ';' separated list from a file.
	 * @return The list of read strings
	 * @throws Exception
	 */
	public static Object[] readList(String file) throws Exception
	{
		return readList(new FileDataClass(file));
	}
	
	/**
	 * Remove space from string
	 * @param value String to use
	 * @return String with removed spaces
	 */
	public static String removeSpace(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder strbuild = new StringBuilder(value);
		// Deletes from the end backwards so earlier indices stay valid. Only the space character
		// is removed, not tabs or other whitespace.
		for (int i = strbuild.length() - 1; i >= 0; i--)
		{
			if (strbuild.charAt(i) == ' ')
			{
				strbuild.deleteCharAt(i);
			}
		}
		return strbuild.toString();
	}
	
	/**
	 * Execute Java garbage collector
	 */
	public static void runGC()
	{
		System.gc();
	}
	
	/**
	 * Save as Evince project
	 * 
	 * @param manager
	 *            The progress manager
	 * @param filename
	 *            Name of file
	 */
	public static void save(ProgressManager manager, String filename)
	{
		save(manager, filename, null);
	}
	
	/**
	 * Save as Evince project
	 * 
	 * @param manager
	 *            The progress manager
	 * @param filename
	 *            Name of file
	 */
	public static void save(ProgressManager manager, String filename, Properties properties)
	{
		save(manager, Main_GUI.get().getCurrentProject(), filename, properties);
	}
	
	/**
	 * Save as Evince project
	 * 
	 * @param project_gui
	 *            Project_GUI object
	 * @param filename
	 *            Name of file
	 */
	public static void save(ProgressManager manager, Project_GUI project_gui, String filename, Properties properties)
	{
		
		if (manager != null)
		{
			manager.setInfoText("Saving project...");
		}
		File file = new File(filename);
		// mkdirs on the target path itself: the project file path is created as a directory, which
		// expects the project format to be a folder.
		file.mkdirs();
		project_gui.setProjectFile(file);
		project_gui.save(manager, false, false, false);
		if (properties != null && ScriptHelper.hasKey(properties, "writable"))
		{
			boolean writable = ScriptHelper.getPropertyBool(properties, "writable");
			// Write permission is changed only after saving, so the save itself is not blocked.
			project_gui.getProjectFile().setWritable(writable);
		}
	}
	
	/**
	 * Save model(s) connection to disc
	 * @param values
	 * @throws Exception
	 */
	public static void saveGraph(Object[] values) throws Exception
	{
		Object[] result = splitParam(values);
		GraphManager.saveGraph((File)result[0], (List<AbstractModel>)result[1], (Properties)result[2]);
	}
	
	/**
	 * Saves the script performance to specified directory in a file named with a timestamp.
	 * @param manager The manager
	 * @param dir Directory to use
	 */
	public static void savePerformance(ProgressManager manager, String dir)
	{
		StringBuilder perform = new StringBuilder("performance_");
		// Pattern "kk" is hour 1-24, so midnight shows as 24 in the file name.
		perform.append(new SimpleDateFormat("yyyyMMdd_kkmmss").format(new Date(System.currentTimeMillis())));
		perform.append(".csv");
		savePerformance(manager, dir, perform.toString());
	}
	
	/**
	 * Saves the script performance to the given file in the specified directory.
	 * @param manager The manager
	 * @param dir Directory to use
	 * @param filename Name of the file
	 */
	public static void savePerformance(ProgressManager manager, String dir, String filename)
	{
		Object[] params = manager.getArguments();
		// Performance data exists only when the manager was started by a ScriptParser; otherwise
		// nothing is written.
		if (params != null && params.length > 0 && params[0] instanceof ScriptParser)
		{
			ScriptParser parser = (ScriptParser)params[0];
			parser.getPerformance().export(new File(dir, filename));
		}
	}
	
	/**
	 * Create a screenshot image from Evince layout
	 * @param path
	 * @throws IOException
	 */
	public static void saveScreenshot(String path) throws IOException
	{
		Project_GUI gui = Main_GUI.get().getCurrentProject();
		BufferedImage image = gui.takeScreenShot(4000);
		File f = new File(path);
		File parent = f.getAbsoluteFile().getParentFile();
		// The image is written only if the parent folder exists or could be created; otherwise the
		// call quietly does nothing.
		if (parent == null || parent.exists() || parent.mkdirs())
		{
			ImageIO.write(image, "png", f);
		}
	}

	/**
	 * Make an list of numbers (px code) from an interaction array. I.e selection of an image
	 * @param sarray The interaction array
	 * @return The list of numbers
	 */
	public static Double[] selection2number(InteractionArray sarray)
	{
		// The array is sized to the set count, so it must equal the number of true entries.
		// Positions are 1-based.
		int setcount = sarray.getSetCount();
		int len = sarray.size();
		Double[] selarray = new Double[setcount];
		int index = 0;
		for(int i = 0; i < len; i++)
		{
			if (sarray.get(i))
			{
				selarray[index++] = i + 1.0;
			}
		}
		return selarray;
	}
	
	/**
	 * Set script mode
	 * 
	 * @param mode
	 *            Mode of script: either 'Normal' or 'Performance'
	 * @throws Exception
	 */
	public static void setMode(String mode) throws Exception
	{
		if (mode.equalsIgnoreCase("normal"))
		{
			Project_GUI.setMode((byte) 0);
		}
		else if (mode.equalsIgnoreCase("performance"))
		{
			Project_GUI.setMode((byte) 1);
		}
		else
		{
			throw new Exception("No such mode: " + mode);
		}
	}
	
	/**
	 * Set a 'Setting' object from setting name
	 * 
	 * @param settingname
	 *            Name of setting
	 * @param value
	 *            Value to be assigned
	 */
	public static void setSettings(String settingname, String value)
	{
		IniManager.setUserSettings(settingname, value);
	}
	
	/**
	 * Show Main GUI layout
	 */
	public static void show()
	{
		show(null, (Properties)null);
	}
	
	/**
	 * Show plot window in layout
	 * @param window Plot to be shown
	 */
	public static void show(AbstractPlot window)
	{
		show(window, null, null); 
	}
	
	/**
	 * Show plot window in layout
	 * @param window Plot to be shown
	 */
	public static void show(AbstractPlot window, Double value, Properties properties)
	{
		// index defaults to 0 when no value is given.
		int index = 0;
		if (value != null)
		{
			index = value.intValue();
		}
		boolean createnew = true;
		Project_GUI m = null;
		if (properties != null && ScriptHelper.hasKey(properties, "create"))
		{
			createnew = ScriptHelper.getPropertyBool(properties, "create");
		}
		// m starts as null, so the current project is always used.
		if (m == null)
		{
			m = Main_GUI.get().getCurrentProject();
		}
		m.getPlot_GUI().addWindow(window, false, index, createnew);
	}
	
	/**
	 * Show table window in layout
	 * @param table Table to be shown
	 */
	public static void show(AbstractTable table)
	{
		Project_GUI m = Main_GUI.get().getCurrentProject();
		m.getData_GUI().addWindow(table, false);
	}
	
	/**
	 * Show layout of specified by layoutobjects
	 * @param manager The progress manager
	 * @throws Exception
	 */
	public static void show(ProgressManager manager) throws Exception
	{
		show(manager, (Properties)null);
	}
	
	/**
	 * Show layout of specified by layoutobjects
	 * @param params Objects that will be shown in layout.
	 * @throws Exception
	 */
	public static void show(ProgressManager manager, Object[] params) throws Exception
	{
		Object[] splitparams = ScriptHelper.splitPropertiesFromParam(params);
		Object[] shownlayouts = (Object[]) splitparams[0];
		Properties props = (Properties) splitparams[1];
		Project_GUI project_gui = Main_GUI.get().getCurrentProject();

		// Default mask 29 (binary 11101) shows layout indices 0, 2, 3 and 4. When any layout names
		// are given, the start is 17 (binary 10001, indices 0 and 4) and the named areas are added
		// on top.
		byte showarea = 29;
		if (shownlayouts.length > 0)
		{
			showarea = 17;
		}
		for (Object name : shownlayouts)
		{
			boolean checkOK = false;
			String strlayout = name.toString().toLowerCase();
			for (int i = 0; i < ProjectLayout.LAYOUT.length; i++)
			{
				if (ProjectLayout.LAYOUT[i].equals(strlayout))
				{
					// Same bit rule as hide: layout name i maps to bit 2^i.
					int val = (int) Math.pow(2, i);
					showarea |= val;
					checkOK = true;
					break;
				}
			}
			if (!checkOK)
			{
				throw new Exception("Illegal layout: " + strlayout);
			}
		}
		project_gui.setAreasToShow(showarea);
		if (props != null)
		{
			project_gui.setWindowProperties(props);
		}
		// Properties are passed on so that the show options, such as waituntilclose or waitmsek,
		// apply after the areas are set.
		show(manager, props);
	}
	
	/**
	 * Displays the layout for the project/data.
	 */
	public static void show(ProgressManager progressManager, Properties properties)
	{
		// Makes the main window visible and maximized, then applies the optional behaviours in a
		// fixed order: close handling, blocking until closed, automatic tables and plots, and
		// finally a timed wait.
		Main_GUI main = Main_GUI.get();
		Project_GUI project_gui = main.getCurrentProject();
		if (project_gui != null)
		{
			project_gui.getPlot_GUI().setContentReady();
			main.setVisible(true);
			main.setExtendedState(JFrame.MAXIMIZED_BOTH);
			// Projects close on exit by default; "closewithoutask" turns that off, and only the
			// presence of the key is checked, not its value.
			main.setCloseProjectsOnExit(true);
			if (properties != null)
			{
				if (ScriptHelper.hasKey(properties, "closewithoutask"))
				{
					main.setCloseProjectsOnExit(false);
				}
				if (ScriptHelper.hasKey(properties, "closewithhide"))
				{
					main.setCloseWithHide(true);
				}
				// Marks the progress as finished and then blocks this thread, polling every 100 ms
				// until the main window is hidden. Anything after this block only runs once the
				// window has been closed or hidden.
				if (ScriptHelper.hasKey(properties, "waituntilclose"))
				{
					progressManager.Finish();
					// Closing the window must not end the process here, so the script can continue
					// after the wait.
					main.setTerminateOnExit(false); 
					while(main.isVisible())
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							ErrorHandler.logAndReportException(e);
						}
					}
				}
				// Opens a "viewdataset" table for each dataset of the primary case.
				if (ScriptHelper.hasKey(properties, "showdataset"))
				{
					Case cas = project_gui.getPrimaryCase();
					Object[] data = cas.listDataSet();
					for(Object o: data)
					{
						DataSet ds = (DataSet)o;
						createTable(progressManager, "viewdataset", ds);
					}
				}
				
				// Each of these plot keys reads the first model of the first dataset and plots its
				// "T" matrix. With no datasets nothing is plotted; a dataset with no model would
				// fail at index 0.
				if (ScriptHelper.hasKey(properties, "contour2d"))
				{
					Case cas = project_gui.getPrimaryCase();
					Object[] data = cas.listDataSet();
					Properties newProps = new Properties();
					newProps.put("fold", "true");
					if (data.length > 0)
					{
						DataSet ds = (DataSet)data[0];
						AbstractModel model = (AbstractModel)ds.list("model")[0];
						createPlot(progressManager, "contour2d", model.getMatrixByName("T"), newProps);
					}
				}
				if (ScriptHelper.hasKey(properties, "Scatter2DDensity"))
				{
					Case cas = project_gui.getPrimaryCase();
					Object[] data = cas.listDataSet();
					Properties newProps = new Properties();
					if (data.length > 0)
					{
						DataSet ds = (DataSet)data[0];
						AbstractModel model = (AbstractModel)ds.list("model")[0];
						createPlot(progressManager, "Scatter2DDensity", model.getMatrixByName("T"), newProps);
					}
				}
				if (ScriptHelper.hasKey(properties, "Scatter2D"))
				{
					Case cas = project_gui.getPrimaryCase();
					Object[] data = cas.listDataSet();
					Properties newProps = new Properties();
					if (data.length > 0)
					{
						DataSet ds = (DataSet)data[0];
						AbstractModel model = (AbstractModel)ds.list("model")[0];
						createPlot(progressManager, "Scatter2D", model.getMatrixByName("T"), newProps);
					}
				}
				
				// Finish is called before sleeping so the progress display does not stay active
				// during the wait.
				if (ScriptHelper.hasKey(properties, "waitmsek"))
				{
					try
					{
						int waitmsek = ScriptHelper.getPropertyInt(properties, "waitmsek");
						progressManager.Finish();
						Thread.sleep(waitmsek);
					}
					catch (InterruptedException e)
					{
						// An interrupt here aborts the script, unlike the wait-until-close loop
						// above, which keeps going.
						throw new RuntimeException(e);
					}
				}
			}
		}
		else
		{
			throw new RuntimeException("No project to show");
		}
	}
	
	/**
	 * Show a hint dialog to the User. If image resources is null the default image will be used.
	 * @param hinttext
	 * @param imageresource
	 */
	public static void showHint(String hinttext, ImageResource imageresource)
	{
		// Line breaks become <br> because the hint text is shown as HTML.
		String newtext = hinttext.replace("\n", "<br>");
		(new HintDialog(newtext, imageresource)).executeWizard();
	}	
	
	/**
	 * Show input dialog for retrieving text data or values
	 * 
	 * @param data
	 *            Data type of input, either "value", "file", "folder",
	 *            "outputfolder", "playdata", "option", "model", "project" or
	 *            "image"
	 * @param title
	 *            The title of the input dialog
	 * @return The input variable
	 * @throws Exception
	 */
	public static Object showInputDialog(ProgressManager manager, String data, String title) throws Exception
	{
		return showInputDialog(manager, data, title, (String) null);
	}
	
	/**
	 * Show input dialog for retrieving text data or values
	 * 
	 * @param data
	 *            Data type of input, either "value", "file", "folder",
	 *            "outputfolder", "playdata", "option", "model", "project" or
	 *            "image"
	 * @param message
	 *            The message to show in the input dialog
	 * @param initialvalue
	 *            The initial value
	 * @return The input variable
	 * @throws Exception
	 */
	public static Object showInputDialog(ProgressManager manager, String data, String message, Double initialvalue) throws Exception
	{
		return showInputDialog(manager, data, message, NiceDataFormat.toString(initialvalue.doubleValue()));
	}
	
	/**
	 * Show input dialog for retrieving text data or values
	 * 
	 * @param manager
	 * 			  ProgressManager
	 * @param data
	 *            Data type of input, either "value", "file", "folder",
	 *            "outputfolder", "playdata", "option", "model", "project" or
	 *            "image"
	 * @param message
	 *            The message to show in the input dialog
	 * @param initialvalue
	 *            The initial file
	 * @return The input variable
	 * @throws Exception
	 */
	public static Object showInputDialog(ProgressManager manager, String data, String message, FileDataClass initialvalue) throws Exception
	{
		return showInputDialog(manager, data, message, initialvalue != null ? initialvalue.getPath() : null);
	}
	
	/**
	 * Show input dialog for retrieving text data or values
	 * 
	 * @param data
	 *            Data type of input, either "value", "string", "file", "savefile", "folder",
	 *            "outputfolder", "playdata", "option", "optionindex", "question", "model", "project" or
	 *            "image"
	 * @param message
	 *            The message to show in the input dialog
	 * @param initialvalue
	 *            The initial value
	 * @return The input variable
	 * @throws Exception
	 */
	public static Object showInputDialog(ProgressManager manager, String data, String message, String initialvalue) throws Exception
	{
		Window frame = IniManager.getMainFrame();
		if (manager != null)
		{
			frame = manager.getWindow();
		}
		if (data.equalsIgnoreCase("file") || data.equalsIgnoreCase("savefile") || data.equalsIgnoreCase("model") || data.equalsIgnoreCase("project") || data.equalsIgnoreCase("image"))
		{
			jopensaveDialog jfc = null;
			if (data.equalsIgnoreCase("file") || data.equalsIgnoreCase("savefile"))
			{
				jfc = ImportHelper.createFileDialog(frame, message, null);
			}
			else if (data.equalsIgnoreCase("model"))
			{
				jfc = ImportHelper.createModelDialog(frame, message, "", false);
			}
			else if (data.equalsIgnoreCase("project"))
			{
				jfc = ImportHelper.createProjectDialog(frame, message, "", false);
			}
			else if (data.equalsIgnoreCase("image"))
			{
				jfc = new jopensaveDialog(message, frame);
				File imageDir = IniManager.getWorkDir((byte) 6);
				if (imageDir != null)
				{
					if (initialvalue != null)
					{
						jfc.setSelectedFile(new File(imageDir.getAbsolutePath(), initialvalue));
					}
					jfc.setCurrentDirectory(imageDir);
				}
				jfc.addExtension("png", "PNG");
				jfc.addExtension("jpg", "JPG");
			}
			// The initial value is applied after the dialog-specific setup. An existing folder
			// opens there, an existing file is preselected, and otherwise its parent folder opens.
			if (initialvalue != null)
			{
				try
				{
					File initial = new File(initialvalue);
					if (initial.isDirectory())
					{
						jfc.setCurrentDirectory(initial);
					}
					else if (initial.isFile())
					{
						jfc.setSelectedFile(initial);
					}
					else
					{
						jfc.setCurrentDirectory(initial.getParentFile());
					}
				}
				catch (Throwable e)
				{
					ErrorHandler.logAndReportException(e);
				}
			}
			// "savefile" opens a save dialog; every other file type opens an open dialog.
			boolean open = !data.equalsIgnoreCase("savefile");
			if (jfc != null && (open ? jfc.openshow(): jfc.saveshow()))
			{
				File f = jfc.getSelectedFile();
				// The chosen location is stored per type (1 files, 5 models, 6 images) so the next
				// dialog of that type starts there.
				if (data.equalsIgnoreCase("file"))
				{
					IniManager.setWorkDir((byte) 1, f);
				}
				else if (data.equalsIgnoreCase("model"))
				{
					IniManager.setWorkDir((byte) 5, f);
				}
				else if (data.equalsIgnoreCase("image"))
				{
					IniManager.setWorkDir((byte) 6, f);
				}
				return new FileDataClass(f);
			}
			// Cancel is reported as an exception, so a script stops here unless it handles the
			// error.
			throw new Exception("No file selected");
		}
		else if (data.equalsIgnoreCase("folder") || data.equalsIgnoreCase("outputfolder") || data.equalsIgnoreCase("playdata"))
		{
			jopensaveDialog jfc = new jopensaveDialog(message, frame);
			File filedir = IniManager.getWorkDir(IniManager.getWorkDirType(data));
			if (initialvalue != null)
			{
				jfc.setCurrentDirectory(new File(initialvalue));
			}
			else
			{
				if (filedir != null)
				{
					jfc.setCurrentDirectory(filedir);
				}
			}
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int option = jfc.showDialog(frame, "Select");
			if (option == JFileChooser.APPROVE_OPTION)
			{
				File fd = jfc.getSelectedFile();
				IniManager.setWorkDir(IniManager.getWorkDirType(data), fd);
				return new FileDataClass(fd);
			}
			throw new Exception("No folder selected");
		}
		else if (data.equalsIgnoreCase("string"))
		{
			String input = JOptionPane.showInputDialog(frame, message, initialvalue);
			if (input != null)
			{
				return input;
			}
			throw new Exception("No input value");
		}
		else if (data.equalsIgnoreCase("value"))
		{
			Double var = null;
			String input;
			if (initialvalue != null)
			{
				input = JOptionPane.showInputDialog(frame, message, initialvalue);
			}
			else
			{
				input = JOptionPane.showInputDialog(frame, message);
			}
			if (input != null)
			{
				// Typed text goes through NiceDataFormat.toNumber, which can give NaN for
				// non-numeric text rather than an error.
				return NiceDataFormat.toNumber(input);
			}
			throw new Exception("No input value");
		}
		else if (data.equalsIgnoreCase("option") || data.equalsIgnoreCase("optionindex"))
		{
			// For option modes the initial value holds the comma-separated choices. "optionindex"
			// returns the 1-based position of the choice.
			StringTokenizer stoken = new StringTokenizer(initialvalue, ",");
			Object[] possibleValues = new Object[stoken.countTokens()];
			for (int i = 0; i < possibleValues.length; i++)
			{
				possibleValues[i] = stoken.nextToken();
			}
			Object selectedValue = JOptionPane.showInputDialog(frame, "Choose option:", message, JOptionPane.QUESTION_MESSAGE, null, possibleValues, null);
			if (selectedValue != null)
			{
				if (data.equalsIgnoreCase("option"))
				{
					return selectedValue;
				}
				else
				{
					for (int i = 0; i < possibleValues.length; i++)
					{
						if (possibleValues[i].equals(selectedValue))
						{
							return (double) (i + 1);
						}
					}
					throw new Exception("Cannot retrieve option index");
				}
			}
			throw new Exception("No option chosen");
		}
		else if (data.equalsIgnoreCase("question"))
		{
			if (initialvalue == null)
			{
				throw new Exception("There is no specified text for the question");
			}
			// A literal backslash-n in the question text becomes a real line break. Yes gives 1,
			// any other answer 0.
			int retval = JOptionPane.showConfirmDialog(frame, initialvalue.replaceAll("\\n", "\n"), message, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			return retval == 0? 1.0 : 0.0;
		}
		else
		{
			throw new Exception("No such input type: " + data);
		}
	}
	
	/**
	 * Show input dialog with a possible list of options
	 * @param manager The manager
	 * @param list The list of options to show. Sublists and properties are allowed
	 * @return The selected object
	 * @throws Exception
	 */
	public static Object showListDialog(ProgressManager manager, Object[] list) throws Exception
	{
		Window win = IniManager.getMainFrame();
		if (manager != null)
		{
			win = manager.getWindow();
		}
		Object[] splitprops = ScriptHelper.splitPropertiesFromParam(list);
		list = (Object[])splitprops[0];
		// A single nested list argument is unwrapped so the list can be passed as one array.
		if (list.length > 0 && list[0] instanceof Object[])
		{
			list = (Object[])list[0];
		}
		Properties props = (Properties)splitprops[1];
		String message = "Select value from list";
		String title = "Select value";
		String defaultValue = null;
		if (props != null)
		{
			if (ScriptHelper.hasKey(props, "message"))
			{
				message = ScriptHelper.getProperty(props, "message");
			}
			if (ScriptHelper.hasKey(props, "title"))
			{
				title = ScriptHelper.getProperty(props, "title");
			}
			if (ScriptHelper.hasKey(props, "default"))
			{
				defaultValue = ScriptHelper.getProperty(props, "default");
			}
			
		}
		Object res = JOptionPane.showInputDialog(win, message, title, JOptionPane.QUESTION_MESSAGE, null, list, defaultValue);
		if (res == null)
		{
			throw new Exception("No option selected");
		}
		return res;
	}
	
	/**
	 * Show user interface until the user closes
	 */
	public static void showWaitUntilClose()
	{
		try
		{
			// A progress manager that does no work serves only as the handle that show needs to
			// call Finish on.
			ProgressManager m = new ProgressManagerImpl()
			{
				@Override
				public Object doWork()
				{
					return null;
				}
			};
			Properties properties = new Properties();
			// Makes show block until the main window is no longer visible.
			properties.put("waituntilclose", "true");
			show(m, properties);
		}
		catch (Exception e)
		{
			ErrorHandler.logAndReportException(e);
		}
	}	
	
	/**
	 * Sleep thread for amount of msek
	 * @param msek
	 * @throws Exception
	 */
	public static void sleep(ProgressManager manager, Double msek) throws Exception
	{
		manager.setInfoText("Sleeping");
		// The delay is truncated to whole milliseconds.
		Thread.sleep(msek.longValue());
	}
	
	/**
	 * Compare two strings and return if they are equal or not.
	 * 
	 * @param string1
	 *            The first string value
	 * @param string2
	 *            The seconds string value
	 * @return If the strings are equal
	 */
	public static Double strcmp(String string1, String string2)
	{
		// Compared case-insensitively.
		return string1.equalsIgnoreCase(string2) ? 1.0 : 0.0;
	}
	
	/**
	 * Compare two strings and return if they are equal or not.
	 * 
	 * @param string1
	 *            The first string value
	 * @param string2
	 *            The seconds string value
	 * @return If the strings are equal
	 */
	public static Double strcmp(String string1, StringDataClass string2)
	{
		return strcmp(string1, string2.getValue());
	}
	
	/**
	 * Compare two strings and return if they are equal or not.
	 * 
	 * @param string1
	 *            The first string value
	 * @param string2
	 *            The seconds string value
	 * @return If the strings are equal
	 */
	public static Double strcmp(StringDataClass string1, String string2)
	{
		return strcmp(string1.getValue(), string2);
	}
	
	/**
	 * Compare two strings and return if they are equal or not.
	 * 
	 * @param string1
	 *            The first string value
	 * @param string2
	 *            The seconds string value
	 * @return If the strings are equal
	 */
	public static Double strcmp(StringDataClass string1, StringDataClass string2)
	{
		return strcmp(string1.getValue(), string2.getValue());
	}
	
	/**
	 * Creates string data object from an Object
	 * @param value Value to transfer to string
	 * @return The string object from given value
	 */
	public static StringDataClass string(Object value)
	{
		return new StringDataClass(value.toString());
	}
	
	/***
	 * Given the string as an argument, this function should return a single
	 * argument representing the length of string
	 *
	 * @param s
	 *            String to measure the length of
	 * @return Returns the length of the string
	 */
	public static Double strlen(String s)
	{
		return Double.valueOf(s.length());
	}
	
	/**
	 * Creates list of strings
	 * @param value List of objects
	 * @return The string values of the objects
	 */
	public static Object[] strlist(Object[] value)
	{
		String[] strlist = new String[value.length];
		for (int i = 0; i < value.length; i++)
		{
			strlist[i] = String.valueOf(value[i]);
		}
		return strlist;
	}
	
	public static Object[] strlist(String type)
	{
		if (type.length() > 0)
		{
			// Splits on ',' only; an empty string gives an empty list rather than one empty entry.
			return type.split(",");
		}
		return new Object[0];
	}
	
	/**
	 * Apply data tree specific actions
	 * @param action The action to apply
	 * @throws Exception
	 */
	public static void tree(String action) throws Exception
	{
		tree(action, null);
	}
	
	/**
	 * Apply data tree specific action
	 * @param action Tree action
	 * @param dti Tree object
	 * @throws Exception
	 */
	public static void tree(String action, DataTreeInterface dti) throws Exception
	{
		Main_GUI.get().getCurrentProject().applyOnTree(action, dti);
	}
	
	/**
	 * Gets the type of an object
	 * @param obj Type to be converted
	 * @return The type of the given object
	 */
	public static String type(Object obj)
	{
		if (obj instanceof AbstractDataMatrix)
		{
			return "matrix";
		}
		else if (obj instanceof AbstractPlot)
		{
			return "plot";
		}
		else if (obj instanceof AbstractTable)
		{
			return "table";
		}
		return "n/a";
	}

	/**
	 * View a report
	 * 
	 * @param reportfile
	 *            Report file
	 * @param plotLayerLocation
	 *            Location of the plot layers
	 * @param reportname
	 *            Name of the report
	 * @throws Exception
	 */
	public static void viewReport(String reportfile, String plotLayerLocation, String reportname, Properties props) throws Exception
	{
		ReportHelper.viewReport(reportfile, plotLayerLocation, reportname, props);
	}
	
	public static void write(Object object, String filename) throws Exception
	{
		write(object, filename, null);
	}
	
	/**
	 * Writes an object or list to file with the given properties
	 * @param object The object to be written to file
	 * @param filestr File path (string) to be written to
	 * @param properties Settings (options); append, type, header, newline
	 * @throws Exception
	 */
	public static void write(Object object, String filestr, Properties properties) throws Exception
	{
		boolean appending = false;
		String type = null;
		String header = null;
		boolean newLine = true;
		if (properties != null)
		{
			if (ScriptHelper.hasKey(properties, "append"))
			{
				appending = ScriptHelper.getPropertyBool(properties, "append");
			}
			if (ScriptHelper.hasKey(properties, "type"))
			{
				type = ScriptHelper.getProperty(properties, "type");
			}
			if (ScriptHelper.hasKey(properties, "header"))
			{
				header = ScriptHelper.getProperty(properties, "header");
			}
			if (ScriptHelper.hasKey(properties, "newline"))
			{
				newLine = ScriptHelper.getPropertyBool(properties, "newline");
			}
		}
		// Writes text or a double array to a file, creating parent folders. type and header lines
		// are written when the file did not exist before this call or is being overwritten, so
		// appending to an existing file never repeats them.
		File file = new File(filestr);
		// Existence has to be checked before the FileWriter is opened, because opening it creates
		// the file.
		boolean fileexist = file.exists();
		File parent = file.getParentFile();
		if (parent != null && !parent.exists())
		{
			if (!parent.mkdirs())
			{
				throw new Exception("Cannot create directory: " + parent.getAbsolutePath());
			}
		}
		BufferedWriter br = new BufferedWriter(new FileWriter(file, appending));
		// When appending to a non-empty file, a line break is written first so the new content
		// starts on its own line; "newline"=false joins it to the last line instead.
		if (appending && newLine && file.length() > 0)
		{
			br.newLine();
		}
		if (!fileexist || !appending)
		{
			if (type != null)
			{
				br.write(type);
				br.newLine();
			}
			
			if (header != null)
			{
				br.write(header);
				br.newLine();
			}
		}
		if (object instanceof double[])
		{
			double[] dlist = (double[])object;
			for(double value: dlist)
			{
				// Each value is followed by ';', so the output always ends with a separator, e.g.
				// "1.0;2.5;".
				br.write(String.valueOf(value));
				br.write(";");
			}
		}
		else
		{
			// The literal token "LINEBREAK" in the text is turned into platform line breaks, and
			// no line break is added after the last part.
			String[] split = (object.toString()).split("LINEBREAK");
			for (int i = 0; i < split.length; i++)
			{
				br.write(split[i]);
				if (i < split.length - 1)
				{
					br.newLine();
				}
			}
		}
		br.flush();
		br.close();
	}
	
	public static void writeBinary(Double[] value, String filestr) throws Exception
	{
		writeBinary(value, filestr, null);
	}
	
	/**
	 * Each value is narrowed to a 4-byte big-endian float (DataOutputStream order), so precision
	 * beyond float is lost. "append" adds to the end of an existing file.
	 */
	public static void writeBinary(Double[] value, String filestr, Properties properties) throws Exception
	{
		boolean append = false;
		if (properties != null && ScriptHelper.hasKey(properties, "append"))
		{
			append = ScriptHelper.getPropertyBool(properties, "append");
		}
		FileOutputStream fos = new FileOutputStream(filestr, append);
		BufferedOutputStream buff = new BufferedOutputStream(fos);
		DataOutputStream dos = new DataOutputStream(buff);
		for(Double val: value)
		{
			dos.writeFloat(val.floatValue());
		}
		// Closing the DataOutputStream flushes and closes the buffered and file streams beneath
		// it.
		dos.close();
	}
	
	/**
	 * Recursive generator behind combinations: fills input from index inputindex down to 0 with
	 * every value 0..maxindex-1, so it visits maxindex^input.length arrays; only arrays in which
	 * every value 0..maxindex-1 occurs at least once are kept. Example: input length 2, maxindex 2
	 * visits [0,0],[1,0],[0,1],[1,1] and keeps [1,0] and [0,1].
	 */
	private static void addCombination(ArrayList<int[]> ret, int[] input, int inputindex, int maxindex)
	{
		// All positions are filled; count how often each value occurs before deciding whether to
		// keep this array.
		if (inputindex == -1)
		{
			int[] counter = new int[maxindex];
			for(int s = 0; s < input.length; s++)
			{
				counter[input[s]] += 1;		
			}
			boolean ok = true;
			for(int i = 0; i < maxindex; i++)
			{
				if (counter[i] == 0)
				{
					ok = false;
					break;
				}
			}
			if (ok)
			{
				// The array can be stored without copying, because each deeper call works on its
				// own clone and never writes to this one again.
				ret.add(input);
			}
			return;
		}
		for(int i = 0; i < maxindex; i++)
		{
			// Clone so that sibling branches do not overwrite each other's filled positions.
			int[] newinput = input.clone();
			newinput[inputindex] = i;
			addCombination(ret, newinput, inputindex - 1, maxindex);
		}
	}
	
	/**
	 * Walks down to leaf directories, meaning directories whose direct children are all files. A
	 * leaf is collected as a FileC only if it holds enough matching data files, scored by the
	 * rules below.
	 */
	private static void addLeafDirectoryContenct(File directory, List<FileC> list)
	{
		if (directory.isDirectory())
		{
			File[] files = directory.listFiles();
			if (files != null && files.length > 0)
			{
				String prestr = directory.getName();
				// As soon as a subdirectory is seen, this directory is treated as an inner node
				// and scoring stops; its children are searched instead.
				boolean childsisFiles = true;
				int filecount = 0;
				for(File f: files)
				{
					if (f.isDirectory())
					{
						childsisFiles = false;
						break;
					}
					else if (f.length() > 0)
					{
						String mapname = f.getName();
						// Files named after the folder with the .raw or .hdr suffix score 1 each.
						// A .sac file named after the folder scores 2 on its own. Example: folder
						// "a" with a.raw and a.hdr scores 2 and is collected, while a.raw alone
						// scores 1 and is not.
						if (mapname.equalsIgnoreCase(prestr + ".raw") || mapname.equalsIgnoreCase(prestr + ".hdr"))
						{
							filecount += 1;
						}
						else if (mapname.equalsIgnoreCase(prestr + ".sac"))
						{
							filecount += 2;
						}
					}
				}
				if (childsisFiles)
				{
					// A leaf needs a score of at least 2 to be collected.
					if (filecount >= 2)
					{
						list.add(new FileC(directory));
					}
				}
				else
				{
					for(File f: files)
					{
						addLeafDirectoryContenct(f, list);
					}
				}
			}
		}
	}
	
	/**
	 * Format a number with a given digit accuracy
	 * @param value Value (number) to be formated
	 * @param showzero Show zero values
	 * @param formataspercent Format the given value as a percent
	 * @param rangezeropercent Limit the percentage range 0 to 100
	 * @param doRound If the number should be rounded to integer
	 * @param digits Number of digits as decimals
	 * @return The formated value as string
	 */
	private static String format(double value, boolean showzero, boolean formataspercent, boolean rangezeropercent, boolean doRound, int digits)
	{
		// Rounds half up by adding 0.5 and truncating. This is correct for positive values; for
		// negatives the truncation moves toward zero, so -2.7 becomes -2.
		if (doRound)
		{
			value = (int)(value + 0.5);
		}
		// Applied after rounding, so a value rounded to 0 is already 0 here.
		if (!showzero && value < 0.01)
		{
			value = 0.0;
		}
		// Clamps to the range 0..100 before formatting as a percent or a plain number.
		if (rangezeropercent)
		{
			if (value < 0)
			{
				value = 0;
			}
			if (value > 100)
			{
				value = 100;
			}
		}
		if (formataspercent)
		{
			return NiceDataFormat.toPercent(value);
		}
		else
		{
			return NiceDataFormat.toString(value, digits);
		}
	}
	
	private static boolean hasExtension(File f, String[] extensions)
	{
		String fname = f.getName().toLowerCase();
		for(String ext: extensions)
		{
			// The match is a plain suffix test on the lower-cased name, so extension tokens are
			// expected in lower case and "raw" also matches a name like "xraw".
			if (fname.endsWith(ext))
			{
				return true;
			}
		}
		return false;
	}
	
	private static void listFiles(ArrayList<FileDataClass> vector, String setpath, String extensionlist, boolean recursive, boolean includerootfolder, boolean checkmapfile, boolean includereference)
			throws Exception
	{
		File matdir = new File(setpath);
		File[] listDir = matdir.listFiles();
		String[] extensions = ScriptHelper.breakIntoTokens(extensionlist, ",");
		// With checkmapfile set, a folder that directly contains a file ending in "map"
		// contributes nothing, not even from its subfolders, because the method returns before
		// scanning.
		if (includerootfolder && checkmapfile)
		{
			String[] mapt = {"map"};
			// This check reads listDir before the null test below, so it expects setpath to be a
			// readable directory.
			for(File f: listDir)
			{
				if (hasExtension(f, mapt))
				{
					return;
				}
			}
		}
		if (listDir != null)
		{
			for (File f : listDir)
			{
				if (f.isFile() && hasExtension(f, extensions))
				{
					if (!includereference)
					{
						String fname = f.getName().toLowerCase();
						// Reference recordings are recognized only by these name prefixes.
						if (fname.startsWith("whiteref") || fname.startsWith("darkref"))
						{
							continue;
						}
					}
					if (includerootfolder)
					{
						vector.add(new FileDataClass(f));
					}
				}
				else if (recursive && f.isDirectory() )
				{
					listFiles(vector, f.getAbsolutePath(), extensionlist, recursive, true, checkmapfile, includereference);
				}
			}
		}
	}
	
	private static DataTreeInterface loadModel(ProgressManager manager, String filename, int modelid, Properties optionproperties)
	{
		File file;
		if (LoadHelper.isUrlFile(filename))
		{
			file = LoadHelper.downloadFile(manager, filename);
		}
		else
		{
			file = new File(filename);
		}
		if (!file.exists())
		{
			file = new File(IniManager.getWorkDir((byte) 1) + IniManager.getFileSeparator() + filename);
		}
		if (!file.exists())
		{
			throw new RuntimeException("Model not found: " + filename);
		}
		// Makes sure a script project exists before a model is loaded into it.
		Main_GUI.getOrCreateScriptProject();
		
		// A project file without a model id returns its first model; a file with no models makes
		// get(0) throw.
		if (LoadHelper.isProjectFile(file) && modelid < 0)
		{
			List<AbstractModel> modellist = new ArrayList<AbstractModel>();
			ModelManager.collectModels(manager, file, modellist);
			return modellist.get(0);
		}
		else
		{
			if (modelid >= 0)
			{
				return ModelManager.getModelByID(manager, file, modelid);
			}
			else
			{
				// With addToTree=false the model is loaded without being attached to the project
				// tree.
				if (optionproperties != null && ScriptHelper.hasKeyValue(optionproperties, "addToTree", "false"))
				{
					return ModelManager.loadModel(manager, null, file);
				}
					
				return ModelManager.loadModelIntoProject(manager, file);
			}
		}
	}
	
	/**
	 * Sorts saveGraph arguments into an output file, a list of models and properties. Strings and
	 * files name the output; the last one given wins.
	 */
	private static Object[] splitParam(Object[] values) throws Exception
	{
		File file = null;
		List<AbstractModel> modellist = new ArrayList<AbstractModel>();
		Properties properties = null;
		for(Object o: values)
		{
			if (o instanceof AbstractModel)
			{
				AbstractModel model = (AbstractModel)o;
				// Cleaned models are skipped, and models with the same name as one already
				// collected are skipped, so names stay unique in the list.
				if (!model.isCleaned())
				{
					boolean modelExist = false;
					for(AbstractModel check: modellist)
					{
						if (check.getName().equals(model.getName()))
						{
							modelExist = true;
							break;
						}
					}
					if (!modelExist)
					{
						modellist.add(model);
					}
				}
			}
			else if (o instanceof DataSet)
			{
				DataSet ds = (DataSet)o;
				ModelManager.collectModels(ds.getCase(), modellist);
				// The dataset's root is searched only when nothing has been collected so far,
				// including models from earlier arguments.
				if (modellist.isEmpty())
				{
					ModelManager.collectModels(DataTreeManager.getRoot(ds), modellist);
				}
			}
			else if (o instanceof String)
			{
				file = new File((String)o);
			}
			else if (o instanceof FileDataClass)
			{
				FileDataClass f = (FileDataClass)o;
				file = f.getFile();
			}
			else if (o instanceof Properties)
			{
				properties = (Properties)o;
			}
		}
		return new Object[] {file, modellist, properties};
	}
	
	
	
	/**
	 * Registers the script-visible classes and methods with their help text and return types. The
	 * names given here are what scripts call, so renaming a static method above also needs the
	 * entry here.
	 */
	public EvinceScriptCommands()
	{
		ScriptClass general = addClass("General", null);
		general.addMethod("load", "Loads a file holding data that will be predicted. The prediction dataset is specified in the index page.", DataSet.class);
		general.addMethod("loadMulti", "Loads multi files.", DataSet.class);
		general.addMethod("save", "Save as Evince project");
		general.addMethod("createPlot", "Create new plot", AbstractPlotLayout.class);
		general.addMethod("createTable", "Create new table", AbstractTable.class);
		general.addMethod("createReport", "Create a html report in a given directory");
		general.addMethod("viewReport", "View a report in a given directory");
		general.addMethod("publishReport", "Publish a report to a given location");
		general.addMethod("exportReport", "Export a report to a given location");
		general.addMethod("show", "Show project");
		general.addMethod("hide", "Hide layout");
		general.addMethod("bringToFront", "Bring progress window to front");
		general.addMethod("close", "Close project");
		general.addMethod("filter", "Filter data tree");
		general.addMethod("showHint", "Show hint dialog");
		general.addMethod("loadModel", "Loads a calibration model. Calibration models 1 to n are specified in the index page.", AbstractModel.class);
		general.addMethod("loadModels", "Loads several calibration models from an Evince project", AbstractModel.class);
		general.addMethod("loadImage", "Loads an image from file.", ImageResource.class);
		general.addMethod("getConstant", "Get a constant from Evince.", Double.class);
		general.addMethod("getColor", "Get color from RGB or HTML", Color.class);
		general.addMethod("apply", "Apply algorithm", AbstractScriptDataClass.class);
		general.addMethod("showInputDialog", "Show input dialog", StringDataClass.class);
		general.addMethod("showListDialog", "Show input dialog for lists", StringDataClass.class);
		general.addMethod("listFiles", "List files in a given directory. The files are returned as file objects", FileDataClass.class);
		general.addMethod("list2str", "Make a string from a list", Object.class);
		general.addMethod("selection2number", "Make a number array from a selection");
		general.addMethod("strlist", "Make a list of object parameters", Object.class);
		general.addMethod("filelist", "Make a list of object parameters", Object.class);
		general.addMethod("numlist", "Make a list of number parameters", Object.class);
		general.addMethod("appendnum", "Append a number to a list of numbers", Object.class);
		general.addMethod("appendlist", "Append data to list", Object.class);
		general.addMethod("properties", "Make a property of object parameters", Object.class);
		general.addMethod("defaultvalue", "Set default value on variable that has no given value", Object.class);
		general.addMethod("listSize", "Get size of a given list", Double.class);
		general.addMethod("listContains", "Check if list contains specific item", Double.class);
		general.addMethod("listGet", "Get parameter in a given list at a given location", Object.class);
		general.addMethod("listCombine", "Combine lists with for example merge or intersect", Object.class);
		general.addMethod("listColumns", "List all columns of a given matrix. The column are returned as string objects of the column name", StringDataClass.class);
		general.addMethod("readlist", "Read a list from a given file", Double.class);
		general.addMethod("list", "List all windows from plot, table, models or dataset and models");
		general.addMethod("print", "Print text to system out");
		general.addMethod("writeBinary", "Write binary values to file");
		general.addMethod("write", "Write text to file");
		general.addMethod("performance", "Test performance");
		general.addMethod("savePerformance", "Save performance from script session to file");
		general.addMethod("exit", "Exit Evince");
		general.addMethod("difference", "Difference between files, in square root error", Double.class);
		general.addMethod("file", "Create file data class from file path", FileDataClass.class);
		general.addMethod("number", "Create a number from a string", Double.class);
		general.addMethod("math", "Apply a matematic operation on a number", Double.class);
		general.addMethod("type", "Get the type of an object");
		general.addMethod("format", "Format string", Double.class);
		general.addMethod("formatTime", "Format time in msec, sec, min, hour and days", Double.class);
		general.addMethod("rank", "Rank value between given index", Double.class);
		general.addMethod("random", "Random value between given min and max index", Double.class);
		general.addMethod("randomlist", "A list of random values between given min and max index", Double.class);
		general.addMethod("getChangedDirectories", "Sleep until change in a one or several directories and return a list of these directories.", FileDataClass.class);
		general.addMethod("cond", "Condition between two logical parameters. I.e equal, greater or less", Double.class);
		general.addMethod("equal", "Deprecated - Check if two or many objects are equal", Double.class);
		general.addMethod("equals", "Check if two or many objects are equals", Double.class);
		general.addMethod("mod", "Modular", Double.class);
		general.addMethod("string", "Convert to string", StringDataClass.class);
		general.addMethod("strcmp", "Compare two string and return if thay are equal", Double.class);
		general.addMethod("strlen", "Return the length of a string", Double.class);
		general.addMethod("comparefiles", "Compare two files", Double.class);
		general.addMethod("or", "Or condition", Double.class);
		general.addMethod("and", "And condition", Double.class);
		general.addMethod("not", "Negate logical parameter", Double.class);
		general.addMethod("exist", "DEPRICATED - Check if variation or file exist", Double.class);
		general.addMethod("exists", "Check if variation or file exists", Double.class);
		general.addMethod("saveGraph", "Save one or several models graph connection.", Double.class);
		general.addMethod("saveWorkflow", "Save one or several models workflow to disc.", Double.class);
		general.addMethod("connected", "Check if a model is connected to another model", Double.class);
		general.addMethod("createWizard", "Create a wizard frame", BasicWizard.class);
		general.addMethod("launch", "Launch external application", BasicWizard.class);
		general.addMethod("tree", "Apply data tree specific actions", BasicWizard.class);
		general.addMethod("changeState", "Change state (disc or memory) on dataset or matrix", BasicWizard.class);
		general.addMethod("saveScreenshot", "Save a screenshot of Evince");
		general.addMethod("setMode", "Set script mode");
		general.addMethod("project", "Handling of Evince projects");
		general.addMethod("sleep", "Sleep thread for amount a msek");
		general.addMethod("cleanUp", "Clean up a variable from memory");
		general.addMethod("runGC", "Run Garbage Collection");
		general.addMethod("setSettings", "Set User or other settings");
		general.addMethod("getSettings", "Get User or other settings");
		general.addMethod("deletedata", "Delete data from original matrix");
		general.addMethod("combinations", "Get all cominations of index");
		
		addClass("Case", Case.class).addMethod("createDataSet", "Create a new dataset", DataSet.class);
		ScriptClass data = addClass("Matrix", AbstractDataMatrix.class);
		data.addMethod("save", "Save the current matrix to disc");
		data.addMethod("fill", "Fill matrix with given value");
		data.addMethod("getValue", "Get a specified value from the given matrix. The value is represented as a string value. If no position is specified the last value will be return.", Double.class);
		data.addMethod("getPercent", "Get a specified value from the given matrix as percent. The value is represented as a string percent value. If no position is specified the last value will be return.", Double.class);
		data.addMethod("getLastSubMatrix", "If the matrix has sub-matrices this method will return the last sub-matrix", Double.class);
		data.addMethod("list", "List either rows or columns");
		data.addMethod("get", "Get value from matrix", Double.class);
		data.addMethod("getSize", "Get matrix size (rows * column)", Double.class);
		data.addMethod("interval", "Get interval between given min and max values");
		data.addMethod("wildcard", "Get interval from description with a given wildcard");
		data.addMethod("index", "Get index of rows or columns.");
		ScriptClass dataset = addClass("Dataset", DataSet.class);
		dataset.addMethod("setTrain", "Sets observations to or removes observations from the training set.");
		dataset.addMethod("setTest", "Sets observations to or removes observations from the test set.");
		dataset.addMethod("exclude", "Excludes observations or variables.");
		dataset.addMethod("include", "Includes observations or variables.");
		dataset.addMethod("includeOnly", "Includes only observations or variables.");
		dataset.addMethod("excludeMissing", "Exclude observations or variables with missing values");
		dataset.addMethod("setX", "Sets variables to X.");
		dataset.addMethod("setY", "Sets variables to Y.");
		dataset.addMethod("createModification", "Creates a modification for observations or variables.", AbstractTransform.class);
		dataset.addMethod("hasModification", "Check if a spcecified modification exist.", Double.class);
		dataset.addMethod("deleteModification", "Delete a modification for observations or variables.");
		dataset.addMethod("createModel", "Creates a model from the specified dataset.", AbstractModel.class);
		dataset.addMethod("cloneDataSet", "Makes a copy of the current dataset.", DataSet.class);
		dataset.addMethod("get", "Gets a data matrix from the current dataset.", AbstractDataMatrix.class);
		dataset.addMethod("hasX", "Return if data set has x values.", Double.class);
		dataset.addMethod("hasY", "Return if data set has y values.", Double.class);
		dataset.addMethod("getEnv", "Get environmental properties from dataset", StringDataClass.class);
		dataset.addMethod("getMeta", "Get meta properties from dataset", StringDataClass.class);
		dataset.addMethod("getRef", "Get reference properties from dataset", StringDataClass.class);
		dataset.addMethod("setName", "Set name of the current dataset.");
		dataset.addMethod("getCategory", "Get category or prediction category by name.", InnerColumnClass.class);
		dataset.addMethod("applyChanges", "Apply changes to data set and data set models.");
		dataset.addMethod("list", "List variables, observations etc.");
		dataset.addMethod("index", "Get index of variables or observations.");
		dataset.addMethod("close", "Close case for dataset in project.");
		dataset.addMethod("delete", "Delete this dataset.");
		dataset.addMethod("setProtected", "Protect or unprotect dataset.");
		dataset.addMethod("getProperty", "Get project property by name");
		dataset.addMethod("select", "Make selection in dataset");
		dataset.addMethod("updateAverages", "Update group dataset averages");
		
		ScriptClass modificaion = addClass("Modification", AbstractTransform.class);
		modificaion.addMethod("setName", "Set name of the current modification.");
		modificaion.addMethod("set", "Set value in a given index");
		modificaion.addMethod("get", "Get value by string");
		modificaion.addMethod("delete", "Delete modification");
		ScriptClass model = addClass("Model", AbstractModel.class);
		model.addMethod("get", "Returns a matrix from the data tree or from the prediction results.", AbstractDataMatrix.class);
		model.addMethod("set", "Set properties to model as i.e. critical distance value");
		model.addMethod("save", "Save the current model to disc.");
		model.addMethod("createPrediction", "Returns the prediction statistics for the prediction dataset from the specified calibration model.", AbstractPrediction.class);
		model.addMethod("addPrediction", "Add a prediction from a specified connect model", AbstractPrediction.class);
		model.addMethod("setName", "Set name of the current model.");
		model.addMethod("getName", "Get name of the current model.");
		model.addMethod("getComponents", "Get the number of components for the specified model. The returned value is represented as a string.", Double.class);
		model.addMethod("saveWorkflow", "Save model workflow to disc.");
		model.addMethod("delete", "Close and remove model from data tree.");
		model.addMethod("getSubModel", "Get sub-model by index or name.", AbstractModel.class);
		model.addMethod("getPrediction", "Get prediction by index or name.", AbstractPrediction.class);
		model.addMethod("getYmin", "Get the minimum value from y for a given index", Double.class);
		model.addMethod("getYmax", "Get the maximum value from y for a given index", Double.class);
		model.addMethod("list", "List data from model");
		model.addMethod("applyChanges", "Apply DataSet changes to Model");
		model.addMethod("setProtected", "Protect or unproctect model");
		model.addMethod("connectToParentModel", "Connect a model to a parent model by class name");
		
		ScriptClass predict = addClass("Prediction", AbstractPrediction.class);
		predict.addMethod("get", "Get data by name", AbstractDataMatrix.class);
		
		ScriptClass table = addClass("Table", AbstractTable.class);
		table.addMethod("setCellWidth", "Set table cell width.");
		table.addMethod("setCellHeight", "Set table cell height.");
		table.addMethod("get", "Get sub-table", AbstractTable.class);
		table.addMethod("getData", "Get data for table", AbstractTable.class);
		table.addMethod("close", "Close table");
		
		ScriptClass plot = addClass("Plot", AbstractPlotLayout.class);
		plot.addMethod("save", "Saves plot to specified filename. Return created image file", FileDataClass.class);
		plot.addMethod("createImage", "create an image data object with a given dimensions", ImageDataClass.class);
		plot.addMethod("setTitle", "Set the plot title.");
		plot.addMethod("addLayer", "Adds a layer to a plot. The new layer is returned", AbstractAxisLayer.class);
		plot.addMethod("getLayer", "Get a layer from a plot with a given index. The layer is returned", AbstractAxisLayer.class);
		plot.addMethod("setDataRange", "Sets which vector to plot for a given axis.");
		plot.addMethod("setColor", "Sets the colours for the objects of a plot layer.");
		plot.addMethod("setShape", "Sets the shapes for the objects of a plot layer.");
		plot.addMethod("setSize", "Sets the sizes for the objects of a plot layer.");
		plot.addMethod("setLabel", "Set labels for the objects of a plot layer.");
		plot.addMethod("setLine", "Set lines between the objects of a plot layer.");
		plot.addMethod("setComment", "Set comment to a plot layer. The comment will appear then the mouse is hovered over a object in the plot.");
		plot.addMethod("setStatistics", "Set statistics option on plot layer.");
		plot.addMethod("setAxisLabel", "Set axis labeling on a given axis");
		plot.addMethod("setLegend", "Add legend to plot", FloatWindow.class);
		plot.addMethod("addLegend", "Add legend to plot", FloatWindow.class);
		plot.addMethod("addTextArea", "Add a text area into the given plot.", FloatWindow.class);
		plot.addMethod("addImageArea", "Add a image area into the given plot.", FloatWindow.class);
		plot.addMethod("addSwitchArea", "Add a switch area into the given plot.", FloatWindow.class);
		plot.addMethod("addShape", "Add a shape onto the plot as a new window", FloatWindow.class);
		plot.addMethod("setSelectionTool", "Set current selection tool");
		plot.addMethod("getGroupIndex", "Get current group index");
		plot.addMethod("getArea", "Get specific area; center, title or axis description");
		plot.addMethod("removeArea", "Remove specific area");
		plot.addMethod("close", "Close plot");
		plot.addMethod("set", "Set data by name");
		plot.addMethod("get", "Get data by name");
		plot.addMethod("list", "List data by name");
		plot.addMethod("setLayerOrder", "Set order of layer from 1 and upwards");
		plot.addMethod("setBackgroundColor", "Set background color");
		plot.addMethod("setSelectionColor", "Set selection color");
		plot.addMethod("setPlotBackgroundColor", "Set plot background color");
		plot.addMethod("setTextColor", "Set text background color");
		plot.addMethod("setGridColor", "Set plot grid color");
		plot.addMethod("show", "Set options for show of grid, ticks etc.");
		plot.addMethod("select", "Make selection in plot");
		plot.addMethod("copyToClipboard", "Copy Plot to Clipboard");
		plot.addMethod("refresh", "Repaint plot");
		
		ScriptClass layer = addClass("Plot layer", AbstractAxisLayer.class);
		layer.addMethod("setDataRange", "Sets which vector to plot for a given axis.");
		layer.addMethod("setColor", "Sets the colours for the objects of a plot layer.");
		layer.addMethod("setShape", "Sets the shapes for the objects of a plot layer.");
		layer.addMethod("setSize", "Sets the sizes for the objects of a plot layer.");
		layer.addMethod("setLabel", "Set labels for the objects of a plot layer.");
		layer.addMethod("setLine", "Set lines between the objects of a plot layer.");
		layer.addMethod("setComment", "Set comment to a plot layer. The comment will appear then the mouse is hovered over a object in the plot.");
		layer.addMethod("setStatistics", "Set statistics option on plot layer.");
		layer.addMethod("setLayerName", "Set layer name");
		layer.addMethod("setLayerVisible", "Set layer visible");
		layer.addMethod("addSubLayer", "Add sub layer", AbstractAxisLayer.class);
		layer.addMethod("getSelection", "Get selection from layer", LeafList.class);
		layer.addMethod("getCount", "Get layer size", Double.class);
		layer.addMethod("get", "Get data by name");
		
		ScriptClass floatwindow = addClass("Plot window", FloatWindow.class);
		floatwindow.addMethod("setBackgroundColor", "Sets the background for the plot window; transparent or color code");
		floatwindow.addMethod("setBorder", "Sets the border for the plot window");
		floatwindow.addMethod("setPosition", "Set position for the plot window");
        floatwindow.addMethod("setDimension", "Set dimension for the plot window");
		floatwindow.addMethod("setFont", "Set font on the plot window");
		floatwindow.addMethod("setFontColor", "Set font color");
		floatwindow.addMethod("drawLine", "Draw a line from the plot window");
		floatwindow.addMethod("getArea", "Get specific window area; top, left, bottom, right and center");
		floatwindow.addMethod("set", "Set value for an option");
		ScriptClass plotarea = addClass("Plot area", PlotZone.class);
		plotarea.addMethod("setDimension", "Set dimension for the plot area");
		
		ScriptClass other0 = addClass("Other0", AbstractScriptDataBasic.class);
		other0.addMethod("set", "Set data by name", AbstractDataMatrix.class);
		other0.addMethod("get", "Get data by name", AbstractDataMatrix.class);

		ScriptClass other = addClass("Other1", AbstractScriptDataClass.class);
		other.addMethod("get", "Get data by name", AbstractDataMatrix.class);
		
		ScriptClass other2 = addClass("Other2", AbstractScriptDataTreeMemoryClass.class);
		other2.addMethod("get", "Get data by name", AbstractDataMatrix.class);
		
		ScriptClass file = addClass("File", FileDataClass.class);
		file.addMethod("getFullPath", "Get complete file path including filename and extension", StringDataClass.class);
		file.addMethod("getPath", "Get file directory path", StringDataClass.class);
		file.addMethod("getRelativePath", "Get relative path from a given file", StringDataClass.class);
		file.addMethod("getRelativeStringPath", "Get relative path from a given file", StringDataClass.class);
		file.addMethod("getFilename", "Get file name", StringDataClass.class);
		file.addMethod("getExtension", "Get file extension", StringDataClass.class);
		file.addMethod("getFilenameWithExt", "Get file name with extension", StringDataClass.class);
		file.addMethod("exists", "Return if file exists", Double.class);
		file.addMethod("move", "Move file", FileDataClass.class);
		file.addMethod("copy", "Copy file", FileDataClass.class);
		file.addMethod("rename", "Rename file", FileDataClass.class);
		file.addMethod("delete", "Delete file");
		file.addMethod("deletefolder", "Delete files in the directory including the folder");
		file.addMethod("deletefiles", "Delete files in the directory");
		file.addMethod("getFolder", "Get directory");
		file.addMethod("getFoldername", "Get directory name");
		file.addMethod("getParent", "Get parent directory");
		file.addMethod("getParentname", "Get parent directory name");
		file.addMethod("getModified", "Get modified date");
		file.addMethod("getModifiedValue", "Get modified values as double", Double.class);
		file.addMethod("mkdirs", "Create directories if they don't exist");
		
		ScriptClass strdataclass = addClass("String", StringDataClass.class);
		strdataclass.addMethod("subString", "Create sub-string from a string after a given index", StringDataClass.class);
		strdataclass.addMethod("length", "Count the number of chars in a string", Double.class);
		strdataclass.addMethod("getvalue", "Get string value", String.class);
		strdataclass.addMethod("replace", "Replace a part of the string", StringDataClass.class);
		addClass("Image", ImageDataClass.class).addMethod("get", "Get data by name", AbstractDataMatrix.class);
		
		
		ScriptClass catcls = addClass("Category", InnerColumnClass.class);
		catcls.addMethod("getName", "Get name of category", StringDataClass.class);
		catcls.addMethod("getClassSize", "Count the number of classes", Double.class);
		catcls.addMethod("getClass", "Get class at given category index", StringDataClass.class);
		catcls.addMethod("getClassFromIndex", "Get class settings from a given data index", Object.class);
		catcls.addMethod("getClassSettings", "Get class settings from name", Object.class);
		catcls.addMethod("getClassCount", "Get count of a given class", Double.class);
		catcls.addMethod("getIndex", "Get category index", Double.class);
		catcls.addMethod("getClassIndex", "Get class index", Double.class);
		catcls.addMethod("addClass", "Add class with a given name and color");
		catcls.addMethod("removeClass", "Remove a class with a given name");
		catcls.addMethod("setClass", "Set class a given index");
		catcls.addMethod("list", "Get a list of all classes");
		catcls.addMethod("get", "Get a value");
		catcls.addMethod("createCategory", "Create a new category", Double.class);
		catcls.addMethod("setClassSettings", "Set class settings");
		
		ScriptClass wizardscls = addClass("BasicWizard", BasicWizard.class);
		wizardscls.addMethod("createPage", "Create a wizard page", BasicWizardPage.class);
		wizardscls.addMethod("showWizard", "Show wizard");
		wizardscls.addMethod("hideWizard", "Hide wizard");
		
		ScriptClass wizardstpagecls = addClass("BasicWizardPage", BasicWizardPage.class);
		wizardstpagecls.addMethod("setTitle", "Set wizard page title");
		wizardstpagecls.addMethod("addComponent", "Add component of a given type to the page");
		wizardstpagecls.addMethod("setValue", "Set component value of a given type to the page");
		wizardstpagecls.addMethod("getValue", "Get component value of a given type from the page");
		wizardstpagecls.addMethod("addEvent", "Set script event on next, or click etc.");
	}
}
