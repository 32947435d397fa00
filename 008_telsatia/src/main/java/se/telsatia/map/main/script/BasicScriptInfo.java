/*
 * Script description holding only fixed script text. Because its type and subtype are null,
 * support accepts every menu and submenu, while supportObject rejects every object.
 */
package se.telsatia.map.main.script;

public class BasicScriptInfo extends AbstractScriptInfo {

  private final String script;

  public BasicScriptInfo( String script ) {
    this.script = script;
  }

  public String getScript() {
    return script;
  }

  public String getScriptInfo() {
    return null;
  }

  public String getSubType() {
    return null;
  }

  public String getType() {
    return null;
  }

  public boolean supportObject( Object v ) {
    return false;
  }
}
