/*
 * Builds a report column for a descriptor node whose function renders its own values. The header
 * names the node and spans two columns when the descriptor offers a thumbnail. Each row then gets
 * a value cell plus, in that case, an image cell. The render data chooses the cell type: percent,
 * plain, or a colored box. Every read method looks up the sample's result for this node again by
 * the node's uid.
 */
package se.telsatia.breeze.frontend.common.report.field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator;
import se.telsatia.breeze.frontend.common.report.ReportUtils;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailHelper;

public class ReportFieldCustomRenderingDescriptor extends ReportFieldWithDescriptorChildren {

    private final DescriptorTreeNode node;
    private final CustomRenderingDescriptor descriptor;

    public ReportFieldCustomRenderingDescriptor(DescriptorTreeNode node, LimitConfiguration limitConfiguration) {
        super(node, limitConfiguration);
        this.node = node;
        // The cast needs the node's function to be a CustomRenderingDescriptor;
        // ReportFieldDescriptorList only builds this class when that holds, and any other function
        // would throw ClassCastException here.
        this.descriptor = (CustomRenderingDescriptor) node.getFunction();
    }

    @Override
    public List<FreemarkerReportCreator.TableHeader> toTableHeaders() {
        String subFieldHeaderString = getSubFieldHeaderString();
        var headerBuilder = FreemarkerReportCreator.TableHeader.builder()
                .name(String.format("%s%s", node.getAliasOrNodeString(FunctionTreeNode.TextType.Table), subFieldHeaderString))
                .type("descriptor")
                .sortable(true);
        // Colspan 2 must match toTableCells, which adds the thumbnail cell under the same
        // condition, so header and row widths stay equal.
        if (this.hasThumbnail())
            headerBuilder.colspan(2);
        return Collections.singletonList(headerBuilder.build());
    }

    @Override
    public List<FreemarkerReportCreator.TableCell> toTableCells(Sample sample) {
        List<FreemarkerReportCreator.TableCell> list = new ArrayList<>();
        // Render data is derived from the display string and the raw result; the result passed
        // here is null when the sample has nothing for this node.
        CustomRenderingDescriptor.RenderData renderData = descriptor.getStringValueAndOptionalBoxColor(readStringValue(sample), getResult(sample));
        FreemarkerReportCreator.TableCell tableCell;
        // Percent takes precedence over a box color; only when neither applies does the cell get
        // type none and no color.
        if (renderData.IsPercent())
            tableCell = new FreemarkerReportCreator.TableCell(readStringValue(sample), "percent", readSortValue(sample));
        else if (renderData.BoxColor().isEmpty())
            tableCell = new FreemarkerReportCreator.TableCell(readStringValue(sample), "none", readSortValue(sample));
        else {
            tableCell = new FreemarkerReportCreator.TableCell(readStringValue(sample), "descriptor", readSortValue(sample));
            tableCell.color = renderData.BoxColor().get();
        }
        tableCell.isMissingValue = isMissingValue(sample);
        list.add(tableCell);
        if (this.hasThumbnail())
            list.add(new FreemarkerReportCreator.TableCell(createImageTag(sample), "thumbnail", readSortValue(sample)));
        return list;
    }

    private String createImageTag(Sample sample) {
        return ReportUtils.createImageTagString(ThumbnailHelper.create(sample.measurement(), sample, node), null);
    }

    /**
     * %f uses the default locale and six decimals, e.g. 3.5 becomes "3.500000"; a sample without a
     * result sorts as -1.000000.
     */
    private String readSortValue(Sample sample) {
        float value = readValue(sample);
        return String.format("%f", value);
    }

    private float readValue(Sample sample) {
        FunctionResult result = getResult(sample);
        if (result != null)
            return result.getValue();
        // -1 gives rows without a result a numeric sort key.
        return -1;
    }

    protected String readStringValue(Sample sample) {
        FunctionResult result = getResult(sample);
        if (result == null || result.isMissing())
            return "";
        // Spaces become &nbsp; so a value and its unit, e.g. "12 mm", never wrap apart in the HTML
        // table.
        return result.getStringValueWithUnit().replace(" ", "&nbsp;");
    }

    protected boolean isMissingValue(Sample sample) {
        FunctionResult result = getResult(sample);
        // A sample without a result for this node counts as missing, just like a result marked
        // missing.
        if (result == null || result.isMissing())
            return true;
        return result.isMissing();
    }

    @Override
    public String getSubHeaderString() {
        return this.node.getAliasOrNodeString(FunctionTreeNode.TextType.Table).toLowerCase();
    }

    private FunctionResult getResult(Sample sample) {
        return sample.getFunctionResult(this.node.getUid());
    }

    private boolean hasThumbnail() {
        // Thumbnail presence is checked at index 0 of the descriptor, whereas
        // ReportFieldDescriptor asks at the node's index.
        return descriptor.hasThumbnail(0);
    }

}
