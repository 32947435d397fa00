/*
 * Describes the Savitzky-Golay transform to the framework: it acts on variables rather than
 * observations, creates a configured Savitzky instance, and builds display names from script
 * arguments.
 */
package se.telsatia.map.datasetcontainer.transform.savitzky;

import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataSpectralTransformInfo;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;

public class SavitzkyInfo extends AbstractDataSpectralTransformInfo {

	@Override
	public boolean appliesToObservations() {
		return false;
	}

	@Override
	public boolean appliesToVariables() {
		return true;
	}

	@Override
	public AbstractTransform createTransform(AbstractDataMatrix dataMatrixreference, boolean wasResolved,
			AbstractDataInfo parent) {
		// wasResolved becomes the constructor's second argument, and applySettingsToTransform then
		// applies the stored settings.
		Savitzky p = new Savitzky(parent, wasResolved);
		applySettingsToTransform(p);
		return p;
	}

	@Override
	public AbstractTransform.Type getType() {
		return AbstractTransform.Type.localUpdate;
	}

	@Override
	public String getWizardInfo() {
		return "The Savitzky-Golay transformation can be used to either smooth a curve (by using a derivative order of zero) to or find derivatives for the curve. The polynomial used for the smoothing has to be of greater order than the derivative.";
	}

	@Override
	public String toString() {
		return Savitzky.Name;
	}

	@Override
	public String getCompoundName(Properties args) {
		String baseName = toString();
		String derOrder = args.getProperty("derivativeorder");
		if(derOrder != null) {
			baseName += switch(derOrder) {
				case "0" -> " smoothing";
				case "1" -> " 1st derivative";
				case "2" -> " 2nd derivative";
				case "3" -> " 3rd derivative";
				default -> "";
			};
		}
		
		String extraInfoList = Stream.of(args.getProperty("polynomialorder"),args.getProperty("leftpoints"),args.getProperty("rightpoints"))
		.filter(Objects::nonNull).collect(Collectors.joining(","));
		if(!extraInfoList.isEmpty()) {
			baseName += " ("+extraInfoList+ ")";
		}
		return baseName;
	}
}
