/*
 * Stores the uid of another tree node as this parameter's text value and turns it back into a
 * node. getOptions builds the candidate nodes through the overridable getOptionNodes and caches
 * them in options; getValueObj scans that cache to resolve the stored uid, so before getOptions
 * has run it returns the plain id string. setValue accepts only a FunctionTreeNodeWithId and
 * stores its uid. The nested subclasses change the candidate set, for example by filtering
 * siblings by factor type, using segmentation children, or putting a placeholder entry first, and
 * some of them add lookup of the selected node's analyse or factor.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.entry.workflow.Workflow;

/**
 * One of the child of functionTreeNode can get the input from this node
 * determined by parameter uid.
 */

public class IDParameter extends TextParameter {
    /**
     * Holds the array last built by getOptions. getValueObj reads it, so its result depends on
     * which valueNode getOptions was last called with.
     */
    private FunctionTreeNodeWithId[] options;

    /**
     * Uses the parameter name "id".
     */
    public IDParameter() {
        this("id");
    }

    public IDParameter(String name) {
        this(name, null, null);
    }

    public IDParameter(String name, String aliasName, String usage) {
        // The stored uid starts as the text "0" until a node or id is set.
        super(name, aliasName, "0", usage);
    }

    /**
     * Only node objects are accepted, and their uid is stored. Any other input, including a uid
     * string or null, returns false and leaves the value unchanged; use setId or setValueStr for
     * plain strings.
     */
    @Override
    public boolean setValue(Object newValue) {
        if (newValue instanceof FunctionTreeNodeWithId) {
            FunctionTreeNodeWithId nodeWithId = (FunctionTreeNodeWithId) newValue;
            super.setValue(nodeWithId.getUid());
            return true;
        }
        return false;
    }

    public void setId(String id) {
        setValueStr(id);
    }

    public String getId() {
        return getValueStr();
    }

    /**
     * Matches the stored id against the uids of the cached options. With no cache, an empty cache
     * or no match it returns the id string itself, so callers get either a FunctionTreeNodeWithId
     * or a String.
     */
    @Override
    public Object getValueObj() {
        if (options != null && options.length > 0) {
            for (FunctionTreeNodeWithId node : options) {
                if (node.getUid().equals(getId())) {
                    return node;
                }
            }
        }
        return getId();
    }

    /**
     * Searches the whole tree from the root of the given node instead of the cached options, so it
     * does not depend on getOptions having run. Returns null when there is no root or no node has
     * the id.
     */
    public FunctionTreeNodeWithId getNode(FunctionTreeNode functionTreeNode) {
        FunctionTreeNode root = functionTreeNode.getRoot();
        if (root == null) {
            return null;
        }
        FunctionTreeNodeWithId ref = root.getNodeById(getId());
        return ref;
    }

    /**
     * Calls getOptions with a null workflow, so counting also replaces the cached options.
     */
    public int getNumberOfOptions(FunctionTreeNode valueNode) {
        Object[] options = getOptions(null, valueNode);
        if (options != null) {
            return options.length;
        } else {
            return 0;
        }
    }

    /**
     * Recomputes the candidates and overwrites the cache on every call.
     */
    @Override
    public Object[] getOptions(Workflow workflow, FunctionTreeNode valueNode) {
        List<FunctionTreeNodeWithId> childValueNodes = getOptionNodes(valueNode);
        options = childValueNodes.toArray(new FunctionTreeNodeWithId[0]);
        return options;
    }

    /**
     * Get options. Unless extended, this is done by selecting sibling nodes (same parent)
     * to the owner of this function.
     */
    protected List<FunctionTreeNodeWithId> getOptionNodes(FunctionTreeNode valueNode) {
        return getSiblingNodes(valueNode);
    }

    /**
     * The parent comes from getParentNodeOrDefaultPort; without one the result is empty. Copying
     * into a new list widens the element type from DescriptorTreeNode to FunctionTreeNodeWithId.
     */
    private List<FunctionTreeNodeWithId> getSiblingNodes(FunctionTreeNode valueNode) {
        List<DescriptorTreeNode> optionNodes = new ArrayList<>();
        FunctionTreeNode parent = SegmentationNode.getParentNodeOrDefaultPort(valueNode);
        if (parent != null) {
            addDescriptorNodes(optionNodes, parent, valueNode);
        }
        return new ArrayList<>(optionNodes);
    }

    /**
     * Adds the parent's direct children that are DescriptorTreeNodes, in getChildList order. The
     * value node itself is left out by identity comparison, as is any node that shouldAdd rejects.
     */
    protected void addDescriptorNodes(List<DescriptorTreeNode> optionNodes, FunctionTreeNode parent,
                                      FunctionTreeNode valueNode) {
        for (FunctionTreeNode node : parent.getChildList()) {
            if (node instanceof DescriptorTreeNode) {
                DescriptorTreeNode dNode = (DescriptorTreeNode) node;
                if (node != valueNode) {
                    if (shouldAdd(node)) {
                        optionNodes.add(dNode);
                    }
                }
            }
        }
    }

    /**
     * Filter hook for subclasses. The base class accepts every candidate.
     */
    protected boolean shouldAdd(FunctionTreeNode node) {
        return true;
    }

    /**
     * Returns an IDParameter which can also retrieve the field of analyse with the current
     * ID.
     */
    public static class IDAnalyseParameter extends IDParameter implements AnalyseFactorParameter.AnalyseInterface {
        public IDAnalyseParameter(String name, String aliasName, String usage) {
            super(name, aliasName, usage);
        }

        /**
         * Prefers the node found by a tree search from functionTreeNode. If none is found, it
         * falls back to the cache-based getAnalyse().
         */
        public BasicAnalyse getAnalyse(FunctionTreeNode functionTreeNode) {
            FunctionTreeNodeWithId node = getNode(functionTreeNode);
            if (node != null) {
                return node.getAnalyse();
            } else {
                return getAnalyse();
            }
        }

        /**
         * Resolves the node through getValueObj, so it returns null when the cache holds no node
         * with the stored id or that node has no function.
         */
        @Override
        public BasicAnalyse getAnalyse() {
            Object valueObj = getValueObj();

            if (valueObj instanceof FunctionTreeNodeWithId) {
                FunctionTreeNodeWithId valueNode = (FunctionTreeNodeWithId) valueObj;
                AbstractBreezeFunction function = valueNode.getFunction();
                if (function != null) {
                    return function.getAnalyse();
                }
            }
            return null;
        }

        /**
         * Same tree-first lookup with cache fallback as getAnalyse(FunctionTreeNode).
         */
        public Factor getFactor(FunctionTreeNode functionTreeNode) {
            FunctionTreeNodeWithId node = getNode(functionTreeNode);
            if (node != null) {
                return node.getFactor();
            } else {
                return getFactor();
            }
        }

        /**
         * Asks the selected node's function for the factor at the node's own index. Returns null
         * under the same conditions as getAnalyse().
         */
        public Factor getFactor() {
            Object valueObj = getValueObj();
            if (valueObj instanceof FunctionTreeNodeWithId) {
                FunctionTreeNodeWithId valueNode = (FunctionTreeNodeWithId) valueObj;
                AbstractBreezeFunction function = valueNode.getFunction();
                if (function != null) {
                    Factor factor = function.getFactor(valueNode.getIndex());
                    return factor;
                }
            }
            return null;
        }
    }

    public static class IDClassifcationParameter extends IDAnalyseParameter {
        public IDClassifcationParameter(String name, String aliasName, String usage) {
            super(name, aliasName, usage);
        }

        /**
         * Offers only nodes whose factor is a CategoryFactor, which is what the narrowed getFactor
         * casts expect. A null factor passes the cast unchanged.
         */
        @Override
        protected boolean shouldAdd(FunctionTreeNode node) {
            return node.getFactor() instanceof CategoryFactor;
        }

        @Override
        public CategoryFactor getFactor(FunctionTreeNode functionTreeNode) {
            return (CategoryFactor) super.getFactor(functionTreeNode);
        }

        @Override
        public CategoryFactor getFactor() {
            return (CategoryFactor) super.getFactor();
        }
    }

    public static class IDQuantificationParameter extends IDAnalyseParameter {
        public IDQuantificationParameter(String name, String aliasName, String usage) {
            super(name, aliasName, usage);
        }

        @Override
        protected boolean shouldAdd(FunctionTreeNode node) {
            // Offers only nodes whose factor is a PropertyFactor, matching the casts in the
            // getFactor overrides below.
            return node.getFactor() instanceof PropertyFactor;
        }

        @Override
        public PropertyFactor getFactor(FunctionTreeNode functionTreeNode) {
            return (PropertyFactor) super.getFactor(functionTreeNode);
        }

        @Override
        public PropertyFactor getFactor() {
            return (PropertyFactor) super.getFactor();
        }

        /**
         * Uses input as the starting point for both tree lookups, so the analyse and the factor
         * come from the node that the stored id refers to in input's tree.
         */
        public PropertyFactorParameter.NodePropertyAnalyse getPropertyAnalyse(DescriptorTreeNode input) {
            PropertyFactorParameter.NodePropertyAnalyse ref = new PropertyFactorParameter.NodePropertyAnalyse(input, getAnalyse(input), getFactor(input));
            return ref;
        }
    }

    public static class ChildIDParameter extends IDParameter {
        /**
         * Keeps the default name "id" from IDParameter().
         */
        public ChildIDParameter() {
        }

        public ChildIDParameter(String name, String aliasName, String usage) {
            super(name, aliasName, usage);

        }

        /**
         * Candidates are the descriptor nodes under the default port of each segmentation of the
         * value node's parent, taken in segmentation order. The value node is still excluded and
         * shouldAdd still applies. Unlike the base class, this uses getParentNode rather than
         * getParentNodeOrDefaultPort.
         */
        protected List<FunctionTreeNodeWithId> getOptionNodes(FunctionTreeNode valueNode) {
            List<DescriptorTreeNode> childValueNodes = new ArrayList<>();
            FunctionTreeNode parent = SegmentationNode.getParentNode(valueNode);
            if (parent != null) {
                for (SegmentationNode segmentationNode : SegmentationNode.getSegmentations(parent)) {
                    addDescriptorNodes(childValueNodes, segmentationNode.getDefaultPort(), valueNode);
                }
            }
            return new ArrayList<>(childValueNodes);
        }
    }

    public static class LinkedIDParameter extends IDParameter {
        public LinkedIDParameter(String name, String aliasName, String usage) {
            super(name, aliasName, usage);
        }

        /**
         * Counts the nodes at the value node's segmentation level. With exactly one node the
         * parameter is hidden; with 0 or with 2 or more it is shown.
         */
        @Override
        public boolean isVisible(FunctionTreeNode valueNode) {
            int numberOfOptionNodes = SegmentationNode.getNodesAtLevel(valueNode.getRoot(), SegmentationNode.getSegmentationLevel(valueNode)).size();
            return numberOfOptionNodes == 0 || numberOfOptionNodes > 1;
        }

        @Override
        protected List<FunctionTreeNodeWithId> getOptionNodes(FunctionTreeNode valueNode) {
            List<FunctionTreeNodeWithId> childValueNodes = new ArrayList<>();
            SegmentationNode defaultNone = new SegmentationNode() {
                @Override
                public String getNodeString(TextType formatType) {
                    return "None";
                }

                @Override
                public String getUid() {
                    return "None";
                }

                // With hashCode 0 and this equals, the placeholder compares equal to any
                // SegmentationNode whose hashCode is 0. A stored id of "None" resolves to the
                // placeholder through getValueObj while the cache holds it.
                @Override
                public int hashCode() {
                    return 0;
                }

                @Override
                public boolean equals(Object o) {
                    if (o instanceof SegmentationNode) {
                        return o.hashCode() == 0;
                    }
                    return false;

                }

                @Override
                public String toString() {
                    return "None";
                }
            };
            childValueNodes.add(defaultNone);

            SegmentationNodeList nodes = SegmentationNode.getNodesAtLevel(valueNode.getRoot(), SegmentationNode.getSegmentationLevel(valueNode));
            if (nodes.size() > 0) {
                SegmentationNode segmentationNode = nodes.get(0);
                if (segmentationNode != valueNode) {
                    childValueNodes.add(segmentationNode);
                }
            }
            return childValueNodes;
        }

        public static class AppliesToLinkIDParameter extends IDParameter {
            public AppliesToLinkIDParameter(String name, String aliasName, String usage) {
                super(name, aliasName, usage);
            }

            @Override
            public boolean isVisible(FunctionTreeNode valueNode) {
                // With this class's getOptionNodes the list always begins with the "All"
                // placeholder, so the count is at least 1. The parameter is therefore shown
                // exactly when at least one segmentation of the grandparent is found.
                int numberOfOptionNodes = getNumberOfOptions(valueNode);
                return numberOfOptionNodes == 0 || numberOfOptionNodes > 1;
            }

            @Override
            protected List<FunctionTreeNodeWithId> getOptionNodes(FunctionTreeNode valueNode) {
                List<FunctionTreeNodeWithId> childValueNodes = new ArrayList<>();
                SegmentationNode defaultFirst = new SegmentationNode() {
                    @Override
                    public String getNodeString(TextType formatType) {
                        return "All";
                    }

                    @Override
                    public String getUid() {
                        return "All";
                    }

                    @Override
                    public int hashCode() {
                        return 0;
                    }

                    @Override
                    public boolean equals(Object o) {
                        if (o instanceof SegmentationNode) {
                            return o.hashCode() == 0;
                        }
                        return false;

                    }

                    @Override
                    public String toString() {
                        return "All";
                    }
                };
                childValueNodes.add(defaultFirst);
                // Uses the grandparent of the value node. If getParentNode returns null, only the
                // placeholder is offered.
                FunctionTreeNode parent = SegmentationNode.getParentNode(valueNode) == null ? null
                        : SegmentationNode.getParentNode(valueNode).getParent();
                if (parent != null) {
                    List<SegmentationNode> segmentationNodes = SegmentationNode.getSegmentations(parent);
                    if (!segmentationNodes.isEmpty()) {
                        childValueNodes.addAll(segmentationNodes);
                    }
                }
                return childValueNodes;
            }
        }

        /**
         * Prints the alias or name, then the display text of the referenced node found in
         * functionTreeNode's tree. If no node is found it prints the raw id, so alias "Link" with
         * an unknown id "abc" gives "Link = abc". With a null node only the alias or name is
         * printed.
         */
        @Override
        public String format(Workflow workflow, FunctionTreeNode functionTreeNode) {
            String print = getAliasOrName();
            if (functionTreeNode != null) {
                String nodeId = getValueStr();
                FunctionTreeNodeWithId node = functionTreeNode.getNodeById(nodeId);
                if (node != null) {
                    return print + " = " + node.getAliasOrNodeString();
                } else {
                    return print + " = " + nodeId;
                }
            }
            return print;
        }

    }

    public static class SegmentationIdParameter extends IDParameter {
        public SegmentationIdParameter(String name, String aliasName, String usage,
                                       boolean firstIsDefault) {
            super(name, aliasName, usage);
        }

        /**
         * The first entry is a placeholder whose uid and text both come from getDefault, so a
         * subclass can rename it. After it come all segmentations of the value node's parent, in
         * the order getSegmentations returns them.
         */
        protected List<FunctionTreeNodeWithId> getOptionNodes(FunctionTreeNode valueNode) {
            List<FunctionTreeNodeWithId> childValueNodes = new ArrayList<>();
            SegmentationNode defaultFirst = new SegmentationNode() {
                @Override
                public String getNodeString(TextType formatType) {
                    return SegmentationIdParameter.this.getDefault();
                }

                @Override
                public String getUid() {
                    return SegmentationIdParameter.this.getDefault();
                }

                @Override
                public int hashCode() {
                    return 0;
                }

                @Override
                public boolean equals(Object o) {
                    if (o instanceof SegmentationNode) {
                        return o.hashCode() == 0;
                    }
                    return false;

                }
            };
            childValueNodes.add(defaultFirst);
            FunctionTreeNode parent = SegmentationNode.getParentNode(valueNode);
            if (parent != null) {
                List<SegmentationNode> segmentationNodes = SegmentationNode.getSegmentations(parent);
                if (!segmentationNodes.isEmpty()) {
                    childValueNodes.addAll(segmentationNodes);
                }
            }
            return childValueNodes;
        }

        /**
         * Text and uid of the placeholder entry, and the value a stored id must equal to select
         * it.
         */
        protected String getDefault() {
            return "All";
        }
    }
}
