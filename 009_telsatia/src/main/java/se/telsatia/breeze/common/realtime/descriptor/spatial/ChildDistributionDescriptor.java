/*
 * Computes three spatial outputs for a sample from how its subsamples cover its area:
 * distribution, balance and direction. perform reads a grid size from the "grid" parameter and
 * hands the sample to a DistributionBalanceAngleCalculator subclass using the MaxDist type. That
 * subclass's prepare marks each subsample pixel in a boolean matrix over the parent's bounding
 * box, and its getNormalizedValue feeds 1 or 0 per pixel to the base calculation. Outputs 0 and 1
 * are fractions shown as percentages; output 2 is a direction with its own formatting.
 */
package se.telsatia.breeze.common.realtime.descriptor.spatial;

import java.awt.Rectangle;

import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

public class ChildDistributionDescriptor extends AbstractDescriptor {
    /**
     * One calculator per descriptor; it keeps state between prepare and getNormalizedValue, so all
     * calls on one descriptor share it.
     */
    private final ChildBalanceAngleCalculator calculator;
    private final TextParameter gridParameter;

    public ChildDistributionDescriptor(AbstractBreezeFunctionInfo info) {
        super(info);
        calculator=new ChildBalanceAngleCalculator();
        // getGridInt turns this text into the int array passed to the calculator as gridSize.
        addParameter(gridParameter=new TextParameter("grid", "Grid", "3x3", "Columns x Rows"));
        addOutput("distribution");
        addOutput("balance");
        addOutput("direction");
    }

    @Override
    public float[] perform(BreezeProgress progress, FunctionTreeNode ftn, DescriptorInterface sample1, RtFramesAndRefs data, RtSpatialObject so) {
        int[] gridSize = gridParameter.getGridInt();
        BasicSample sample=(BasicSample)sample1;
        // Without subsamples: full distribution and balance, no direction
        if (sample.getChildList().isEmpty()) return new float[] { 1, 1, 0};

        return calculator.calculate(progress,sample, data.frames(),so,gridSize,DistributionBalanceAngleCalculator.DistType.MaxDist);
    }

    @Override
    public String getStringValue(float v, int index, int subIndex) {
        // Index 2 is the direction; indexes 0 and 1 are fractions from 0 to 1, shown as
        // percentages.
        if (index==2) {
            return DistributionBalanceAngleCalculator.formatDirection(v);
        } else return RtDataFormat.toPercent(v,false);
    }

    @Override
    public String getUnit(FunctionTreeNode node, int index) {
        return (index==2) ? null : "%";
    }

    @Override
    public MinMax getMinMax(int index) {
        return  (index==2) ? null : new MinMax(0,1);
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType tt) {
        // Builds the node text from the output's name ("distribution", "balance" or "direction")
        // using RtDataFormat.initialLetter.
        return RtDataFormat.initialLetter(getOutputString(index));
    }

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int index) {
        return AbstractBreezeFunction.ResultType.Spatial;
    }

    public static class Info extends AbstractDescriptorInfo {
        @Override
        public String getImageIcon() {
            return "dist";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new ChildDistributionDescriptor(this);
        }

        @Override
        public String toString() {
            return "DistributionSummary";
        }

        @Override
        public String getDescription() {
            return "Distribution of subsamples";
        }

        @Override
        public String getHelp() {
            return "distribution-of-subsamples";
        }
    }

    private static class ChildBalanceAngleCalculator extends DistributionBalanceAngleCalculator {
        /**
         * Indexed [x - box x][y - box y]; a cell is true where some subsample has a pixel.
         */
        private boolean[][] subSampleMatrix;
        /**
         * Origin of the parent's bounding box, subtracted from every pixel coordinate.
         */
        private int x,y;

        // Marks every pixel covered by a subsample, relative to the bounding box of the parent
        @Override
        protected void prepare(BreezeProgress progress,BasicSample sample, RtFrameStackList correctedReflectance, RtSpatialObject so) {
            Rectangle r=so.getBoundingBox();
            this.x=r.x;
            this.y=r.y;
            // The extra column and row let pixels at r.x + r.width or r.y + r.height fit. Example:
            // a box at (10, 20) sized 5 by 3 gives a 6 by 4 matrix, and pixel (15, 23) lands in
            // [5][3]. A subsample pixel outside that range throws ArrayIndexOutOfBoundsException.
            subSampleMatrix=new boolean[r.width+1][r.height+1];
            for (BasicSample s:sample.getChildList()) {
                RtSpatialObject rso=s.getCachedSpatialObject();
                setSubSampleMatrix(rso,x,y,subSampleMatrix);
            }
        }

        /**
         * Prints the coverage matrix as text, one line per y and one character per x, with X for a
         * covered pixel.
         */
        private void printIndexMatrix() {
            System.out.println();
            for (int y=0;y<subSampleMatrix[0].length;y++) {
                for (boolean[] row:subSampleMatrix) {
                    System.out.print(row[y] ? "X" : ".");
                }
                System.out.println();
            }
        }

        @Override
        protected float getNormalizedValue(int y1, int x1) {
            return subSampleMatrix[x1-x][y1-y] ? 1 : 0;
        }

        private static void setSubSampleMatrix(RtSpatialObject rso, int x, int y, boolean[][] subSampleMatrix) {
            // Overlapping subsamples just set the same cell to true again.
            rso.forEveryPixel((x1, y1, val) -> subSampleMatrix[x1-x][y1-y] = true);
        }
    }
}
