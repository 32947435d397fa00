/*
 * Holds one visualisation's named sets of per-factor min/max limits and the segmentation level it
 * shows, all bound to a Workflow. Limits are built or refreshed from the workflow's descriptor
 * nodes through updateLimit, and they are read from and written to nested "visualisation",
 * "limits" and "limit" XML elements by parse and save. One configuration in the list acts as the
 * default, and a Group can pick another one by name. Each getter checks the segmentation level and
 * hash id against the workflow's function tree and lowers the level when it is too high, so
 * reading these values can change them.
 */
package se.telsatia.breeze.entry.workflow;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.table.ISegmentationLevelHashId;
import se.telsatia.map.main.ColorScalesHelper;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.axisplot.settings.Color.PlotContinuousColor;

public class VisualisationNode implements ISegmentationLevelHashId {
    private final Workflow workflow;
    private String name;
    /**
     * Order matters here: index 0 is the fallback default, and clone maps the default to its copy
     * by index.
     */
    private final List<LimitConfiguration> limitList = new ArrayList<>();
    /**
     * May point to a configuration that has since left limitList; getDefaultLimitNode repairs it
     * lazily.
     */
    private LimitConfiguration defaultLimitNode;
    private String segmentationBranch;
    /**
     * A value below 1 counts as unset for setDefaultLevel(false, ...); reads lower it to the
     * tree's maximum level.
     */
    private int segmentationLevel = 0;
    /**
     * Reset to null whenever setDefaultLevel or checkMaxLevel changes the level, and by
     * setSegmentationLevel(int).
     */
    private String segmentationHashId;

    public VisualisationNode(final Workflow workflow, final String name) {
        this.workflow = workflow;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns the live list, so changes made by callers show up in save, clone and default
     * selection.
     */
    public List<LimitConfiguration> getLimitList() {
        return limitList;
    }

    /**
     * The new configuration has no children, so every static property factor is added fresh; it is
     * not put into limitList, so the caller must use addLimit for that.
     */
    public LimitConfiguration createLimitFromModel(final BreezeProgressManager progressManager, final String name) {
        final LimitConfiguration limitConfiguration = new LimitConfiguration(name);
        updateLimit(progressManager, limitConfiguration, true);
        return limitConfiguration;
    }

    /**
     * With overwrite false, existing ranges are kept; only missing factors are added and stale
     * ones dropped.
     */
    public void updateLimits(final BreezeProgressManager progressManager, final boolean overwrite) {
        for (final LimitConfiguration limitConfiguration : getLimitList()) {
            updateLimit(progressManager, limitConfiguration, overwrite);
        }
    }

    public void updateLimit(final BreezeProgressManager progressManager,
                            final LimitConfiguration limitConfiguration, final boolean overwrite) {
        // Every current limit starts as a removal candidate and each matched one is struck off, so
        // the leftovers belong to factors no longer reachable from the descriptor nodes.
        final Set<PropertyLimit> removedLimits = new HashSet<>(limitConfiguration.getChildList());
        for (DescriptorTreeNode treeNode : workflow.getAllDescriptorNodes()) {
            BasicAnalyse analyse = treeNode.getAnalyse();
            if (analyse != null) {
                Factor factor =
                        analyse.getFactor(treeNode.getFactorUid());
                // Category factors and factors with dynamic min/max get no limit here, and any
                // limit already held for them ends up removed.
                if (factor instanceof PropertyFactor && !factor.isDynamicMinMax()) {
                    final PropertyFactor propertyFactor = (PropertyFactor) factor;
                    final PropertyLimit propertyLimit = limitConfiguration.getWrapper(factor);
                    // The range is computed even when the existing limit will keep its value,
                    // which may load the analysis base model.
                    final MinMax newMinMax = getFactorMinMax(progressManager, analyse, factor);
                    if (propertyLimit == null) {
                        limitConfiguration.addChild(new PropertyLimit(propertyFactor, newMinMax));
                    } else if (overwrite) {
                        propertyLimit.setMinMax(newMinMax);
                    }
                    // When a new limit was just added, propertyLimit is null and was never in the
                    // set, so this removes nothing.
                    removedLimits.remove(propertyLimit);
                }
            }
        }
        for (PropertyLimit removedLimit : removedLimits) {
            limitConfiguration.removeChild(removedLimit);
        }
    }

    /**
     * Prefers the base model's Y range at the factor's index, narrowed to float. It falls back to
     * the factor's own min/max when the analysis is not an Analyse, the model is null, or the
     * model has zero components.
     */
    private MinMax getFactorMinMax(BreezeProgressManager progressManager,
                                   BasicAnalyse analyse, Factor factor) {
        if (analyse instanceof Analyse) {
            AbstractModel model = ((Analyse)analyse).getBaseModel(progressManager);
            if (model != null && model.getComponentsInt() > 0) {
                int factorIndex = analyse.getFactorHolder().getFactorIndex(factor);
                return new MinMax((float) model.getYmin(factorIndex),
                        (float) model.getYmax(factorIndex));
            }
        }
        return new MinMax(factor.getMinMax());
    }

    public void addLimit(final LimitConfiguration limitConfiguration) {
        limitList.add(limitConfiguration);
    }

    /**
     * Appends to limitList without clearing it. If several "limits" share the default name, the
     * last one wins. A missing "level" attribute triggers setDefaultLevel(true).
     */
    public void parse(final Node parentNode) {
        final String limitName = XmlParserHelper.getAttribute(parentNode, "limit");
        for (Node node : XmlParserHelper.getNodeList(parentNode, "limits", null)) {
            final String name = XmlParserHelper.getName(node);
            LimitConfiguration limitConfiguration = new LimitConfiguration(name);
            limitConfiguration.parse(workflow, node);
            limitList.add(limitConfiguration);
            if (limitName != null && limitName.equals(name)) {
                defaultLimitNode = limitConfiguration;
            }
        }
        final String level  = XmlParserHelper.getAttribute(parentNode, "level");
        if (level != null) {
            segmentationLevel = RtDataFormat.toNumberInt(level);
        } else {
            setDefaultLevel(true);
        }
        // Read after the level is set, because setDefaultLevel clears the hash id; reading it
        // first would lose the stored id.
        segmentationHashId = XmlParserHelper.getAttribute(parentNode, "id");
    }

    public Element save(final Node parentNode) {
        final Element element = XmlParserHelper.addElement(parentNode, "visualisation");
        // Uses the field directly, so a default that has left limitList is still written by name.
        if (defaultLimitNode != null) {
            XmlParserHelper.setAttribute(element, "limit", defaultLimitNode.getName());
        }
        for (LimitConfiguration limitConfiguration : limitList) {
            final Element limitElement = XmlParserHelper.addElement(element, "limits");
            limitElement.setAttribute("name", limitConfiguration.getName());
            for (PropertyLimit propertyLimit : limitConfiguration.getChildList()) {
                final Element propertyElement = XmlParserHelper.addElement(limitElement, "limit");
                XmlParserHelper.setAttribute(propertyElement, "factor", propertyLimit.getId());
                XmlParserHelper.setAttribute(propertyElement, "min", propertyLimit.getMin());
                XmlParserHelper.setAttribute(propertyElement, "max", propertyLimit.getMax());
            }
        }
        // Writes the raw field rather than the clamped value from getSegmentationLevel.
        XmlParserHelper.setAttribute(element, "level", segmentationLevel);
        if (segmentationHashId != null) {
            XmlParserHelper.setAttribute(element, "id", segmentationHashId);
        }
        return element;
    }

    public int getLineWidth() {
        return 5;
    }

    public Double getObjectSize() {
        return 10.;
    }

    /**
     * Limit configurations are copied through their own clone. The default is matched by position
     * so the copy points at its own configuration. The hash id is not copied.
     */
    @Override
    public Object clone() {
        final VisualisationNode visualisationNode = new VisualisationNode(workflow, name);
        for (LimitConfiguration limitConfiguration : limitList) {
            visualisationNode.limitList.add(limitConfiguration.clone());
        }
        // getDefaultLimitNode(null) may repair this node's default as a side effect; with an empty
        // list indexOf(null) gives -1.
        int index = limitList.indexOf(getDefaultLimitNode(null));
        if (index >= 0) {
            visualisationNode.setDefaultLimitNode(visualisationNode.limitList.get(index));
        }
        visualisationNode.segmentationLevel = segmentationLevel;
        return visualisationNode;
    }

    public String getColor() {
        return RtPerfectSpread.getColorToString(RtPerfectSpread.generateColor(1));
    }

    public Color getTrackColor() {
        return Color.green;
    }

    public void setDefaultLimitNode(final LimitConfiguration limitConfiguration) {
        defaultLimitNode = limitConfiguration;
    }

    /**
     * Example: with list [X, Y] and a stale default Z, the default becomes X. For a group whose
     * limit is "Y", the method returns Y while the stored default stays X.
     */
    public LimitConfiguration getDefaultLimitNode(final Group group) {
        if (!limitList.contains(defaultLimitNode)) {
            defaultLimitNode = null;
        }
        if (defaultLimitNode == null && limitList.size() > 0) {
            defaultLimitNode = limitList.get(0);
        }
        if (group != null) {
            LimitConfiguration groupLimit = getGroupLimit(group);
            if (groupLimit != null) {
                return groupLimit;
            }
        }
        return defaultLimitNode;
    }

    /**
     * Matches exact names and the first match wins; returns null when the group names no limit or
     * no configuration matches.
     */
    private LimitConfiguration getGroupLimit(final Group group) {
        final String limitId = group.getLimit();
        if (limitId != null) {
            for (LimitConfiguration node : limitList) {
                if (node.getName().equals(limitId)) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Persists this node only by saving the whole workflow.
     */
    public void save() {
        workflow.save();
    }

    public void setDefaultLevel(boolean force) {
        setDefaultLevel(force, false);
    }

    /**
     * Runs when forced or when the level is below 1. setLast picks the last segmentation node from
     * the root, otherwise the next one. Each run clears the hash id.
     */
    public void setDefaultLevel(boolean force, boolean setLast) {
        if (force || segmentationLevel < 1) {
            final FunctionTreeNode functionTreeNode = workflow.getRoot();
            SegmentationNode nextSegmentationNode;
            if (setLast) {
                nextSegmentationNode = SegmentationNode.getLastSegmentationNode(functionTreeNode);
            } else {
                nextSegmentationNode = SegmentationNode.getNextSegmentationNode(functionTreeNode);
            }
            segmentationLevel = SegmentationNode.getSegmentationLevel(nextSegmentationNode);
            segmentationHashId = null;
        }
    }

    public void setSegmentationLevel(int segmentationLevel) {
        this.setSegmentationLevel(segmentationLevel, null);
    }

    /**
     * The single-argument overload passes null, so changing only the level always drops the hash
     * id.
     */
    public void setSegmentationLevel(int segmentationLevel, String segmentationHashId) {
        this.segmentationLevel = segmentationLevel;
        this.segmentationHashId = segmentationHashId;
    }

    public void clearSegmentationHashId() {
        segmentationHashId = null;
    }

    /**
     * Like the other segmentation getters, this may lower the stored level first.
     */
    public String getSegmentationBranch() {
        checkMaxLevel();
        return segmentationBranch;
    }

    @Override
    public int getSegmentationLevel() {
        checkMaxLevel();
        return segmentationLevel;
    }

    @Override
    public String getSegmentationHashId() {
        checkMaxLevel();
        return segmentationHashId;
    }

    /**
     * Example: with tree maximum 2, level 4 becomes 2 and the hash id is cleared, while level 1 is
     * left alone. When the maximum is 0, the level is forced to 0 whatever it was.
     */
    private void checkMaxLevel() {
        final int maxLevel = SegmentationNode.getMaxLevel(workflow.getRoot(), 0);
        if (maxLevel == 0 || segmentationLevel > maxLevel) {
            segmentationLevel = maxLevel;
            segmentationHashId = null;
        }
    }

    /**
     * Computed fresh from the tree on each call; it does not touch the stored level.
     */
    public int getLastSegmentationLevel() {
        final FunctionTreeNode functionTreeNode = workflow.getRoot();
        return SegmentationNode.getSegmentationLevel(SegmentationNode.getLastSegmentationNode(functionTreeNode));
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    /**
     * A colour scale name plus a reverse flag; two instances are equal when the names match
     * ignoring case and the flags match.
     */
    public static class ColorScale {
        public String name;
        public boolean reverse;

        public ColorScale(final String name) {
            this(name, false);
        }

        public ColorScale(final String name, final boolean reverse) {
            this.name = name;
            this.reverse = reverse;
        }

        /**
         * The name comes from the element text, and "reverse" defaults to false when the attribute
         * is absent.
         */
        public ColorScale(final Node node) {
            this(node.getTextContent(), XmlParserHelper.getBooleanAttribute(node, "reverse", false));
        }

        public ColorScale(final PlotContinuousColor colorScale) {
            this(colorScale.getName(), colorScale.isReversed());
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof ColorScale) {
                ColorScale colorScale = (ColorScale) object;
                return colorScale.name.equalsIgnoreCase(name) && colorScale.reverse == reverse;
            }
            return false;
        }

        public boolean notEquals(final ColorScale colorScale) {
            return !equals(colorScale);
        }

        /**
         * Looks the scale up by name in the ColorScalesHelper singleton and casts the result of
         * cloneColors. The cast throws ClassCastException if the result is not a
         * PlotContinuousColor. Colours are reversed only when the flag is set.
         */
        public PlotContinuousColor create() {
            final PlotContinuousColor colorScale =
                    (PlotContinuousColor) ColorScalesHelper.getInstance().getColorScale(name).cloneColors();
            if (reverse) {
                colorScale.reverseColors();
            }
            return colorScale;
        }
    }
}
