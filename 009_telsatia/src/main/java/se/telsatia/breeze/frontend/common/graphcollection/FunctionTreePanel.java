/*
 * Draws one or more function trees as a JGraphX diagram, optionally marking each node with its
 * evaluation result for a sample and adding category-class, additional-factor and transformation
 * vertices around it. Callers collect trees with the add and set methods and then call
 * updateGraph; the overridden updateGraphLocal puts each tree in a swimlane and walks its nodes
 * recursively. Each node's vertex is recorded in the shared vertexHashMap, where later lookups for
 * linked segmentations and add shapes find it. After layout, adjustLayout shifts cells below
 * segmentation and transformation vertices to the left. addAddShape keeps a temporary set of "add"
 * vertices, replacing them on each call, and a nested toolbar offers zoom buttons.
 */
package se.telsatia.breeze.frontend.common.graphcollection;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxPoint;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JToolBar;

import org.apache.commons.text.StringEscapeUtils;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.ActionNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationPort;
import se.telsatia.breeze.common.entry.tree.evaluatetree.EvaluateNode;
import se.telsatia.breeze.common.entry.tree.evaluatetree.impl.NoneEvaluate;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractFunctionTree;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluateResult;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluateResultHolder;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluationTree;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeList;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.model.ConnectionDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.CatClassExpression;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.CategoryExpressionParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentation;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.main.play.edit.FunctionParameterCustomInput;
import se.telsatia.map.common.NiceDataFormat;

public class FunctionTreePanel extends TreePanel {
     /**
      * Trees drawn on the next update, in insertion order; emptied by clear.
      */
     private final List<AbstractFunctionTree> functionTreeList = new ArrayList<>();
     /**
      * Vertices and edges inserted by addObject, all removed and forgotten at the start of each
      * addAddShape call.
      */
     private final List<Object> addedObjects = new ArrayList<Object>();
     /**
      * When non-null, every tree is evaluated against this entry while drawing, and the results
      * change node and edge styles; reset to null by clear.
      */
     private DescriptorInterface entry = null;
     /**
      * When true, updateGraph inserts the convert-to vertex and every enabled transformation
      * vertex in front of each node.
      */
     private boolean showTransformations;

     public FunctionTreePanel(boolean useFullTree, boolean levelOfLever) {
          super(useFullTree, levelOfLever);
     }

     /**
      * Add a function tree to drawn
      * 
      * @param functionGraph
      */
     public void addFunctionGraph(AbstractFunctionTree functionGraph) {
             // Only appends; nothing is redrawn until updateGraph is called.
             functionTreeList.add(functionGraph);
     }

     /**
      * Add a function tree to drawn
      * 
      * @param functionList
      */
     public void addFunctionTree(FunctionTreeList functionList) {
          // Does not clear earlier trees, so repeated calls add to what is already queued; trees
          // without a root are skipped.
          if (functionList.getName().equals("workflow")) {
               setAnalyseGraph();
          }
          for (AbstractFunctionTree functionGraph : functionList.getChildList()) {
               if (functionGraph.getRoot() != null) functionTreeList.add(functionGraph);
          }
     }
     /**
      * Unlike the add methods, this replaces everything and redraws at once.
      */
     public void setWorkflowGraph(AbstractFunctionTree functionGraph) {
          clear();
          setAnalyseGraph();
          functionTreeList.add(functionGraph);
          updateGraph();
     }

     @Override
     public void clear() {
          // The superclass is cleared first; dropping the entry as well means a later redraw shows
          // no results until setEntry is called again.
          super.clear();
          this.entry = null;
          functionTreeList.clear();
     }

     /**
      * The panel is cleared even when the group has no workflow sample tree; in that case no tree
      * is added and updateGraph is not called.
      */
     public void evaluate(Sample sample, Group group) {
          this.clear();
          final AbstractFunctionTree workflowSampleTree = group.getWorkflowSampleTree();
          if (workflowSampleTree != null) {
               this.setEntry(sample);
               addFunctionGraph(workflowSampleTree);
               updateGraph();
          }
     }
     /**
      * Takes effect only on the next redraw.
      */
     public void setEntry(DescriptorInterface sample) {
          entry = sample;
     }

     public void showTransformations(boolean b) {
          showTransformations = b;
     }

     @Override
     protected Object updateGraphLocal(Object parent) {
          if (functionTreeList != null) {
               HashMap<Object, Object> treeParent = new HashMap<>();
               Iterator<AbstractFunctionTree> it = functionTreeList.iterator();
               // Every tree in functionTreeList is drawn; trees sharing a FunctionTreeList are
               // grouped under one swimlane held in treeParent.
               Object result = null;
               while (it.hasNext()) {
                    AbstractFunctionTree functionTree = it.next();
                    Object root = parent;
                    FunctionTreeList treeList = functionTree.getParent();
                    // Grouping only happens when more than one tree is queued: trees A and B from
                    // list L and tree C from list M give an L swimlane holding A and B and an M
                    // swimlane holding C, while a single tree sits directly under parent.
                    if (treeList != null && functionTreeList.size() > 1) {
                         root = treeParent.get(treeList);
                         if (root == null) {
                              root = graph.insertVertex(parent, "", treeList, 0, 0, 0, 0, "swimlane".toUpperCase());
                              treeParent.put(treeList, root);
                         }
                    }

                    Object rootVertex = graph.insertVertex(root, "", functionTree, 0, 0, 0, 0, "swimlane".toUpperCase());
                    // Called for each tree, so after the loop the last tree's swimlane is the one
                    // getSroot returns, and addObject places add shapes there.
                    setSroot(rootVertex);
                    EvaluateResultHolder resultHolder = null;
                    if (entry != null) {
                         // Every tree is evaluated separately; the holder is then queried per node
                         // during drawing.
                         resultHolder = functionTree.evaluateAll(entry);
                    }
                    Object treeResult = updateGraph(functionTree, rootVertex, null, resultHolder, true);
                    if (result == null) result = treeResult;
               }
               return result;
          }
          return null;
     }

     @Override
     protected void executeLayout(Object parent) {
          super.executeLayout(parent);
          // Runs after the superclass layout so the left shift is applied to final positions; it
          // starts from zero compensation.
          adjustLayout(parent, 0, false, false);
     }

     /**
      * Extra horizontal amount given back to the first bend point of an edge leaving a
      * segmentation or transformation vertex.
      */
     private final int adjustOffsetX = 15;
     /**
      * Walks from a cell along its outgoing edges to their targets, shifting each by compensate.
      * Every segmentation or transformation vertex passed lowers compensate by 15 for everything
      * below it: root to segmentation S leaves S in place, moves the edges out of S by -15 (their
      * first point by -15 + 15 = 0) and S's children by -15, and a further transformation below
      * gives -30. With skipCompens the cell is still shifted but the walk stops there.
      */
     private void adjustLayout(Object parent, int compensate, boolean compensateFirst, boolean skipCompens) {
          if (parent instanceof mxCell) {
               mxCell cell = (mxCell) parent;
               if (compensate != 0) {
                    mxGeometry geometry = graph.getCellGeometry(cell);
                    if (cell.isEdge()) {
                         int index = 0;
                         List<mxPoint> p = geometry.getPoints();
                         if (p != null) for (mxPoint p1 : p) {
                              if (compensateFirst && index == 0) {
                                   p1.setX(p1.getX() + compensate + adjustOffsetX);
                              } else {
                                   p1.setX(p1.getX() + compensate);
                              }
                              index++;
                         }
                    } else {
                         geometry.setX(geometry.getX() + compensate);
                    }
               }
               // Set below a linked segmentation, so only the edges leaving it move and their
               // targets are left alone.
               if (skipCompens) return;
               // Propagates the layout update to the children
               int childCount = cell.getEdgeCount();
               boolean compensChild = false;
               boolean skipChildCompens = false;
               Object value = cell.getValue();
               if (value instanceof SegmentationNode) {
                    // getLinkedSeg may clear a dangling link and save the workflow, so laying out
                    // can change the model.
                    FunctionTreeNodeWithId seg = getLinkedSeg((SegmentationNode) value);
                    // A linked segmentation skips the compensation of everything below it
                    if (seg != null) skipChildCompens = true;
                    compensChild = true;
                    compensate -= adjustOffsetX;
               } else if (value instanceof ModelProperties.TransformationProperties) {
                    compensChild = true;
                    compensate -= adjustOffsetX;
               }

               for (int i = 0; i < childCount; i++) {
                    mxCell childEdge = (mxCell) cell.getEdgeAt(i);
                    // Skipping edges that end at this cell keeps the walk from climbing back to
                    // the parent.
                    if (childEdge.getTarget() != cell) { // do not compensate
                                                      // "down-left"
                         adjustLayout(childEdge, compensate, compensChild, skipChildCompens);
                    }
               }
               if (cell.getTarget() != null) {
                    adjustLayout(cell.getTarget(), compensate, false, skipChildCompens);
               }
          }
     }

     /**
      * Linear scan of the keys of vertexHashMap, so only nodes that already have a vertex are
      * found, and the result depends on the order in which nodes were drawn; returns null when no
      * uid matches.
      */
     private FunctionTreeNodeWithId getFunctionTreeNode(String linkedId) {
          for (Object o : vertexHashMap.keySet()) {
               if (o instanceof FunctionTreeNodeWithId) {
                    if (((FunctionTreeNodeWithId) o).getUid().equals(linkedId)) return (FunctionTreeNodeWithId) o;
               }
          }
          return null;
     }

     /**
      * Draws treeNode and its visible subtree inside parent and connects it from vertex, the
      * caller's vertex, which is null for a tree root. It returns the node's vertex, or null when
      * the node is a segmentation linked to another one. enabled is passed down, so one disabled
      * node greys out its whole subtree.
      */
     private Object updateGraph(Object treeNode, Object parent, Object vertex, EvaluateResultHolder resultHolder, boolean enabled) {
          String edgeStyle = "";
          if (treeNode instanceof FunctionTreeNode) {
               FunctionTreeNode node = (FunctionTreeNode) treeNode;
               String style = node.getShapeType();
               String postStyle = "";
               // A node that already has a vertex is not inserted again; only its incoming edge is
               // added and its children are walked.
               Object target = vertexHashMap.get(treeNode);
               if (!node.isEnabled()) enabled = false;
               if (target == null) {
                    if (resultHolder != null) {
                         EvaluateResult r = resultHolder.get(treeNode);
                         if (r != null) {
                              if (r.hasFail()) {
                                   postStyle += ";" + warningStyle;
                                   // The warning also goes on the edge into this node and on its
                                   // class, factor and transformation edges, unless the port or
                                   // dashed rules below replace the style of the incoming edge.
                                   edgeStyle = warningStyle;
                              } else {
                                   // The value is carried as a "result" style key, formatted by
                                   // NiceDataFormat.
                                   postStyle += ";result=" + NiceDataFormat.toString(r.getResult().doubleValue());
                              }
                         }
                    }
                    if (useNoSelectionStyle) {
                         if (!supportSelection(node)) {
                              postStyle += ";" + noSelectionStyle;
                         }
                    }
                    // Disabled styling takes precedence over highlighting the node named by the
                    // workflow's functionErrorId.
                    if (!enabled) {
                         postStyle += ";" + disabledStyle;
                    } else if (workflow != null && node instanceof FunctionTreeNodeWithId) {
                         FunctionTreeNodeWithId _node = (FunctionTreeNodeWithId) node;
                         if (StringHelper.equals(workflow.functionErrorId, _node.getUid())) postStyle += ";" + warningStyle;
                    }
                    // Each inserted vertex becomes the new vertex, so the chain runs from the
                    // predecessor to the convert-to vertex, then t1, then t2, and on to the node;
                    // only enabled transformations appear.
                    if (showTransformations) {
                         AbstractBreezeFunction function = node.getFunction();
                         final BasicAnalyse analyse = function.getAnalyse();
                         if (analyse != null) {
                              RtFramePredictor.ReferenceConvertTo convertTo = analyse.getConvertTo();
                              if (convertTo != null && convertTo.useReferences()) {
                                   // The label is the formatted conversion, followed by "@@" and
                                   // the model's formatted range when the analyse has model
                                   // information and a range.
                                   StringBuffer sb = new StringBuffer(convertTo.format());

                                   if (analyse instanceof Analyse && ((Analyse) analyse).getModelInformation() != null) {
                                        String formatedRange = ((Analyse) analyse).getModelInformation().getFormatedRange(workflow, true);
                                        if (formatedRange != null) sb.append("@@").append(formatedRange);
                                   }
                                   // The convert-to vertex holds a String value, so adjustLayout
                                   // does not treat it as a transformation vertex; only vertices
                                   // holding a TransformationProperties value are.
                                   target = graph.insertVertex(parent, null, sb.toString(), 0, 0, 80, 60, "transformation".toUpperCase() + postStyle);
                                   graph.insertEdge(parent, null, "", vertex, target, edgeStyle);
                                   vertex = target;
                              }
                         }
                         List<ModelProperties.TransformationProperties> transformations = function.getTransformations();
                         if (transformations != null) {
                              for (ModelProperties.TransformationProperties t : transformations) {
                                   if (t.enabled()) {
                                        target = graph.insertVertex(parent, null, t, 0, 0, 80, 60, "transformation".toUpperCase() + postStyle);
                                        graph.insertEdge(parent, null, "", vertex, target, edgeStyle);
                                        vertex = target;
                                   }
                              }
                         }
                    }

                    // The default size is 150x25; evaluate, segmentation, root and action shapes
                    // are 100x100, and ports are 80x25.
                    int width = 150;
                    int height = 25;
                    if (style.equals("evaluate")||style.equals("segmentate")||style.equals("segmentate_bg")||style.equals("root")||style.equals("action")) {
                         width = height = 100;
                    } else if (style.equals("segmentate_port")) {
                         width = 80;
                    }
                    // The 50,50 position is temporary; layout moves the vertex.
                    target = graph.insertVertex(parent, null, treeNode, 50, 50, width, height, style.toUpperCase() + postStyle);

                    // Registered before the children and linked-segmentation lookups so that
                    // getFunctionTreeNode can find this node during the rest of the walk.
                    vertexHashMap.put(treeNode, target);
                    addClassNodes(parent, vertex, target, postStyle, edgeStyle, node, style, enabled);

                    List<AdditionalFactor> additionalFactors = node.getAdditionalFactors();
                    if (additionalFactors != null) {
                         for (AdditionalFactor factor : additionalFactors) {
                              if (factor.isVisibleInTree()) {
                                   // Additional factors are always non-selectable, whatever
                                   // useNoSelectionStyle says.
                                   Object addTarget = graph.insertVertex(parent, null, factor.getName(), 50, 50, 150, 25, "descriptor_additional".toUpperCase() + postStyle + ";" + noSelectionStyle);
                                   graph.insertEdge(parent, null, "", target, addTarget, edgeStyle);
                              }
                         }
                    }
               }
               // With no container given, the node's own vertex becomes the container for its
               // subtree.
               if (parent == null) parent = target;
               if (vertex != null) {
                    // Port edges are thick with no end arrow. A segmentation whose appliesTo is
                    // longer than one character and is not "all" gets a dashed edge; otherwise the
                    // edge keeps the warning or empty style set above.
                    if (style.equals("segmentate_port")) {
                         edgeStyle = "strokeWidth=2;endSize=0";
                    } else {
                         String appliesTo = getAppliesTo(node);
                         if (appliesTo != null && appliesTo.length() > 1 && !appliesTo.equalsIgnoreCase("all")) {
                              edgeStyle = "dashed=1";
                         }
                    }

                    graph.insertEdge(parent, null, "", vertex, target, edgeStyle);
               }
               // A linked segmentation draws none of its children; instead it is joined to the
               // linked node's default port, which must already have a vertex in vertexHashMap.
               FunctionTreeNodeWithId linkedSeg = getLinkedSeg(node);
               if (linkedSeg instanceof SegmentationNode) {
                    SegmentationPort port = ((SegmentationNode)linkedSeg).getDefaultPort();
                    if (vertex != null) {
                         graph.insertEdge(parent, null, "", target, vertexHashMap.get(port), "strokeWidth=2;endSize=0");
                    }
                    return null;
               }
               for (FunctionTreeNode child : node.getChildList()) {
                    // Hidden children and their whole subtrees are left out.
                    if (child.isVisible()) updateGraph(child, parent, target, resultHolder, enabled);
               }
               return target;
          } else if (treeNode instanceof EvaluationTree) {
               // An evaluation tree adds no vertex of its own; drawing starts at its root with the
               // same container and predecessor.
               return updateGraph(((EvaluationTree) treeNode).getRoot(), parent, vertex, resultHolder, enabled);
          }
          return vertex;
     }


     /**
      * Only segmentation nodes report an appliesTo value; null means the default edge style.
      */
     private String getAppliesTo(FunctionTreeNode node) {
          if (node instanceof SegmentationNode) {
               SegmentationNode _node = (SegmentationNode) node;
               return _node.getFunction().appliesTo();
          }
          return null;
     }
     /**
      * Returns the drawn node whose uid matches the segmentation's linked id. An id of one
      * character or less, or "none" in any case, means no link and returns null. A set id with no
      * drawn match clears the link, saves the workflow when one is set, and returns null.
      */
     public FunctionTreeNodeWithId getLinkedSeg(FunctionTreeNode node) {
          if (node.getFunction() instanceof AbstractSegmentation) {
               AbstractSegmentation seg = (AbstractSegmentation) node.getFunction();
               String linkedId = seg.getLinkedId();
               if (linkedId.length() > 1 && !linkedId.equalsIgnoreCase("none")) {
                    FunctionTreeNodeWithId functionTreeNode = getFunctionTreeNode(linkedId);
                    if (functionTreeNode == null) {
                         seg.clearLink();
                         if (workflow != null) {
                              workflow.save();
                         }
                    }
                    return functionTreeNode;
               }
          }
          return null;
     }
     public void addAddShape(FunctionTreeNode node) {
          // Resolves the node's vertex through the superclass mapping before placing the add
          // shapes.
          addAddShape(getVertexFromObject(node), node);
     }

     public void addAddShape(Object parent, FunctionTreeNode node) {
          // Needs the AnalyseTree access right. A null node only removes the current add shapes,
          // and the call does nothing when there are none and node is null.
          if (BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.AnalyseTree) && (!addedObjects.isEmpty() || node != null)) {
               graph.getModel().beginUpdate();

               // Old add shapes are removed inside the same model update, so the old and new
               // shapes and the relayout are applied as one change.
               graph.removeCells(addedObjects.toArray());
               addedObjects.clear();
               if (node != null) {
                    if (support(node, true)) {
                         addObject(parent, node);
                    }
                    // For nodes other than segmentations and ports, the enclosing
                    // segmentation-level parent also gets an add shape, so a new function can be
                    // attached there too.
                    if (!(node instanceof SegmentationNode) && !(node instanceof SegmentationPort)) {
                         if (node.getParent() != null) {
                              FunctionTreeNode oNode = SegmentationNode.getParentNode(node);
                              addObject(getVertexFromObject(oNode), oNode);
                         }
                    }
               }

               executeLayout();

               graph.getModel().endUpdate();
          }
     }

     private void addObject(Object parent, FunctionTreeNode node) {
          // A segmentation gets its add shape on its default port, so the edge starts from the
          // port's vertex.
          if (node instanceof SegmentationNode) {
               node = ((SegmentationNode) node).getDefaultPort();
               parent = getVertexFromObject(node);
          }
          Object target = getSroot();
          String postStyle = ";" + noSelectionStyle;
          // The shape goes into the swimlane last set by setSroot and carries the target node, so
          // a click can tell where to insert.
          Object vertex = graph.insertVertex(target, null, new AddNewFunction(node), 50, 50, 50, 50, "add".toUpperCase() + postStyle);
          addedObjects.add(vertex);
          // The edge is tracked too, so the next addAddShape call removes it with the shape.
          addedObjects.add(graph.insertEdge(target, null, "", parent, vertex, "edgeStyle="));
     }
     private void addClassNodes(Object parent, Object vertex, Object target, String postStyle, String edgeStyle, FunctionTreeNode node, String style, boolean enabled) {
          // One vertex per class, coloured through a "classcolor" style key and joined from the
          // node's vertex with the node's edge style.
          for (CatClass cc : getClasses(node)) {
               StringBuilder sb = new StringBuilder(";classcolor=").append(cc.getColorString());
               if (useNoSelectionStyle) sb.append(";").append(noSelectionStyle);
               if (!enabled) sb.append(";").append(disabledStyle);
               Object addTarget = graph.insertVertex(parent, null, cc, 50, 50, 150, 25, "catclass".toUpperCase() + sb);
               graph.insertEdge(parent, null, "", target, addTarget, edgeStyle);
          }
     }

     /**
      * Two cases give classes. A PLS classification function at child index 0 contributes every
      * included real class of its analyse's category factor that no direct child connection
      * already uses. An expression classification contributes one class per entry with non-empty
      * text, taken from the entry or looked up in the factor by the entry's id. Any other function
      * gives an empty list.
      */
     private static List<CatClass> getClasses(FunctionTreeNode node) {
          List<CatClass> result = new ArrayList<>();
          AbstractBreezeFunction function = node.getFunction();
          if (function instanceof PlsPredClassificationDescriptor && node.getIndex() == 0) {// must be at index 0 to have class
               PlsPredClassificationDescriptor pls = (PlsPredClassificationDescriptor) function;
               BasicAnalyse plsPredict = pls.getAnalyse();
               if (plsPredict != null) {
                    CategoryFactor categoryFactor = plsPredict.getCategoryFactor();
                    if (categoryFactor != null) {
                         for (CatClass cc : categoryFactor.getClasses()) {
                              if (!cc.isNoClass() && cc.isIncluded() && !hasConnection(cc, node)) {
                                   result.add(cc);
                              }
                         }
                    }
               }
          } else if (function instanceof FunctionParameterCustomInput.ExpressionClassificationFactorInterface) {
               FunctionParameterCustomInput.ExpressionClassificationFactorInterface pls = (FunctionParameterCustomInput.ExpressionClassificationFactorInterface) function;
               CategoryExpressionParameter expression = pls.getExpression();
               CategoryFactor categoryFactor = pls.getFactor(node);
               if (categoryFactor != null) {
                    for (CatClassExpression ce : expression.getExpressionLists()) {
                         if (ce != null) {
                              String expressionText = ce.getExpression();
                              if (expressionText != null && !expressionText.isEmpty()) {
                                   CatClass cc = ce.getCatClass();
                                   // Entries without a class of their own fall back to the factor;
                                   // if neither has one, the entry is skipped.
                                   if (cc == null) {
                                        cc = categoryFactor.getClass(ce.getId());
                                   }
                                   if (cc != null) {
                                        result.add(cc);
                                   }
                              }
                         }
                    }
               }
          }
          return result;
     }

     /**
      * Checks only direct children, comparing the class name with each connection descriptor's
      * connection class.
      */
     private static boolean hasConnection(CatClass cc, FunctionTreeNode node) {
          for (FunctionTreeNode n : node.getChildList()) {
               AbstractBreezeFunction f = n.getFunction();
               if (f instanceof ConnectionDescriptor) {
                    if (cc.getName().equals(((ConnectionDescriptor) f).getConnectionClass())) return true;
               }
          }
          return false;
     }

     /**
      * The workflow is used for error highlighting, tooltips, range text and saving when a
      * dangling link is cleared; nothing is redrawn here.
      */
     public void setWorkflow(Workflow workflow) {
          this.workflow = workflow;
     }

     // Change listeners are ignored by this panel
     @Override
     public void setChangeListener(Runnable runnable) {}

     @Override
     protected String getToolTipTextForCell(MouseEvent event, mxCell cell) {
          if (cell != null) {
               Object nodeObject = cell.getValue();
               if (nodeObject instanceof FunctionTreeNode) {
                    FunctionTreeNode node = (FunctionTreeNode) nodeObject;
                    StringBuffer sb = new StringBuffer();
                    node.addToolTipText(workflow, sb);
                    String tooltipText = StringEscapeUtils.escapeHtml4(sb.toString());
                    if (!tooltipText.isEmpty()) return "<html>" + tooltipText.replace("@", "<br/>") + "</html>";
               } else if (nodeObject instanceof ModelProperties.TransformationProperties) {
                    ModelProperties.TransformationProperties props = (ModelProperties.TransformationProperties) nodeObject;
                    Properties properties = props.getProperties();
                    if (!properties.isEmpty()) {
                         StringBuilder sb = new StringBuilder();
                         for (Map.Entry<Object, Object> e : properties.entrySet()) {
                              if (!sb.isEmpty()) sb.append("<br/>");
                              sb.append(e.getKey()).append(" = ").append(e.getValue());
                         }
                         return "<html>" + sb + "</html>";
                    }
               }
          }
          return super.getToolTipTextForCell(event, cell);
     }

     /**
      * Selection uses the same rules as adding, except that action nodes and linked segmentations
      * are selectable.
      */
     public static boolean supportSelection(Object o) {
          return support(o, false);
     }
     private Workflow workflow;

     /**
      * Only function tree nodes qualify. Nodes with an id and ports qualify, an action node only
      * when not adding, and an evaluate node only when its function is NoneEvaluate. For adding, a
      * segmentation with an active link is refused first: an action node without an id gives false
      * for add and true for selection.
      */
     public static boolean support(Object o, boolean add) {
          if (o instanceof FunctionTreeNode) {
               if (add) {
                    AbstractBreezeFunction function = ((FunctionTreeNode) o).getFunction();
                    if (function instanceof AbstractSegmentation) {
                         String linkedId = ((AbstractSegmentation)function).getLinkedId();
                         if (linkedId.length() > 1 && !linkedId.equalsIgnoreCase("none")) {
                              return false;
                         }
                    }
               }
               return o instanceof FunctionTreeNodeWithId || o instanceof SegmentationPort || (o instanceof ActionNode ? !add : o instanceof EvaluateNode && ((EvaluateNode) o).getFunction() instanceof NoneEvaluate);
          }
          return false;
     }

     /**
      * Value of an add vertex, holding the node a new function would attach to; for segmentations
      * this is the default port.
      */
     public static class AddNewFunction {
          private final FunctionTreeNode node;

          public AddNewFunction(FunctionTreeNode node) {
               this.node = node;
          }

          public FunctionTreeNode getNode() {
               return node;
          }

     }

     /**
      * Four zoom buttons separated by 10-pixel gaps, in a toolbar that cannot be dragged off and
      * that shows the panel behind it.
      */
     public static class FunctionTreeToolbar extends JToolBar {

          public FunctionTreeToolbar(FunctionTreePanel functionTreePanel) {
               final mxGraphComponent graphComponent = functionTreePanel.getGraphComponent();
               add(createButton("Zoom in", "explore/zoom_in", ()-> graphComponent.zoomIn()));
               addSeparator(new Dimension(10, 0));
               add(createButton("Zoom normal", "explore/zoom_all", ()-> graphComponent.zoomActual()));
               addSeparator(new Dimension(10, 0));
               add(createButton("Zoom to fit window", "explore/zoom_area", ()->zoomToFitWindow(graphComponent)));
               addSeparator(new Dimension(10, 0));
               add(createButton("Zoom out", "explore/zoom_out", ()-> graphComponent.zoomOut()));
               setFloatable(false);
               setOpaque(false);
          }

          /**
           * Resets to 100% and revalidates so the preferred size matches unscaled content, then
           * zooms to the smaller ratio and centres. A 800x600 viewport and a 1600x900 graph give
           * min(0.5, 0.667) = 0.5, so the whole graph fits.
           */
          public static void zoomToFitWindow(final mxGraphComponent graphComponent) {
               graphComponent.zoomActual();
               graphComponent.getGraphControl().revalidate();

               graphComponent.zoomTo(Math.min(graphComponent.getViewport().getWidth() / (double) graphComponent.getGraphControl().getPreferredSize().width,
                       graphComponent.getViewport().getHeight() / (double) graphComponent.getGraphControl().getPreferredSize().height), true);
          }

          /**
           * The button has no text; the label is used only as its tooltip next to the icon.
           */
          private BreezeButton createButton(String s, String icon, EntryMainHelper.ClickCallBack run) {
               BreezeButton breezeButton = EntryMainHelper.createButton("", icon, run);
               breezeButton.setToolTipText(s);
               return breezeButton;
          }
     }

}
