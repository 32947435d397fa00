/*
 * Contract for a progress panel that can be restyled for a touch screen and exposes its main
 * progress bar.
 */
package se.telsatia.map.common.progress;

import java.awt.Color;

import javax.swing.JProgressBar;

public interface ProgressPanelInterface {
  public void setTouchScreen(Color background);

  public JProgressBar getProgressBar();
}
