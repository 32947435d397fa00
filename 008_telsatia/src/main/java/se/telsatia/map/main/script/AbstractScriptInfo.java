package se.telsatia.map.main.script;

import javax.swing.ImageIcon;

import se.telsatia.map.main.IconManager;
import se.telsatia.map.main.extclass.AbstractInfo;

/**
 * Describes a script together with the menu type and subtype it belongs to.
 * 
 */
public abstract class AbstractScriptInfo extends AbstractInfo {

  public final static String TYPE_IMPORT = "import";
  public final static String TYPE_PREDICTION = "prediction";
  public final static String TYPE_PLOT = "plot";
  public final static String TYPE_MODEL = "model";
  public final static String TYPE_OBJECT = "object";

  /**
   * Null defaults mean no context, group or icon is set unless a subclass overrides them.
   */
  public String getContext() {
    return null;
  }

  public int getDefaultIndex() {
    return 0;
  }

  public String getGroup() {
    return null;
  }

  public String getIcon() {
    return null;
  }

  /**
   * Return the icon associated to this script
   *
   * @return a <code>ImageIcon</code> value
   */
  public ImageIcon getImageIcon() {

    return IconManager.getIcon( getIcon() );
  }

  /**
   * Return the script
   *
   * @return a <code>String</code> value
   */
  public abstract String getScript();

  /**
   * Return some text describing what this script does
   *
   * @return a <code>String</code> value
   */
  public abstract String getScriptInfo();

  public abstract String getSubType();

  public abstract String getType();

  /**
   * Check if this script supports the specified menu and submenu
   *
   * @param menu a <code>String</code> value
   * @param subMenu a <code>String</code> value
   * @return a <code>boolean</code> value
   */
  public boolean support( String menu, String subMenu ) {

    // Check Menu
    if ( !supportIntern( getType(), menu ) ) {
      return false;
    }

    // Check subMenu
    if ( !supportIntern( getSubType(), subMenu ) ) {
      return false;
    }

    return true;
  }

  public abstract boolean supportObject( Object obj );

  protected void cleanUpChild() {}

  private boolean supportIntern( String val, String toTest ) {

    // Null
    if ( val == null || toTest == null ) {
      return true;
    }

    // Zero length
    if ( val.equals( "" ) || toTest.equals( "" ) ) {
      return true;
    }

    // All
    if ( toTest.equals( "All" ) ) {
      return true;
    }

    // A value such as "plot;model" matches "PLOT" or "model"; an empty segment never matches a
    // non-empty request.
    if ( val.contains( ";" ) ) {
      String[] vals = val.split( ";" );

      for ( String v : vals ) {
        if ( v.equalsIgnoreCase( toTest ) ) {
          return true;
        }
      }
    } else {
      if ( val.equalsIgnoreCase( toTest ) ) {
        return true;
      }
    }

    return false;
  }

  /**
   * Defaults to true until a caller turns it off.
   */
  private boolean isAddDefaultImportScript = true;

  public boolean isAddDefaultImportScript() {
    return isAddDefaultImportScript;
  }

  public void setAddDefaultImportScript( boolean isAddDefaultImportScript ) {
    this.isAddDefaultImportScript = isAddDefaultImportScript;
  }

}
