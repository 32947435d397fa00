/*
 * Derives an image matrix from a parent data matrix by running one numbered processing method over
 * it, and keeps a link to that parent so it can be saved, reloaded and drawn in the data tree.
 * `processImage` is the entry point: it may wrap the parent in a temporary fold, picks the fold
 * from script properties, and fills a new instance between begin/end calculation calls. It then
 * files the result in the parent's case unless a preview is asked for. Fold references and per-row
 * data info are taken from the nearest ancestor that is not itself an `ImageProcessMatrix`, found
 * by walking the chain of parents.
 */
package se.telsatia.image.process;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.breeze.image.process.ImageProcessHelper;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrixInterface;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.ScriptHelper;

public class ImageProcessMatrix extends MVmatrix implements FoldMatrixInterface, DataTreeExtLibInterface
{
	private final AbstractDataMatrix parentMatrix; //the matrix this one was processed from
	private final byte processtype;

	public ImageProcessMatrix(AbstractDataMatrix parentMatrix, byte processtype)
	{
		// The new matrix takes its size from the parent's `getN`/`getK` before `set(parentMatrix)`
		// is called, so it starts with the parent's shape.
		super(parentMatrix.getN(), parentMatrix.getK());

		this.parentMatrix = parentMatrix;
		this.processtype = processtype;

		set(parentMatrix);
	}
	public ImageProcessMatrix(RandomInputStream file, MapProperty property) throws IOException
	{
		super(file, property);
		// Reads back the two properties written by `SavePropertyLocal` under the same keys
		// `pmatrix` and `processtype`; those keys must stay in step between the two methods.
		parentMatrix = (AbstractDataMatrix)property.resolveNodeFromName(file, "pmatrix");
		processtype = property.getPropertyByte("processtype");
	}

	@Override
	public boolean addToPopup(final Project_GUI project_GUI, DataTreeInterface dti, Point p, JPopupMenu popup, boolean modifierButton3)
	{
		super.addToPopup(project_GUI, dti, p, popup, modifierButton3);
		CMenuItem cmi = new CMenuItem("Delete", new ImageIcon(Main_GUI.class.getResource("gif/delete.gif")))
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Deletion runs only after the user confirms; `purgeSignal` is skipped when no
				// project GUI was given.
				if(JOptionPane.showConfirmDialog(IniManager.getMainFrame(), "Really delete \"" + ImageProcessMatrix.this + "\"?", "Really delete?", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION)
				{
					ImageProcessMatrix.this.cleanUp();
					if(project_GUI!=null)
						project_GUI.purgeSignal();
				}
			}
		};
		popup.addSeparator();
		popup.add(cmi);
		return true;
	}

	@Override
	public AbstractDataInfo getDataInfo(int row)
	{
		// Row info is delegated to the parent when there is one, so processed rows keep the labels
		// of the rows they came from.
		return parentMatrix!=null ? parentMatrix.getDataInfo(row) : super.getDataInfo(row);
	}
	@Override
	public ExtClassLoader.LicenseLibrary getLibrary()
	{
		return ExtClassLoader.LicenseLibrary.IMAGE;
	}

	public int[] getFNref()
	{
		// Fold row references are taken from the first non-processed ancestor; this is null when
		// that ancestor is not a `FoldMatrix`.
		AbstractDataMatrix parent = getRealParent();
		if(parent instanceof FoldMatrix)
			return ((FoldMatrix)parent).getFNref();
		return null;
	}
	public byte getNodeType()
	{
		return 5;
	}

	public int[] getPref()
	{
		AbstractDataMatrix parent = getRealParent();
		if(parent instanceof FoldMatrix)
			return ((FoldMatrix)parent).getPref();
		return null;
	}
	public byte getProcessType()
	{
		return processtype;
	}
	public AbstractDataMatrix getReferencedMatrix()
	{
		return parentMatrix;
	}
	public byte getTreeType()
	{
		return 13;
	}

	public boolean isFoldable()
	{
		return false;
	}

	public void SavePropertyLocal(RandomOutputStream file) throws IOException
	{
		super.SavePropertyLocal(file);
		file.writePropertyNode("pmatrix", parentMatrix);
		file.writePropertyByte("processtype", processtype);
	}

	/**
	 * Follows `getReferencedMatrix` links through any number of stacked `ImageProcessMatrix`
	 * layers and returns the first parent of another type, or null. For example, A processed from
	 * B, which was processed from fold F, gives F for both A and B.
	 */
	private AbstractDataMatrix getRealParent()
	{
		ImageProcessMatrix ipm = this;
		AbstractDataMatrix parent;
		do
		{
			parent = ipm.getReferencedMatrix();
			if(parent instanceof ImageProcessMatrix)
				ipm = (ImageProcessMatrix)ipm.getReferencedMatrix();
			else
				break;
		}
		while(true);
		return parent;
	}
	public static ImageProcessMatrix processImage(ProgressManager ph, AbstractDataMatrix parentMatrix, byte processType, double intensityLimit, int imageColumns, Properties properties)
	{
		ph.setInfoText("Processing Image ("+ImageProcessHelper.METHOD_NAME[processType]+")");
		boolean createTempFold = false;
		// A foldable parent that is not already a `FoldMatrix` is wrapped in a new one, and
		// `createTempFold` records this so the wrapper can be hidden at the end.
		if(!(parentMatrix instanceof FoldMatrix) && parentMatrix.isFoldable())
		{
			parentMatrix = new FoldMatrix(parentMatrix);
			createTempFold = true;
		}
		if(parentMatrix instanceof FoldMatrix && properties!=null)
		{
			// The script's `index` is 1-based, so index 3 selects fold 2. If `variablename` is
			// also given, it is applied afterwards and so takes precedence.
			if(ScriptHelper.hasKey(properties, "index"))
				((FoldMatrix)parentMatrix).setFold(ScriptHelper.getPropertyInt(properties, "index")-1);
			if(ScriptHelper.hasKey(properties, "variablename"))
				((FoldMatrix)parentMatrix).setFoldByVariableName(ScriptHelper.getProperty(properties, "variablename"));
		}
		boolean preview = false;
		if(properties != null)
		{
			if(ScriptHelper.hasKey(properties, "preview"))
				preview = ScriptHelper.getPropertyBool(properties, "preview");
		}
		ImageProcessMatrix processMatrix = new ImageProcessMatrix(parentMatrix, processType);

		// Both matrices are put in calculation mode before processing and taken out afterwards.
		// Process type 8 takes a separate fill path from the other types.
		parentMatrix.beginCalculations(); 
		processMatrix.beginCalculations();
		if(processType == 8)
			ImageProcessHelper.fillMatrix(parentMatrix, processMatrix);
		else
		{
			ImageProcessHelper.processImageLocal(ph, parentMatrix, processMatrix, processType, intensityLimit, imageColumns);
		}
		parentMatrix.endCalculations();
		processMatrix.endCalculations();
		// In preview mode the result is returned without being named or added to any case.
		// Otherwise it gets a unique name built from the parent and the method name.
		if(!preview)
		{
			Case case1 = parentMatrix.getCase();
			if(case1!=null)
			{
				processMatrix.setName(case1.getUniqueAddedDataName(parentMatrix + " (" + ImageProcessHelper.METHOD_NAME[processType] + ")"));
				case1.addData(processMatrix);
			}
		}
		if(createTempFold)
		{
			// The temporary fold is attached under the result as a tree node and hidden, so it
			// does not appear as its own entry.
			processMatrix.addTreeNode(parentMatrix);
			parentMatrix.setVisibleInTree(false);
		}
		return processMatrix;
	}
}
