/*
 * Sets up an ONNX segmentation function that runs either a FastSAM model or a YOLO model chosen by
 * the user. Picking an option sets the inherited model type. For FastSAM, the model file is not
 * chosen by the user: its path is built from the model name and image size inside the workspace
 * download folder. Before runtime export, preRequisiteRuntimeExport downloads that file if it is
 * absent and checks its CRC32 against a table filled in the constructor. ModelParameter and
 * SizeParameter are inner classes because their setValue overrides rewrite typeParameter and
 * selectedFile, which belong to the enclosing instance.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

import lombok.SneakyThrows;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberSliderParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.common.realtime.segmentation.spatial.OnnxSegmentation.OnnxModelTypeParameter.OnnxModelType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;

public class SegmentAnythingSegmentation extends OnnxSegmentation {

	public static class Info extends AbstractSegmentationInfo {

		@Override
		public String getImageIcon() {
			return "segmentanything";
		}

		@Override
		public SegmentAnythingSegmentation createFunction() {
			return new SegmentAnythingSegmentation(this);
		}

		@Override
		public String toString() {
			return "SegmentAnythingSegmentation";
		}

		@Override
		public String getName() {
			return "SegmentAnything";
		}

		@Override
		public String getDescription() {
			return "Segment anything image segmentation";
		}

		@Override
		public String getShortDescription() {
			return "Segment Anything";
		}

		@Override
		public AbstractCardInfo.GroupType getGroup() {
			return AbstractCardInfo.GroupType.Spatial;
		}

		@Override
		public String getHelp() {
			return "segment-anything";
		}

		@Override
		public List<String> getKeywords() {
			return List.of("deep", "dnn", "fastsam", "segment", "anything", "sam", "yolo");
		}
	}

	/**
	 * Option names "s", "x", "8" and "11" select the model. The descriptions ("FastSAM-s",
	 * "FastSAM-x") also serve as the prefix of the downloaded file name.
	 */
	public class ModelParameter extends OptionParameter<OptionParameter.Option> {
		public ModelParameter() {
			super("model", "Model Type", "s", "");
			add(new Option("s", "FastSAM-s"));
			add(new Option("x", "FastSAM-x"));
			add(new Option("8", "YOLOv8"));
			add(new Option("11", "YOLO11"));
		}

		@Override
		public boolean setValue(Object value) {
			// The side effects read the incoming value rather than getValueObj, because
			// super.setValue runs last and the stored option is still the old one at this point.
			typeParameter.setValue(getModelType(((Option) value).getName()));
			// update filename also
			if (!allowSelectFile(value)) {
				selectedFile.setValue(
						getFastSamModelFile(((Option) value).getDescription(), modelSizeParameter.getValueStr()));
			} else {
				selectedFile.setValue("");
			}
			return super.setValue(value);
		}

		public boolean allowSelectFile(Object value) {
			return getModelType(((Option) value).getName()).allowSelectFile();
		}

		@Override
		public String getDisplayString() {
			return getValueObj().getDescription();
		}
	}

	/**
	 * Only "8" and "11" map to YOLO types; "s", "x" and any other name fall back to FastSAM.
	 */
	private OnnxModelType getModelType(String name) {
		if (StringHelper.equals(name, "8")) {
			return OnnxModelType.Yolo8;
		}
		if (StringHelper.equals(name, "11")) {
			return OnnxModelType.Yolo11;
		}
		return OnnxModelType.FastSAM;
	}

	public class SizeParameter extends OptionParameter<OptionParameter.Option> {
		public SizeParameter() {
			super("size", "Image dimension", "512", "");
			add(new Option("180", "180 x 180"));
			add(new Option("384", "384 x 384"));
			add(new Option("512", "512 x 512"));
			add(new Option("640", "640 x 640"));
			add(new Option("1024", "1024 x 1024"));
		}

		@Override
		public boolean setValue(Object value) {
			// update filename also
			selectedFile.setValue(getFastSamModelFile(modelTypeParameter.getValueObj().getDescription(),
					((Option) value).getName()));
			return super.setValue(value);
		}
	}

	private final ModelParameter modelTypeParameter;
	private final SizeParameter modelSizeParameter;

	public SegmentAnythingSegmentation(AbstractSegmentationInfo funcInfo) {
		super(funcInfo);
		// Each field is assigned inside the addParameter call. Both fields must be set before
		// getFastSamModelFile runs further down, since it reads both.
		addParameter(modelTypeParameter = new ModelParameter(), 3);
		addParameter(modelSizeParameter = new SizeParameter(), 2);
		addParameter(new NumberSliderParameter("smooth", "Smoothing", 0, "", new MinMax(0f, 5f), 1f), 1);
		// The default option "s" maps to FastSAM. The inherited type parameter is hidden and set
		// directly, and the file path comes from the defaults, giving FastSAM-s_512.onnx.
		var modelTypeStr = modelTypeParameter.getValueStr();
		OnnxModelType modelType = getModelType(modelTypeStr);
		typeParameter.setVisible(false);
		typeParameter.setValue(modelType);
		if (!modelType.allowSelectFile()) {
			selectedFile.setValue(getFastSamModelFile());
		}
		// These visibility suppliers are evaluated on demand, so they follow later model changes.
		// The file chooser shows only for types that allow selection, and the size picker only for
		// the others.
		selectedFile.setVisible(() -> getModelType(modelTypeParameter.getValueStr()).allowSelectFile());
		modelSizeParameter.setVisible(() -> !getModelType(modelTypeParameter.getValueStr()).allowSelectFile());
		taskParameter.setValue(TaskParameter.TaskTypes.Segmentation);
		// Keys match exactly the names built by getFastSamModelFile: two FastSAM variants times
		// five sizes. Each entry pairs the expected CRC32 with the byte size passed to the
		// download. Checksums above the int range need the long suffix.
		checkSums.put("FastSAM-s_180.onnx", new DownloadFile(189776943, 47193234));
		checkSums.put("FastSAM-s_384.onnx", new DownloadFile(1006332382, 47238602));
		checkSums.put("FastSAM-s_512.onnx", new DownloadFile(2718091305l, 47285648));
		checkSums.put("FastSAM-s_640.onnx", new DownloadFile(2887249504l, 47346128));
		checkSums.put("FastSAM-s_1024.onnx", new DownloadFile(1938951469, 47608214));
		checkSums.put("FastSAM-x_180.onnx", new DownloadFile(889684838, 288915007));
		checkSums.put("FastSAM-x_384.onnx", new DownloadFile(2331661377l, 288960375));
		checkSums.put("FastSAM-x_512.onnx", new DownloadFile(3352881194l, 289007421));
		checkSums.put("FastSAM-x_640.onnx", new DownloadFile(1488063054, 289067901));
		checkSums.put("FastSAM-x_1024.onnx", new DownloadFile(2648685270l, 289329987));
	}

	/**
	 * Holds the expected CRC32 and byte size of one downloadable model file.
	 */
	private record DownloadFile(long checksum, int size) {
		@SneakyThrows
		public URL getDownloadUrl(String filename) {
			RegInfo reg = RegisterKeyManager.getRegInfo();
			return new URI(String.format("https://downloads.example/api/download?filename=%s&userId=%d&licenseId=%s",
					URLEncoder.encode(filename, StandardCharsets.UTF_8), reg.ID,
					reg.LID != 0 ? Integer.toString(reg.LID) : "")).toURL();
		}
	}

	private File getFastSamModelFile() {
		return getFastSamModelFile(modelTypeParameter.getValueObj().getDescription(), modelSizeParameter.getValueStr());
	}

	private File getFastSamModelFile(String type, String size) {
		File path = WorkspaceManager.getInstance().getWorkspace().getDownloadPath();
		var name = type + "_" + size + ".onnx";
		return new File(path, name);
	}

	/**
	 * Although declared after the constructor, this field initializer runs before the constructor
	 * body, so the map exists when the constructor fills it.
	 */
	private final HashMap<String, DownloadFile> checkSums = new HashMap<>();

	@Override
	@SneakyThrows
	public void preRequisiteRuntimeExport(BreezeProgress progress) {
		// Only FastSAM models are fetched and verified here; a user-selected file is left as is.
		if (!allowSelectFile()) {
			var file = getFastSamModelFile();
			selectedFile.setValue(file);
			var filename = file.getName();
			if (!file.exists()) {
				// A derived name missing from the checksum table is rejected before any network
				// access.
				if (!checkSums.containsKey(filename)) {
					throw new IllegalArgumentException("File not supported: " + filename);
				}
				var downloadObj = checkSums.get(filename);
				progress.setInfoText("Downloading model file - " + filename);
				Logg.debug("Downloading model file: " + filename);
				// The download result is an Optional<Boolean>. If it is true, the file is
				// CRC-checked. If it is empty, the partial file is deleted and a message pointing
				// to manual download instructions is raised.
				var success = FileHelper.download(progress, downloadObj.getDownloadUrl(filename), file,
						downloadObj.size);
				var result = success.orElse(false);
				if (result.equals(true)) {
					// validate file
					long crc = FileUtils.checksumCRC32(file);
					if (crc != downloadObj.checksum) {
						FileUtils.deleteQuietly(file);
						throw new IllegalArgumentException("CRC mismatch");
					}
				} else if (success.isEmpty()) {
					FileUtils.deleteQuietly(file);
					throw new ErrorHandler.MessageException(
							"Could not download model files, see how to manually download at:\n\nhttps://help.example/manually-download-sam-model-files",
							"Could not download model");
				} else {
					FileUtils.deleteQuietly(file);
				}
			} else {
				// validate file
				if (!checkSums.containsKey(filename)) {
					FileUtils.deleteQuietly(file);
					throw new IllegalArgumentException("File not supported");
				}
				long crc = FileUtils.checksumCRC32(file);
				if (crc != checkSums.get(filename).checksum) {
					FileUtils.deleteQuietly(file);
					throw new IllegalArgumentException("CRC mismatch");
				}
			}
			// Stores the absolute path so the selected value names exactly the file that was
			// checked.
			if (!file.getAbsolutePath().equals(selectedFile.getValueStr())) {
				selectedFile.setValue(file.getAbsolutePath());
			}
		}
	}

	@Override
	public String getNodeString(FunctionTreeNode node, int selectedImageBandIndex, FunctionTreeNode.TextType textType) {
		var sb = new StringBuilder();
		sb.append("Segment Anything");
		sb.append("@@(");
		sb.append(typeParameter.getValueStr());
		if (!allowSelectFile()) {
			sb.append("-");
			sb.append(modelSizeParameter.getValueStr());
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Evaluated against the currently stored option, unlike ModelParameter.allowSelectFile, which
	 * takes the candidate value.
	 */
	private boolean allowSelectFile() {
		return modelTypeParameter.allowSelectFile(modelTypeParameter.getValueObj());
	}
}
