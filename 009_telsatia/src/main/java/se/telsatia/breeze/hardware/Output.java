package se.telsatia.breeze.hardware;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.BreezeInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;

public interface Output extends Hardware {

  String getXmlNodeName();

  /**
   * Part of the Hardware lifecycle; outputs are connected before initialize is called with the
   * workflow.
   */
  @Override
  void connect(BreezeProgress progress, BreezeInterface breezeInterface);

  @Override
  boolean isConnected();

  @Override
  void disconnect(BreezeProgressManager progressManager);

  /**
   * Used to let the output know when the workflow is initially started.
   * @param workflow entry workflow.
   */
  void initialize(Workflow workflow);

  /**
   * Used to let the output plugin know that the workflow has added a new sample.
   * Should be used to write a sample to for example a storage device. If the operation shall be
   * done in the current thread or other is at the discretion of the output plugin.
   * @param sample The newly created sample from the workflow.
   */
  void onSample(Sample sample);

  /**
   * Used to let the output plugin know that the workflow has finished
   */
  void finish();
}
