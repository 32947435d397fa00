/*
 * Configures a segmentation function that runs an ONNX model chosen by model type and model file.
 * Its settings are exposed as parameters, most added with a second argument of 2 or 1. The
 * constructor registers every parameter and then the single output. Several parameters get
 * visibility lambdas instead of fixed flags, so they appear or disappear as the current model type
 * or source id changes. getNodeString labels the tree node with the model file name and falls back
 * to the model type. OnnxModelTypeParameter.setList swaps the list of offered model types
 * according to a task type.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class OnnxSegmentation extends AbstractHolderSegmentation {

  protected final FileParameter selectedFile;
  protected final OnnxModelTypeParameter typeParameter;
  protected final TaskParameter taskParameter;
  private final IDParameter.IDQuantificationParameter sourceParameter;
  private final ModelSegmentation.InverseParameter inverseParameter;

  public OnnxSegmentation(AbstractSegmentationInfo info) {
    super(info);
    // The model type is registered first, and the visibility lambdas further down read its text
    // each time they are checked.
    addParameter(typeParameter = new OnnxModelTypeParameter(), 2);

    addParameter(selectedFile = new FileParameter("file", "Onnx file", "", "Select onnx file") {
      @Override
      public void customizeDialog(jopensaveDialog dialog) {
        // The all-files filter stays available, but the .onnx filter is added and selected so the
        // dialog opens on it.
        dialog.setAcceptAllFileFilterUsed(true);
        ExtensionFilter filter = new ExtensionFilter("onnx", "Open Neural Network Exchange (*.onnx)");
        dialog.addChoosableFileFilter(filter);
        dialog.setFileFilter(filter);
      }
    }, 2);

    addParameter(sourceParameter = new IDParameter.IDQuantificationParameter("source", null, "") {
      @Override
      protected List<FunctionTreeNodeWithId> getOptionNodes(FunctionTreeNode node) {
        List<FunctionTreeNodeWithId> options = super.getOptionNodes(node);
        // Id "0" selects the image itself as source
        options.addFirst(new FunctionTreeNodeWithId("0") {
          @Override
          public AbstractBreezeFunction getFunction() {
            return null;
          }

          @Override
          public double evaluate(DescriptorInterface di) {
            return 0;
          }

          @Override
          public String toString() {
            return "Image";
          }
        });
        return options;
      }
    }, 2);
    AnalyseFactorParameter factorParameter;
    addParameter(factorParameter = new AnalyseFactorParameter("factor", sourceParameter), 2);
    // The factor is hidden while the source id is "0" (the Image entry) and shown for any other
    // selected source.
    factorParameter.setVisible(() -> !StringHelper.equals("0", sourceParameter.getId()));
    // Confidence defaults to 0.7 and IOU to 0.3, and both sliders are bounded to 0 to 1.
    addParameter(new NumberSliderParameter("confidence", "Confidence", 0.7, "Object confidence threshold", new MinMax(0f, 1f)), 1);
    addParameter(new NumberSliderParameter("iou", "IOU", 0.3, "Threshold for filtering annotations", new MinMax(0f, 1f)), 1);
    addParameter(new NumberRangeParameter("intensityRange", "Intensity threshold",
        new MinMax(0f, 1f), "", new MinMax(0f, 1f), 10), 1);
    NormalizeParameter normalizeParameter;
    addParameter(normalizeParameter = new NormalizeParameter(), 1);
    // These strings match the enum constant names, such as "FasterRCNN", rather than the
    // descriptions, such as "Faster R-CNN". Normalization and dimension order show only for that
    // one type.
    normalizeParameter.setVisible(() -> StringHelper.equals(typeParameter.getText(), "FasterRCNN"));
    OrderParameter orderParameter;
    addParameter(orderParameter = new OrderParameter(), 1);
    orderParameter.setVisible(() -> StringHelper.equals(typeParameter.getText(), "FasterRCNN"));
    ActivationKindParameter yolo5ActivationParameter;
    // There are two separate instances that share the key activationKind. For any single type
    // text, at most one of them is visible: the first for Yolo5, the second for Yolo8, Yolo11 and
    // FastSAM, and neither for FasterRCNN or Yolo4.
    addParameter(yolo5ActivationParameter = new ActivationKindParameter(), 1);
    yolo5ActivationParameter.setVisible(() -> StringHelper.equals(typeParameter.getText(), "Yolo5"));
    ActivationKindParameter yolo8ActivationParameter;
    addParameter(yolo8ActivationParameter = new ActivationKindParameter(), 1);
    yolo8ActivationParameter.setVisible(() -> StringHelper.equalsAny(typeParameter.getText(), "Yolo8", "Yolo11", "FastSAM"));
    addParameter(new NumberParameter("maxnum", "Max objects", 0d, "Sorted by confidence") {
      @Override
      public boolean hasValue() {
        // A value counts as set only when it is above 0, so the default 0 or any negative entry
        // reports no value.
        return super.hasValue() && getValue() > 0;
      }
    });
    addParameter(inverseParameter = new ModelSegmentation.InverseParameter());
    addParameter(taskParameter = new TaskParameter());
    // The task parameter is hidden from the start, so it keeps its default, Detection, unless code
    // sets it.
    taskParameter.setVisible(false);

    addOutput("value");
  }

  @Override
  public boolean isInverse() {
    // Delegates to the inverse parameter's boolean, so toggling that parameter flips the result
    // without any other state.
    return inverseParameter.getValueBool();
  }

  @Override
  public String getNodeString(FunctionTreeNode node, int x, FunctionTreeNode.TextType textType) {
    // The file is resolved against the workflow. If none resolves, the model type's value object
    // is used through its toString, and the superclass label is used only when that value is also
    // null.
    File file = selectedFile.getFile(getWorkflow());
    if (file != null) {
      return FileHelper.getFileName(file);
    }
    Object valueObj = typeParameter.getValueObj();
    if (valueObj != null) {
      return valueObj .toString();
    }
    return super.getNodeString(node, x, textType);
  }

  public static class OnnxModelTypeParameter extends EnumParameter {
    public enum OnnxModelType {
      FasterRCNN("Faster R-CNN"), Yolo4("YOLOv4"), Yolo5("YOLOv5"), Yolo8("YOLOv8"), FastSAM("FastSAM"), Yolo11("YOLOv11");

      private final String description;

      OnnxModelType(String description) {
        this.description = description;
      }

      public boolean allowSelectFile() {
        // Only FastSAM returns false. Every other model type allows a model file to be selected.
        return this != FastSAM;
      }

      @Override
      public String toString() {
        return description;
      }
    }
    /**
     * The detection list offers five types in this order and excludes FastSAM.
     */
    private static OnnxModelType[] getListValues() {
      ArrayList<OnnxModelType> tmp = new ArrayList<OnnxModelType>();
      tmp.add(OnnxModelType.FasterRCNN);
      tmp.add(OnnxModelType.Yolo4);
      tmp.add(OnnxModelType.Yolo5);
      tmp.add(OnnxModelType.Yolo8);
      tmp.add(OnnxModelType.Yolo11);
      return tmp.toArray(new OnnxModelType[0]);
    }
    /**
     * The segmentation list offers only FastSAM, Yolo8 and Yolo11, so FasterRCNN, Yolo4 and Yolo5
     * drop out when it is applied.
     */
    private static OnnxModelType[] getListValuesInstanceSegmentation() {
      ArrayList<OnnxModelType> tmp = new ArrayList<OnnxModelType>();
      tmp.add(OnnxModelType.FastSAM);
      tmp.add(OnnxModelType.Yolo8);
      tmp.add(OnnxModelType.Yolo11);
      return tmp.toArray(new OnnxModelType[0]);
    }

    public OnnxModelTypeParameter() {
      // The default is the FasterRCNN constant name, which belongs to the detection list the
      // parameter starts with.
      super("type", "Model type", OnnxModelType.FasterRCNN.name(), "", getListValues());
    }

    public void setList(TaskParameter.TaskTypes taskTypes) {
      // The check uses ==, so any other task type, including null, selects the detection list.
      // Calling this replaces the offered enums.
      setEnums(taskTypes == TaskParameter.TaskTypes.Segmentation ? getListValuesInstanceSegmentation() : getListValues());
    }
  }

  public static class TaskParameter extends EnumParameter {
    public enum ListType {ObjectDetection, InstanceSegmentation}
    public enum TaskTypes {Segmentation, Detection}

    private static TaskTypes[] getListValues() {
      ArrayList<TaskTypes> tmp = new ArrayList<TaskTypes>();
      tmp.add(TaskTypes.Segmentation);
      tmp.add(TaskTypes.Detection);
      return tmp.toArray(new TaskTypes[0]);
    }

    public TaskParameter() {
      // The default is Detection, matching the detection list that the model type parameter is
      // built with.
      super("task", "Model task type", TaskTypes.Detection.name(), "", getListValues());
    }
  }

  public static class OrderParameter extends OptionParameter<OptionParameter.Option> {
    public OrderParameter() {
      // Option ids are the strings "0" and "1", with "0" (width before height) as the default.
      super("order", "Image dimension order", "0", "");
      add(new Option("0", "Width / Height"));
      add(new Option("1", "Height / Width"));
    }
  }

  public static class SigmoidParameter extends OptionParameter<OptionParameter.Option> {
    public SigmoidParameter() {
      // Offers two output layers keyed "0" and "1", defaulting to the sigmoid layer.
      super("outputLayer", "Output layer to use", "0", "");
      add(new Option("0", "Sigmoid layer"));
      add(new Option("1", "Detect layer"));
    }
  }

  public static class ActivationKindParameter extends OptionParameter<Option.OptionNoFormat> {
    public ActivationKindParameter() {
      // Ids "0" to "3" map to none, sigmoid, tanh and ReLU, with "0" as the default. This
      // parameter uses OptionNoFormat entries, while the other option parameters here use plain
      // Option.
      super("activationKind", "Activation function for scores", "0", "");
      add(new Option.OptionNoFormat("0", "None"));
      add(new Option.OptionNoFormat("1", "Sigmoid"));
      add(new Option.OptionNoFormat("2", "Tanh"));
      add(new Option.OptionNoFormat("3", "ReLU"));
    }
  }

  public static class NormalizeParameter extends OptionParameter<OptionParameter.Option> {
    public NormalizeParameter() {
      // The default "0" leaves pixel values unnormalized, and "1" selects normalize-and-center.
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
      // Built with List.of, so the returned keyword list cannot be modified.
      return List.of("onnx", "yolo", "rcnn", "fastsam", "segment", "anything", "sam", "ml", "machine");
    }
  }
}
