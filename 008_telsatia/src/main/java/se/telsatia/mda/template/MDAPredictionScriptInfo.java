/*
 * Supplies the standard prediction template. supportObject accepts a model in one of three forms
 * and stores it: the calibration model of a CellIdentifierModel, a bare AbstractModel, or a
 * two-element array of DataSet and model. getScriptInfo later puts that model's name into its
 * description, so it needs a successful supportObject call first. The script it emits is the same
 * whatever the model is.
 */
package se.telsatia.mda.template;

import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.script.AbstractImportScriptInfo;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class MDAPredictionScriptInfo extends AbstractImportScriptInfo{

	/**
	 * This field is set only by a supportObject call that returns true. getScriptInfo dereferences
	 * it.
	 */
	private AbstractModel model = null;

	@Override
	public boolean supportObject(Object o) {

		if( o instanceof CellIdentifierModel ){
			// The calibration model is taken as is; a null there returns false.
			AbstractModel calibrationModel = ((CellIdentifierModel)o).getCalibrationModel();
			if( calibrationModel == null ){
				return false;
			}
			model = calibrationModel;
			return true;
		} else if(o instanceof AbstractModel){
			model = (AbstractModel) o;
			return true;
		}else if( o instanceof Object[]) {

			Object[] objects = (Object[]) o;
			// Order and length both matter here. {dataSet, model} is accepted, but {model,
			// dataSet} or a three-element array falls through to false. The DataSet element itself
			// is not kept.
			if( objects.length == 2 && objects[0] instanceof DataSet && objects[1] instanceof AbstractModel ){
				model=(AbstractModel)objects[1];
				return true;
			}
		}

		return false;
	}

	@Override
	public String getScriptInfo() {

		StringBuilder builder = new StringBuilder();
		builder.append("Use this template to create a prediction from an ");
		// For a model named "PLS" this yields "Use this template to create a prediction from an
		// PLS model".
		builder.append(model.getModelName());
		builder.append(" model");
		return builder.toString();
	}

	@Override
	public String getType() {
		return "prediction";
	}

	@Override
	public String getSubType() {
		return null;
	}

	@Override
	public int getDefaultIndex() {
		return 2;
	}

	@Override
	public String getScript() {

		if( model.getModelName().contains("PLS") ){

		}

		// The script expects the variables calibrationmodel and dataset to exist in the script
		// context.
		return "prediction = calibrationmodel.createPrediction(dataset);";
	}
	
	@Override
	public String toString() {
		return "Standard Prediction";
	}
}
