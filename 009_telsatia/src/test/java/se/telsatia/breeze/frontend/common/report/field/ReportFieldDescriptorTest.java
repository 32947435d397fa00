/*
 * Gives a descriptor node a numeric function with one additional factor, and stores a function
 * result and a factor value in a sample. It then checks the table cells the report field builds
 * for that sample.
 */
package se.telsatia.breeze.frontend.common.report.field;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.report.FreemarkerReportCreator;

public class ReportFieldDescriptorTest {

    @Test
    public void additionalFactorCellShowsTheFactorValue() {
        PropertyFactor factor = new PropertyFactor("Moisture");
        DescriptorTreeNode node = new DescriptorTreeNode("d1");
        // Only the result type and the list of additional factors are overridden; the function is
        // built with a null argument.
        node.setFunction(new AbstractBreezeFunction(null) {
            @Override
            public ResultType getResultType(int index) {
                return ResultType.Numeric;
            }

            @Override
            public List<AdditionalFactor> getAdditionalFactors() {
                return List.of(new AdditionalFactor(factor));
            }
        });
        Sample sample = new Sample();
        // The function result 1.5 and the factor value 7.25 differ, so the cells show which value
        // ends up where.
        sample.putFunctionResult(node.getUid(), new FunctionResult(node, 1.5f));
        sample.getSampleValues().setValue(factor, 7.25f);

        List<FreemarkerReportCreator.TableCell> cells = new ReportFieldDescriptor(node, null).toTableCells(sample);

        // One cell is for the function itself and one for the factor. The factor cell shows 7.25
        // as text and sorts by its default-locale %f form with six decimals.
        assertEquals(2, cells.size());
        assertEquals("7.25", cells.get(1).value);
        assertEquals(String.format("%f", 7.25f), cells.get(1).sortValue);
    }
}
