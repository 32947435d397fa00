/*
 * Builds a wizard page that defines a category (a set of classes) in one of two modes: from an
 * identifier or data column, optionally cut to a substring and matched by an expression, or as one
 * named class from the current plot selection. A mode radio button, the combo box, the start and
 * length spinners and a read-only example field stay in sync through listeners, so the example
 * shows the chosen part of the first value. The wizard reads the result through getName,
 * isCreateFromData, isAutoCreateLayerFromClass and fillColumn, and finishedPressed may ask for
 * confirmation first.
 */
package se.telsatia.map.datasetcontainer.transform.category;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.SelectionInterface;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.FloatWindowContour2D;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.FloatWindowScatter3D;

/**
* Create and edit categories
*/
public class CategorySettingsPanel extends WizardPageClass {

   final private JTextField name= new JTextField();

   //create from variable
   final private JRadioButton createFromData=new JRadioButton("Create classes from identifier or data");
   final private JComboBoxCell createComboBox=new JComboBoxCell(false);
   final private JTextFieldButtonUppDown descrStartPos=new JTextFieldButtonUppDown(1,Integer.MAX_VALUE,false);
   final private JTextFieldButtonUppDown descrLength=new JTextFieldButtonUppDown(1,Integer.MAX_VALUE,false);
   final private JTextField example=new JTextField();
   final private JTextField regex=new JTextField();

   //Create from selection
   final private JRadioButton createFromSelection=new JRadioButton("Create class from selection");
   final private JTextField selectedClass=new JTextField("A");

   /**
    * Hidden until setCreateFromPlotSelection is called with one of three plot window classes, and
    * isAutoCreateLayerFromClass also requires it to be visible.
    */
   final private JCheckBox autoCreateCheckBox=new JCheckBox("Auto create layers from class (Only for selected plot)",false);

   /**
    * Cleared by setExample while it rewrites and selects the example text, so that the caret
    * listener does not feed that programmatic selection back into the start and length fields.
    */
   private boolean doevent=true;
   /**
    * Stays true until the user types a key in the name field; after that, changing the combo box
    * or the mode no longer overwrites the name.
    */
   private boolean autoname=true;
   private DataSet dataSet;
   private AbstractDataInfo dataInfo1=null;

   private AbstractDataInfo dataInfo2=null;

   public CategorySettingsPanel()
   {
      this(null,null,null);
   }

   public CategorySettingsPanel(final DataSet ds,final AbstractDataInfo di1,final AbstractDataInfo di2)
   {
      super(new BorderLayout());
      // These fields are set before jbinit because jbinit calls getUniqueClassName, which reads
      // dataInfo1.
      this.dataSet=ds;
      this.dataInfo1=di1;
      this.dataInfo2=di2;
      jbinit();

      // The combo box is filled only when this product check passes, and filling it fires the
      // combo listener that jbinit installs, so the name field can take the first item's text.
      if (UpdateHelper.Product.isRunningProductEvince())
         fillCreateBox();
      descrStartPos.setRequestFocusEnabled(false);
      descrLength.setRequestFocusEnabled(false);
      descrStartPos.setNumber(1);
      descrLength.setNumber(50);
   }

   /**
    * Writes the chosen definition into the category. In data mode, the selected item's type and
    * real index are passed with the 0-based start and the length, and an empty expression is
    * passed as null. With no item selected, nothing is written. In selection mode, only the class
    * text is applied.
    */
   public void fillColumn(final AbstractDataMatrix dm,final Category group)
   {
      if (createFromData.isSelected())
      {
         final ComboItem ci=(ComboItem)createComboBox.getSelectedItem();
         if (ci != null)
         {
            String s=regex.getText();
            if (s.length() == 0)
               s=null;
            group.fillColumn(dataInfo1,dm,ci.getType(),ci.getRealIndex(),getStartPos(),getLength(),s);
         }
      } else
      {
         group.setBySelection(getSelectedClass());
      }
   }

   @Override
   public boolean finishedPressed(final AbstractWizard.WizardControlCallback callback)
   {
      // Asks for confirmation only in data mode, and only when the example text passes
      // isOnlyNumbers, so digit-only data could produce many distinct classes.
      if (isCreateFromData())
      {
         boolean b=true;
         if (!isOnlyNumbers(example.getText()))
            return true;
         // Estimates the class count as the smaller of 10^length and the active size. For example,
         // length 4 gives 10000, and with 5000 active rows nrCats is 5000, which exceeds 1000 and
         // shows the warning. A very large power saturates at Integer.MAX_VALUE in the int cast.
         final int nrCats=Math.min((int)Math.pow(10,getLength()),dataInfo1.getActiveTrueSize(1));
         if (nrCats > 1000)
         {
            // Anything other than an explicit No, including closing the dialog, counts as
            // continuing.
            b=JOptionPane.showOptionDialog(null,"Warning! The chosen data seem to contain only numbers."+"\n"+
                  "This could possibly generate up to "+nrCats+" classes."+"\n"+"\n"+
                  "Do you wish to continue?",
                  "Warning",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,null,null,null)!=JOptionPane.NO_OPTION;
         }
         return b;
      }
      return true;
   }

   @Override
   public String getName()
   {
      if (name != null)
         return name.getText();
      return "";
   }

   public String getSelectedClass()
   {
      return selectedClass.getText();
   }

   public boolean isAutoCreateLayerFromClass()
   {
      return autoCreateCheckBox.isVisible() && autoCreateCheckBox.isSelected();
   }

   public boolean isCreateFromData()
   {
      return createFromData.isSelected();
   }

   @Override
   public void pageShown()
   {
      // Deferred so that focus is requested after the page has been laid out and shown, moving it
      // to the name field in data mode or to the class field in selection mode.
      SwingUtilities.invokeLater(()->
      {
         if (createFromData.isSelected())
         {
            name.selectAll();
            name.requestFocus();
         } else
         {
            selectedClass.selectAll();
            selectedClass.requestFocus();
         }
      });
   }

   /**
    * Selects the combo item that matches a type and a 1-based column number in dbs[0]. If dbs has
    * three entries, it also sets the start and length. For example, type 0 with {3.0, 2.0, 4.0}
    * selects the type-0 item with real index 2 and sets start 2 and length 4. If nothing matches,
    * the selection is left unchanged.
    */
   public void setCreateFrom(final int type,final Double[] dbs)
   {
      final int index=dbs[0].intValue()-1;

      final int cct=createComboBox.getItemCount();
      for (int i=0;i < cct;i++)
      {
         // Skips entries that are not ComboItem instances.
         if (createComboBox.getItemAt(i) instanceof ComboItem)
         {
            final ComboItem ci=(ComboItem)createComboBox.getItemAt(i);
            if (ci.getType() == type && ci.getRealIndex() == index)
            {
               createComboBox.setSelectedItem(ci);
               if (dbs.length == 3)
               {
                  descrStartPos.setNumber(dbs[1].intValue());
                  descrLength.setNumber(dbs[2].intValue());
               }
               break;
            }
         }
      }
   }

   public void setCreateFromPlotSelection(final SelectionInterface selInt)
   {
      createFromSelection.setSelected(true);
      final Class c=selInt.getClass();
      // Uses exact class equality, so subclasses of these windows do not reveal the checkbox.
      if (c.equals(FloatWindowScatter.class) || c.equals(FloatWindowScatter3D.class) || c.equals(FloatWindowContour2D.class))
         autoCreateCheckBox.setVisible(true);
   }

   @Override
   public void setWizard(final AbstractWizard wizard)
   {
      super.setWizard(wizard);
      wizard.addNextListener(name);
      wizard.addNextListener(selectedClass);
   }

   @Override
   protected void cleanUpChild()
   {
      dataSet=null;
      dataInfo1=null;
      dataInfo2=null;
   }

   /**
    * Lists the group-0 column names of dataInfo1 as type-0 items with their column index. After a
    * separator, it adds each non-empty value of dataInfo2's primary column as a type-1 item that
    * keeps its original row position, so skipped blanks do not shift the indices. If either data
    * info is null, the box stays empty.
    */
   private void fillCreateBox()
   {
      createComboBox.removeAllItems();
      if (dataInfo1 == null || dataInfo2 == null)
         return;
      final DataGroupValues var=dataInfo1.getGroupColumnByType(0);
      final int len=var.getColumnCount();
      for (int i=0;i < len;i++)
         createComboBox.addItem(new ComboItem(var.getColumnName(i),0,i,false));
      final AbstractInnerColumn con=dataInfo2.getGroupColumnByType(0).getPrimaryColumn();
      if (con != null)
      {
         createComboBox.addSeparator();
         String s;
         for (int i=0,cnt=con.getSize();i < cnt;i++)
         {
            final Object o=con.getValue(i);
            if (o != null && !o.equals(""))
            {
               s=String.valueOf(o);
               createComboBox.addItem(new ComboItem(s,1,i,false));
            }
         }
      }
      setExample();
   }

   /**
    * Returns "Category" for 0 and "Category (n)" otherwise, for example "Category (2)" for 2.
    */
   private String getIndexName(final int i)
   {
      String s="Category";
      if (i > 0)
         s+=" ("+String.valueOf(i)+")";
      return s;
   }

   private final int getLength()
   {
      return (int)descrLength.getNumber();
   }

   /**
    * The field is 1-based for the user, and this converts it to a 0-based offset; a field value of
    * 1 gives 0.
    */
   private final int getStartPos()
   {
      return (int)descrStartPos.getNumber()-1;
   }

   /**
    * Raises the suffix until no type-4 column in transformation group 10 has the same name. For
    * example, if "Category" and "Category (1)" already exist, the result is "Category (2)".
    * Without data info it returns "Category".
    */
   private String getUniqueClassName()
   {
      // transformation group
      int ai=10;
      int index=0;
      Transformations ni=dataInfo1 == null ? null : (Transformations)dataInfo1.getGroupColumnByType(ai);
      if (ni != null)
      {
         int numItems=ni.getColumnCount();
         boolean found=false;
         // Restarts the scan after each hit because a later suffix may match a column that was
         // passed earlier.
         do
         {
            found=false;
            for (int i=0;i < numItems;i++)
            {
               final int type=ni.getColumnType(i);
               // category column with the same name
               if (type == 4 && getIndexName(index).equals(ni.getColumnName(i)))
               {
                  found=true;
                  index++;
                  break;
               }
            }
         } while (found);
      }
      return getIndexName(index);
   }

   /**
    * Accepts digits, a leading minus sign, spaces anywhere, and at most one decimal mark, which
    * may be a dot or a comma. For example, "-12,5 " is true and "1.2,3" is false. An empty string
    * returns true.
    */
   private boolean isOnlyNumbers(final String x)
   {
      boolean decimalfound=false;
      for (int i=0;i < x.length();i++)
      {
         final char c=x.charAt(i);
         if (i == 0 && c == '-')
            continue;
         if (c == ' ')
            continue;
         if (c == '.' || c == ',')
         {
            if (decimalfound)
               return false;
            else
               decimalfound=true;
         } else if (!Character.isDigit(c))
            return false;
      }
      return true;
   }

   private void jbinit()
   {
      // Any change to start or length re-renders the example so that the highlight follows the
      // spinners.
      final JValidateNumberField.NumberChangedInterface nr=(nr1,isvalid)->setExample();
      descrStartPos.setNumberChangedInterface(nr);
      descrLength.setNumberChangedInterface(nr);
      // Turns a user selection in the example into start and length. Dragging from offset 2 to 6
      // gives start 2 and length 4, so the start field shows 3. A bare caret at offset 5 sets
      // start 1 and length 5, which selects the first five characters.
      example.addCaretListener((ce)->
      {
         if (!doevent)
            return;
         final boolean fromstart=ce.getDot() < ce.getMark();
         // The smaller of dot and mark is the selection start, whichever direction the user
         // dragged.
         final int start=fromstart ? ce.getDot() : ce.getMark();
         final int length=Math.abs(ce.getMark()-ce.getDot());
         if ( length == 0)
         {
            descrStartPos.setNumber(1);
            descrLength.setNumber(start);
            setExample();
         }
         else
         {
            // Only differing values are written, which avoids redundant number-change callbacks
            // that would call setExample and reset the selection while the user is still dragging.
            if (getStartPos() != start)
               descrStartPos.setNumber(start+1);
            if (getLength() != length)
               descrLength.setNumber(length);
         }
      });

      final ButtonGroup bg=new ButtonGroup();
      bg.add(createFromData);
      bg.add(createFromSelection);
      createFromData.setSelected(true);

      final JPanel cb=new JPanel(new GridBagLayout());
      cb.setBorder(EvinceBorderFactory.createEvinceBorder("Create Category"));
      add(cb,BorderLayout.CENTER);

      final JPanel selClassPn=new JPanel(new GridBagLayout());

      selectedClass.setEnabled(false);
      name.setText(getUniqueClassName());
      name.addKeyListener(new KeyAdapter(){
         @Override
         public void keyTyped(final KeyEvent e)
         {
            autoname=false;
         }
      });

      createComboBox.addActionListener(new AbstractAction(){
         @Override
         public void actionPerformed(final ActionEvent arg0)
         {
            if (autoname && createFromData.isSelected())
            {
               name.setText(createComboBox.getSelectedItem().toString());
               setExample();
            }
         }
      });

      example.setEditable(false);
      example.setBackground(Color.white);

      // Fires on both select and deselect, and enables the data-mode controls or the class field
      // to match the mode. When the name is still automatic, it becomes the combo item's text in
      // data mode and a fresh unique category name in selection mode.
      createFromData.addItemListener((ie)->
      {
         boolean b=createFromData.isSelected();
         createComboBox.setEnabled(b);
         selectedClass.setEnabled(!b);
         descrStartPos.setEnabled(b);
         descrLength.setEnabled(b);
         example.setEnabled(b);
         if (autoname)
         {
            if (b)
            {
               final Object item=createComboBox.getSelectedItem();
               if (item != null)
                  name.setText(item.toString());
               example.grabFocus();
               setExample();
            } else
            {
               name.setText(getUniqueClassName());
            }
         }
      });

      autoCreateCheckBox.setVisible(false);
      //Layout
      cb.add(new JLabel("Category Name:"),new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,
            GridBagConstraints.NONE,new Insets(6,6,0,6),0,0));
      cb.add(name,new GridBagConstraints(1,0,1,1,1,0,GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL,new Insets(6,6,0,6),0,0));
      // A gridwidth of 0 is GridBagConstraints.REMAINDER, so this component and the other full-row
      // components span to the row's end.
      cb.add(createFromData,new GridBagConstraints(0,1,0,1,0,0,GridBagConstraints.WEST,
            GridBagConstraints.NONE,new Insets(6,6,0,6),0,0));
      final JPanel fromVar=new JPanel(new GridBagLayout());
      cb.add(fromVar,new GridBagConstraints(0,2,0,1,0,0,GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL,new Insets(0,24,0,0),0,0));
      fromVar.add(createComboBox,new GridBagConstraints(0,0,0,1,1,0,GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL,new Insets(6,0,0,6),0,0));

      fromVar.add(new JLabel("Select constraints:"),new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL,new Insets(6,0,0,0),0,0));
      fromVar.add(example,new GridBagConstraints(1,1,1,1,0,0,GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL,new Insets(6,6,0,6),0,0));
      fromVar.add(new JLabel("Description Constraints"),new GridBagConstraints(0,2,0,1,0,0,GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL,new Insets(6,0,0,0),0,0));
      fromVar.add(new JLabel("Start position:"),new GridBagConstraints(0,3,1,1,0,0,GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL,new Insets(6,18,0,0),0,0));
      fromVar.add(descrStartPos,new GridBagConstraints(1,3,1,1,0,0,GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL,new Insets(6,6,0,6),0,0));
      fromVar.add(new JLabel("Length:"),new GridBagConstraints(0,4,1,1,0,0,GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL,new Insets(6,18,0,0),0,0));
      fromVar.add(descrLength,new GridBagConstraints(1,4,1,1,0,0,GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL,new Insets(6,6,0,6),0,0));
      fromVar.add(new JLabel("Matching expression:"),new GridBagConstraints(0,5,1,1,0,0,GridBagConstraints.EAST,
            GridBagConstraints.HORIZONTAL,new Insets(6,18,0,0),0,0));
      fromVar.add(regex,new GridBagConstraints(1,5,1,1,0,0,GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL,new Insets(6,6,0,6),0,0));

      cb.add(createFromSelection,new GridBagConstraints(0,4,0,1,0,0,GridBagConstraints.WEST,
            GridBagConstraints.NONE,new Insets(6,6,0,6),0,0));
      cb.add(selClassPn,new GridBagConstraints(0,5,0,1,0,0,GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL,new Insets(0,24,0,0),0,0));
      selClassPn.add(new JLabel("Class for selected:"),
            new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,
                  GridBagConstraints.NONE,new Insets(6,6,0,6),0,0));
      selClassPn.add(selectedClass,new GridBagConstraints(1,0,1,1,0.5,0,GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL,new Insets(6,6,6,6),0,0));
      selClassPn.add(autoCreateCheckBox,new GridBagConstraints(0,1,2,1,0.5,0,
            GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(6,6,6,6),0,0));
      // An empty filler panel with weighty 1 takes the extra height, which keeps the controls at
      // the top.
      cb.add(new JPanel(),new GridBagConstraints(0,6,0,0,0,1,GridBagConstraints.WEST,
            GridBagConstraints.BOTH,new Insets(6,6,0,6),0,0));
   }

   /**
    * Shows the first value for the selected item. For type 0, this is value 0 of that data info
    * column. For type 1, it is a cell of the original matrix, read as row 0 of that column when
    * the data type is 0 and otherwise as column 0 of that row, with "-" when the cell is out of
    * range or missing. The text then gets the current start and length highlighted.
    */
   private void setExample()
   {
      final ComboItem ci=(ComboItem)createComboBox.getSelectedItem();
      if (ci == null)
      {
         example.setText("");
         return;
      }
      final int index=ci.getIndex();
      String text="";
      if (ci.getType() == 0)
      {
         final AbstractDataInfo di=dataInfo1;
         text=di.getGroupColumnByType(0).getInnerColumn(index).getValue(0).toString();
      } else
      {
         final AbstractDataMatrix origMatrix=dataSet.getOriginalMatrix();
         if (dataInfo1.getDataType() == 0)
         {
            int i=0;
            if (i < origMatrix.getN() && index < origMatrix.getK() && !origMatrix.isMissing(i,index))
               text=String.valueOf(origMatrix.getValue(i,index));
            else
               text="-";
         } else
         {
            int i=0;
            if (i < origMatrix.getK() && index < origMatrix.getN() && !origMatrix.isMissing(index,i))
               text=String.valueOf(origMatrix.getValue(index,i));
            else
               text="-";
         }
      }
      final int start=getStartPos();
      final int length=getLength();
      final int end=start+length;
      doevent=false;
      // The trailing spaces let a start and length that reach past the value's end still select a
      // visible range.
      example.setText(text+"                                                     ");
      example.select(start,end);
      example.requestFocus();
      doevent=true;
   }
}
