/*
 * Captures a dark reference for a camera only when the reference settings held since construction
 * say one is due or a new stored dark reference is needed. The quality-checked variant hands the
 * reference dialog two actions: a take action that runs the same conditional grab, and a clear
 * action that drops the camera's current dark reference.
 */
package se.telsatia.breeze.backend.measure.state;

import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.frontend.wizard.measure.step.ReferenceStatusCustomPanel;
import se.telsatia.breeze.hardware.Camera;

public class DarkRefGrabState
{
	private final MeasureSettings measureSettings;
	
	public DarkRefGrabState(MeasureSettings measureSettings)
	{
		this.measureSettings=measureSettings;
	}
	
	public ReferenceStatus grab(BreezeProgressManager pm, Camera cam,SpectralReference.ReferenceType type)
	{
		// Stays null when shouldTake is false, so callers get null rather than a status whenever
		// no capture was made.
		ReferenceStatus darkStatus=null;
		if(shouldTake(cam))
		{
			darkStatus=this.measureSettings.referenceSettings().takeDarkReference(pm, cam, type);
		}
		return darkStatus;
	}
	
	public boolean shouldTake(Camera cam)
	{
		ReferenceSettings referenceSettings=this.measureSettings.referenceSettings();
		// Either condition alone is enough to trigger a capture.
		return referenceSettings.shouldTakeDarkReference(cam)||
				referenceSettings.shouldCaptureNewDarkStoredReference(cam);
	}
	
	public ReferenceStatus grabWithQualityCheck(BreezeMainPanel bmp, BreezeProgressManager pm, final Camera cam,final SpectralReference.ReferenceType type)
	{
		return ReferenceHelper.takeReferenceWithQualityDialog(bmp, cam,
				new ReferenceHelper.TakeReferenceAction() {
					@Override
					public ReferenceStatus take() {
						// May return null to the dialog when no dark reference is due.
						return grab(pm, cam,type);
					}

					@Override
					public void clear() {
						ReferenceHelper.clearCurrentDarkReference(cam);
					}
				}, 
				ReferenceStatusCustomPanel.ReferenceStatusDialogType.Record);
	}
}
