/*
 * Builds report columns for a plain descriptor node and for each additional factor attached to it.
 * Headers are one descriptor column, optionally two wide for a thumbnail, then one header per
 * factor; rows repeat that pattern through addTableCells, once for the descriptor and once per
 * factor. Min/max bounds from the sample's result switch value cells to percent and give thumbnail
 * cells legend limits, with band labels when the function is an MwlDescriptor. Each read method
 * fetches the result by the node's uid.
 */
package se.telsatia.breeze.frontend.common.report.field;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.MwlDescriptor;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator;
import se.telsatia.breeze.frontend.common.report.ReportUtils;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailHelper;

public class ReportFieldDescriptor extends ReportFieldWithDescriptorChildren {

    private final DescriptorTreeNode node;
    private final LimitConfiguration limitNode;

    /**
     * Whether the result type at the node's index is shown; it decides the two-column header and,
     * when a sample has no result, whether a value cell is emitted.
     */
    private final boolean hasColSpan;

    public ReportFieldDescriptor(DescriptorTreeNode node, LimitConfiguration limitNode) {
        super(node, limitNode);
        this.node = node;
        this.limitNode = limitNode;
        this.hasColSpan =  node.getFunction().getResultType(node.getIndex()).show();
    }

    @Override
    public List<FreemarkerReportCreator.TableHeader> toTableHeaders() {
        String subFieldHeaderString = getSubFieldHeaderString();
        FreemarkerReportCreator.TableHeader.TableHeaderBuilder builder = FreemarkerReportCreator.TableHeader.builder()
                .name(String.format("%s%s", node.getAliasOrNodeString(FunctionTreeNode.TextType.Table), subFieldHeaderString))
                .type("descriptor")
                .sortable(true);
        // Two columns only when both a value and a thumbnail are rendered; a thumbnail alone keeps
        // a single column.
        if (this.hasThumbnail() && hasColSpan)
            builder.colspan(2);
        List<FreemarkerReportCreator.TableHeader> list = new ArrayList<>();
        list.add(builder.build());
        // The pattern match adds no factor headers when getAdditionalFactors returns null or
        // something other than a List.
        if (node.getAdditionalFactors() instanceof List m) {
            for (Object obj : m) {
                AdditionalFactor factor = (AdditionalFactor) obj;
                // The builder is reused, so each factor header inherits type descriptor, sortable
                // and any colspan set above; only the name changes.
                builder.name(factor.getName());
                list.add(builder.build());
            }
        }
        return list;
    }

    @Override
    public List<FreemarkerReportCreator.TableCell> toTableCells(Sample sample) {
        List<FreemarkerReportCreator.TableCell> list = new ArrayList<>();
        // Computed once per row and shared by the descriptor cells and every factor's cells.
        ReportFieldDescriptor.LegendValues legendValues = getMinMax(sample);
        FunctionResult result = sample.getFunctionResult(node.getUid());
        addTableCells(sample, result, legendValues, list, null);
        // Additional factors are read from the result's function here, or from the node as in the
        // headers when there is no result; both must yield the same list for columns to line up.
        if ((result != null ? result.getFunction().getAdditionalFactors() : node.getAdditionalFactors()) instanceof List additionalFactors) {
            for (Object o : additionalFactors)
                addTableCells(sample, result, legendValues, list, (AdditionalFactor) o);
        }
        return list;
    }

    private void addTableCells(Sample sample, FunctionResult result, LegendValues legendValues, List<FreemarkerReportCreator.TableCell> list, AdditionalFactor additionalFactor) {
        // For a null result the value cell follows the header layout, so rows without a result
        // keep the same number of cells.
        if (result != null ? result.getFunction().getResultType(node.getIndex()).show() : hasColSpan) {
            // For a factor the shown text is the factor's value on this sample, while the missing
            // flag still reflects the descriptor's own result.
            FreemarkerReportCreator.TableCell tableCell = new FreemarkerReportCreator.TableCell(additionalFactor != null ? additionalFactor.getFactor().getStringValue(sample) : readStringValue(sample), "descriptor", readSortValue(sample, additionalFactor));
            tableCell.isMissingValue = isMissingValue(sample);
            // A non-null legend means the result has min/max bounds, so the value is rendered as a
            // percent.
            if (legendValues != null)
                tableCell.type = "percent";
            list.add(tableCell);
        }
        if (this.hasThumbnail()) {
            // When a factor is given the thumbnail is built for it, so each factor column gets its
            // own image.
            String s = ReportUtils.createImageTagString(ThumbnailHelper.create(sample.measurement(), sample, node, additionalFactor, true, true), limitNode);
            FreemarkerReportCreator.TableCell cell = new FreemarkerReportCreator.TableCell(s, "thumbnail", readSortValue(sample, additionalFactor));
            if (legendValues != null) {
                // is2d is true only when getMinMax found the node's function to be an
                // MwlDescriptor.
                cell.type = legendValues.is2d() ? "legend2d" : "legend";
                cell.setMin(legendValues.min());
                cell.setMax(legendValues.max());
                // Band labels are set only when all three are numbers; the three-argument
                // LegendValues constructor leaves them NaN.
                if (legendValues.hasXLabels()) {
                    cell.setMinWl(legendValues.minWls());
                    cell.setMiddleWl(legendValues.middleWls());
                    cell.setMaxWl(legendValues.maxWls());
                }
            }
            list.add(cell);
        }
    }

    public String readSortValue(Sample sample, AdditionalFactor additionalFactor) {
        float value = readValue(sample, additionalFactor);
        return String.format("%f", value);
    }

    @Override
    public String getSubHeaderString() {
        return this.node.getAliasOrNodeString(FunctionTreeNode.TextType.Table).toLowerCase();
    }

    public float readValue(Sample sample, AdditionalFactor additionalFactor) {
        // A factor's value is used only when it is a Float; otherwise the descriptor's result
        // value is the sort key, or -1 without a result.
        if (additionalFactor != null && additionalFactor.getFactor().getValue(sample) instanceof Float v)
            return v;
        FunctionResult result = sample.getFunctionResult(node.getUid());
        if (result != null)
            return result.getValue();
        return -1;
    }

    public LegendValues getMinMax(Sample sample) {
        FunctionResult result = sample.getFunctionResult(node.getUid());
        // No legend when there is no result or getMinMax returns null or another type.
        if (result != null && result.getMinMax(limitNode) instanceof MinMax minMax) {
            if (node.getFunction() instanceof MwlDescriptor descriptor) {
                BandNames bandNames = descriptor.getVisualizationBandNames();
                // Labels come from the first, middle and last band names, e.g. with 5 bands from
                // indices 0, 2 and 4; an empty band list would make get(0) throw.
                return new LegendValues(minMax.min().floatValue(), minMax.max().floatValue(), true,
                        RtDataFormat.toNumberFloat(bandNames.get(0)), RtDataFormat.toNumberFloat(bandNames.get(bandNames.size() / 2)), RtDataFormat.toNumberFloat(bandNames.get(bandNames.size() - 1)));
            }
            return new LegendValues(minMax.min().floatValue(), minMax.max().floatValue(), false);
        }
        return null;
    }

    /**
     * Legend bounds for a thumbnail cell, plus optional band labels at minimum, middle and
     * maximum.
     */
    record LegendValues(float min, float max, boolean is2d, float minWls, float middleWls, float maxWls) {

        LegendValues(float min, float max, boolean is2d) {
            this(min, max, is2d, Float.NaN, Float.NaN, Float.NaN);
        }

        public boolean hasXLabels() {
            return !Float.isNaN(minWls) && !Float.isNaN(middleWls) && !Float.isNaN(maxWls);
        }
    }


    /**
     * Unlike the custom-rendering field, a result marked missing still shows its string; spaces
     * become &nbsp; so a value and its unit stay on one line.
     */
    public String readStringValue(Sample sample) {
        FunctionResult functionResult = sample.getFunctionResult(node.getUid());
        if (functionResult != null)
            return functionResult.getStringValueWithUnit().replace(" ", "&nbsp;");
        return "";
    }

    private boolean isMissingValue(Sample sample) {
        FunctionResult functionResult = sample.getFunctionResult(node.getUid());
        if (functionResult != null)
            return functionResult.isMissing();
        // No result counts as missing.
        return true;
    }

    private boolean hasThumbnail() {
        // Thumbnail availability is asked at the node's own result index.
        return node.getFunction().hasThumbnail(node.getIndex());
    }

}
