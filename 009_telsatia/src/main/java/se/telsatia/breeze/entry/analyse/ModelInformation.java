/*
 * Builds a read-only summary of a model from its XML node: the enabled pretreatments, component
 * count, dCrit, Hotelling T2, wavelength and sample counts, the wavelength regions, and, for
 * runtime methods, the training time in seconds. Instances come only from parse. Any value missing
 * from the XML stays null and is exposed as an empty Optional. getDiff compares two summaries and
 * names the fields that differ. getFormatedRanges and getFormatedRange turn the regions into
 * display text using the band names of the workflow's first measurement with data.
 */
package se.telsatia.breeze.entry.analyse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.entry.analyse.model.CommonModelSettings;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.UidIndex;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;

public class ModelInformation {
    /**
     * This is the only mutable state exposed outward: getListOfPretreatments returns this list
     * itself, so callers share it.
     */
    private final List<String> listOfPretreatments = new ArrayList<>();
    private Double dCrit;
    private Double hotellingT2;
    private Integer numberOfComponents;
    private Integer numberOfWaveLenghts;
    private Integer numberOfSamples;
    private Integer numberOfMLSeconds;
    /**
     * The regions are kept in parse order; they stay null when the XML yields no region.
     */
    private List<UidIndex> regions;
    /**
     * outerRegion holds exactly two indexes, the first index of the first region and the last
     * index of the last region, covering the whole span.
     */
    private UidIndex outerRegion;

    private ModelInformation() {
    }

    public static ModelInformation parse(Node node, BasicAnalyse.ModelMethod modelMethod) {

        ModelInformation info = new ModelInformation();
        // A null node yields an info object with an empty pretreatment list and every other value
        // null.
        if (node == null) {
            return info;
        }
        List<Node> propertiesNodeList = XmlParserHelper.getNodeList(node, "properties");
        // The two lists are parallel, since both are mapped from the same Transformation values in
        // the same order, so xmlNames.indexOf(key) picks the matching display name in infoNames.
        List<String> xmlNames = Arrays.stream(Model.Transformation.values()).map(Model.Transformation::getXmlName).collect(Collectors.toUnmodifiableList());
        List<String> infoNames = Arrays.stream(Model.Transformation.values()).map(Model.Transformation::getInfoName).collect(Collectors.toUnmodifiableList());
        // Only the first properties element is read; any later ones are ignored.
        if (!propertiesNodeList.isEmpty()) {
            Node propertiesNode = propertiesNodeList.get(0);

            List<Node> propertyNodeList = XmlParserHelper.getNodeList(propertiesNode, "property");

            for (Node propertyNode : propertyNodeList) {
                String key = XmlParserHelper.getAttribute(propertyNode, "key");
                String value = XmlParserHelper.getAttribute(propertyNode, "value");

                // A transformation counts only when its value is exactly "true"; "false" or "TRUE"
                // adds nothing.
                if (xmlNames.contains(key) && value.equals("true")) {
                    info.listOfPretreatments.add(infoNames.get(xmlNames.indexOf(key)));
                } else if (key.equals("components") && !value.equals("0")) {
                    info.numberOfComponents = Integer.parseInt(value);
                } else if (key.equals("dcrit")) {
                    info.dCrit = Double.parseDouble(value);
                } else if (key.equals("hotellingt2")) {
                    info.hotellingT2 = Double.parseDouble(value);
                }
            }
        }
        // The list holds info names, so order them by the transformation order
        info.listOfPretreatments.sort(Comparator.comparingInt(infoNames::indexOf));
        // Reads the number attribute of the first wavelengths element, not a count of its child
        // nodes.
        info.numberOfWaveLenghts = getNumberOrNullFromSetupNode("wavelengths", node);

        List<UidIndex> regions = CommonModelSettings.ModelXmlFormat.parseWavelengths(node, true);
        if (regions.size() > 0) {
            info.regions = regions;
            info.outerRegion = new UidIndex("", "");
            // Example: regions with indexes [10..20] and [30..40] give an outer region holding 10
            // and 40. This relies on every parsed region having at least one index.
            info.outerRegion.addIndex(regions.get(0).getIndexList().get(0));
            final UidIndex lastUidIndex = regions.get(regions.size() - 1);
            info.outerRegion.addIndex(lastUidIndex.getIndexList().get(lastUidIndex.getIndexSize() - 1));
        }
        info.numberOfSamples = getNumberOrNullFromSetupNode("samples", node);
        // Training time is read only for runtime model methods; for other methods it stays null
        // even if the XML carries one.
        if (modelMethod.isRuntime()) {
            AbstractRuntimeModel.RuntimeSettings runetimeSettings = new AbstractRuntimeModel.RuntimeSettings(node);
            info.numberOfMLSeconds = runetimeSettings.time;
        }
        return info;
    }

    private static Integer getNumberOrNullFromSetupNode(final String element, final Node node) {
        List<Node> numberOfSamplesNodeList = XmlParserHelper.getNodeList(node, element);
        if (!numberOfSamplesNodeList.isEmpty()) {
            // -1 is the fallback for the attribute, so an explicit number of -1 is also treated as
            // absent and returns null.
            int numberOfSamples = XmlParserHelper.getIntAttribute(numberOfSamplesNodeList.get(0), "number", -1);
            if (numberOfSamples != -1) {
                return numberOfSamples;
            }
        }
        return null;
    }

    public Optional<Integer> getMLTrainingSeconds() {
        return Optional.ofNullable(numberOfMLSeconds);
    }

    public List<String> getListOfPretreatments() {
        return listOfPretreatments;
    }

    public Optional<Integer> getNumberComponents() {
        return Optional.ofNullable(numberOfComponents);
    }

    public Optional<Integer> getNumberOfWaveLenghts() {
        return Optional.ofNullable(numberOfWaveLenghts);
    }

    public Optional<Double> getHotelling() {
        return Optional.ofNullable(hotellingT2);
    }

    public Optional<Double> getDcrit() {
        return Optional.ofNullable(dCrit);
    }

    public Optional<Integer> getNumberOfSamples() {
        return Optional.ofNullable(numberOfSamples);
    }

    /**
     * Builds a comma-separated list of the field names whose values differ, or an empty string
     * when they all match. A null argument is compared as an empty summary, so every value set on
     * this object is reported. Hotelling T2 is not compared. The pretreatment lists compare in
     * order, which is consistent because parse sorts both. Example: components 5 and 5 with
     * samples 9 and 7 gives "Samples".
     */
    public String getDiff(ModelInformation b) {
        ArrayList<String> differences = new ArrayList<>();
        if (b == null) {
            b = new ModelInformation();
        }
        if (!Objects.equals(this.numberOfComponents, b.numberOfComponents)) {
            differences.add("Components");
        }
        if (!Objects.equals(this.numberOfSamples, b.numberOfSamples)) {
            differences.add("Samples");
        }
        if (!Objects.equals(this.numberOfMLSeconds, b.numberOfMLSeconds)) {
            differences.add("Training Time");
        }
        // Unwrapping the Optional back to null gives the same null-versus-value comparison as the
        // fields above.
        if (!Objects.equals(this.dCrit, b.getDcrit().orElse(null))) {
            differences.add("dCrit");
        }

        if (!Objects.equals(this.numberOfWaveLenghts, b.numberOfWaveLenghts)) {
            differences.add("Wavelengths");
        }
        if (!this.listOfPretreatments.equals(b.listOfPretreatments)) {
            differences.add("Transformations");
        }
        return String.join(",", differences);
    }

    /**
     * Returns one formatted string per region, in region order. It returns null, not an empty
     * list, when the workflow, its first measurement with data, the band names or the regions are
     * missing.
     */
    public List<String> getFormatedRanges(Workflow workflow) {
        if (workflow != null) {
            Measurement measurementWithData = workflow.getFirstMeasurementWithData();
            if (measurementWithData != null) {
                BandNames bandNames = measurementWithData.getBandNames();
                if (bandNames != null && regions != null) {
                    ArrayList<String> result = new ArrayList<>();
                    for (UidIndex range : regions) {
                        result.add(getFormatedRegion(range, false, bandNames));
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Formats only the outer span from the first to the last region; it returns null under the
     * same missing conditions as getFormatedRanges.
     */
    public String getFormatedRange(Workflow workflow, boolean markInnerRegions) {
        if (workflow != null) {
            Measurement measurementWithData = workflow.getFirstMeasurementWithData();
            if (measurementWithData != null) {
                BandNames bandNames = measurementWithData.getBandNames();
                if (bandNames != null && outerRegion != null) {
                    return getFormatedRegion(outerRegion, markInnerRegions, bandNames);
                }
            }
        }
        return null;
    }

    /**
     * Only the first and last index of the region are used. Example: with band names in nm, the
     * result is "<first> - <last> nm", or "<first> - @@<last> nm" when markInnerRegions is set.
     */
    private static String getFormatedRegion(UidIndex region, boolean markInnerRegions, BandNames bandNames) {
        ArrayList<Integer> indexList = region.getIndexList();
        Integer firstValue = indexList.get(0);
        Integer lastValue = indexList.get(indexList.size() - 1);
        StringBuilder result = new StringBuilder(bandNames.getFormated(firstValue));
        result.append(" - ");
        if (markInnerRegions) {
            result.append("@@");
        }
        result.append(bandNames.getFormated(lastValue));
        if (bandNames.isNm()) {
            result.append(" nm");
        }
        return result.toString();
    }
}
