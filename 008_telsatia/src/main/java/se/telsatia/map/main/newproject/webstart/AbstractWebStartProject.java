/*
 * Project window type whose constructor passes only the project name and default divider location
 * up to Project_GUI.
 */
package se.telsatia.map.main.newproject.webstart;

import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;

public class AbstractWebStartProject extends Project_GUI {

  public AbstractWebStartProject( Main_GUI main, String projectName, int defaultDividerLocation ) {
    super( projectName, defaultDividerLocation );
  }
}
