/*
 * Keeps a per-row class column (an InnerColumnClass holding a ClassTypes list of class names) and
 * lets the user edit it, show it and turn it into derived data. Rows get their classes from
 * fillColumn (a description or data column), from setType or setBySelection (the current
 * interaction selection), from the "sample" command, or from script properties. Every edit of the
 * class list (create, rename, recolor, merge, move, delete) changes ClassTypes and, where needed,
 * the stored row indices. It then calls updateClasses to rebuild typeList and fires a
 * DataInfoClassEvent. applyTransformation reads createData, which the radio buttons keep in step,
 * to emit one 0/1 column per class, one column of raw indices, or nothing. Column writes are
 * bracketed by beginUpdate and endUpdate, and panel/matrix are used once, between setSettingsPanel
 * and setCreated.
 */
package se.telsatia.map.datasetcontainer.transform.category;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.CPopupMenu;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.ClassSettings;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.TransformMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.SelectionInterface;
import se.telsatia.map.main.StatusBar;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.plot.axisplot.settings.Color.ScalePanel;

public class Category extends AbstractTransform<Integer> implements MouseListener {
   
   /**
    * Values for createData; the chosen one is persisted under the "crdat" property by SaveProperty
    * and read back by the stream constructor.
    */
   public static final int BINARYDATA = 0;
   public static final int CONTINUOUSDATA = 1;
   public static final int NODATA = 2;

   /**
    * Generates the string value of row j from either a string description column
    * (type 0) or a data column, optionally cut to a substring
    */
   private static String fillColumnHelper(AbstractDataInfo adi, AbstractDataMatrix adm, InnerColumnString ics, int type, int col, int startRow, int stringLength, int j) {
      // Every branch below assigns v, so the length test further down never sees null.
      String v = null;
      // Type 0 reads the string column ics, which fillColumn only sets for type 0; any other type
      // ignores ics and reads the matrix instead.
      if (type == 0) {
         // Column is a string column
         Object string = ics.getValue(j);
         if (string == null) {
            v ="-";
         } else {
            v =String.valueOf(string);
         }
      } else {
         // Column is a number column
         if (adi.getDataType() == 0) {
            if (j < adm.getN() && col < adm.getK() && !adm.isMissing(j, col)) {
               v = String.valueOf(adm.getValue(j, col));
            }else{
               v = "-";
            }
         } else {
            if (j < adm.getK() && col < adm.getN() && !adm.isMissing(col, j)) {
               v = String.valueOf(adm.getValue(col, j));
            }else{
               v = "-";
            }
         }
      }
      // Keeps at most stringLength characters starting at offset startRow. Example: v = "ABCDEFG",
      // startRow 2, stringLength 3 gives from 2, to min(7, 5) = 5, so "CDE". With startRow 0 and a
      // value no longer than stringLength, nothing is cut.
      if (startRow > 0 || v.length() > stringLength) {
         // Filling is restricted to a subsection of the value
         int from = startRow;
         int to = Math.min(v.length(), startRow + stringLength);
         // An offset at or past the end of the value (for example startRow 5 on "AB") gives from
         // >= to, and the row falls back to "-".
         if (from < to) {
        	 // If the specified boundaries are valid, continue
        	 v = v.substring(from, to);
         }else{
        	 v = "-";
         }
      }
      return v;
   }
   
   /**
    * A list representing the present classes
    */
   private final JList typeList = new JList();
   /**
    * A textfield showing the name of the selected class
    * in the typeList
    */
   private final JTextField typeTextfield = new JTextField();
   
   /**
    * Set by setSettingsPanel and consumed once in setCreated, where the panel fills the column
    * from the matrix and both references are dropped; cleanUpChild releases them if that never
    * happens.
    */
   private CategorySettingsPanel panel;
   private AbstractDataMatrix matrix;
   /**
    * Decides what kind of data this Category should add,
    * can have one of the three values: BINARYDATA, CONTINUOUSDATA and NODATA
    */
   private int createData = BINARYDATA;
   /**
    * These three buttons mirror createData. Their ItemListener, added in initiateGUILocal for
    * observations only, writes the choice back, and the popup's radio items just select these
    * buttons.
    */
   private final JRadioButton binaryData = new JRadioButton("One per class");
   private final JRadioButton continuousData = new JRadioButton("One for all");
   private final JRadioButton noData = new JRadioButton("None");
   
   /**
    * Used by getTransformationType only when the data info is not a group; setDefaultType changes
    * it.
    */
   private Type defaultType = Type.globalAdd;
   
   /**
    * Variable-side categories never create dummy data, so createData is forced to NODATA. The
    * inner column is assigned before updateClasses so the list can be filled from its ClassTypes.
    */
   public Category(AbstractDataInfo adi, boolean isObservations, AbstractInnerColumn<Integer> ic) {
      super(adi, isObservations);
      if (!isObs) {
         createData = NODATA;
      }
      this.ic = ic;
      setLayerName(getName());
      updateClasses();
   }

   /**
    * This constructor neither assigns ic nor fills typeList; both are left to later calls.
    */
   public Category(AbstractDataInfo adi, String name, boolean isObservations) {
      super(adi, isObservations, name);
      if (!isObservations) {
    	  // Dummy data is only created for observation classes
         createData = NODATA;
      }
   }

   /**
    * A stream without "crdat" falls back to BINARYDATA for observations and NODATA for variables,
    * matching the other constructors.
    */
   public Category(RandomInputStream ri, MapProperty mp) throws IOException {
      super(ri, mp);
      createData = mp.getPropertyInt("crdat", isObs ? BINARYDATA :NODATA);
   }
   
   /**
    * Clones the supplied Category
    * @param tlo
    * @param cloneFrom
    */
   public Category(Transformations tlo, Category cloneFrom) {
      // Only createData is copied here; everything else comes from the superclass clone, and the
      // class list is refreshed from the cloned column.
      super(tlo, cloneFrom);
      this.createData = cloneFrom.createData;
      updateClasses();
   }

   /**
    * Adds all classes with which this column can be set to the menu
    * @param selectionInterface 
    * @param menu
    */
   public void addSetSelectedMenuItems(final SelectionInterface selectionInterface, CMenu menu){
      // Without an inner column there are no classes to offer, so the menu is left untouched.
      if(ic != null){
         final ClassTypes classTypes = ((InnerColumnClass) ic).getObject();
         // "New Class" goes through createNewSubClass, which both creates the class and assigns
         // the selected rows to it.
         CMenuItem menuItemNewClass = new CMenuItem("New Class", false) {
            @Override
            public void actionPerformed(ActionEvent e) {
               createNewSubClass(selectionInterface);
            }
         };
         menuItemNewClass.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK));
         menu.add(menuItemNewClass);

         ListModel lm = typeList.getModel();
         int listNum = lm.getSize();
         if(listNum > 0){
            // The popup holds at most 30 entries per column. With 45 classes: objectsPerRow = 30,
            // columns = ceil(45/30) = 2, giving a 30x2 grid. With 20 classes: 20 rows and 1
            // column, so the default layout is kept.
            int objectsPerRow = Math.min(listNum, 30);
            int columns = (int)Math.ceil((double)listNum/objectsPerRow);
               
            if(columns > 1){
               menu.getPopupMenu().setLayout(new GridLayout(objectsPerRow,columns));
            }

            menu.addSeparator();
            for (int i = 0; i < listNum; i++) {
               // Each action is named after the class text shown in typeList at build time.
               menu.add(new AbstractAction(lm.getElementAt(i).toString()) {
                  public void actionPerformed(ActionEvent e) {
                     // The name is resolved back to an index only when clicked, so the index
                     // matches the ClassTypes order at that moment.
                     String className = (String) getValue(Action.NAME);
                     setType(classTypes.getTypeDescriptionIndex(className));
                     if(selectionInterface != null && selectionInterface.isAutoCreateLayerFromClass()){
                        selectionInterface.autoCreateLayerFromClass(className, false);
                     }
                  }
               });
            }
         }
      }
   }

   @Override
   public AbstractDataMatrix applyTransformation(AbstractDataMatrix origin, ProgressManager pman, boolean local) {
      // With NODATA the result matrix is cleared and null is returned, so this category adds no
      // columns.
      if(createData == NODATA) {
         // There should be no data at all, so don't bother trying to add anything
         results = null;
         return results;
      }

      ClassTypes classes = ((InnerColumnClass) ic).getObject();
      // createBinaryData emits classes.size()-1 columns because index 0 gets none, so a single
      // class would yield no columns; that case returns null instead.
      if (classes.size() > 1) {
         AbstractDataMatrix retme;
         // Add whatever data we should add
         if (createData == BINARYDATA) {
            retme = createBinaryData(origin, pman, classes);
         } else if (createData == CONTINUOUSDATA){
            retme = createContinuousData(origin, pman, classes);
         }else{
            results = null;
            retme = null;
         }

         return retme;
      }else{
    	  // There is only one class, thus additional data can not be added
          results = null;
          return results;
      }
   }

   @Override
   public AbstractTransform<Integer> cloneThis(Transformations ttlo){
      return new Category(ttlo, this);
   }

   @Override
   public AbstractInnerColumn<Integer> createInnerColumn(String name, Transformations tlo) {
      return new InnerColumnClass(this, name, tlo, null, -1);
   }
   
   @Override
   public InnerColumnClass getInnerColumn() {
      return (InnerColumnClass) super.getInnerColumn();
   }

   /**
    * Creates a new subclass of the current class.
    *
    * @param selectionInterface A class-specific implementation of the SelectionInterface
    */
   public void createNewSubClass(SelectionInterface selectionInterface) {
      // createNewClass is told not to refresh or notify. After the selected rows have been moved
      // to the new class, this method refreshes the list and fires the class event itself.
      ClassTypes classTypes = ((InnerColumnClass) ic).getObject();
      int classID = createNewClass(Main_GUI.get(), false);
      if (classID != -1) {
         // The name is fetched up front because it is needed for the automatic layer after the
         // class has been assigned.
         String className = classTypes.getTypeDescription(classID);

         // Set the selected rows to the new class
         setType(classID);

         // Since a new class has been created, the class list must be updated, and an update
         // event must be sent to inform all concerned
         updateClasses();

         dataInfo.triggerGlobalEvent(
            new DataInfoClassEvent(dataInfo, (byte) 9, this, classTypes, 0));

         // Check if automatic new layer generation is activated. If it is, generate a new layer with the newly
         // created class name
         if(selectionInterface != null && selectionInterface.isAutoCreateLayerFromClass()){
        	 // Use the name of the class as base
            selectionInterface.autoCreateLayerFromClass(className, false);
         }
      }
   }

   /**
    * Fills the column with classes taken from a description or data column,
    * optionally keeping only values that match the expression
    */
   public void fillColumn(AbstractDataInfo adi, AbstractDataMatrix adm, int type, int col, int startRow, int stringLength, String expr){
      
      // The description group column (group type 0) is looked up on every call, but a string
      // column is taken from it only when reading a description (type 0).
      Description desc = (Description) adi.getGroupColumnByType(0);
      InnerColumnString ics = null;
      if(type == 0){
         ics = desc.getInnerColumn(col);
      }
      // A single begin/end pair wraps both passes, so listeners see one update for the whole fill.
      ic.beginUpdate();
      ClassTypes classes = ((InnerColumnClass)ic).getObject();
      boolean regexp = expr != null;
      String s;
      if(regexp){
      	// Match the supplied expression
      	// Check if the expression is valid (might have bad syntax)
        expr = expr.replaceAll("(\\.\\*|\\*)",".*");
         // Matching a fixed string just forces the pattern to compile. A syntax error turns
         // matching off, so every value is kept and a warning is shown.
         try{
            "testing".matches(expr);
         }catch(PatternSyntaxException e){
        	// The expression is bad, ignore the expression and display a
            // warning message to the user
            regexp=false;
            Main_GUI.setStatusMessage(StatusBar.MessageType.WARNING,"Warning: Expression invalid, skipping matching",7);
         }
      }
      
      // First pass: every row's name, or "-" if it fails the expression, is added to the class
      // list. Indices are read only in the second pass, after every name is in place, because a
      // sorted insert can shift the index of classes added earlier.
      for(int j = 0;j < ic.getSize();j++){
         // Collect all class names, sorted
         s = fillColumnHelper(adi,adm,ics,type,col,startRow,stringLength,j);
         if(regexp && s != null && !s.matches(expr)){
         	// Matching was performed but that is not the case here 
            classes.addSorted("-");
         }else{
            classes.addSorted(s);
         }
      }
   
      InnerColumnClass icc = (InnerColumnClass) ic;
      short id;
      String v;
      for(int k = 0;k < ic.getSize();k++){
         // Turn the name of each row into a type index and set it
         v = fillColumnHelper(adi,adm,ics,type,col,startRow,stringLength,k);
         // The second pass rebuilds each value with the same helper and the same expression test,
         // so each row maps to the same name it was registered under.
         if(regexp && !v.matches(expr)){
            v = "-";
         }
         // The index is looked up by name, so duplicate values across rows all share one class.
         id = classes.getTypeDescriptionIndex(v);
         icc.setValueShort(k, id);
      }
      ic.endUpdate();
      updateClasses();
   }

   @Override
   public byte getColumnType(int m) {
      return 3;
   }


   @Override
   public AbstractInnerColumn<Integer> getInnerColumn(Transformations tlo) {
      InnerColumnClass icc = (InnerColumnClass) super.getInnerColumn(tlo);
      ClassTypes oo = icc.getObject();
      if(oo == null){
         oo = new ClassTypes(icc);
         icc.holdObject(oo);
      }
      return icc;
   }

   @Override
   public String getName() {
      return toString();
   }

   @Override
   public byte getRowType(int m) {
      return 3;
   }

   @Override
   public String getShortName() {
      return toString();
   }

   @Override
   public String getTitleName() {
      return("Category ("+this+")");
   }
   
   @Override
   public AbstractTransform.Type getTransformationType() {
      AbstractDataInfo adi = getDataInfo();
      // Group data infos always add locally, whatever defaultType is set to.
      if (adi != null && adi.isGroup()) {
         return Type.localAdd;
      }
      return defaultType;
   }

   @Override
   public byte getTreeType() {
      return 4;
   }

   @Override
   public void LoadData(RandomInputStream ri) throws IOException {
      // A positive block int means a column was written. The save version comes from the parent
      // Transformations and defaults to 3 without one, and the column is created here if the
      // constructor did not supply one.
      ri.beginDataBlock("Loading categories into memory", false);
      if(ri.ReadBlockInt() > 0){
         Transformations tlo = getIcParent();
         int version = 3;
         if(tlo != null){
            version = tlo.getSaveVersion();
         }
         if(ic == null){
            ic = new InnerColumnClass(this,null,tlo,null,-1);
         }
         ic.Load(ri, version);
      }
      // Reads the ClassTypes written by saveDataLocal. It must stay inside this data block, after
      // the column itself, to keep the stream order.
      loadDataLocal(ri);
      ri.endDataBlock();

      // The list is refreshed only when a column exists, since updateClasses needs its ClassTypes.
      if(ic != null){
         updateClasses();
      }
   }

   @Override
   public void mouseClicked(MouseEvent arg0) {
      // The popup is rebuilt on every right click, so its items reflect the current list
      // selection.
      if (SwingUtilities.isRightMouseButton(arg0)) {
         int[] sel = typeList.getSelectedIndices();
         JPopupMenu menu = new CPopupMenu();
         menu.add(new AbstractAction("Add new class") {
            public void actionPerformed(ActionEvent e) {
               createNewClass(Category.this, true);
            }
         });
         // Items that act on classes appear only when at least one class is selected in the list.
         if (sel != null && sel.length > 0) {
            menu.addSeparator();
            menu.add(new AbstractAction("Select from class(es)") {
               public void actionPerformed(ActionEvent e) {
                  // Trigger an interaction start event
                  getProject().doInteraction(Category.this);
               }
            });
            menu.add(new AbstractAction("Rename class(es)") {
               public void actionPerformed(ActionEvent e) {
                  renameClasses(Category.this, typeList.getSelectedIndices());
               }
            });
            menu.add(new AbstractAction("Change color for class(es)") {
               public void actionPerformed(ActionEvent e) {
                  changeColorForClasses(Category.this, typeList.getSelectedIndices());
               }
            });
            menu.add(new AbstractAction("Delete class(es)") {
               public void actionPerformed(ActionEvent e) {
                  removeClasses(Category.this, typeList.getSelectedIndices());
               }
            });
            // Merging needs at least two classes; mergeSelectedClasses also checks this itself.
            if (sel.length > 1) {
               menu.add(new AbstractAction("Merge classes") {
                  public void actionPerformed(ActionEvent e) {
                     mergeSelectedClasses();
                  }
               });
            }
         }

         menu.show(arg0.getComponent(), arg0.getX(), arg0.getY());
         // The event is consumed so other listeners on the list do not handle the same right
         // click.
         arg0.consume();
      }

   }

   @Override
   public void mouseEntered(MouseEvent arg0) {
   }

   @Override
   public void mouseExited(MouseEvent arg0) {
   }

   @Override
   public void mousePressed(MouseEvent arg0) {
   }

   @Override
   public void mouseReleased(MouseEvent arg0) {
   }


   @Override
   public void prepareInteraction() {
      // Marks every row whose class index is one of the selected list indices. Type 1 is used for
      // observations and 2 for variables. Rows in other classes are left as they are in the
      // interaction array, and the cost is selected classes times rows.
      int[] sel = typeList.getSelectedIndices();
      int type = isObs ? 1 : 2;
      if(sel != null) {
    	  InteractionArray dest = getProject().getInteractionArray(dataInfo.getCase(), type, ic.getSize(),dataInfo.getGroupID());
         InnerColumnClass icc = ((InnerColumnClass) ic);
         for (int t: sel) {
            for (int i=  0; i < dest.size(); i++) {
               if (icc.getValueShort(i)==t) dest.set(i);
            }
         }
      }

   }

   @Override
   public void reverseTransformation(AbstractDataMatrix ref,
         boolean includeEx) {
    // Reverse transformation can be ignored here
   }

   public void SaveProperty(RandomOutputStream ro) throws IOException{
      super.SaveProperty(ro);
      // Written under the same key that the stream constructor reads.
      ro.writePropertyInt("crdat",createData);
   }

   @Override
   public void set(Object[] arguments) {
      // Only the "sample" command is handled; other commands are ignored.
      if(arguments.length > 0){
         Object command = arguments[0];
         if(command.equals("sample")){
            InnerColumnClass icc = (InnerColumnClass)ic;
            ClassTypes classTypes = ((InnerColumnClass)ic).getObject();
            // Set all classes in ic to sample
            short typeid = classTypes.addString("Sample");
            int n = ic.getSize();
            icc.beginUpdate();
            for (int i = 0; i < n; i++) {
               icc.setValueShort(i, typeid);
            }
            icc.endUpdate();
            updateClasses();
            dataInfo.triggerGlobalEvent(
               new DataInfoClassEvent(dataInfo, (byte) 9, this, classTypes, 0));
         }
      }
   }

   /**
    * Sets the selected rows to the specified class and all
    * other rows to the class "-"
    *
    * @param type name of the class to set the selected rows to
    */
   public void setBySelection(String type) {
      // Unlike setType, every row receives a value: selected rows get the target class and all
      // others get "-". Example: a selection of [true, false] and type "A" sets row 0 to A and row
      // 1 to "-".
      BooleanArray ia = getInteractionArray(isObservation() ? 1 : 2);
      if (ia != null) {
         ic.beginUpdate();
         ClassTypes classTypes = ((InnerColumnClass)ic).getObject();
         // A negative index means the name is missing, so "-" and then the target are added to the
         // class list on demand.
         short up = classTypes.getTypeDescriptionIndex("-");
         if (up < 0) {
            up = classTypes.addString("-");
         }
         short target = classTypes.getTypeDescriptionIndex(type);
         if (target < 0) {
            target = classTypes.addString(type);
         }
         InnerColumnClass icc = (InnerColumnClass)ic;
         // The loop stops at the shorter of the interaction array and the column, so rows beyond
         // the array keep their old classes.
         for (int i=0;i < ia.size() && i < ic.getSize(); i++) {
           if (ia.get(i)) {
              icc.setValueShort(i, target);
           } else {
              icc.setValueShort(i, up);
           }
         }
         // This event is fired before endUpdate and before the list is refreshed.
         dataInfo.triggerEvent(new DataInfoEvent(dataInfo, (byte) 7,this));
         ic.endUpdate();
         updateClasses();
      }
   }

   @Override
   public boolean setCreated(Project_GUI project, AbstractDataInfo adi) {
      // Nothing more is done if the superclass refuses creation.
      if(super.setCreated(project,adi)==false){
         return false;
      }
      // Without a settings panel the list is simply shown. Otherwise the panel fills the column
      // once from the stored matrix, and both are dropped so they are not reused.
      if(panel == null){
         updateClasses(); 
      }else{
         // Fill the column from the settings panel
         panel.fillColumn(matrix, this);
         panel = null;
         matrix = null;
      }

      return true;
   }

   /**
    * Sets the transformation type used when the data info is not a group
    * @param type the type to be set
    */
   public void setDefaultType(Type type) {
      defaultType = type;
   }

   /**
    * Script options. "autocreate" = "y" builds classes from the flagged Y variables, "data" fills
    * from a description column, and "name" sets the layer name.
    */
   public void setExtraArgument(Properties p) {
      if(p != null){
         if(ScriptHelper.hasKey(p, "autocreate")){
            String ac = ScriptHelper.getProperty(p, "autocreate");
            if(ac.equalsIgnoreCase("y")){
                // Automatically create based on Y variable
                AbstractDataInfo varDataInfo = dataInfo.getDataSet().getVarDataInfo();
                InnerColumnBoolean ics = (InnerColumnBoolean) varDataInfo.getGroupColumnByType(3).getPrimaryColumn();
                InnerColumnBoolean ic2 = (InnerColumnBoolean) varDataInfo.getGroupColumnByType(1).getPrimaryColumn();
                TransformMatrix tm = dataInfo.getDataSet().getResultMatrix();
                ClassTypes classTypes = ((InnerColumnClass)ic).getObject();
                // Each variable marked as Y whose boolean in group column type 1 is true
                // contributes a class named after its result-matrix description. Row i of this
                // column gets that class, using the variable index i.
                for (int i = 0; i < ics.getSize(); i++) {
                    if (ics.isY(i) && ic2.getValueBool(i)) {
                        String name = tm.getColumnDescription(i,0);
                        // Keeps only the text after the last ": ". Example: "Model: Weight"
                        // becomes "Weight", and a name without ": " is used whole.
                        int ind = name.lastIndexOf(": ");
                        if (ind >= 0) {
                            name = name.substring(ind+2);
                        }
                      short classIndex = classTypes.addString(name);
                      ic.setValueLocal(i, (int) classIndex);
                   }		
                }
            }else if(ac.equalsIgnoreCase("data")){
               // Automatically create from the description column at the given index
            	int dataIndex = ScriptHelper.getPropertyInt(p, "dataindex");
               // Fills from description column dataIndex with offset 0, no length limit and no
               // expression. With type 0 the matrix argument is not read by the helper.
               fillColumn(dataInfo, matrix,0,dataIndex,0,Integer.MAX_VALUE,null);
            }
         }
         if(ScriptHelper.hasKey(p, "name")){
         	// A default name to use has been supplied
            setLayerName(ScriptHelper.getProperty(p, "name"));
         }
      }
      // Clearing the panel makes setCreated take the plain refresh path instead of filling from a
      // panel.
      panel = null;
   }

   /**
    * Sets the SettingsPanel and matrix used to fill the column
    * when this Category is created
    * @param panel
    * @param matrix
    */
   public void setSettingsPanel(CategorySettingsPanel panel, AbstractDataMatrix matrix) {
      this.panel = panel;
      this.matrix = matrix;
   }

   /**
    * Rebuilds typeList from the class list and selects the last class. With an empty list the
    * index is -1, which clears the selection, and the selection listener then empties the text
    * field.
    */
   public void updateClasses() {
      if(ic != null){
         ClassTypes classTypes = ((InnerColumnClass)ic).getObject();
         typeList.setListData(classTypes.toArray());
         typeList.setSelectedIndex(classTypes.size()-1);
         typeList.ensureIndexIsVisible(typeList.getSelectedIndex());
      }
   }

   @Override
   protected boolean addToPopup(DataTreeInterface dti, CMenu menu) {
      // The submenu is built with no SelectionInterface, so choosing a class here never
      // auto-creates a layer.
      CMenu subMenu = new CMenu("Set selected to...", false);
      menu.add(subMenu);
      addSetSelectedMenuItems(null, subMenu);

      ListModel lm = typeList.getModel();
      int listNum = lm.getSize();
      if(listNum > 0){
         int objectsPerRow = Math.min(listNum, 30);
         int columns = (int)Math.ceil((double)listNum/objectsPerRow);

         // Add a menuitem for deleting a certain class
         // //////////////////////////////////////////////////////////
         CMenu delMenu = new CMenu("Delete class", false);
         if (columns > 1) {
            delMenu.getPopupMenu().setLayout(new GridLayout(objectsPerRow, columns));
         }
         // The loop starts at 1, so class 0 cannot be deleted from this menu; removeClasses skips
         // index 0 as well.
         for (int i=1;i < listNum;i++) {
            AbstractAction t = new AbstractAction(lm.getElementAt(i).toString()) {
               public void actionPerformed(ActionEvent e) {
                  Integer num = (Integer) getValue("index");
                  removeClasses(Main_GUI.get(), new int[] { num });
               }
            };
            // The index is stored on the action and read back as an Integer when clicked, since
            // the anonymous class cannot capture the changing loop variable.
            t.putValue("index", i);
            delMenu.add(t);
         }
         // With only class 0 present there is nothing deletable, so the menu is disabled.
         delMenu.setEnabled(listNum > 1);
         menu.add(delMenu);

         // Add a menuitem for renaming a certain classlabel
         // ////////////////////////////////////////////////////////////////
         CMenu subRe = new CMenu("Rename class", false);
         if (columns > 1) {
            subRe.getPopupMenu().setLayout(new GridLayout(objectsPerRow, columns));
         }
         // Renaming, unlike deleting, includes class 0.
         for (int i=0;i <listNum ;i++) {
            AbstractAction t = new AbstractAction(lm.getElementAt(i).toString()) {
               public void actionPerformed(ActionEvent e) {
                  Integer num = (Integer) getValue("index");
                  renameClasses(Main_GUI.get(), new int[] { num });
               }
            };
            t.putValue("index", i);
            subRe.add(t);
         }
         menu.add(subRe);
      }
      // These radio items belong to no ButtonGroup; each popup takes its state from the panel's
      // buttons and selecting one selects the matching button. The button's ItemListener, added
      // only for observations, is what updates createData.
      if(isObs){
         // Add choices for how to handle the class when it comes to
         // dummification
         CMenu dummyTypeMenu = new CMenu("Create dummy variable", false);
         final JRadioButtonMenuItem oneForEach = new JRadioButtonMenuItem("One for each class");
         oneForEach.setSelected(binaryData.isSelected());
         oneForEach.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
               binaryData.setSelected(true);
            }
         });
         dummyTypeMenu.add(oneForEach);

         final JRadioButtonMenuItem oneForAll = new JRadioButtonMenuItem("One for all classes");
         oneForAll.setSelected(continuousData.isSelected());
         oneForAll.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
               continuousData.setSelected(true);
            }
         });
         dummyTypeMenu.add(oneForAll);

         final JRadioButtonMenuItem none = new JRadioButtonMenuItem("None");
         none.setSelected(noData.isSelected());
         none.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
               noData.setSelected(true);
            }
         });
         dummyTypeMenu.add(none);

         menu.add(dummyTypeMenu);
         
			// Select Equal Class Sizes
			// //////////////////////////////////////////////////////////
			final CMenuItem equalSize = new CMenuItem("Select Equal Class Sizes",
					false);
			equalSize.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionevent) {
					// Both actions need a DataSet tree node; for other nodes they do nothing.
					if (dti instanceof DataSet) {
						EqualSizeAnalysisInfo.doInteraction(getProject(),((DataSet)dti).getObsDataInfo(), (InnerColumnClass) ic);
					}
				}
			});
			menu.add(equalSize);
         
			// Create CategoryHierarchy
			// //////////////////////////////////////////////////////////////////
			final CMenuItem createHerarchy = new CMenuItem("Create hierarchy",
					false);
			createHerarchy.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionevent) {
					if (dti instanceof DataSet) {
						CategoryHierarchy.createHierarchy(getProject(), (DataSet) dti, null, Category.this);
					}
				}
			});
			menu.add(createHerarchy);
		}

      // The superclass items are appended after the category-specific ones.
      super.addToPopup(dti, menu);
      return true;
   }

   @Override
   protected void cleanUpChild() {
      // Releases the panel and matrix if they were set but setCreated never consumed them.
      super.cleanUpChild();
      if(panel != null){
         panel.cleanUp();
         panel = null;
      }
      if(matrix != null){
         matrix.cleanUp();
         matrix = null;
      }
   }

   @Override
   protected void initiateGUILocal() {
      mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
      JButton renameButton = new JButton("Rename modification", new ImageIcon(Main_GUI.class.getResource("gif/rename.png")));
      renameButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent ae){
            renameModification();
         }
      });
      JButton deleteButton = new JButton("Delete modification", new ImageIcon(Main_GUI.class.getResource("gif/delete.png")));
      deleteButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent ae){
            deleteModification();
         }
      });
      JPanel upperButtonPanel = new JPanel();
      upperButtonPanel.setLayout(new GridBagLayout());
      upperButtonPanel.add(renameButton, new GridBagConstraints(0, 0, 1, 1, 1, 0.1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0, 0));
      upperButtonPanel.add(deleteButton, new GridBagConstraints(0, 1, 1, 1, 1, 0.1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6,6,12,6), 0, 0));
      mainPanel.add(upperButtonPanel);
      
      // Assigns the list's selected class to the selected rows. With no selection the index is -1,
      // and setType ignores it.
      JFlatButton setToEnter = new JFlatButton(new ImageIcon(Main_GUI.class.getResource("gifother/left.gif")));
      setToEnter.setPreferredSize(new Dimension(27,21));
      setToEnter.setToolTipText("Set Selected Rows to class");
      setToEnter.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent ae){
            setType(typeList.getSelectedIndex());
         }
      });
      

      // The read-only text field always shows the selected class name, or nothing when no class is
      // selected.
      typeList.addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent e) {
            if(typeList.getSelectedIndex() >= 0){
               typeTextfield.setText(typeList.getSelectedValue().toString());
            }else{
               typeTextfield.setText("");
            }
         }
      });
      typeList.addMouseListener(this);
      // The renderer draws a color square for each ClassSettings entry.
      typeList.setCellRenderer(new ColorRenderer());
      JScrollPane scroller = new JScrollPane(typeList);
      scroller.setMinimumSize(new Dimension(0,200));
      scroller.setPreferredSize(new Dimension(0,200));
      typeTextfield.setEditable(false);
      
      JFlatButton addClass = new JFlatButton(new ImageIcon(Main_GUI.class.getResource("icons/common/newFile.png")));
      addClass.setPreferredSize(new Dimension(27,21));
      addClass.setRequestFocusEnabled(false);
      addClass.setToolTipText("Add New Class");
      addClass.setMargin(new Insets(0,0,0,0));
      addClass.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent ae){
            // Add a new class
            createNewClass(Category.this, true);
         }
      });
      
      JFlatButton deleteClass = new JFlatButton(new ImageIcon(Main_GUI.class.getResource("gif/delete.png")));
      deleteClass.setPreferredSize(new Dimension(27,21));
      deleteClass.setRequestFocusEnabled(false);
      deleteClass.setToolTipText("Delete Selected Class(es)");
      deleteClass.setMargin(new Insets(0,0,0,0));
      deleteClass.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent ae){
            removeClasses(Category.this, typeList.getSelectedIndices());
         }
      });
      
      JFlatButton renameClass = new JFlatButton(new ImageIcon(Main_GUI.class.getResource("gif/rename.png")));
      renameClass.setPreferredSize(new Dimension(27,21));
      renameClass.setToolTipText("Rename Selected Class(es)");
      renameClass.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent ae){
            renameClasses(Category.this, typeList.getSelectedIndices());
         }
      });
      
      JFlatButton upClass = new JFlatButton(new ImageIcon(Main_GUI.class.getResource("gifother/up.png")));
      upClass.setPreferredSize(new Dimension(27,21));
      upClass.setToolTipText("Move Class Up");
      upClass.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent ae){
            // Move the selected classes up
            moveClass(true);
         }
      });

      JFlatButton downClass = new JFlatButton(new ImageIcon(Main_GUI.class.getResource("gifother/down.png")));
      downClass.setPreferredSize(new Dimension(27,21));
      downClass.setToolTipText("Move Class Down");
      downClass.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent ae){
            // Move the selected classes down
            moveClass(false);
         }
      });
      
      JPanel sideButtonPanel = new JPanel(new GridBagLayout());
      sideButtonPanel.add(addClass, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,  GridBagConstraints.NONE, new Insets(6,6,6,0), 0, 0));
      sideButtonPanel.add(deleteClass, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,  GridBagConstraints.NONE, new Insets(6,0,6,0), 0, 0));
      sideButtonPanel.add(renameClass, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(6,0,6,0), 0, 0));
      sideButtonPanel.add(upClass, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(6,0,6,0), 0, 0));
      sideButtonPanel.add(downClass, new GridBagConstraints(4, 0, 1, 1, 1, 0, GridBagConstraints.WEST,  GridBagConstraints.NONE, new Insets(6,0,6,6), 0, 0));
      
      JPanel selectionItemPanel = new JPanel(new GridBagLayout());
      selectionItemPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Classes"));
      mainPanel.add(selectionItemPanel);
      selectionItemPanel.add(setToEnter, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.CENTER,  GridBagConstraints.NONE, new Insets(6,6,0,0), 0, 0));
      selectionItemPanel.add(typeTextfield, new GridBagConstraints(1, 5, 1, 1, 1, 0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, new Insets(6,6,0,6), 0, 0));
      selectionItemPanel.add(scroller, new GridBagConstraints(0, 6, 2, 1, 1, 1, GridBagConstraints.CENTER,  GridBagConstraints.BOTH, new Insets(6,6,0,6), 0, 0));
      selectionItemPanel.add(sideButtonPanel, new GridBagConstraints(0, 7, 2, 1, 0, 0, GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
      
      // The group keeps exactly one choice selected. Initial states are set before the listener is
      // added, so initialising does not fire events or change createData.
      ButtonGroup bg = new ButtonGroup();
      bg.add(binaryData);
      bg.add(continuousData);
      bg.add(noData);
      binaryData.setSelected(createData == BINARYDATA);
      continuousData.setSelected(createData == CONTINUOUSDATA);
      noData.setSelected(createData == NODATA);
      // The dummy-variable panel and its listener exist only for observations; for variables the
      // buttons are grouped but neither shown nor listened to.
      if(isObs){
         JPanel dummyPanel = new JPanel(new GridLayout(3, 1, 5, 5));
         mainPanel.add(dummyPanel);
         dummyPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Create Dummy Variable"));
         dummyPanel.add(binaryData);
         dummyPanel.add(continuousData);
         dummyPanel.add(noData);
         ItemListener it = new ItemListener(){
            // The listener does not check the event's state change. Swing fires the old button's
            // deselection before the new button's selection, so the last event leaves createData
            // on the newly chosen mode. Each switch fires event 6 twice.
            public void itemStateChanged(ItemEvent ie){
               Object source = ie.getSource();
               if(binaryData.equals(source)){
                  createData = BINARYDATA;
               }else if(continuousData.equals(source)){
                  createData = CONTINUOUSDATA;
               }else if(noData.equals(source)){
                  createData = NODATA;
               }
               dataInfo.triggerGlobalEvent(new DataInfoEvent(dataInfo, (byte) 6, Category.this));
            }
         };
         binaryData.addItemListener(it);
         continuousData.addItemListener(it);
         noData.addItemListener(it);
      }
   }

   @Override
   protected void loadDataLocal(RandomInputStream ri) throws IOException {
      if(ic != null){
         // A fresh ClassTypes is read from the stream and attached to the column, replacing any
         // list it held.
         ClassTypes classTypes = new ClassTypes((InnerColumnClass) ic);
         classTypes.LoadData(ri, getSaveVersion());
         ((InnerColumnClass)ic).holdObject(classTypes);
      }
   }

   @Override
   protected void saveDataLocal(RandomOutputStream ro) throws IOException {
      // Writes nothing when there is no column; loadDataLocal likewise reads nothing in that case.
      if(ic != null){
         ClassTypes classTypes = ((InnerColumnClass)ic).getObject();
         classTypes.SaveData(ro, getSaveVersion());
      }
   }

   /**
    * Changes color for the selected classes
    *
    * @param component The component to use for popups
    * @param selectedClasses A list of all classes for which to
    * change color
    */
   private void changeColorForClasses(Component component, int[] selectedClasses) {
      // Opens one color dialog per selected class. Cancelling a dialog (null) keeps that class's
      // color.
      if (selectedClasses != null) {
         boolean didChange = false;
         ClassTypes classTypes = ((InnerColumnClass) ic).getObject();

         for (int i: selectedClasses) {
            // Get the current class definition
            ClassSettings classSettings = classTypes.getClassSettings(i);
            Color color = ScalePanel.showDialog(this, "Change color for " + classSettings.getName(), classSettings.getColor());
            if (color != null) {
                // A new color has been chosen
                classSettings.setColor(color);
                didChange = true;
            }
         }
         // updateClasses moves the selection to the last class, so the edited classes are
         // reselected afterwards; the event uses kind 2, as renaming does.
         if (didChange) {
        	// We have changed some classes: notify all listeners and
           // update the GUI
           updateClasses();

           dataInfo.triggerGlobalEvent(
              new DataInfoClassEvent(dataInfo, (byte) 9, this, classTypes, 2));
           // Must update GUI
           typeList.setSelectedIndices(selectedClasses);
         }
      }
   }

   /**
    * Checks if a class name is viable
    * @param name
    * @return true if the name is not null, not empty and not already used
    */
   private boolean checkClassName(String name) {
      // Null means the input dialog was cancelled and is rejected without a message. Otherwise a
      // duplicate is checked before an empty name, and each rejection shows its own dialog.
      if(name == null){
         return false;
      }
      ClassTypes classTypes = ((InnerColumnClass) ic).getObject();
      if(classTypes.hasTypeDescription(name)){
         // Class name already exists!
         JOptionPane.showConfirmDialog(this,"This class name already exists, try another",
               "Class name exists",JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE,null);
      }else if(name.length() == 0){
         // Class name is not a viable name
         JOptionPane.showConfirmDialog(this,"Illegal class name, try another",
               "Illegal class name",JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE,null);
       }else{
         return true;
       }
      return false;
   }

   private AbstractDataMatrix createBinaryData(AbstractDataMatrix origin, ProgressManager pman, ClassTypes classes) {
      // Class 0 gets no column. Observations give an n x (classes-1) matrix; variables give the
      // transposed shape.
      InnerColumnClass ics = (InnerColumnClass) ic;
      int n = ics.getSize();
      if(isObs){
         createResults(n, classes.size()-1);
      }else{
         createResults(classes.size()-1, n);
      }

      // Create a description for all variables
      String[] desc = new String[classes.size()-1];

      String base;
      // Names longer than 10 characters are cut to 8 plus "..: ". Example: "PlantGroupsAll" (14)
      // becomes "PlantGro..: ", while "Group" becomes "Group: ".
      if(toString().length() > 10){
         base = toString().substring(0,8)+"..: ";
      }else{
         base = toString() + ": ";
      }
      // Column i-1 holds 1 where a row's class is i. Example: classes [-, A, B] and row classes
      // [1, 0, 2] give A = [1, 0, 0] and B = [0, 0, 1].
      for (int i = 1; i < classes.size(); i++) {
         desc[i - 1] = base + classes.getTypeDescription(i);
         // Add class i as a 0/1 variable
         for (int j = 0; j < n; j++) {
            int vt = ics.getValueShort(j) == i ? 1 : 0;
            if(isObs){
               results.setValue(j, i-1, vt);
            }else{
               results.setValue(i-1, j, vt);
            }
         }
      }
      if(isObs){
         setVarDescription(results, desc);
      }else{
         setObsDescription(results, desc);
      }

      // Progress advances by 2*K*N of the origin matrix and is skipped when either is null.
      if (pman != null) {
    	  if (origin != null) {
    		  pman.incStep(2 * origin.getK() * origin.getN());
    	  }
      }
      return results;
   }
   /**
    * One column holds each row's raw class index. With the example above, row classes [1, 0, 2]
    * give the values 1, 0, 2.
    */
   private AbstractDataMatrix createContinuousData(AbstractDataMatrix origin, ProgressManager pman, ClassTypes classes) {
      if(isObs){
         createResults(ic.getSize(), 1);
      }else{
         createResults(1, ic.getSize());
      }
      // Create a description for the variable
      String[] desc = new String[1];
      desc[0] = toString();
      InnerColumnClass icc = ((InnerColumnClass) ic);
      int valueStrip;
      for (int i = 0; i < ic.getSize(); i++) {
    	  valueStrip = icc.getValueShort(i);
    	  if(isObs){
    		  results.setValue(i, 0, valueStrip);
    	  }else{
    		  results.setValue(0, i, valueStrip);
    	  }
      }
      if(isObs){
         setVarDescription(results, desc);
      }else{
         setObsDescription(results, desc);
      }
      if(pman != null && origin != null){
         pman.incStep(2 * origin.getK() * origin.getN());
      }
      return results;
   }


   /**
    * Asks for a name and creates a new class
    *
    * @param component The component to use for input dialogs
    * @param triggerEvents If true, update the class list and notify listeners
    *
    * @return The index of the new class, or -1 if no class was created
    */
   private int createNewClass(Component component, boolean triggerEvents) {
      // Returns -1 when the dialog is cancelled or the name is rejected. The caller decides,
      // through triggerEvents, whether the list is refreshed and listeners notified here.
      String name = JOptionPane.showInputDialog(component, "Choose name for the new class:");
      if(name != null){
         ClassTypes classTypes = ((InnerColumnClass) ic).getObject();
         if(checkClassName(name)){
            short id = classTypes.addString(name);
            if(triggerEvents){
               updateClasses();
               dataInfo.triggerGlobalEvent(
                  new DataInfoClassEvent(dataInfo, (byte) 9, this,
                      classTypes, 0));
            }
            return id;
         }
      }
      return -1;
   }

   /**
    * Merges all selected classes into one class
    */
   private void mergeSelectedClasses() {
      int[] sel = typeList.getSelectedIndices();
      // The popup offers merging only for two or more classes, but the check is kept for direct
      // calls.
      if(sel == null || sel.length <= 1){
         // If no indices selected, there is no reason to
         // try to merge anything, simply return
         return;
      }
      // The suggested name joins the selected names with ", ", for example "A, B".
      StringBuilder suggestedName = new StringBuilder();
      for (int i = 0; i < sel.length; i++) {
         if(i > 0){
            suggestedName.append(", ");
         }
         suggestedName.append(typeList.getModel().getElementAt(sel[i]));
      }
      String name = JOptionPane.showInputDialog(this, "Choose name to for the merge result:", suggestedName.toString());
      if(name == null){
         // The dialog was cancelled
         return;
      }
      // Check if the name is viable
      ClassTypes classTypes = ((InnerColumnClass) ic).getObject();
      // An existing name is allowed only if it belongs to one of the classes being merged.
      // Otherwise checkClassName is called just to show the "already exists" dialog, and the merge
      // is abandoned.
      short target = classTypes.getTypeDescriptionIndex(name);
      if (target >= 0) {
         boolean ok = false;
         for (int t: sel) {
            if (t == target) {
               ok = true;
               break;
            }
         }
         if (!ok) {
            checkClassName(name);
            return;
         }
      }
      ic.beginUpdate();
      InnerColumnClass icc = ((InnerColumnClass)ic);
      // Works from the highest selected index down to sel[1], relying on the ascending order of
      // getSelectedIndices. Rows of class pre move to sel[0], and rows above pre shift down by one
      // so they still match the list after pre is removed. Example: sel [1, 3, 4] on [-, A, B, C,
      // D] removes D, then C, leaving [-, A, B] with rows 3 and 4 now in class 1.
      for (int s=sel.length-1;s > 0;s--) {
         int pre = sel[s];
         int value;
         for (int i=0;i < ic.getSize();i++) {
            value = icc.getValueShort(i);
            if(value >= pre){
               if (value == pre) {
                  icc.setValueShort(i, (short)sel[0]);
               } else {
                  icc.setValueShort(i, (short)(value-1));
               }
            }
         }
         classTypes.remove(pre);
      }
      // sel[0] is lower than every removed index, so its position never shifts and it takes the
      // merged name.
      classTypes.setTypeDescription(sel[0], name);
      ic.endUpdate();
      updateClasses();
      dataInfo.triggerGlobalEvent(
         new DataInfoClassEvent(dataInfo, (byte) 9, this, classTypes, 0));

   }

   /**
    * Moves the selected class(es) up or down one step
    *
    * @param up If true, move the selected class(es) up one step, Otherwise
    * move it down.
    */
   private void moveClass(boolean up) {
      int[] sel = typeList.getSelectedIndices();
      if(ic == null || sel == null || sel.length <= 0){
         // If no indices selected, simply do nothing
         return;
      }

      // Class indices shift here, so the selection is read first and sel is rewritten in place to
      // the new positions.
      ic.beginUpdate();
      InnerColumnClass icc = (InnerColumnClass) ic;
      ClassTypes classTypes = icc.getObject();
      int min, max;
      int step;
      if (up) {
         // When moving up, start from 0
         min = 0;
         max = sel.length;
         step = 1;
      } else {
    	  // When moving down, start from the last class
         min = sel.length - 1;
         max = -1;
         step = -1;
      }
         // Moving up goes through the selection in ascending order and moves t only if t > s, so a
         // block already at the top stays put. Example: sel [0, 1, 3] moves only 3, giving [0, 1,
         // 2].
         for (int s = min; s != max; s += step) {
            int t = sel[s];
            if (up && t > s) {
               // Move up
               icc.swapValues((short)t, (short)(t-1));
               sel[s] = t-1;
            }else if(step < 0 && t+(sel.length-s) < classTypes.size()) {
               // Move down
               icc.swapValues((short)t, (short)(t+1));
               sel[s] = t+1;
            }
         }
         
      

      ic.endUpdate();

      // The list has not been refreshed yet, so getSelectedIndices still gives the old positions,
      // and the event carries both the old and the new indices.
      dataInfo.triggerGlobalEvent(
    		  new DataInfoClassEvent(dataInfo, (byte) 9, this, classTypes, typeList.getSelectedIndices(), sel, up));

      // The class list indices have changed, select the new indices
      updateClasses();
      // updateClasses selected the last class, so the moved selection is restored and scrolled
      // into view.
      typeList.setSelectedIndices(sel);
      typeList.scrollRectToVisible(typeList.getCellBounds(sel[0],sel[sel.length-1]));
   }


   /**
    * Removes the selected class(es)
    *
    * @param component The component to use for dialogues
    * @param sel The indices to remove
    */
   private void removeClasses(Component component, int[] sel) {
      if(sel == null){
         return;
      }
      // Nothing changes unless the user confirms with OK.
      int q = JOptionPane.showConfirmDialog(component, "Really delete selected class(es)?", "Really delete?", JOptionPane.OK_CANCEL_OPTION);
      if(q == JOptionPane.OK_OPTION){
        ic.beginUpdate();
        ClassTypes classTypes = ((InnerColumnClass) ic).getObject();
        // Removes from the last selected index down, so removing a higher index leaves lower ones
        // valid. Index 0 is never removed, and the column is updated before the class list.
        for (int i = sel.length - 1; i >= 0; i--) {
            int t = sel[i];
            if (t != 0) {
               ((InnerColumnClass)ic).removeClassByIndex(t);
               classTypes.remove(t);
            }
         }
         ic.endUpdate();
         // A class has been deleted, update components
         updateClasses();
         dataInfo.triggerGlobalEvent(
            new DataInfoClassEvent(dataInfo, (byte) 9, this, classTypes, 1));
       }
   }

   /**
    * Renames the selected class(es)
    *
    * @param component The component to use for input dialogs
    * @param sel The indices of the classes to rename
    */
   private void renameClasses(Component component, int[] sel) {
      if(sel == null){
         return;
      }
      boolean didChange = false;
      ClassTypes classTypes = ((InnerColumnClass) ic).getObject();
      // Each selected class gets its own dialog, pre-filled with its current name. A cancelled or
      // rejected name leaves that class unchanged, and the rest are still processed.
      for (int i: sel) {
           String prev = classTypes.getTypeDescription(i);
           String re = JOptionPane.showInputDialog(component, "Enter new name for " + prev + ":", prev);
           if (checkClassName(re)) {
              classTypes.setTypeDescription(i, re);
              didChange = true;
         }
      }
      if(didChange){
    	  // We have changed some classes: notify all listeners and
         // update the GUI
         updateClasses();
         dataInfo.triggerGlobalEvent(
            new DataInfoClassEvent(dataInfo, (byte) 9, this, classTypes, 2));
         // Must update GUI
         typeList.setSelectedIndices(sel);
      }
   }
   
   /**
    * Sets the selected rows to the specified class
    *
    * @param type index of the class to set the selected rows to,
    * nothing is done if it is negative
    */
   private void setType(int type) {
      // Unlike setBySelection, only the selected rows change and all other rows keep their class.
      // The loop stops at the shorter of the interaction array and the column.
      if(type >= 0){
    	  InteractionArray ia = getInteractionArray(isObs ? 1 : 2);
         if(ia != null){
            ClassTypes classTypes = ((InnerColumnClass) ic).getObject();
            ic.beginUpdate();
            for (int i=0;i < ia.size() && i < ic.getSize(); i++) {
               if(ia.get(i)){
                  // Select this class
                  ic.setValue(i, type);
               }
            }
            ic.endUpdate();
            // Fired after endUpdate with kind 2; the list is not refreshed because no class was
            // added or removed.
            dataInfo.triggerGlobalEvent(
               new DataInfoClassEvent(dataInfo, (byte) 7, this, 
                   classTypes, 2));
         }
      }
   }

   /**
    * Returns the inner column casted to a InnerColumnClass
    * 
    * @return A InnerColumnClass column
    */
   public InnerColumnClass getInnerColumnClass(){
	   return getInnerColumn();
   }
   
   /**
    * Returns the classes stored in this transformation
    * 
    * @return The stored classes
    */
   public ClassTypes getClassTypes(){
	   // The class list lives on the inner column, so it is valid only once a column exists.
	   return getInnerColumnClass().getObject();
   }
   
   /**
    * Renderer for the classes, shows each class with an icon of its color
    */
   private class ColorRenderer extends DefaultListCellRenderer {

      // Creates a color icon
      private class ColorIcon extends ImageIcon {
         /**
          * A single 10x10 image is reused for every cell. Reuse works because the renderer paints
          * one cell at a time and each setColor repaints the whole square.
          */
         int size = 10;
         BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
         public void setColor(Color c) {
            Graphics2D g2d = (Graphics2D) bi.getGraphics();

            g2d.setColor(c);
            g2d.fillRect(0, 0, size, size);

            g2d.setColor(Color.BLACK);
            // The border is drawn at size-1 so its right and bottom edges stay inside the image.
            g2d.drawRect(0, 0, size-1, size-1);

            g2d.dispose();
            setImage(bi);
         }
      }

      private final ColorIcon colorIcon = new ColorIcon();

      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         JLabel l = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

         // Attempt to cast the value into class settings
         if(value instanceof ClassSettings){
            ClassSettings classSettings = (ClassSettings) value;
            colorIcon.setColor(classSettings.getColor());
            l.setIcon(colorIcon);
         }else{
            l.setIcon(null);
         }

         return l;
      }
   }


}
