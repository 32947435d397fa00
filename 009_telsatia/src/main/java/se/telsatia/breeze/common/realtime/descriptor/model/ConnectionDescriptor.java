/*
 * Classifies how a descriptor node whose function is a ConnectionDescriptor hangs under a parent
 * with a category factor. It also looks up, by name, the parent category class a connection refers
 * to. Implementors supply the connection class name and their analyse.
 */
package se.telsatia.breeze.common.realtime.descriptor.model;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;

public interface ConnectionDescriptor {
   enum ConnectionType {
      None,
      Classification,
      QuantificationFirst,
      Quantification;

      /**
       * True only for None and QuantificationFirst; Classification and Quantification report
       * false.
       */
      public boolean isVisible() {
         return equals(ConnectionType.None) || equals(ConnectionType.QuantificationFirst);
      }
   }

   String getConnectionClass();
   BasicAnalyse getAnalyse();

   /**
    * Returns null when the class name is null, the node has no parent, or the parent's factor is
    * not a CategoryFactor. Otherwise it returns what the parent factor gives for that name.
    */
   static CatClass getClass(String connectionClass, FunctionTreeNode node) {
      if (connectionClass != null) {
         FunctionTreeNode parent = node.getParent();
         if (parent != null) {
            Factor factor = parent.getFactor();
            if (factor instanceof CategoryFactor) {
               CategoryFactor cf = (CategoryFactor) factor;
               CatClass cc = cf.getClass(connectionClass);
               return cc;
            }
         }
      }
      return null;
   }

   /**
    * Yields None unless two things hold: the node's function is a ConnectionDescriptor with a
    * non-null class, and the parent is a DescriptorTreeNode with a category factor. Then a
    * category factor on the node gives Classification; otherwise earlier siblings decide.
    */
   static ConnectionType getHieararchyConnectionDescriptorType(DescriptorTreeNode node) {
      FunctionTreeNode parent = node.getParent();
      if (node.getFunction() instanceof ConnectionDescriptor) {
         ConnectionDescriptor connection = (ConnectionDescriptor) node.getFunction();
         if (parent instanceof DescriptorTreeNode && parent.getFactor() instanceof CategoryFactor) {
            String connectionClass = connection.getConnectionClass();
            if (connectionClass != null) {
               Factor factor = node.getFactor();
               if (factor instanceof CategoryFactor) {
                  return ConnectionType.Classification;
               } else {
                  int index = parent.getChildIndex(node);
                  // Only siblings before this node count. At index 2, with sibling 0 holding a
                  // PropertyFactor, the result is Quantification. At index 0 the loop is empty and
                  // the result is QuantificationFirst.
                  for (int i = 0; i < index; i++) {
                     if (parent.getChild(i).getFactor() instanceof PropertyFactor) {
                        return ConnectionType.Quantification;
                     }
                  }
                  return ConnectionType.QuantificationFirst;
               }
            }
         }
      }
      return ConnectionType.None;
   }
}
