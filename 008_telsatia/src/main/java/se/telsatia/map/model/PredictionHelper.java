/*
 * Gathers the predictions reachable from a tree node that belong to a PLS-DA, SIMCA or PLS model,
 * optionally filtered by whether that model is unfolded, and can load them into a combo box. The
 * list holds, in this order, a model's local training and local prediction nodes, the node itself,
 * and then each child of the external-prediction container.
 */
package se.telsatia.map.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

public class PredictionHelper
{
	public static void addPredictionToComboBox(DataTreeInterface node, JComboBox combobox)
	{
            addPredictionToComboBox(node, combobox, null);
	}

	/**
	 * A null unfolded accepts every model; TRUE or FALSE keeps only predictions whose model's
	 * isUnfolded value matches.
	 */
	public static void addPredictionToComboBox(DataTreeInterface node, JComboBox combobox, Boolean unfolded)
	{
            for (AbstractPrediction p : getPredictions(node, unfolded))
                combobox.addItem(p);
	}

	public static List<AbstractPrediction> getPredictions(DataTreeInterface node)
        {
            return getPredictions(node, null);
        }
	public static List<AbstractPrediction> getPredictions(DataTreeInterface node, Boolean unfolded)
	{
            List<AbstractPrediction> predList = new ArrayList<AbstractPrediction>();

            if (node instanceof AbstractModel)
            {
                AbstractModel model = (AbstractModel)node;
                checkAndAddPrediction(model.getLocalTrainingPredictionNode(), predList, unfolded);
                checkAndAddPrediction(model.getLocalPredictionNode(), predList, unfolded);
            }
            checkAndAddPrediction(node, predList, unfolded);
            DataContainer ext = null;
            // A model contributes its external-prediction container; any other DataContainer is
            // searched directly.
            if (node instanceof AbstractModel)
                ext = ((AbstractModel)node).getExternalPredictions();
            else if (node instanceof DataContainer)
                ext = (DataContainer)node;
            // Children are examined only when the container's type is 13 or 14.
            if (ext != null && (ext.getType() == 13 || ext.getType() == 14))
            {
                for (int i = 0; i < ext.getTreeNodeCount(); i++)
                    checkAndAddPrediction(ext.getTreeNodeAt(i), predList, unfolded);
            }
            return predList;
	}

	private static void checkAndAddPrediction(DataTreeInterface p, List<AbstractPrediction> predList, Boolean unfolded)
	{
            AbstractPrediction ap = supportPrediction(p, unfolded);
            if (ap != null)
                predList.add(ap);
	}
	private static AbstractPrediction supportPrediction(DataTreeInterface dti, Boolean unfolded)
	{
            if (dti instanceof AbstractPrediction)
            {
                AbstractPrediction p = (AbstractPrediction)dti;
                // Only predictions that hold results and are attached to a model qualify. The
                // model name must match one of the three names exactly, including case.
                if (p.hasPredictions() && p.getModel() != null)
                {
                    AbstractModel model = p.getModel();
                    if (model.getModelName().equals("PLS-DA") || model.getModelName().equals("SIMCA") || model.getModelName().equals("PLS"))
                    {
                        if (unfolded == null || unfolded.equals(model.isUnfolded()))
                            return p;
                    }
                }
            }
            return null;
	}
}
