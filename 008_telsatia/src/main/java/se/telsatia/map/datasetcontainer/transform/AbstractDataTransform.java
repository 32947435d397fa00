/*
 * Implements a transformation that keeps a per-observation or per-column include flag and applies
 * its calculation only to the included entries. The flags live in the inner Boolean column `ic`,
 * and `isObs` decides whether they index observations or columns. When a transformation is applied
 * with `isCreate`, the flags are saved as a hidden byte matrix. Subclasses then fill the
 * intermediate matrix with model values and compute the result in `applyTransformationLocal`. Both
 * matrices are tree nodes, are saved under the keys "iM" and "dM", and are released in
 * `cleanUpChild`.
 */
package se.telsatia.map.datasetcontainer.transform;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JSeparator;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.datasettable.DataSetTable;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBooleanNoY;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrixByte;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;

public abstract class AbstractDataTransform extends AbstractTransform<Boolean> {

   protected MVmatrixByte includedMatrix = null; //the must contain a value of each k/n depending on isObs and each value is a bit if the observation/column is included in the transformation.

   //keeps all intermediate values in the MVM of the form n*1 depending on isObs
   //in other words, if more than one intermediate value is saved per n(observation) then the intermediate value is saved at an offset.
   // usually this matrix contains means or other model parameters 
   protected MVmatrix intermediateMatrix = null;
   /**
    * The default value 2 matches no case in `setCreated`, so the flags are left unchanged.
    */
   private int creationMode = 2; //0=selected, 1=all, 3=by included, other=unchanged

   public AbstractDataTransform(AbstractDataInfo di, boolean isObs) {
      super(di, isObs);
   }

   public AbstractDataTransform(RandomInputStream rin, MapProperty pnt) throws IOException {
      super(rin, pnt);
      // Either matrix may resolve to null when nothing was saved under its key. The included
      // matrix is hidden again because visibility is set at runtime rather than read back.
      includedMatrix = (MVmatrixByte) pnt.resolveNodeFromName(rin, "iM");
      if (includedMatrix != null) {
         includedMatrix.setVisibleInTree(false);
      }

      intermediateMatrix = (MVmatrix) pnt.resolveNodeFromName(rin, "dM");
   }

   public AbstractDataTransform(Transformations t, AbstractDataTransform copy) {
      super(t, copy);
      // The copy gets its own clones registered as its own tree nodes, so cleaning up one
      // transformation does not release the other's matrices.
      if (copy.includedMatrix != null) {
         includedMatrix = (MVmatrixByte) copy.includedMatrix.clone();
         includedMatrix.setVisibleInTree(false);
         addTreeNode(includedMatrix);
      }
      if (copy.intermediateMatrix != null) {
         intermediateMatrix = (MVmatrix) copy.intermediateMatrix.clone();
         addTreeNode(intermediateMatrix);
      }
   }

   @Override
   public AbstractDataMatrix applyTransformation(AbstractDataMatrix dm, ProgressManager pm,
         boolean isCreate) {
      try {
         // Every path, including the early return and the exception path, reaches
         // `endCalculations` in the finally block. The included matrix is rebuilt first, so it
         // reflects the flags at creation time. Subclass hooks then run in a fixed order:
         // `createSourceMatrix`, `calculateIntermediateMatrix`, `applyTransformationLocal`.
         dm.beginCalculations();
         if (isCreate) {
            createIncludedMatrix(dm);
         }
         Matrix source = null;

         if (dm instanceof AbstractMVmatrix) {
            source = ((AbstractMVmatrix) dm).getInternalMatrixPublic();
         }

         //in case source is null we clone the original. This is needed
         //for all transformation on intermediate values.
         //this instance of the source must be destroyed in the local method
         createSourceMatrix(dm);

         //do interm
         calculateIntermediateMatrix(pm, dm, isCreate);

         // When `dm` exposes no internal matrix and no results exist, `dm` itself is returned as
         // the result.
         if (source == null && !hasResultMatrix()) {
            return dm;
         }

         return applyTransformationLocal(dm, source, pm);

      } catch (Exception e) {
         // On any exception the error is logged and shown, and null is returned instead of a
         // matrix.
         ErrorHandler.logAndShowEvinceErrorDialogForException(e);
         return null;
      } finally {
         dm.endCalculations();
      }
   }

   @Override
   public AbstractInnerColumn<Boolean> createInnerColumn(String name, Transformations transformations) {
      // The column variant depends on `appliesToY`, and both start with no data and index -1.
      if (appliesToY()) {
         return new InnerColumnBoolean(name, transformations, null, -1);
      } else {
         return new InnerColumnBooleanNoY(name, transformations, null, -1);
      }
   }

   @Override
   public void fillColumn(boolean b) {
      // This acts only when `ic` is an `InnerColumnBoolean`; otherwise nothing is filled and no
      // event fires.
      if (this.ic instanceof InnerColumnBoolean) {
         ((InnerColumnBoolean) this.ic).fillColumn(b);
         //trigger event
         if (dataInfo != null) {
            dataInfo.triggerEvent(new DataInfoEvent(dataInfo, changeEffects(), this));
         }
      }
   }

   @Override
   public byte getColumnType(int col) {
      return 12;
   }

   @Override
   public byte[] getIncludedData() {
      if (this.includedMatrix != null) {
         return this.includedMatrix.getByteMatrix().getByteData();
      }
      return null;
   }

   @Override
   public double[] getIntermediateData() {
      if (intermediateMatrix != null) {
         return intermediateMatrix.getDoubleMatrix().getData();
      } else {
         return null;
      }
   }

   public MVmatrix getIntermediateMatrix() {
      return intermediateMatrix;
   }

   @Override
   public int getOriginatingRow(int row) {
      //count included
      int curIn = 0;
      int len = getColumnSize();

      for (int i = 0; i < len; i++) {
         if (isIncluded(i)) {
            if (curIn == row) {
               return i;
            }
            curIn++;
         }
      }
      return -1;
   }

   @Override
   public byte getRowType(int row) {
      return 12;
   }

   public boolean hasUserdefinedValues() {
      // This is true when the inner column holds user-defined values, or when the stored included
      // matrix has any 0 (excluded) entry.
      if (getIncludedNull() != null) {
         return true;
      }
      //checks if any value is excluded in the included matrix
      if (includedMatrix != null) {
         for (int i = 0; i < includedMatrix.getN(); i++) {
            for (int j = 0; j < includedMatrix.getK(); j++) {
               if (includedMatrix.getValue(i, j) == 0) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * The indices come from a script and are 1-based. The column default is switched to false only
    * for the duration of `setIncluded`, then restored, so the lasting default is unchanged.
    */
   public void includeFromScript(Object[] includeIdx) {
      //backup default
      InnerColumnBoolean icb = (InnerColumnBoolean) ic;

      boolean defBool = icb.getDefaultValue();
      //set default to excluded
      icb.setDefaultValue(false);
      setIncluded(includeIdx, true);
      //restore default
      icb.setDefaultValue(defBool);
   }

   public void initInnerColumnValue(int index) {
      // Out-of-range indices are ignored, and entries already true are kept. Only false entries
      // are overwritten with `defaultValue()`, which is false unless a subclass overrides it.
      if (index >= 0 && index < ic.getSize()) {
         InnerColumnBoolean icb = (InnerColumnBoolean) ic;
         if (icb.getValueBool(index)) {
            return;
         }
         icb.setValue(index, defaultValue());
      }
   }

   public boolean isIncluded(int index) {
      //in case ic==null just include everything
      return ic == null || ((InnerColumnBoolean) ic).getValueBool(index);
   }

   @Override
   public boolean isTransformationEnabled() {
      // Without an inner column, the saved included matrix decides: the transformation is enabled
      // if any entry is positive, and enabled by default if no matrix exists. With an inner
      // column, one true flag is enough.
      if (this.ic == null) {
         if (includedMatrix != null) {
            for (int i = 0; i < includedMatrix.getN(); i++) {
               for (int j = 0; j < includedMatrix.getK(); j++) {
                  if (includedMatrix.getValue(i, j) > 0) {
                     return true;
                  }
               }
            }
            return false;
         } else {
            return true;
         }
      }

      int len = this.ic.getSize();
      InnerColumnBoolean icb = (InnerColumnBoolean) ic;
      for (int i = 0; i < len; i++) {
         if (icb.getValueBool(i)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public void reverseTransformation(AbstractDataMatrix dm, boolean calcExtern) {
      try {
         dm.beginCalculations();
         Matrix source = null;
         if (dm instanceof AbstractMVmatrix) {
            source = ((AbstractMVmatrix) dm).getInternalMatrixPublic();
         }
         reverseTransformationLocal(dm, source, calcExtern);
      } catch (Exception e) {
         ErrorHandler.logAndShowEvinceErrorDialogForException(e);
         return;
      } finally {
         dm.endCalculations();
      }
   }

   @Override
   public void SaveProperty(RandomOutputStream out) throws IOException {
      // Keys and order must match the reading constructor, which resolves "iM" then "dM" after the
      // parent's properties.
      super.SaveProperty(out);
      out.writePropertyNode("iM", includedMatrix);
      out.writePropertyNode("dM", intermediateMatrix);
   }

   /**
    * This writes every entry of `ic` and triggers no event. `ic` must be non-null.
    */
   public void setAll(boolean b) {
      int len = ic.getSize();
      for (int i = 0; i < len; i++) {
         ic.setValue(i, b);
      }
   }

   /**
    * Flags are only ever set to true here, never cleared. For observation data, an entry qualifies
    * only when both primary columns (types 4 and 1) equal `includedOk`; otherwise only type 1 is
    * checked. The loop length comes from the include column. An event fires only once the
    * transformation is created.
    */
   public void setByIncluded(boolean includedOk) {
      InnerColumnBoolean icInclude;

      InnerColumnBoolean icExclude = null;

      if (dataInfo instanceof ObservationInfo) {
         icInclude = (InnerColumnBoolean) dataInfo.getPrimaryColumnByType(4);
         icExclude = (InnerColumnBoolean) dataInfo.getPrimaryColumnByType(1);
      } else {
         icInclude = (InnerColumnBoolean) dataInfo.getPrimaryColumnByType(1);

      }

      if (icInclude != null) {
         int len = icInclude.getSize();
         if (ic instanceof InnerColumnBoolean) {
            InnerColumnBoolean icb = (InnerColumnBoolean) ic;
            if (icExclude != null) {
               for (int i = 0; i < len; i++) {
                  if (icInclude.getValueBool(i) == includedOk) {
                     if (icExclude.getValueBool(i) == includedOk) {
                        icb.setValueBool(i, true);
                     }
                  }
               }
            } else {
               for (int i = 0; i < len; i++) {
                  if (icInclude.getValueBool(i) == includedOk) {
                     icb.setValueBool(i, true);
                  }
               }
            }
         } else {
            for (int i = 0; i < len; i++) {
               if (icInclude.getValueBool(i) == includedOk) {
                  ic.setValue(i, true);
               }
            }
         }
         if (isCreated) {
            triggerEvent();
         }
      }
   }

   public void setBySelection(boolean selected) {

      // The interaction array is requested with 1 for observations and 2 for columns. Only
      // selected positions are changed. The length is capped at the shorter of the selection and
      // `ic`, so a size mismatch cannot index past either.
      BooleanArray interactionArrayExt = getInteractionArray(isObs ? 1 : 2);

      //in case of no selection, abort
      if (interactionArrayExt != null) {

         int len = Math.min(interactionArrayExt.size(), ic.getSize());
         for (int i = 0; i < len; i++) {
            if (interactionArrayExt.get(i)) {
               ic.setValue(i, selected);
            }
         }
         if (isCreated) {
            triggerEvent();
         }
      }
   }

   @Override
   public boolean setCreated(Project_GUI pg, AbstractDataInfo di) {
      // If the parent refuses creation, the creation mode is not applied.
      if (!super.setCreated(pg, di)) {
         return false;
      }

      //clear creation state so no events are triggered while applying the creation mode
      isCreated = false;
      switch (creationMode) {
         case 0:
            setBySelection(true);
            break;
         case 1:
            setAll(true);
            break;
         case 3:
            setByIncluded(true);
            break;
      }
      //reset creation state
      isCreated = true;
      return true;
   }

   public void setCreationMode(int cm) {
      creationMode = cm;
   }

   //is called in the various apply methods to transform the value to a new value.
   //the default implementation is to return the raw value.
   // this is not called automatically in loops but must be called in apply by the transform
   public double transformValue(AbstractDataMatrix origin, int row, int col, int transRow, int transCol, double value) {
      return value;
   }

   public void triggerEvent() {
      triggerEvent(changeEffects());
   }

   /**
    * `dataInfo` must be set; unlike `fillColumn`, there is no null check here.
    */
   public void triggerEvent(byte changeType) {
      dataInfo.triggerEvent(new DataInfoEvent(dataInfo, changeType, this));
   }

   @Override
   protected boolean addToPopup(final DataTreeInterface dti, CMenu menu_) {
      // Include and Exclude both act on the current selection. The parent's menu items are
      // appended after them.
      menu_.add(new CMenuItem("Include", false) {

         @Override
         public void actionPerformed(ActionEvent e) {
            setBySelection(true);
         }
      });

      menu_.add(new CMenuItem("Exclude", false) {

         @Override
         public void actionPerformed(ActionEvent e) {
            setBySelection(false);
         }
      });
      super.addToPopup(dti, menu_);
      return true;
   }

   //applies the calculations and returns the new matrix for the transformation
   //Matrix is the link to the matrix to calculate the transformation on. This is either a source MVmatrix or an internal MVmatrix
   // in the method source can be assumed to be modified
   protected abstract AbstractDataMatrix applyTransformationLocal(AbstractDataMatrix dm, Matrix source, ProgressManager pm) throws Exception;

   //is called in the various apply methods to create the intermidate matrix. This must be performed before transformation.
   protected void calculateIntermediateMatrix(ProgressManager pm, AbstractDataMatrix origin, boolean extern) throws Exception {

   }

   //returns the change type used for the triggered events
   protected abstract byte changeEffects();

   @Override
   protected void cleanUpChild() {
      super.cleanUpChild();
      if (includedMatrix != null) {
         includedMatrix.cleanUp();
         includedMatrix = null;
      }
      if (intermediateMatrix != null) {
         intermediateMatrix.cleanUp();
         intermediateMatrix = null;
      }
   }

   protected void createIntermediateMatrix(AbstractDataMatrix origin) {
      createIntermediateMatrix(origin, null);
   }

   protected void createIntermediateMatrix(AbstractDataMatrix origin, String name) {
      createIntermediateMatrix(origin, name, isObs);
   }

   protected void createIntermediateMatrix(AbstractDataMatrix origin, String name, boolean isObs) {

      // Any earlier matrix is detached from the tree and released before being replaced, so only
      // one intermediate matrix is registered.
      if (intermediateMatrix != null) {
         removeTreeNode(intermediateMatrix);
         intermediateMatrix.cleanUp();
      }

      //setup intermeadiate matrix
      intermediateMatrix = new MVmatrix((isObs) ? origin.getN() : origin.getK(), 1, this + " interm");

      if (name != null) {
         intermediateMatrix.setName(name);
      } else {
         intermediateMatrix.setName(origin + "." + getName());
      }
      intermediateMatrix.setMatrixDataSetContainer(origin.getCase());

      intermediateMatrix.setRowDescription(origin.getColumnDescription());
      // Only the column-oriented case copies the origin's column references as its row references.
      if (!isObs) {
         intermediateMatrix.setNref(origin.getKref());
      }

      if (isObs) {
         intermediateMatrix.setRowType(16);
         intermediateMatrix.setColumnType(1);
      } else {
         intermediateMatrix.setRowType(2);
         intermediateMatrix.setColumnType(16);
      }
      intermediateMatrix.setColumnDescription(null); //no descriptors

      addTreeNode(intermediateMatrix);
   }

   /**
    * This hook is empty by default. It runs on every apply before `calculateIntermediateMatrix`.
    */
   protected void createSourceMatrix(AbstractDataMatrix origin) {

   }

   protected boolean defaultValue() {
      return false;
   }

   //generates an explicit array with true and false values at appropriate pos
   protected boolean[] generateIncludeArray() {
      InnerColumnBoolean icb = (InnerColumnBoolean) ic;
      if (icb == null || !icb.hasUserdefinedValues()) {
         return null;
      }

      boolean[] temp = new boolean[icb.getSize()];
      for (int i = 0; i < temp.length; i++) {
         temp[i] = icb.getValueBool(i);
      }
      return temp;
   }

   protected int[] generateReferenceArray() {
      // This uses two passes: it counts the true flags to size the array, then records their
      // indices. For example, flags [T,F,T] give [0,2]. `ic` must be non-null.
      InnerColumnBoolean icb = (InnerColumnBoolean) ic;
      int cnt = 0;

      for (int i = 0; i < icb.getSize(); i++) {
         if (icb.getValueBool(i)) {
            cnt++;
         }
      }

      int[] temp = new int[cnt];

      cnt = 0;

      for (int i = 0; i < icb.getSize(); i++) {
         if (icb.getValueBool(i)) {
            temp[cnt++] = i;
         }
      }
      return temp;
   }

   /**
    * This returns the column only when it holds user-defined values, so callers can treat null as
    * meaning every entry is included.
    */
   protected InnerColumnBoolean getIncludedNull() {
      InnerColumnBoolean icb = (InnerColumnBoolean) ic;
      if (icb != null && icb.hasUserdefinedValues()) {
         return icb;
      }
      return null;
   }

   protected boolean hasResultMatrix() {
      return results != null;
   }

   @Override
   protected void initiateGUILocal() {

      JButton btnSelect = new JButton("Include selected");
      CMenuItem acEx = new CMenuItem(true) {

         @Override
         public void actionPerformed(ActionEvent e) {
            // Both buttons share one listener, and the event source decides the value: Include
            // selected passes true, Exclude selected passes false.
            setBySelection(e.getSource() == btnSelect);
         }
      };
      btnSelect.addActionListener(acEx);
      btnSelect.setIcon(new ImageIcon(DataSetTable.class.getResource("images/check.gif")));

      JButton btnDeselect = new JButton("Exclude selected");
      btnDeselect.addActionListener(acEx);

      JButton btnReset = new JButton("Delete modification", new ImageIcon(Main_GUI.class.getResource("gif/delete.png")));
      btnReset.addActionListener(e -> {
         deleteModification();
      });

      mainPanel.add(btnSelect, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
      mainPanel.add(btnDeselect, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
      mainPanel.add(new JSeparator(), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
      mainPanel.add(btnReset, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

   }

   /**
    * With a reference array, `idx` is a position in the origin matrix and is translated to the
    * original index before the flag is read. With null, the two are treated as the same.
    */
   protected boolean isIncluded(int[] referenceArray, int idx) {
      if (referenceArray == null) {
         return isIncluded(idx);
      } else {
         return isIncluded(referenceArray[idx]);
      }
   }

   //is called in the various apply methods to reverse the transformation.
   //the default implementation does nothing
   protected void reverseTransformationLocal(AbstractDataMatrix dm, Matrix source, boolean calcExtern) throws Exception {

   }

   protected void setIcDefault(boolean def) {
      ((InnerColumnBoolean) ic).setDefaultValue(def);
   }

   protected void setIncluded(int index, boolean included) {
      ((InnerColumnBoolean) ic).setValueBool(index, included);
   }

   /**
    * The matrix is sized by N or K like the intermediate matrix. It is hidden from the tree but
    * still registered, so it is cleaned up with this transformation.
    */
   private void createIncludedMatrix(AbstractDataMatrix origin) {

      if (includedMatrix != null) {
         removeTreeNode(includedMatrix);
         includedMatrix.cleanUp();
      }

      //setup included matrix
      includedMatrix = new MVmatrixByte((isObs) ? origin.getN() : origin.getK(), 1, true);

      includedMatrix.setName(origin + "_included_" + getName());
      includedMatrix.setMatrixDataSetContainer(origin.getCase());

      includedMatrix.setRowDescription(origin.getColumnDescription());
      includedMatrix.setColumnDescription(null); //no descriptors

      includedMatrix.setVisibleInTree(false);

      addTreeNode(includedMatrix);

      byte[] arInclude = includedMatrix.getByteMatrix().getByteData();

      // With no user-defined values, every entry is marked included with 1. Otherwise each entry
      // is looked up through the origin's row or column references. For example, refs [0,2,5] make
      // entry 1 copy the flag of original index 2.
      if (getIncludedNull() == null) {
         Arrays.fill(arInclude, (byte) 1);
      } else {

         int[] refs = null;
         if (isObs) {
            refs = origin.getNref();
         } else {
            refs = origin.getKref();
         }

         for (int i = 0; i < arInclude.length; i++) {
            arInclude[i] = this.isIncluded(refs, i) ? (byte) 1 : (byte) 0;
         }
      }

   }

   /**
    * Each entry must be a Double holding a 1-based index. An infinite entry applies the value to
    * all indices from the last one given to the end of the column, then stops. If infinity comes
    * first, `idx` is still 0 and the whole column is set.
    */
   private void setIncluded(Object[] includeIdx, boolean isIncluded) {
      InnerColumnBoolean icb = (InnerColumnBoolean) ic;

      for (int i = 0, idx = 0; i < includeIdx.length; i++) {
         if (!Double.isInfinite((Double) includeIdx[i])) {
            idx = ((Double) includeIdx[i]).intValue() - 1;
            icb.setValueBool(idx, isIncluded);
         } else {
            //infinity marks all remaining from the last index
            for (int j = idx; j < icb.getSize(); j++) {
               icb.setValueBool(j, isIncluded);
            }
            break;
         }
      }
   }
}
