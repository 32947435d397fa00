/*
 * Holds the settings used to create a plot: up to three data matrices, axis positions, plot type,
 * name, title, colour, size, fold flags, a settings string and a model. The stream constructor
 * reads part of these by short property keys, and SaveProperty writes the same keys. Setting a
 * data tree interface that is a matrix puts it in all three matrix slots and, while plotType is
 * still negative, picks the type. The matrix tag methods take row or column types from the data
 * tree interface or from the first matrix, and plotType and the matrix tag decide which of the two
 * is the start.
 */
package se.telsatia.map.plot;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.util.Arrays;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.model.AbstractModel;

public class PlotInit extends AbstractInit {
  /**
   * Three matrix slots; getMatrix falls back to a lower slot when one is empty. cleanUpChild sets
   * the array to null, and isRelatedTo and setAllMatrix check for that.
   */
  private AbstractDataMatrix dataMatrix[] = new AbstractDataMatrix[3];

  /**
   * -1 means unset; setDataTreeInterface assigns 1 or 2 only while the value is negative.
   */
  public int plotType = -1;
  public String plotName = null;
  /**
   * Four entries; setStartAxis shifts only the first three.
   */
  public int axisPos[] = new int[] { 0, 1, 2, -1 };

  public byte createclassby;
  public InnerColumnClass classColumn;
  public int classColumnIndex;

  public int initshape = 0;
  public Color initcolor = null;
  public int ccolortype = -1;
  public int ccolorindex = -1;
  public int initsize = -1;
  public String title;

  public String axislable[] = new String[4];

  public boolean autoCreateLayer = true;
  public Double minmax[][] = new Double[3][2];
  public int description = -1;

  public int spektral_stacked_size = 0;
  public boolean spektral_same_yaxis_range = false;

  public boolean range_plot = false;

  public Dimension dimension = null;

  public boolean dofold = false;
  public boolean rotatefold = false;
  public boolean aspectratio = false;

  public Color selectionColor = null;

  public AbstractModel model = null;

  public String plotSettings = "";

  public boolean supportSecondaryIndex = false;

  public int bins = -1;

  public int axisType = 0;
  /**
   * Values for createclassby.
   */
  public static final byte CLASS_BY_NONE = 0;
  public static final byte LAYER_BY_OBS_CLASS = 1;
  public static final byte COLOR_BY_OBS_CLASS = 2;
  public static final byte SHAPE_BY_OBS_CLASS = 3;
  public static final byte LAYER_BY_VAR_CLASS = 4;

  public PlotInit(DataTreeInterface dti) {
    super( "PlotInit", dti );
    // Called explicitly so the matrix slots and the default plotType are taken from dti.
    setDataTreeInterface( dti );
  }

  public PlotInit(RandomInputStream input_stream, MapProperty property_reader) throws IOException {
    super( input_stream, property_reader );
    for (int i = 0; i < 3; i++) {
      // Keys "pidM0" to "pidM2" match the ones SaveProperty writes.
      dataMatrix[i] = (AbstractDataMatrix) property_reader.resolveNodeFromName( input_stream, "pidM" + i );
    }
    // The current array serves as the default when "apos" is absent.
    axisPos = property_reader.getPropertyIntArray( "apos", axisPos );
    plotType = property_reader.getPropertyInt( "pitag" );
    plotName = property_reader.getPropertyStringUTF( "pname" );
    spektral_stacked_size = property_reader.getPropertyInt( "sps" );
    range_plot = property_reader.getPropertyBoolean( "rp" );
    title = property_reader.getPropertyStringUTF( "ptitle" );
    // These keys give -1 as an explicit default; the other reads rely on the reader's default.
    ccolortype = property_reader.getPropertyInt( "cct", -1 );
    ccolorindex = property_reader.getPropertyInt( "cci", -1 );
    dofold = property_reader.getPropertyBoolean( "fd" );
    initsize = property_reader.getPropertyInt( "is", -1 );
    plotSettings = property_reader.getPropertyStringUTF( "psettings" );
    // A missing "psettings" reads as null and is set to empty here so the append below works.
    if (plotSettings == null) {
      plotSettings = "";
    }
    // "yc" is only read, never written; its meaning is kept as the "protectedycalc" marker inside
    // plotSettings, which is saved as "psettings".
    if (property_reader.getPropertyBoolean( "yc" ) == true) {
      plotSettings += "protectedycalc";
    }
    model = (AbstractModel) property_reader.resolveNodeFromName( input_stream, "model" );
    axisType = property_reader.getPropertyInt( "atype" );
  }

  @Override
  public AbstractInit cloneCurrent() {
    // The constructor may set plotType from the data tree interface, but the copy below overwrites
    // it.
    PlotInit new_plot_init = new PlotInit( dataTreeInterface );
    copyInitTo( new_plot_init );
    new_plot_init.plotType = plotType;
    new_plot_init.plotName = plotName;
    new_plot_init.createclassby = createclassby;
    new_plot_init.classColumn = classColumn;
    new_plot_init.classColumnIndex = classColumnIndex;
    new_plot_init.initshape = initshape;
    new_plot_init.initcolor = initcolor;
    new_plot_init.ccolortype = ccolortype;
    new_plot_init.ccolorindex = ccolorindex;
    new_plot_init.initsize = initsize;
    new_plot_init.title = title;
    new_plot_init.dofold = dofold;
    new_plot_init.rotatefold = rotatefold;
    new_plot_init.plotSettings = plotSettings;
    new_plot_init.description = description;
    // Array clone is shallow: the copy gets its own array holding the same matrix objects.
    new_plot_init.dataMatrix = dataMatrix.clone();
    // axisPos and axislable both have four entries, so one loop copies both. Fields not copied
    // here, such as minmax, dimension, selectionColor and bins, keep their defaults in the copy.
    for (int i = 0; i < axisPos.length; i++) {
      new_plot_init.axisPos[i] = axisPos[i];
      new_plot_init.axislable[i] = axislable[i];
    }
    new_plot_init.spektral_stacked_size = spektral_stacked_size;
    new_plot_init.spektral_same_yaxis_range = spektral_same_yaxis_range;
    new_plot_init.range_plot = range_plot;
    new_plot_init.autoCreateLayer = autoCreateLayer;
    new_plot_init.axisType = axisType;
    new_plot_init.model = model;
    // The copy points at the referenced matrices instead of FoldMatrix views.
    if (new_plot_init.dataTreeInterface instanceof FoldMatrix) {
      new_plot_init.dataTreeInterface = ((FoldMatrix) new_plot_init.dataTreeInterface).getReferencedMatrix();
    }
    // Because getMatrix falls back, an empty slot can be filled here. With slots [F, null, null],
    // where F folds M, b=0 sets slot 0 to M. b=1 then falls back to M, which is not a FoldMatrix,
    // so slot 1 stays null.
    for (int b = 0; b < new_plot_init.dataMatrix.length; b++) {
      AbstractDataMatrix fold_matrix = new_plot_init.getMatrix( b );
      if (fold_matrix instanceof FoldMatrix) {
        new_plot_init.setMatrix( b, ((FoldMatrix) fold_matrix).getReferencedMatrix() );
      }
    }
    return new_plot_init;
  }

  public boolean doFold() {
    return dofold;
  }

  /**
   * While folding, index is ignored and data info 0 of the first matrix is returned; null when
   * there is no first matrix.
   */
  public AbstractDataInfo getDataInfo(int index) {
    if (dataMatrix[0] != null) {
      if (dofold) {
        return dataMatrix[0].getDataInfo( 0 );
      } else {
        return dataMatrix[0].getDataInfo( index );
      }
    }
    return null;
  }

  public int getGroupID() {
    // instanceof is also false for null, which gives 0.
    if (getMatrix( 0 ) instanceof AbstractDataMatrix) {
      return getMatrix( 0 ).getGroupID();
    }
    return 0;
  }

  @Override
  public int getInteractiveTag() {
    // Bitwise OR of the start and end tags.
    return getPrimaryMatrixTag() | getSecondaryMatrixTag();
  }

  public final AbstractDataMatrix getMatrix(int index) {
    // Returns the slot if it is set or if index is 0, otherwise tries one lower. With slots [A,
    // null, C], index 1 gives A, 2 gives C, and 5 is past the end and falls back to 2, giving C.
    if ((index < dataMatrix.length) && ((dataMatrix[index] != null) || (index <= 0))) {
      return dataMatrix[index];
    } else {
      return getMatrix( index - 1 );
    }
  }

  public int getMatrixTag(boolean start) {
    // A matrix interface is used directly, a model uses the first matrix, and the fixed values 3
    // and 1 cover the remaining cases.
    if (dataTreeInterface instanceof AbstractDataMatrix) {
      return getMatrixTagFromMatrix( (AbstractDataMatrix) dataTreeInterface, start );

    } else if (dataTreeInterface instanceof AbstractModel) {
      AbstractDataMatrix modelMatrix = getMatrix( 0 );
      if (modelMatrix != null) {
        return getMatrixTagFromMatrix( modelMatrix, start );
      }

      // model matrix not known use empty
      return 3;
    }

    // no matrix
    return 1;
  }

  private int getMatrixTagFromMatrix(AbstractDataMatrix model_matrix, boolean start) {
    // Orientation starts from plotType == 1 and is flipped for model matrices whose tag lacks bit
    // 2. For example, plotType 2 with a model matrix tagged 1 gives isx true, so start returns the
    // row type.
    boolean isx = plotType == 1;
    if (model_matrix.isModel() && ((model_matrix.getMatrixTag() & 2) == 0)) {
      isx = isx == false;
    }
    if (isx) {
      return start ? model_matrix.getRowType() : model_matrix.getColumnType();
    } else {
      return start ? model_matrix.getColumnType() : model_matrix.getRowType();
    }
  }

  public AbstractModel getModel() {
    return model;
  }

  public int getPlotIndex() {
    // Only type 2 maps to index 1; every other type, including unset -1, maps to 0.
    if (plotType == 2) {
      return 1;
    }
    return 0;
  }

  public int getPrimaryMatrixTag() {
    return getMatrixTag( true );
  }

  public int getSecondaryMatrixTag() {
    return getMatrixTag( false );
  }

  public boolean isClassColumnPrediction() {
    if (classColumn != null) {
      return classColumn.getParent() instanceof PredictionClasses;
    } else {
      return false;
    }
  }

  public boolean isFoldable() {
    if (dataTreeInterface instanceof AbstractDataMatrix) {
      return ((AbstractDataMatrix) dataTreeInterface).isFoldable();
    }
    return false;
  }

  public boolean isFoldMatrix() {
    return dataTreeInterface instanceof FoldMatrix;
  }

  @Override
  public boolean isRelatedTo(AbstractInit from_init) {
    // The array is null after cleanUpChild.
    if (dataMatrix == null) {
      return false;
    }

    if (from_init instanceof DataInit) {
      DataInit data_init = (DataInit) from_init;
      for (int i = 0; i < 3; i++) {
        if (dataMatrix[i] != null) {
          if (dataMatrix[i].isRelatedTo( data_init.getDataTreeInterface() )) {
            return true;
          }
        }
      }
    } else if (from_init instanceof PlotInit) {
      PlotInit plot_init = (PlotInit) from_init;
      for (int i = 0; i < 3; i++) {
        // Checks all 3x3 slot pairs and skips empty slots. setAllMatrix can put the same matrix in
        // every slot, so the same pair may be checked more than once. With no match, the
        // superclass decides.
        for (int j = 0; j < 3; j++) {
          if (dataMatrix[i] != null && plot_init.dataMatrix[j] != null) {
            if (dataMatrix[i].isRelatedTo( plot_init.dataMatrix[j] )) {
              return true;
            }
          }
        }
      }
    }
    return super.isRelatedTo( from_init );
  }

  public boolean isSecondaryMatrixTagObsVar() {
    int secondary_tag = getSecondaryMatrixTag();
    // True if bit 1 or bit 2 is set; for example, tag 3 gives true and tag 4 gives false.
    return (secondary_tag & 1) > 0 || (secondary_tag & 2) > 0;
  }

  public boolean rotateFold() {

    return rotatefold;
  }

  @Override
  public void SaveProperty(RandomOutputStream output_stream) throws IOException {
    // These keys must stay the same as those the stream constructor reads.
    super.SaveProperty( output_stream );
    for (int i = 0; i < 3; i++) {
      output_stream.writePropertyNode( "pidM" + i, dataMatrix[i] );
    }
    output_stream.writePropertyIntArray( "apos", axisPos );
    output_stream.writePropertyInt( "pitag", plotType );
    output_stream.writePropertyStringUTF( "pname", plotName );
    output_stream.writePropertyInt( "sps", spektral_stacked_size );
    output_stream.writePropertyBoolean( "rp", range_plot );
    output_stream.writePropertyStringUTF( "ptitle", title );
    output_stream.writePropertyInt( "cct", ccolortype );
    output_stream.writePropertyInt( "cci", ccolorindex );
    output_stream.writePropertyBoolean( "fd", dofold );
    output_stream.writePropertyInt( "is", initsize );
    output_stream.writePropertyStringUTF( "psettings", plotSettings );
    output_stream.writePropertyNode( "model", model );
    output_stream.writePropertyInt( "atype", axisType );
  }

  public void setAllMatrix(AbstractDataMatrix data_matrix) {
    // Recreates the slots if cleanUpChild dropped them.
    if (dataMatrix == null) {
      dataMatrix = new AbstractDataMatrix[3];
    }
    dataMatrix[0] = data_matrix;
    dataMatrix[1] = data_matrix;
    dataMatrix[2] = data_matrix;
  }

  @Override
  public void setDataTreeInterface(DataTreeInterface data_tree_interface) {
    super.setDataTreeInterface( data_tree_interface );

    if (data_tree_interface instanceof AbstractDataMatrix) {
      AbstractDataMatrix data_matrix = (AbstractDataMatrix) data_tree_interface;
      setAllMatrix( data_matrix );

      // Only when unset: an MVmatrix with row type 2, or a matrix tag with bit 1 set, gives type
      // 1, otherwise 2.
      if (plotType < 0) {
        if ((data_matrix instanceof MVmatrix && data_matrix.getRowType() == 2)
            || ((data_matrix.getMatrixTag() & 1) == 1)) {
          plotType = 1;
        } else {
          plotType = 2;
        }
      }
    }
  }

  public final void setMatrix(int index, AbstractDataMatrix data_matrix) {
    // Unlike getMatrix there is no fallback, so index must be 0 to 2.
    dataMatrix[index] = data_matrix;
  }

  public void setModel(AbstractModel new_model) {
    model = new_model;
	}

  public void setStartAxis(int index) {
    for (int i = 0; i < 3; i++) {
      // {0,1,2,-1} with index 1 becomes {-1,0,1,-1}; the fourth entry is left alone.
      axisPos[i] -= index;
    }
  }

  /**
   * Reduce factor of the first matrix's case, or 1 when there is no matrix or no case.
   */
  public int getReduce() {
    AbstractDataMatrix data_matrix = getMatrix( 0 );
    if (data_matrix != null) {
      Case data_case = data_matrix.getCase();
      if (data_case != null) {
        return data_case.getReduce();
      }
    }
    return 1;
  }

  @Override
  protected void cleanUpChild() {
    super.cleanUpChild();
    // The slots are cleared before the array itself is dropped.
    Arrays.fill( dataMatrix, null );
    dataMatrix = null;
    classColumn = null;
  }
}
