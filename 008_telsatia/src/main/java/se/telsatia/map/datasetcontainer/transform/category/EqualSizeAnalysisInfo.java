/*
 * Balances class sizes by marking, for each class, an evenly spaced subset of its included rows
 * equal in size to the smallest non-empty class. performAnalysis writes that subset into the
 * observation include/exclude column (group 4) and then triggers the change. prepareInteraction
 * writes it into an interaction array from the GUI instead. The static helpers and the script
 * entry point create an instance, run the analysis, and then call cleanUp.
 */
package se.telsatia.map.datasetcontainer.transform.category;

import java.util.ArrayList;
import java.util.Properties;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.IncExclude;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;

public class EqualSizeAnalysisInfo extends AbstractAnalysisInfo implements InteractionInterface
{
   private Project_GUI     pGUI;
   private AbstractDataInfo dataInfo;
   private InnerColumnClass icc;

   /**
    * Runs the balancing as a GUI interaction; the interaction calls back into prepareInteraction,
    * which needs the project, data info and class column given here.
    */
   public static void doInteraction(final Project_GUI pgui,final AbstractDataInfo di,
         final InnerColumnClass icc)
   {
      final EqualSizeAnalysisInfo an=new EqualSizeAnalysisInfo(pgui,di,icc);
      an.pGUI.doInteraction(an);
      an.cleanUp();
   }

   public static void performAnalysis(final ProgressManager pManager,final DataSet ds,final
   InnerColumnClass icc)
   {
      final EqualSizeAnalysisInfo equalSizeAnalysis=new EqualSizeAnalysisInfo();
      equalSizeAnalysis.performAnalysis(pManager,ds.getObsDataInfo(),icc);
      equalSizeAnalysis.cleanUp();
   }
   public EqualSizeAnalysisInfo()
   {

   }

   public EqualSizeAnalysisInfo(final Project_GUI pgui,final AbstractDataInfo di,final InnerColumnClass icc)
   {
      pGUI=pgui;
      dataInfo=di;
      this.icc=icc;
   }

   @Override
   public boolean doInteraction(final InteractionInterface pgui)
   {
      return false;
   }

   @Override
   public void doQuickInteraction(final InteractionInterface pgui,final int xVarSel,final int yVarSel
         ,final int Nsel,final int Ksel)
   {

   }

   @Override
   public void finishInteraction()
   {

   }

   /**
    * Sets every row of the primary observation include column to false, then sets true only the
    * rows that setEqualSize marked, between the array's first and last set bits. The writes sit
    * between beginUpdate and endUpdate, and triggerObsVarIncExc is called only after all of them.
    */
   public void performAnalysis(final ProgressManager pManager,final AbstractDataInfo di,final
   InnerColumnClass icc)
   {
      dataInfo=di;
      this.icc=icc;

      final IncExclude includeExcludeGroup=(IncExclude)di.getGroupColumnByType(4);
      InnerColumnBoolean columnToSet=includeExcludeGroup.getPrimaryColumn();
      BooleanArray array=new BooleanArray(includeExcludeGroup.getRows());
      setEqualSize(array);
      columnToSet.beginUpdate();
      columnToSet.fillColumn(false);
      for (int i=array.getFirstSet();i <= array.getLastSet();i++)
      {
         if (array.get(i))
         {
            columnToSet.setValueBool(i,true);
         }
      }
      columnToSet.endUpdate();
      dataInfo.triggerObsVarIncExc();
   }

   @Override
   public Object performAnalysis(final ProgressManager pManager,final Object[] o,final Properties
         scriptProperties)
   {
      final DataSet ds=(DataSet)o[0];
      final AbstractDataInfo di=ds.getObsDataInfo();
      InnerColumnClass ni=null;
      // The script "classindex" is 1-based and is converted to 0-based. "classname" is used only
      // when no index is given, and a script with neither property throws.
      if (ScriptHelper.hasKey(scriptProperties,"classindex"))
      {
         final int index=ScriptHelper.getPropertyInt(scriptProperties,"classindex");
         ni=di.getClassByNameOrIndex(null,index-1);
      } else if (ScriptHelper.hasKey(scriptProperties,"classname"))
      {
         final String className=ScriptHelper.getProperty(scriptProperties,"classname");
         ni=di.getClassByNameOrIndex(className,-1);
      } else
         throw new RuntimeException("No class property");
      performAnalysis(pManager,di,ni);
      return null;
   }

   @Override
   public void prepareInteraction()
   {
      final BooleanArray xInt=pGUI.getInteractionArray(dataInfo.getCase(),1,icc.getSize(),
            dataInfo.getGroupID());
      setEqualSize(xInt);
   }

   @Override
   public void setInteractionFlag(final byte i)
   {
   }

   @Override
   public boolean supportParam(final Object[] o)
   {
      if (o.length >= 1 && o[0] instanceof DataSet)
         return true;
      return false;
   }

   @Override
   public String toString()
   {
      return "Equal Size";
   }

   @Override
   protected void cleanUpChild()
   {
      super.cleanUpChild();
      pGUI=null;
      dataInfo=null;
      icc=null;
   }

   /**
    * Buckets the rows that pass both include columns (groups 1 and 4) by their class value. Values
    * of 0 or less are skipped, so bucket 0 is never used. The size of the smallest non-empty class
    * becomes the target count.
    */
   private void setEqualSize(final BooleanArray xIntBool)
   {
      final int numClasses=icc.getObject().size();
      ArrayList<Integer>[] classes=new ArrayList[numClasses];
      for (int i=1;i < numClasses;i++)
         classes[i]=new ArrayList<Integer>();
      int minSize=Integer.MAX_VALUE;
      final InnerColumnBoolean inc=((IncExclude)dataInfo.getGroupColumnByType(1)).getPrimaryColumn();
      final InnerColumnBoolean incObs=((IncExclude)dataInfo.getGroupColumnByType(4)).getPrimaryColumn();
      for (int i=0;i < icc.getSize();i++)
      {
         if (inc.getValueBool(i) && incObs.getValueBool(i) && icc.getValueShort(i) > 0)
            classes[icc.getValueShort(i)].add(i);
      }
      for (int i=1;i < numClasses;i++)
         if (minSize > classes[i].size() && classes[i].size() > 0)
            minSize=classes[i].size();
      // pick evenly spaced members so every class keeps minSize items
      for (int i=1;i < numClasses;i++)
         for (double d=0d,levelCorrection=(double)classes[i].size() / minSize;d < classes[i].size();
               d+=levelCorrection)
            xIntBool.set(classes[i].get((int)d));
   }

}
