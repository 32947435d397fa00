/*
 * Declares a spatial segmentation node that runs an ONNX deep-learning model and holds its
 * settings: the model type, the model file, the input source and the detection thresholds. Some
 * options belong to only one model type; each is shown or hidden by a visibility lambda that reads
 * the current model type each time it is checked. A hidden task parameter picks which list of
 * model types is offered, and `setList` swaps that list. `getNodeString` labels the node with the
 * file name, or else the model type, or else the inherited label. The nested `Info` class is the
 * catalog entry that creates the node.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AnalyseFactorParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.EnumParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.IDParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberRangeParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberSliderParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractHolderSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.common.realtime.segmentation.model.ModelSegmentation;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class OnnxSegmentation extends AbstractHolderSegmentation {

	protected final FileParameter selectedFile;
	/**
	 * Read by the visibility lambdas below and by `getNodeString`, so those follow the user's
	 * current choice rather than the value at construction time.
	 */
	protected final OnnxModelTypeParameter typeParameter;
	protected final TaskParameter taskParameter;
	private final IDParameter.IDQuantificationParameter sourceParameter;
	private final ModelSegmentation.InverseParameter inverseParameter;

	public OnnxSegmentation(AbstractSegmentationInfo info) {
		super(info);

		addParameter(typeParameter = new OnnxModelTypeParameter(), 2);

		addParameter(selectedFile = new FileParameter("file", "Onnx file", "", "Select onnx file") {
			@Override
			public void customizeDialog(jopensaveDialog dialog) {
				dialog.setAcceptAllFileFilterUsed(true);
				ExtensionFilter filter = new ExtensionFilter("onnx", "Open Neural Network Exchange (*.onnx)");
				dialog.addChoosableFileFilter(filter);
				dialog.setFileFilter(filter);
			}
		}, 2);

		addParameter(sourceParameter = new IDParameter.IDQuantificationParameter("source", null, "") {
			@Override
			protected List<FunctionTreeNodeWithId> getOptionNodes(FunctionTreeNode node) {
				List<FunctionTreeNodeWithId> optionNodes = super.getOptionNodes(node);
				// The "Image" pseudo-option is inserted at index 0 so it comes before the options
				// the superclass supplies. Its id "0" is the value the factor parameter's
				// visibility check tests for; it has no function and always evaluates to 0.
				optionNodes.add(0, new FunctionTreeNodeWithId("0") {
					@Override
					public AbstractBreezeFunction getFunction() {
						return null;
					}

					@Override
					public double evaluate(DescriptorInterface entry) {
						return 0;
					}

					@Override
					public String toString() {
						return "Image";
					}
				});
				return optionNodes;
			}
		}, 2);
		AnalyseFactorParameter factorParameter;
		addParameter(factorParameter = new AnalyseFactorParameter("factor", sourceParameter), 2);
		// The factor only makes sense for a real source, so it is hidden while the "Image" option
		// with id "0" is selected.
		factorParameter.setVisible(() -> !StringUtils.equals("0", sourceParameter.getId()));

		addParameter(new NumberSliderParameter("confidence", "Confidence", 0.7, "Object confidence threshold", new MinMax(0, 1)), 1);
		addParameter(new NumberSliderParameter("iou", "IOU", 0.3, "Threshold for filtering annotations", new MinMax(0, 1)), 1);
		addParameter(new NumberRangeParameter("intensityRange", "Intensity threshold", new MinMax(0, 1), "", new MinMax(0, 1), 10), 1);

		NormalizeParameter normalizeParameterInput;
		addParameter(normalizeParameterInput = new NormalizeParameter(), 1);
		// Shown only while the model type's text equals "FasterRCNN". The order parameter below
		// uses the same check, and the sigmoid parameter uses "Yolo5".
		normalizeParameterInput.setVisible(() -> StringUtils.equals(typeParameter.getText(), "FasterRCNN"));

		OrderParameter orderParameter;
		addParameter(orderParameter = new OrderParameter(), 1);
		orderParameter.setVisible(() -> StringUtils.equals(typeParameter.getText(), "FasterRCNN"));

		SigmoidParameter sigmoidParameter;
		addParameter(sigmoidParameter = new SigmoidParameter(), 1);
		sigmoidParameter.setVisible(() -> StringUtils.equals(typeParameter.getText(), "Yolo5"));
		addParameter(new NumberParameter("maxnum", "Max objects", 0, "Sorted by confidence") {
			@Override
			public boolean hasValue() {
				// The default is 0, so with this check a zero or negative count reports no value,
				// the same as an empty field.
				return super.hasValue() && getValue() > 0;
			}
		});

		addParameter(inverseParameter = new ModelSegmentation.InverseParameter());
		addParameter(taskParameter = new TaskParameter());
		// Hidden from the user; its value is meant to be changed in code, with
		// `OnnxModelTypeParameter.setList` called to match.
		taskParameter.setVisible(false);

		addOutput("value");
	}

	@Override
	public boolean isInverse() {
		return inverseParameter.getValueBool();
	}

	@Override
	public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType textType) {
		// The selected file takes priority. For example, a chosen model file gives the label
		// "model.onnx" even when a type is also set.
		File file= selectedFile.getFile(getWorkflow());
		if (file != null)
			return FileHelper.getFileName(file);
		Object type = typeParameter.getValueObj();
		if (type != null)
			return type.toString();
		return super.getNodeString(node, index, textType);
	}

	public static class OnnxModelTypeParameter extends EnumParameter {
		public enum OnnxModelType {
			FasterRCNN("Faster R-CNN"),
			Yolo4("YOLOv4"),
			Yolo5("YOLOv5"),
			Yolo8("YOLOv8"),

			FastSAM("FastSAM"),
			Yolo11("YOLOv11");

			private final String description;

			OnnxModelType(String description) {
				this.description = description;
			}

			/**
			 * FastSAM takes a fixed model file; every other type takes a file the user selects.
			 */
			public boolean allowSelectFile() {
				return this != FastSAM;
			}

			public String toString() {
				return description;
			}
		}

		/**
		 * Lists the model types for detection. FastSAM is left out, so it can only be picked from
		 * the segmentation list.
		 */
		private static Enum[] getListValues() {
			ArrayList<OnnxModelType> listOfAlgorithms = new ArrayList<>();
			listOfAlgorithms.add(OnnxModelType.FasterRCNN);
			listOfAlgorithms.add(OnnxModelType.Yolo4);
			listOfAlgorithms.add(OnnxModelType.Yolo5);
			listOfAlgorithms.add(OnnxModelType.Yolo8);
			listOfAlgorithms.add(OnnxModelType.Yolo11);
			return listOfAlgorithms.toArray(new Enum[0]);
		}

		private static Enum[] getListValuesInstanceSegmentation() {
			ArrayList<OnnxModelType> listOfAlgorithms = new ArrayList<>();
			listOfAlgorithms.add(OnnxModelType.FastSAM);
			listOfAlgorithms.add(OnnxModelType.Yolo8);
			listOfAlgorithms.add(OnnxModelType.Yolo11);
			return listOfAlgorithms.toArray(new Enum[0]);
		}

		/**
		 * Any task other than Segmentation, null included, gets the detection list.
		 */
		public void setList(TaskParameter.TaskTypes type) {
			setEnums(type == TaskParameter.TaskTypes.Segmentation ? getListValuesInstanceSegmentation() : getListValues());
		}

		public OnnxModelTypeParameter() {
			// Starts with the detection list, which matches the task parameter's default of
			// Detection.
			super("type", "Model type", OnnxModelType.FasterRCNN.name(), "", getListValues());
		}
	}

	public static class TaskParameter extends EnumParameter {

		public enum TaskTypes {
			Segmentation,
			Detection
		}

		private static Enum[] getListValues() {
			ArrayList<TaskTypes> listOfAlgorithms = new ArrayList<>();
			listOfAlgorithms.add(TaskTypes.Segmentation);
			listOfAlgorithms.add(TaskTypes.Detection);
			return listOfAlgorithms.toArray(new Enum[0]);
		}

		public TaskParameter() {
			// Detection is the default, which matches the list that `OnnxModelTypeParameter`
			// starts with.
			super("task", "Model task type", TaskTypes.Detection.name(), "", getListValues());
		}

		public enum ListType {
			ObjectDetection,
			InstanceSegmentation;
		}
	}

	public static class OrderParameter extends OptionParameter {
		public OrderParameter() {
			super("order", "Image dimension order", "0", "");
			add(new Option("0", "Width / Height"));
			add(new Option("1", "Height / Width"));
		}
	}


	public static class SigmoidParameter extends OptionParameter {
		public SigmoidParameter() {
			super("outputLayer", "Output layer to use", "0", "");
			add(new Option("0", "Sigmoid layer"));
			add(new Option("1", "Detect layer"));
		}
	}

	public static class NormalizeParameter extends OptionParameter {
		public NormalizeParameter() {
			super("normalize", "Normalize the pixel values", "0", "");
			add(new Option("0", "No normalization"));
			add(new Option("1", "Normalize and center"));
		}
	}

	public static class Info extends AbstractSegmentationInfo {
		@Override
		public String getImageIcon() {
			return "onnx";
		}

		@Override
		public OnnxSegmentation createFunction() {
			return new OnnxSegmentation(this);
		}

		@Override
		public String toString() {
			return "OnnxSegmentation";
		}

		@Override
		public String getName() {
			return "Onnx";
		}


		@Override
		public String getDescription() {
			return "Deep Learning image segmentation";
		}

		@Override
		public String getShortDescription() {
			return "Deep Learning segmentation";
		}

		@Override
		public AbstractCardInfo.GroupType getGroup() {
			return AbstractCardInfo.GroupType.Spatial;
		}

		@Override
		public String getHelp() {
			return "deep-learning-image-segmentation";
		}

		@Override
		public List<String> getKeywords() {
			return List.of("onnx", "yolo", "rcnn", "fastsam", "segment", "anything", "sam");
		}
	}
}
