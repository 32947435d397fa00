/*
 * Declares the shared byte codes, names and labels for the axis-plot settings boxes. Interface
 * fields are implicitly public static final, so an implementor such as SettingsBoxHelper reaches
 * them unqualified. The codes fall into groups: settings box slots, indices into axis tables,
 * setup indices for an axis combo box with matching text in primaryNames, and two secondary codes
 * numbered from 100. The file ends with ComplexName constants, each pairing a bracketed token with
 * a readable label.
 */
package se.telsatia.map.plot.axisplot.settings;

import se.telsatia.map.common.ComplexName;

public interface SettingsBoxInterface {

  /* Box Constants */
    byte MAX_SETTINGSBOX     = 14; // Maximum number of settings boxes
    /**
     * Slot codes for the settings boxes run from 0 to 14, and AXIS and XAXIS both name slot 0, so
     * anything stored under one is found under the other.
     */
    byte AXIS                =  0;
    byte XAXIS               =  0;
    byte YAXIS               =  1;
    byte ZAXIS               =  2;
    byte COLOR               =  3;
    byte SIZE                =  4;
    byte SHAPE               =  5;
    byte DESCRIPTION         =  6;
    byte LINES               =  7;
    byte BINS                =  8;
    byte RANGE               =  9;
    byte COMMENT             = 10;
    byte CONTRIBUTION        = 11;
    byte DESCRIPTION2        = 12;
    byte STATISTICS          = 13;
    byte WEIGHT              = 14;

    /* Expandable Settings Box  */
    byte AXISDESCRIPTION     = 15;

    /* Constants for look up in axis tables */
    byte XVAR                = 0;
    byte YVAR                = 1;
    byte ZVAR                = 2;
    /**
     * Same value as ZVAR, so in an axis table the Z variable and the size variable both read and
     * write index 2.
     */
    byte SIZEVAR             = 2;
    byte COLORVAR            = 3;
    byte LABELVAR            = 4;
    byte SHAPEVAR            = 5;
    byte LINESVAR            = 6;
    byte LINESVARFIXED       = 7;

    /* Constant Setup Index for Combo Box Axis */
    byte DATAITEMSPRIMARY    =  0;
    /**
     * The setup codes run from 0 to 31 without gaps, which is what lets each one index
     * primaryNames directly.
     */
    byte FIXEDITEMS          =  1;
    byte NONEITEMS           =  2;
    byte SEPARATORITEMS      =  3;
    byte NUMBERSITEMS        =  4;
    byte DESCRIPTIONSITEMS   =  5;
    byte EDITBOXITEMS        =  6;
    byte CATEGORYITEMSPRIMARY=  7;
    byte DENSITYITEMS        =  8;
    byte PERSPECTIVEITEMS    =  9;
    byte RANGEITEMS          = 10;
    byte ALTITUDEITEMS       = 11;
    byte AVERAGEITEMS        = 12;
    byte SUMITEMS            = 13;
    byte MISSINGITEMS        = 14;
    byte HOTELLING           = 15;
    byte DCRIT               = 16;
    byte CONFIDENCE          = 17;
    byte SECONDINDEXITEMS    = 18;
    byte PREDICTIONCATEGORYITEMS = 19;
    byte COOMANS             = 20;
    byte DATAIMAGEITEMS      = 21;
    byte OBJECTCOUNT         = 22;
    byte PROFILEITEMS        = 23;
    byte REGRESSION          = 24;
    byte LIMITS              = 25;
    byte COMPONENTS          = 26;
    byte ORIGINDEXITEMS      = 27;
    byte VIPSIGNIFICANCE     = 28;
    byte HOTELLINGT2         = 29;
    byte CURVESEPARATIONITEMS= 30;
    byte HISTOGRAM           = 31;


    /**
     * Positional names for the setup codes, 32 entries for codes 0 to 31; for example
     * primaryNames[NUMBERSITEMS] (index 4) is "index" and primaryNames[RANGEITEMS] (index 10) is
     * "matrix". A new code needs its name inserted at the same position, or every later lookup
     * returns its neighbour's name.
     */
    String[] primaryNames = new String[] { "value" , "fixed" , "none" , "" , "index" , "identifier" , "" , "category" ,"density","perspective","matrix","amplitude","average","sum","missing","hotelling","dcrit","confidence" , "vector","predictioncategory","coomans" , "dataimage","objectcentrum","profile","linearregression","limits","components","origindex","significance","hotellingt2","curveseparation","histogramstatistics"};

    /**
     * Codes 100 and 101 lie far outside 0 to 31, so they cannot collide with a primary setup code,
     * and they cannot be used as indices into primaryNames.
     */
    byte DATAITEMSSECONDARY        = 100;
    byte CATEGORYITEMSSECONDARY    = 101;

      /**
       * Each ComplexName takes a bracketed token as its first argument and a longer readable label
       * as its second, e.g. "[VALUE]" with "Continuous by Value".
       */
      ComplexName VALUESTRING      = new ComplexName("[VALUE]"    ,"Continuous by Value");
      ComplexName FIXEDSTRING      = new ComplexName("[FIXED]"    ,"Fixed");
      ComplexName NONESTRING       = new ComplexName("[NONE]"     ,"No");
      ComplexName INDEXSTRING      = new ComplexName("[INDEX]"    ,"Continuous by Index");
      ComplexName INDEXORIGSTRING  = new ComplexName("[ORIGINAL-INDEX]","Continuous by Original Index");
      ComplexName VECTORSTRING     = new ComplexName("[VECTOR]"   ,"Continuous from Vector");
      ComplexName CATEGORYSTRING   = new ComplexName("[CATEGORY]" ,"By Category");
      ComplexName DENSITYSTRING    = new ComplexName("[DENSITY]"  ,"Continuous by Density");
      ComplexName DESCRIPTIONSTRING= new ComplexName("[IDENTIFIER]","Continuous from Identifier");
      ComplexName CUSTOMSTRING     = new ComplexName("[CUSTOM]"   ,"Custom");
      ComplexName MISSINGVALUESTRING=new ComplexName("[MISSING VALUES]","From Missing Values");
      ComplexName AMPLITUDESTRING  = new ComplexName("[AMPLITUDE]","Continuous by Amplitude");
      ComplexName OBSCATEGORYSTRING= new ComplexName("[OBS CATEGORY]","From Observation Category");
      ComplexName VARCATEGORYSTRING= new ComplexName("[VAR CATEGORY]","From Variable Category");
      ComplexName OBSVALUESTRING   = new ComplexName("[ROW]","Continuous by Row");
      ComplexName VARVALUESTRING   = new ComplexName("[COLUMN]","Continuous by Column");
      ComplexName AVERAGESTRING    = new ComplexName("[AVERAGE]","Average");
      ComplexName SUMSTRING        = new ComplexName("[SUM]","Sum");
      ComplexName PERSPECTIVESTRING= new ComplexName("[PERSPECTIVE]","Perspective");
      ComplexName PREDICTIONCATEGORYSTRING= new ComplexName("[PRED. CATEGORY]","By Prediction Category");
      ComplexName DATAIMAGESTRING  = new ComplexName("[IMAGE]","Image");
      ComplexName PROFILESTRING    = new ComplexName("[PROFILE]","Profile");
      ComplexName COMPONENTSSTRING = new ComplexName("[COMPONENTS]","Components");

  /* Strings Used in Axis */
     String COMMENTPANELSTRING = "Comment";

}
