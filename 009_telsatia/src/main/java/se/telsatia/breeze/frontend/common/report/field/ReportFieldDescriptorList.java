/*
 * Collects report fields for the descriptor nodes in a list of tree nodes. Disabled nodes,
 * non-descriptor nodes and descriptors not shown in export tables are skipped. Each accepted node
 * becomes a custom-rendering field when its function is a CustomRenderingDescriptor and a plain
 * descriptor field otherwise, kept in input order.
 */
package se.telsatia.breeze.frontend.common.report.field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MeasurementTableModel;

public class ReportFieldDescriptorList {

    private final List<ReportFieldWithDescriptorChildren> list = new ArrayList<>();

    public ReportFieldDescriptorList(DescriptorTreeNode node, LimitConfiguration limitConfiguration) {
        // ReportFieldWithDescriptorChildren calls this for every field it builds, so each field
        // builds its own list from its children and the accepted part of the descriptor subtree is
        // walked recursively.
        this(node.getChildList(), limitConfiguration);
    }

    public ReportFieldDescriptorList(List<? extends FunctionTreeNode> roots, LimitConfiguration limitConfiguration) {
        for (FunctionTreeNode child : roots) {
            if (!child.isEnabled())
                continue;
            if (child instanceof DescriptorTreeNode dtn) {
                if (MeasurementTableModel.showInTable(dtn, MeasurementTableModel.TableSource.Export)) {
                    if (child.getFunction() instanceof CustomRenderingDescriptor)
                        list.add(new ReportFieldCustomRenderingDescriptor(dtn, limitConfiguration));
                    else
                        list.add(new ReportFieldDescriptor(dtn, limitConfiguration));
                }
            }
        }
    }


    /**
     * Returns the backing list itself, not a copy.
     */
    public Collection<? extends ReportFieldWithDescriptorChildren> collection() {
        return list;
    }

    public Stream<ReportFieldWithDescriptorChildren> stream() {
        return list.stream();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }
}
