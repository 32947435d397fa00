/*
 * Base class for descriptor report fields; its constructor builds a sub-field list from the
 * enabled, exportable descriptor children of the node. Subclasses supply the sub-header and the
 * cell string, while the header suffix defaults to empty.
 */
package se.telsatia.breeze.frontend.common.report.field;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.frontend.common.report.ReportFieldList;

public abstract class ReportFieldWithDescriptorChildren implements ReportFieldList.ReportField<Sample> {

    protected final ReportFieldDescriptorList subFields;

    public ReportFieldWithDescriptorChildren(DescriptorTreeNode node, LimitConfiguration limitConfiguration) {
        this.subFields = new ReportFieldDescriptorList(node, limitConfiguration);
    }

    protected String getSubFieldHeaderString() {
        // An empty suffix leaves the subclasses' header names unchanged when they append it.
        return "";
    }

    protected abstract String getSubHeaderString();

    protected abstract String readStringValue(Sample sample);

}
