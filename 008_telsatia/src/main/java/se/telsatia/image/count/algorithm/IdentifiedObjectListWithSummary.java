/*
 * Builds and summarises a tree of identified image objects, where a list node either holds object
 * nodes directly or, as a holder, holds further lists. Its statistics are computed from the
 * objects below it: count, area min, max, mean, median and std, shape averages, and grid
 * distribution and balance. The object-taking constructor wraps each object as a child.
 * calculateStatistics can split the objects into named sub-areas by script ranges and writes their
 * class codes into a prediction column. Each list then computes its statistics and runs calcGrid,
 * which feeds calcDistribution, and doFinish rolls sub-list figures up into a holder weighted by
 * object count. get serves these figures to scripts, formatted through getSIunit, and the
 * interaction methods turn a selection of objects into a pixel selection.
 */
package se.telsatia.image.count.algorithm;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionGroupInterface;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.modeltable.AbstractTModel;
import se.telsatia.map.data.modeltable.ModelTableInterface;
import se.telsatia.map.dataimport.breeze.image.count.IdentifiedObject;
import se.telsatia.map.dataimport.breeze.image.count.ObjectIdentificationHelper;
import se.telsatia.map.dataimport.image.Pixel;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrixInterface;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.AbstractScriptDataClass;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.ModelListener;

/**
 * Acts as a data tree node, a table model source and an interaction group at once. isholder
 * decides which of two shapes the node takes, and the popup, object listing, table model, doFinish
 * and toString all branch on it.
 */
public class IdentifiedObjectListWithSummary extends AbstractScriptDataClass implements DataTreeExtLibInterface, ModelTableInterface, InteractionGroupInterface {
	// base data
	private boolean isholder;
	/**
	 * Integer summaries, so mean, median and circumference are truncated on division. min and max
	 * keep Integer.MAX_VALUE and MIN_VALUE when no objects were counted, so doFinish's comparisons
	 * pass over empty lists.
	 */
	private int number;
	private int min;
	private int max;
	private int mean;
	private int median;
	private int total;
	private int circumference;
	private double d1,d2;
	private double regularity,std;
	private double roundness;
	private double orientation;
	private double ssx, areadivcirc;
	/**
	 * After calculateStatistics, holds one value per object from getInteractionCenterPoint, in
	 * ascending-area order. doFinish replaces it with the concatenation of the children's arrays,
	 * and getInformation prints it as a point only when it holds exactly two values.
	 */
	private double[] interactionCenterPoint;
	private String objectName=null;
	/**
	 * cleanUpChild sets this to null, which is why removeModelListener checks for null.
	 */
	private ArrayList<ModelListener> listeners = new ArrayList<ModelListener>();
	private MVmatrix sizeVector;
	/**
	 * Group selection stored by doInteractionGroup. prepareInteraction reads it once and then
	 * clears it, and null means every object is selected.
	 */
	private InteractionArray interactionGroupArray;
	private DataSet dataSet;
	/**
	 * Half-open [min, max) filters set on sub-area lists from the script; null means no limit on
	 * that property.
	 */
	private double[] isize; //minimum and maximum area
	private double[] iroundness; //minimum and maximum roundness
	private double[] iorientation; //minimum and maximum orientation

 	/**
 	 * Filled by calcDistribution and rolled up by doFinish. distribution rates cell density
 	 * against the densest cell; balance and balanceangle say how far, and in which direction, the
 	 * area-weighted object centre lies from the reference centre.
 	 */
 	private double distribution;
	private double balance;
	private double balanceangle;
	
	/**
	 * Area of one pixel and its unit label, used by getSIunit; setSi pushes both down to nested
	 * lists.
	 */
	private double pixelarea;
	private String pixelunit;
	/**
	 * Continuous summary supplying the whole area, the width and height, and the grid reference
	 * used by calcDistribution and by relative values.
	 */
	private IdentifiedObjectListContinuesWithSummary continuesClass;
	
	/**
	 * Creates an empty holder; sub-lists are added to it later as children.
	 */
	public IdentifiedObjectListWithSummary(double pixelarea, String pixelunit) {
		super("Object Identification");
		this.pixelarea=pixelarea;
		this.pixelunit=pixelunit;
		isholder=true;
	}

	/**
	 * Wraps every object as a non-holder child named Object 1, Object 2 and so on, in list order,
	 * builds its interaction array and runs analyseObject with the inertia flag. The summary
	 * fields stay zero until calculateStatistics runs.
	 */
	public IdentifiedObjectListWithSummary(double pixelarea,String pixelunit, List<IdentifiedObject> objs,boolean doInteract,  int[] neighbourarray1, int[] neighbourarray17, int neighbourarrayincrement, boolean doinertia) {
		super("Object Identification");
		this.pixelarea=pixelarea;
		this.pixelunit=pixelunit;
		setName("Object Identification");
		isholder=false;
		if (objs.isEmpty() == false) {
			int i=0;
			for (IdentifiedObject obj : objs) {
				IdentifiedObjectDataClass iodc=new IdentifiedObjectDataClass("", obj);
				iodc.setName("Object "+(++i));
				iodc.createInteractionArray(doInteract, neighbourarray1, neighbourarray17, neighbourarrayincrement);
				obj.analyseObject(doinertia);
				addTreeNode(iodc);
			}
		}
	}

	/**
	 * Restores the fields written by SavePropertyLocal, so both sides must use identical keys,
	 * including the spelling "regularty". Missing pixel area and unit fall back to 1 and "px".
	 * distribution, balance, balanceangle, the range filters and continuesClass are not stored, so
	 * they come back as zero or null.
	 */
	public IdentifiedObjectListWithSummary(RandomInputStream istream, MapProperty si) throws IOException {
		super(istream, si);
		isholder=si.getPropertyBoolean("isholder");
		number=si.getPropertyInt("number");
		min=si.getPropertyInt("min");
		max=si.getPropertyInt("max");
		mean=si.getPropertyInt("mean");
		median=si.getPropertyInt("median");
		std=si.getPropertyDouble("std");
		total=si.getPropertyInt("total");
		circumference=si.getPropertyInt("circumference");
		regularity=si.getPropertyDouble("regularty");
		d1=si.getPropertyDouble("d1");
		d2=si.getPropertyDouble("d2");
		roundness=si.getPropertyDouble("roundness");
		orientation=si.getPropertyDouble("orientation");
		objectName=si.getPropertyStringUTF("on");
		interactionCenterPoint=si.getPropertyDoubleArray("coord", null);
		sizeVector=(MVmatrix)si.resolveNodeFromName(istream, "sv");
		dataSet=(DataSet)si.resolveNodeFromName(istream, "dataSet");
		pixelarea=si.getPropertyDouble("pixelarea", 1);
		pixelunit=si.getPropertyStringUTF("pixelunit", "px");
		ssx=si.getPropertyDouble("ssx"); 
		areadivcirc=si.getPropertyDouble("areadivcirc");
 	}

    public void addModelListener(ModelListener listener) {
    	listeners.add(listener);
    }

    /**
     * Holders offer pixel-area, pixel-unit and delete entries and return true; object lists offer
     * only object selection and return false.
     */
    public boolean addToPopup(final Project_GUI project_GUI, DataTreeInterface selectedNode,Point point, JPopupMenu popup, boolean ingui) {
    	super.addToPopup(project_GUI, selectedNode, point, popup, ingui);
    	if (isholder) {
	      	popup.add(new CMenuItem("Set pixel area", true) {
	          public void actionPerformed(ActionEvent e) {
	          	String s=JOptionPane.showInputDialog(project_GUI, "Set pixel area",pixelarea);
	          	// Cancel returns null and leaves the values unchanged. Text that does not parse
	          	// gives NaN, and a message is shown instead of applying it.
	          	if (s != null) {
	          		double d=NiceDataFormat.toNumber(s);
		          	if (Double.isNaN(d)==false) {
		        		// setSi applies the new value to this holder and to every nested list.
		        		setSi(d,pixelunit);
		          	} else {
			          	JOptionPane.showConfirmDialog(project_GUI, "Not a valid number: "+s, "Invalid number", JOptionPane.YES_NO_CANCEL_OPTION);
		          	}
	          	}
	          }
	      	});
	      	popup.add(new CMenuItem("Set pixel unit", true) {
	          public void actionPerformed(ActionEvent e) {
	          	String s=JOptionPane.showInputDialog(project_GUI, "Set pixel unit",pixelunit);
	          	if (s != null) {
	        		setSi(pixelarea,s);
	          	}
	          }
	      	});
	      	popup.add(new CMenuItem("Delete", new ImageIcon(Main_GUI.class.getResource("gif/delete.gif"))) {
	          public void actionPerformed(ActionEvent e) {
	            if (JOptionPane.showConfirmDialog(IniManager.getMainFrame(), "Really delete \"" + IdentifiedObjectListWithSummary.this + "\"?", "Really delete?", JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION) {
	              IdentifiedObjectListWithSummary.this.cleanUp();
	              if (project_GUI != null) project_GUI.purgeSignal();
	            }
	          }
	        });
	      	return true;
    	} else {    		
	    	CMenuItem addItem = new CMenuItem("Select objects", true);
	    	addItem.addActionListener(e -> {
	    		// Clearing the group selection makes prepareInteraction select every object in
	    		// this list.
	    		interactionGroupArray=null;
	    		project_GUI.doInteraction(this);
	    	});
	    	popup.add(addItem);
	    	return false;
    	}
    }

    /**
     * Turns per-cell sums into densities and rates their spread and the centre's balance; only
     * cells with a positive grid count take part. Example with minvalue 0: counts {2,4} and data
     * {2,2} become {1,0.5}, so xmax is 1, sumdev is 1.5 and distribution = 1.5/(2*1) = 0.75.
     */
    public void calcDistribution(double[] pixel_data,double[] grid_center,IdentifiedObjectListContinuesWithSummary continuesClass, double minvalue) {
    	// Kept so that later get calls can use its area and size.
    	this.continuesClass=continuesClass;
    	double[] grid_count=continuesClass.getGridtot();
		double[] reference_center=continuesClass.getReference_center();
		double max_dist=continuesClass.getMaxdist();
    	int count,no,j;
    	double xmin,xmax,sumdev,dist;
    	boolean first;   
    	no=grid_count.length;
    	count=0; 
    	for (j=0; j < no; j++) { 
	     	if (grid_count[j] > 0) {
	     		// The caller's array is changed in place and afterwards holds per-cell densities.
	     		pixel_data[j]=pixel_data[j]/grid_count[j];  
	     		count=count+1;
	     	}
    	}
    	xmin=minvalue;
    	xmax=0.0; 
    	first=true; 
    	for (j=0; j < no; j++) { 
	     	if (grid_count[j] > 0) {
	     		// The first counted cell seeds xmax, so the maximum is correct even when every
	     		// density is zero or negative.
	     		if (first) {
	     			xmax=pixel_data[j]; 
	     			first=false;
	     		} else {
	     			if (pixel_data[j] > xmax) xmax=pixel_data[j];
	     		}
	     	}
    	}
    	sumdev=0; 
    	for (j=0; j < no; j++) { 
    		if (grid_count[j] > 0) sumdev+=(pixel_data[j]-xmin);
    	}
    	// When no counted cell rises above minvalue, distribution is 1.0. A positive sumdev means
    	// some cell exceeds xmin, so xmax - xmin is positive and the division is defined.
    	if (sumdev <= 0) {
    		distribution=1.0;
    	} else {
    		distribution=sumdev/(count*(xmax-xmin));
    	}
		dist=Math.sqrt( (grid_center[0]-reference_center[0])*(grid_center[0]-reference_center[0]) + (grid_center[1]-reference_center[1])*(grid_center[1]-reference_center[1]));
		// A centre exactly on the reference gives balance 1, and it falls as the offset grows
		// relative to the square root of max_dist.
		balance=1-dist/Math.sqrt(max_dist);
		// The y difference is negated because image y grows downward, so an offset upward gives a
		// positive angle. For example, offset (0,-5) gives atan2(5,0) = 90 degrees.
		balanceangle=Math.atan2(-(grid_center[1]-reference_center[1]), grid_center[0]-reference_center[0]);
		balanceangle=Math.toDegrees(balanceangle);
		// Shifts atan2's negative results into the range 0 to 360.
		if (balanceangle<0) balanceangle+=360;
    }
  
	/**
	 * Runs only when the script has a grid key such as 4x3, meaning 4 columns and 3 rows. idx is
	 * read as rows by columns: cell width is idx[0].length/columns and cell height is
	 * idx.length/rows, both truncated to int. Only direct object children are counted, so a holder
	 * counts just the objects that no sub-area claimed.
	 */
	public void calcGrid(Properties script, IdentifiedObjectListContinuesWithSummary continuesClass, int[][] idx) {
		if (ScriptHelper.hasKey(script, "grid")) {
			double[] grid=ScriptHelper.breakIntoNumberTokens(ScriptHelper.getProperty(script, "grid"), "x");
			double[] fl=new double[(int)grid[0]*(int)grid[1]];
			double[] centers=new double[2];
			int count=0;			
			for (int i=0;i<getTreeNodeCount();i++) {
				if (getTreeNodeAt(i) instanceof IdentifiedObjectDataClass) {
					IdentifiedObject obj=((IdentifiedObjectDataClass)getTreeNodeAt(i)).getIdentifiedObject();
					for (int y=0;y<grid[1];y++) {
						for (int x=0;x<grid[0];x++) {
							// Example: 102 columns over 4 cells gives width 25, so cell x spans
							// 25x to 25(x+1) and the last range ends at 100. Cells are stored
							// row-major at y*columns + x.
							int cou=obj.getAreaIn((int)(idx[0].length/grid[0])*x , (int)(idx[0].length/grid[0])*(x+1), (int)(idx.length/grid[1])*y, (int)(idx.length/grid[1])*(y+1));
							fl[(y*(int)grid[0])+x]+=cou;
						} 
					}

					// Object centres are averaged weighted by area; with no object area the centre
					// stays at (0,0).
					Pixel p = obj.getCenterPoint2();
					int area=obj.getArea();
					centers[0]+=p.x*area;
					centers[1]+=p.y*area;
					count+=area;
				}
			}
			if (count > 0) {
				centers[0]/=count;
				centers[1]/=count;
			}    
			// The raw cell sums are passed in, and calcDistribution divides them by the grid
			// counts it reads from continuesClass.
			calcDistribution(fl, centers, continuesClass,0);
		}
	} 
    
	/**
	 * Without an area key, only this list's statistics and grid are computed. With it, this list
	 * becomes a holder and each ;-separated area name becomes a sub-list that takes the matching
	 * objects. Each moved object's pixels get the area's code in the Pred. Areas prediction
	 * column. Finally every sub-list and this list run calculateStatistics and calcGrid.
	 */
	public void calculateStatistics(ProgressManager manager, AbstractDataMatrix dataMatrix, int[][] idx, IdentifiedObjectListContinuesWithSummary continuesClass, Properties script) {
		this.continuesClass=continuesClass;
		List<IdentifiedObjectListWithSummary> lst=new ArrayList<IdentifiedObjectListWithSummary>();
		if (ScriptHelper.hasKey(script, "area")) {
			isholder=true;
			//find class column
			AbstractDataInfo d=dataMatrix.getDataInfo(0);
			if (dataMatrix instanceof FoldMatrix) {
				DataSet dsd=(DataSet)DataTreeManager.getAncestorNull(((FoldMatrix)dataMatrix).getReferencedMatrix(), DataSet.class);
				d=dsd.getDataInfo(0);
			}
			
			// Reuses the existing prediction-class group column of that type, or creates one sized
			// to the row count.
			PredictionClasses pcs=(PredictionClasses)d.getGroupColumnByType(11);
			if (pcs  == null) {
				pcs=new PredictionClasses(d.getRowCount());
				d.addTreeNode(pcs);
			}
			
			InnerColumnClass cclass=pcs.getPredictionClass(this, "Pred. Areas");					
			ClassTypes ct=cclass.getObject();
			// Class writes are bracketed by beginUpdate and endUpdate, and the DataInfoClassEvent
			// is fired only after all areas are written.
			cclass.beginUpdate();
			manager.setInfoText("Calculating sub areas");
			int fln=dataMatrix.getFoldN();
			boolean isfold=(dataMatrix instanceof FoldMatrixInterface);
			// nref and kref map image coordinates to data rows; their layout differs between fold
			// and plain matrices, as the index computation below shows.
			int[] nref = dataMatrix.getNref();			
    		int[] kref = dataMatrix.getKref();   			
			//create holder for all the subclasses
			String[] tokens=ScriptHelper.breakIntoTokens(ScriptHelper.getProperty(script, "area"), ";");
			for (int i=0; i < tokens.length; i++) {
				IdentifiedObjectListWithSummary subareaholder=new IdentifiedObjectListWithSummary(pixelarea, pixelunit);
				subareaholder.isholder=false;
				subareaholder.objectName=tokens[i];
				// colid is this area name's code in the class column and is written for each of
				// its pixels.
				int colid=ct.addString(tokens[i]);
					for (String property : new String[] {"size", "roundness", "orientation"}) {
						// Keys are numbered from one per area, e.g. area1_size=100-500 or
						// area2_roundness=50. A single number leaves the upper bound open at
						// Double.MAX_VALUE.
						String key="area"+(i+1)+"_"+property;
						if (ScriptHelper.hasKey(script, key)) {
							double[] range=ScriptHelper.breakIntoNumberTokens(ScriptHelper.getProperty(script, key), "-");
							if (range.length == 1) {
								range=new double[] {range[0], Double.MAX_VALUE};
							}
							if (property.equalsIgnoreCase("size")) subareaholder.isize=range;
							if (property.equalsIgnoreCase("roundness")) subareaholder.iroundness=range;
							if (property.equalsIgnoreCase("orientation")) subareaholder.iorientation=range;
						}
					}
					double[] isize=subareaholder.getIsize();
	    			double[] iroundness=subareaholder.getIroundness();
	    			double[] iorientation=subareaholder.getIorientation();
					//for each childregion of this node
					for (int z=getTreeNodeCount()-1; z>=0 ;z--) {
						if (getTreeNodeAt(z) instanceof IdentifiedObjectDataClass) {
							IdentifiedObjectDataClass dc=(IdentifiedObjectDataClass)getTreeNodeAt(z);
							double area=dc.getArea();
							IdentifiedObject obj=dc.getIdentifiedObject();
							// Roundness is scaled by 100, so roundness ranges are given in
							// percent. All bounds are inclusive below and exclusive above: a range
							// of 50-80 matches roundness 0.5 but not 0.8.
							double rcal = obj.getRoundness()*100;
							double ocal = obj.getOrientation();
			    			if ((isize == null || (area >= isize[0] && area < isize[1])) && (iroundness == null || (rcal >= iroundness[0] && rcal < iroundness[1])) && (iorientation == null || (ocal >= iorientation[0] && ocal < iorientation[1]))) {
			    				removeTreeNode(dc);
			    				subareaholder.insertTreeNode(dc);
								Iterator<Pixel> it1=obj.getPointList().iterator();
								while (it1.hasNext()) {
									Pixel px=it1.next();
									int y=px.y;
									int x=px.x;
									int idx1=-1;
									// Fold matrices index by kref[x]*fln + nref[y], and plain
									// matrices look up nref[x*fln + y]. A negative result marks a
									// missing row and is skipped.
									if (isfold) {
										idx1=kref[x]*fln+nref[y];
									} else {
										idx1=nref[x*fln+y];
									}
									if (idx1>=0) {  //if value is missing, nref=-1!
										cclass.setValueShort(idx1, (short)colid);
									}
								}
			    			}
		
						}
					} 
					// The sub-list gets its statistics before joining the tree; the loop below
					// computes them again together with its grid.
					subareaholder.calculateStatistics();
					addTreeNode(subareaholder);
					lst.add(subareaholder);
			}				
			cclass.endUpdate();
			d.triggerGlobalEvent(new DataInfoClassEvent(d, (byte)7, null, ct, 2));
		}		
		// Once this list is a holder, its totals come from its sub-lists through createObjectList.
		// Objects no area matched stay direct children and are left out of those totals.
		lst.add(this);				
		
		for (IdentifiedObjectListWithSummary o: lst) {
			o.calculateStatistics();	
			o.calcGrid(script,continuesClass,idx);
		}
	}  
    
	/**
	 * Removes from the data set both prediction columns this node may have created. It then
	 * releases the size vector and the continuous summary and sets the filters, listeners and
	 * selection to null.
	 */
	public void cleanUpChild() {
		super.cleanUpChild();
		if (dataSet != null) {
			AbstractDataInfo di=dataSet.getObsDataInfo();
			if (di!=null) {
				PredictionClasses pcs=(PredictionClasses)di.getGroupColumnByType(11);
				if (pcs != null) {
					pcs.removePredictionClass(this, "Pred. "+this);
					pcs.removePredictionClass(this, "Pred. Areas");
				}
			}
			dataSet=null;
		}
		interactionCenterPoint=null;
		if (sizeVector != null) {
			sizeVector.cleanUp();
			sizeVector=null;
		}
		if (continuesClass != null) {
			continuesClass.cleanUp(); 
			continuesClass=null;
		}
		isize = null;
		iroundness = null;
		iorientation = null;		
		listeners=null;
		interactionGroupArray=null;
	}
 
	/**
	 * After super.clone, the copy gets no ID, no continuous summary or size vector, and a fresh
	 * listener list, so none of these is shared with this node. Its children are rebuilt from
	 * clones of this node's DataTreeClass children, each with its ID reset.
	 */
	public Object clone() {
		IdentifiedObjectListWithSummary ro=(IdentifiedObjectListWithSummary)super.clone();
		ro.setID(null);
		ro.continuesClass=null;
		ro.sizeVector=null;
		ro.listeners=new ArrayList<ModelListener>();
		ro.clear();
		for (int i=0;i<getTreeNodeCount();i++) {
			if (getTreeNodeAt(i) instanceof DataTreeClass) {
				DataTreeClass objx=(DataTreeClass)((DataTreeClass)getTreeNodeAt(i)).clone();
				objx.setID(null);
				ro.addTreeNode(objx);
			}
		}
		return ro;
	}
 
	/**
	 * A holder gathers objects recursively from its sub-lists only, while a non-holder takes its
	 * direct object children, both in tree order.
	 */
	public List<IdentifiedObjectDataClass> createObjectList() {
		List<IdentifiedObjectDataClass> lst=new ArrayList<IdentifiedObjectDataClass>();
		if (isholder) {
			for (int i=0;i<getTreeNodeCount();i++) {
				if (getTreeNodeAt(i) instanceof IdentifiedObjectListWithSummary) {
					lst.addAll(((IdentifiedObjectListWithSummary)getTreeNodeAt(i)).createObjectList());
				}
			}
		} else {
	    	for (int i=0;i<getTreeNodeCount();i++) {
	    		if (getTreeNodeAt(i) instanceof IdentifiedObjectDataClass) {
	    			lst.add((IdentifiedObjectDataClass)getTreeNodeAt(i));
	    		}
	    	}
		}
    	return lst;
	}
	
	/**
	 * A holder builds one model over all its sub-list children, counting them first to size the
	 * array; any other list builds a model over itself alone.
	 */
	public AbstractTModel createTableModel() {
		if (isholder) {
			int c=0;
			for (int i=0;i<getTreeNodeCount();i++) {
				if (getTreeNodeAt(i) instanceof IdentifiedObjectListWithSummary) {
					c++;
				}
			}
			IdentifiedObjectListWithSummary[] arr = new IdentifiedObjectListWithSummary[c];
			int pos=0;
			for (int i=0;i<getTreeNodeCount();i++) {
				if (getTreeNodeAt(i) instanceof IdentifiedObjectListWithSummary) {
					arr[pos++]=(IdentifiedObjectListWithSummary)getTreeNodeAt(i);
				}
			}
			
			return new ObjectIdentificationTableModel(arr);
		} else return new ObjectIdentificationTableModel(new IdentifiedObjectListWithSummary[] {this});
	}
	
	/**
	 * Rolls sub-list children up into this list, recursing first into children that are holders so
	 * their figures are current. Each average is weighted by the child's object count. For
	 * example, 3 objects of mean 10 and 1 of mean 20 give (30+20)/4 = 12 in integer arithmetic.
	 * median and std are likewise count-weighted averages of the children's values.
	 */
	public void doFinish(DataSet dataSet) {
		this.dataSet=dataSet;
		mean=0;
		median=0;
		std=0;
		total=0;
		number=0;
		min=Integer.MAX_VALUE;
		max=Integer.MIN_VALUE;
    	circumference=0;
    	regularity=0;
    	orientation=0;
		roundness=0;
		distribution=0;
    	balance=0;
    	balanceangle=0;
      	ssx = 0; 
    	areadivcirc = 0;
    	d1=0;
    	d2=0;
    	
    	int sum=0;
    	ArrayList<Double> ar=new ArrayList<Double>();
    	for (int i=0;i<getTreeNodeCount();i++) {
			if (getTreeNodeAt(i) instanceof IdentifiedObjectListWithSummary) {
				IdentifiedObjectListWithSummary io=(IdentifiedObjectListWithSummary)getTreeNodeAt(i);
				if (io.isholder) {
					io.doFinish(dataSet);
				}
				int ce=io.getNumber();
				number+=ce;
				total+=io.getTotal();
				if (min > io.getMin()) min=io.getMin();
				if (max < io.getMax()) max=io.getMax();
				mean+=io.getMean()*ce;
				median+=io.getMedian()*ce;
				std+=io.getStd()*ce;
				circumference+=io.getCircumference()*ce;
				regularity+=io.getRegularity()*ce;
				d1+=io.getD1()*ce;
				d2+=io.getD2()*ce;
				roundness+=io.getRoundness()*ce;
				orientation+=io.getOrientation()*ce;
				distribution+=io.getDistribution()*ce;
				balance+=io.getBalance()*ce;
				balanceangle+=io.getAngle()*ce;
				ssx += io.getSsx()*ce; 
				areadivcirc += io.getAreadivcirc()*ce;
				sum+=ce;
				// The children's centre values are concatenated in child order.
				double[] ll=io.getInteractionCenterPoint();
				for (double d: ll) ar.add(d);
			}
    	}
		// With no objects the sums stay zero and no division happens.
		if (sum > 0) {
			mean/=sum;
			median/=sum;
			std/=sum;
			circumference/=sum;
			regularity/=sum;
			d1/=sum;
			d2/=sum;
			roundness/=sum;
			orientation/=sum;
			distribution/=sum;
			balance/=sum;
			balanceangle/=sum;
			ssx /=sum;
			areadivcirc /=sum;
		}
		interactionCenterPoint=new double[ar.size()];
		for (int i=0;i<ar.size();i++) {
			interactionCenterPoint[i]=ar.get(i);
		}
	}	

	public boolean doInteraction(InteractionInterface interactionArray) {
		return false;
	}

	/**
	 * Stores the selection for prepareInteraction and starts the interaction through the project
	 * GUI when one is available.
	 */
	public void doInteractionGroup(InteractionArray interactionGroupArray) {
		this.interactionGroupArray=interactionGroupArray;
		 Project_GUI p=getProject_GUI();
		 if (p != null) {
			 p.doInteraction(this);
		 }
	}

	public void doQuickInteraction(InteractionInterface interactionArray, int column, int row, int x, int y) {
	}	
		
	public void finishInteraction() {
	} 
	
	public Object get(String key) throws Exception {
		return get(key, null);
	}
	
	/**
	 * The script keys unit (default true) and relative (default false) shape the formatting. Exact
	 * keys are checked before the areanames and area prefix tests, so area_all and areadivcirc
	 * must stay above them. Unknown keys go to the superclass without the script.
	 */
	public Object get(String key, Properties script) throws Exception {
		boolean si=true;
		boolean relative=false;
		if (script != null) {
			if (ScriptHelper.hasKey(script, "unit")) {
				si=ScriptHelper.getPropertyBool(script, "unit");
			}
			if (ScriptHelper.hasKey(script, "relative")) {
				relative=ScriptHelper.getPropertyBool(script, "relative");
			}
		}
		if (key.equalsIgnoreCase("name")) {
 			return objectName;
		} 
		if (key.equalsIgnoreCase("dataset")) {
 			return DataTreeManager.getAncestorNull(this, DataSet.class);
		} 
		// area_all, width and height read continuesClass without a check, so it must already be
		// set by calcDistribution or setCountContinuesClass.
		if (key.equalsIgnoreCase("area_all")) return getArea(continuesClass.getArea(), script);
		if (key.equalsIgnoreCase("width")) return getDistance(continuesClass.getXabs(), script);
		if (key.equalsIgnoreCase("height")) return getDistance(continuesClass.getYabs(), script);
		if (key.equalsIgnoreCase("number")) {
			// Relative counts are objects per unit of the whole area.
			if (relative && continuesClass != null) return NiceDataFormat.toString((double)number/(double)continuesClass.getArea());
			else return NiceDataFormat.toString(number);
		}
		if (key.equalsIgnoreCase("min")) return getArea(min, script);
		if (key.equalsIgnoreCase("max")) return getArea(max,script);
		if (key.equalsIgnoreCase("mean")) return getArea(mean,script);
		if (key.equalsIgnoreCase("median")) return getArea(median, script);
		if (key.equalsIgnoreCase("std")) {
			if (relative && continuesClass != null) return NiceDataFormat.toString(std/(double)continuesClass.getArea());
			else return NiceDataFormat.toString(std);
		}
		if (key.equalsIgnoreCase("total")) return getArea(total, script);
		if (key.equalsIgnoreCase("circumference")) return getDistance(circumference, script);
		if (key.equalsIgnoreCase("regularity")) return NiceDataFormat.toPercent(regularity, si);
    	if (key.equalsIgnoreCase("d1")) return getDistance(d1, script);
    	if (key.equalsIgnoreCase("d2")) return getDistance(d2, script);
		if (key.equalsIgnoreCase("distribution")) return NiceDataFormat.toString(distribution);
		if (key.equalsIgnoreCase("balance")) return NiceDataFormat.toString(balance);
		if (key.equalsIgnoreCase("angle")) return ObjectIdentificationHelper.toDirection(balanceangle, balance);
		if (key.equalsIgnoreCase("roundness")) return NiceDataFormat.toPercent(roundness, si);
		if (key.equalsIgnoreCase("orientation")) return NiceDataFormat.toString(orientation, 3);
		if (key.equalsIgnoreCase("centrumindex")) return interactionCenterPoint;
    	if (key.equalsIgnoreCase("ssx")) return ssx;
    	if (key.equalsIgnoreCase("areadivcirc")) return NiceDataFormat.toPercent(areadivcirc, si);		
		// Collects every object's interaction indices plus one, so index 0 is reported as 1.
		if (key.equalsIgnoreCase("pixels")) {
			List<IdentifiedObjectDataClass> lst=createObjectList();
			List<Double> fff=new ArrayList<Double>();
			for (IdentifiedObjectDataClass obj : lst) {
				int[] xxx=obj.getInteractionArray();
				for (int index: xxx) {
					fff.add(index+1.0d);
				}
			}
			Double[] o2=new Double[fff.size()];
			for (int i=0;i<fff.size();i++) o2[i]=fff.get(i);
			return o2;
		}
		if (key.equalsIgnoreCase("objects")) {
			return getObjects();
		}  
		// Reports each sub-list child's count. Two sub-lists with 5 small and 3 large objects give
		// "5 x small" and "3 x large" on separate lines, or "5;3" in short form.
		if (key.equalsIgnoreCase("summary") || key.equalsIgnoreCase("summary_short")) {
			boolean isshort=key.equalsIgnoreCase("summary_short");
			StringBuilder sb=new StringBuilder();
			
			boolean first=true; 
			for (int i=0;i<getTreeNodeCount();i++) {
				if (getTreeNodeAt(i) instanceof IdentifiedObjectListWithSummary) {
					IdentifiedObjectListWithSummary data1=(IdentifiedObjectListWithSummary)getTreeNodeAt(i);
					if (isshort == false && sb.length() != 0) sb.append("\n");
					if (isshort && first==false) sb.append(";");
					sb.append(data1.getNumber());
					if (isshort == false) {
						sb.append(" x ");
						sb.append(data1.getObjectName());
					}
					first=false;
				}
			}			
			return sb.toString();
		}
		// Looks through the first child, which must be a list, and names its sub-lists area1,
		// area2 and so on.
		if (key.startsWith("areanames")) {
			StringBuilder sb=new StringBuilder();
			IdentifiedObjectListWithSummary io=(IdentifiedObjectListWithSummary)getTreeNodeAt(0);
			int cou=0;
			for (int i=0;i<io.getTreeNodeCount();i++) {
				if (io.getTreeNodeAt(i) instanceof IdentifiedObjectListWithSummary) {
					if (cou > 0) sb.append(",");
					sb.append("area"+(++cou));
				}
			}
			return sb.toString(); 
		}
		// area followed by n returns the n-th sub-list of the first child, counting from one, so
		// area2 gives the second. An index that matches none returns the first child itself.
		if (key.startsWith("area")) {
			IdentifiedObjectListWithSummary io=(IdentifiedObjectListWithSummary)getTreeNodeAt(0);
			int idx=(int)NiceDataFormat.toNumber(key.substring(4));
			int cou=1;
			for (int i=0;i<io.getTreeNodeCount();i++) {
				if (io.getTreeNodeAt(i) instanceof IdentifiedObjectListWithSummary) {
					if (cou++ == idx) return io.getTreeNodeAt(i);
				}
			}
			return io; 
		}
		
   		if (key.equals("continues")) {
   			return continuesClass;
   		}
 		return super.get(key);
	}
	
	public IdentifiedObjectDataClass[] getObjects() {
		List<IdentifiedObjectDataClass> lst=createObjectList();
		return lst.toArray(new IdentifiedObjectDataClass[lst.size()]);
	}

	public double getAngle() {
		return balanceangle;
	}
	
	 public String getArea(double value) {
			return getSIunit(value, null, true);
	}
	
	 public String getArea(double value, Properties script) {
			return getSIunit(value, script, true);
	}

	public double getAreadivcirc() {
		return areadivcirc;
	}

	public double getBalance() {
		return balance;
	}

	public int getCircumference() {
		return circumference;
	}

	public IdentifiedObjectListContinuesWithSummary getContinuesClass() {
		return continuesClass;
	}

	public double getD1() { 
		return d1;
	}

	public double getD2() {
		return d2;
	}

	public String getDistance(double value) {
		return getSIunit(value, null, false);
	}

	public String getDistance(double value, Properties script) {
		return getSIunit(value, script, false);
	}

	public double getDistribution() {
		return distribution;
	}

	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.IMAGE;
	}

	public int getGroupID() {
		return 1;
	}

	public int getHeight() {
		if (continuesClass != null) return continuesClass.getYabs();
		else return 0;
	}

	public String getInformation() {
		StringBuilder s=new StringBuilder(500);
		s.append("<HTML><BODY><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		s.append("<TR><TD><B>Objects:</B></TD><TD>");
		s.append("<TR><TD>No. object:</TD><TD>"+number+"</TD></TR>");

		s.append("<TR><TD>Min area:</TD><TD>"+getArea(min)+"</TD></TR>");
		s.append("<TR><TD>Max area:</TD><TD>"+getArea(max)+"</TD></TR>");
		s.append("<TR><TD>Mean area:</TD><TD>"+getArea(mean)+"</TD></TR>");
		s.append("<TR><TD>Median area:</TD><TD>"+getArea(median)+"</TD></TR>");
		String txt="N/A";
		if (Double.isNaN(std) == false) txt=NiceDataFormat.toString(std);
		s.append("<TR><TD>Std:</TD><TD>"+txt+"</TD></TR>");
		s.append("<TR><TD>Total area:</TD><TD>"+getArea(total)+"</TD></TR>");
		if (interactionCenterPoint != null && interactionCenterPoint.length == 2) { 
			s.append("<TR><TD>Center point:</TD><TD>"+(interactionCenterPoint[0]+", "+interactionCenterPoint[1])+"</TD></TR>");
		}
		
		s.append("<TR><TD>D1:</TD><TD>"+getDistance(d1)+"</TD></TR>");
		s.append("<TR><TD>D2:</TD><TD>"+getDistance(d2)+"</TD></TR>");
		s.append("<TR><TD>Circumference:</TD><TD>"+getDistance(circumference)+"</TD></TR>");
		s.append("<TR><TD>Regularity:</TD><TD>"+NiceDataFormat.toPercent(regularity)+"</TD></TR>");
		s.append("<TR><TD>Roundness:</TD><TD>"+NiceDataFormat.toPercent(roundness)+"</TD></TR>");
		s.append("<TR><TD>Orientation:</TD><TD>"+NiceDataFormat.toString(orientation, 3)+" degrees</TD></TR>");
		s.append("<TR><TD>Distribution:</TD><TD>"+NiceDataFormat.toPercent(distribution)+"</TD></TR>");
		s.append("<TR><TD>Balance:</TD><TD>"+NiceDataFormat.toPercent(balance)+"</TD></TR>");
		s.append("<TR><TD>Direction:</TD><TD>"+ObjectIdentificationHelper.toDirection(balanceangle, balance)+"</TD></TR>");
		s.append("</BODY></HTML>");
		return s.toString();
	}
	
	public double[] getInteractionCenterPoint() {
		return interactionCenterPoint;
	}
	
	public double[] getIorientation() {
		return iorientation;
	}

	public double[] getIroundness() {
		return iroundness;
	}

	public double[] getIsize() {
		return isize;
	}
	
	public int getMax() {
		return max;
	}

	public int getMean() {
		return mean;
	}

	public int getMedian() {
		return median;
	}

	public int getMin() {
		return min;
	}

	public byte getNodeType() {
		return 5;
	}

	public int getNumber() {
		return number;
	}

	public String getObjectName() {
		return objectName;
	}

	public double getOrientation() {
		return orientation;
	}

	public double getPixelarea() {
		return pixelarea;
	}

	public String getPixelunit() {
		return pixelunit;
	}

	public double getRegularity() {
		return regularity;
	}

	public double getRoundness() {
		return roundness;
	}
	
	/**
	 * Reads unit and relative from the script; a read error is logged and the defaults are kept.
	 * relative divides by the whole area before formatting. With a Case, SI relative output uses
	 * "%" as a non-area value, SI output uses pixelunit, and non-SI output passes no unit. Without
	 * a Case, the number is returned as plain text.
	 */
	public String getSIunit(double value, Properties script, boolean area) {
		boolean si=true; boolean relative=false;
		try {
			if (script != null) {
				if (ScriptHelper.hasKey(script, "unit")) {
					si=ScriptHelper.getPropertyBool(script, "unit");
				} 
				if (ScriptHelper.hasKey(script, "relative")) {
					relative=ScriptHelper.getPropertyBool(script, "relative");
				}
			}	
		} catch (Exception e) {
			ErrorHandler.logAndReportException(e);			
		}
		
 		if (relative && continuesClass != null) {
 			value=value/continuesClass.getArea();
 		}
		Case c=getCase();
		if (c != null) {
			if (si) {
				if (relative) {
					return c.getSIunit(value, pixelarea, "%", false);
				} else return c.getSIunit(value, pixelarea, pixelunit, area);
			}
			return c.getSIunit(value, pixelarea, null, area); 
		}
		return String.valueOf(value);
	}

	public DataTreeInterface getSizeVector() {
		return sizeVector;
	}

	public double getSsx() {
		return ssx;
	}

	public double getStd() {
		return std;
	}

	public int getTotal() {
		return total;
	}

	public byte getTreeType() {
		return 9;
	}

	public int getWidth() {
		if (continuesClass != null) return continuesClass.getXabs();
		else return 0;
	}

	/**
	 * Sizes the work set by the largest object interaction size, then marks the interaction
	 * indices of each selected object. Selection bit idx follows createObjectList order, and bits
	 * beyond getLastSet count as unselected. With no group selection every object is marked, and
	 * the selection is cleared so the next call selects all again.
	 */
	public void prepareInteraction() {
		int maxsize=0;
		List<IdentifiedObjectDataClass> lst=createObjectList();
		for (IdentifiedObjectDataClass od: lst) {
			if (maxsize < od.getInteractionSize()) maxsize=od.getInteractionSize();
		}
 		InteractionArray tIntWorkSet=getProject_GUI().getInteractionArray(getCase(), 1, maxsize, 0);
		int idx=0;
		for (IdentifiedObjectDataClass od: lst) {
			if (interactionGroupArray ==null || (idx <= interactionGroupArray.getLastSet() && interactionGroupArray.get(idx))) {
				int[] ind=od.getInteractionArray();
				for (int index: ind) {
					tIntWorkSet.set(index);
				}
			}
			idx++;
		}
		interactionGroupArray=null;
	}


	public void removeModelListener(ModelListener listener) {
    	if (listeners != null) listeners.remove(listener);
    }

	/**
	 * Counterpart of the stream constructor: key names and value types must match it exactly.
	 */
	public void SavePropertyLocal(RandomOutputStream ostream) throws IOException {
		ostream.writePropertyBoolean("isholder", isholder);
		ostream.writePropertyInt("number", number);
		ostream.writePropertyInt("min", min);
		ostream.writePropertyInt("max", max);
		ostream.writePropertyInt("mean", mean);
		ostream.writePropertyInt("median", median);
		ostream.writePropertyDouble("std", std);
		ostream.writePropertyInt("total", total);
		ostream.writePropertyInt("circumference", circumference);
		ostream.writePropertyDouble("regularty",regularity);
		ostream.writePropertyDouble("d1",d1);
		ostream.writePropertyDouble("d2",d2);
    	ostream.writePropertyDouble("roundness", roundness);
    	ostream.writePropertyDouble("orientation", orientation);
    	ostream.writePropertyStringUTF("on", objectName);    	
    	ostream.writePropertyDoubleArray("coord", interactionCenterPoint); 
    	ostream.writePropertyNode("sv", sizeVector);
    	ostream.writePropertyNode("dataSet", dataSet);
    	ostream.writePropertyDouble("pixelarea", pixelarea);    	
    	ostream.writePropertyStringUTF("pixelunit", pixelunit);
    	ostream.writePropertyDouble("ssx",ssx); 
    	ostream.writePropertyDouble("areadivcirc",areadivcirc); 
	} 
	
	public void setCountContinuesClass(IdentifiedObjectListContinuesWithSummary continuesClass) {
		this.continuesClass = continuesClass;
	}
	
	public void setInteractionFlag(byte value) {
	}
	
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public void setPixelarea(double pixelarea) {
		this.pixelarea = pixelarea;
	}
	
	public void setPixelunit(String pixel) {
		this.pixelunit = pixel;
	}	
	
	/**
	 * Recurses only into sub-list children, not into object nodes.
	 */
	public void setSi(double pixelarea, String s) {
		this.pixelarea=pixelarea;
		this.pixelunit=s;
		for (int i=0;i<getTreeNodeCount();i++) {
			if (getTreeNodeAt(i) instanceof IdentifiedObjectListWithSummary) {
				IdentifiedObjectListWithSummary l=(IdentifiedObjectListWithSummary)getTreeNodeAt(i);
				l.setSi(pixelarea, s);
			}
		}
	}
 	 

	/**
	 * Non-holder lists append their area name in brackets.
	 */
	public String toString() {
		String s=super.toString();
		if (isholder==false) {
			s+=" ("+objectName+")";
		}
		return s;
	}

	/**
	 * Recomputes this list's summaries from createObjectList. Example with areas 3 and 4: total 7,
	 * mean 7/2 = 3 in integer division, median objs.get(1) = 4, and std = sqrt((0 + 1)/1) = 1. An
	 * empty list leaves number at 0, min at MAX_VALUE and max at MIN_VALUE.
	 */
	private void calculateStatistics() {
		mean=0;
		median=0;
		std=0;
		total=0;
		min=Integer.MAX_VALUE;
		max=Integer.MIN_VALUE;
    	circumference=0;
    	regularity=0;
		roundness=0;
		orientation=0;
      	ssx = 0; 
    	areadivcirc = 0;
    	
    	d1=0;
    	d2=0;
    	List<IdentifiedObjectDataClass> objs=createObjectList();
    	// Sorting by area is needed for the median pick below and fixes the order of
    	// interactionCenterPoint.
    	Collections.sort(objs, (first,second)->Double.compare(first.getArea(), second.getArea()));
    	interactionCenterPoint=new double[objs.size()];
		int ci=0;
    	for (IdentifiedObjectDataClass ob : objs) {
    		int tt=ob.getArea();
			mean+=tt;
			total+=tt; 
			if (min > tt) min=tt;
			if (max < tt) max=tt;
			IdentifiedObject tl=ob.getIdentifiedObject();
	    	circumference+=tl.getCircumference();
	    	regularity+=tl.getRegularity();
	    	d1+=tl.getD1();
	    	d2+=tl.getD2();	    	
	    	roundness+=tl.getRoundness();
	    	orientation+=tl.getOrientation();
	    	ssx+=tl.getSsx();
	    	areadivcirc+=tl.getAreadivcirc();
	    	interactionCenterPoint[ci]=ob.getInteractionCenterPoint();
	    	ci++;
    	}
    	number=objs.size();
    	if (number > 0) {
    		mean/=number;
    		// Index number/2 picks the upper middle for even counts: areas 2, 4, 6, 8 give 6.
    		median=objs.get(number/2).getArea();
	    	circumference/=number;
	    	regularity/=number;
	    	d1/=number;
	    	d2/=number;
	    	roundness/=number;
	    	orientation/=number;
	    	ssx/=number;
	    	areadivcirc/=number;
    	
    		for (IdentifiedObjectDataClass obj: objs) {
   			 	double d=obj.getArea()-mean;
   			 	std+=d*d;
   			 	ci++;
    		}
    		// std is a sample deviation over number-1. With one object the squared sum is 0, so
    		// the guard also prevents dividing by zero.
    		if (std > 0) std=Math.sqrt(std/(number-1));
    	}	
    }

}
