/*
 * Bundles a realtime frame stack list with optional white and dark spectral references, an
 * optional measurement and an optional camera, so they travel as one value. Every field is fixed
 * at construction except the camera, which only the frame-list-and-camera constructor sets.
 * hasReferences is true only when both references are present. releaseFrames forwards to the frame
 * stack list.
 */
package se.telsatia.breeze.common.realtime;

import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.hardware.Camera;

public class RtFramesAndRefs {
	private final RtFrameStackList frameStackList;
	private final SpectralReference.WhiteReference whiteReference;
	private final SpectralReference.DarkReference darkReference;
	private final Measurement measurement;
	private Camera camera;

	public RtFramesAndRefs(RtFrameStackList frameStackList,
			SpectralReference.WhiteReference whiteReference, SpectralReference.DarkReference darkReference) {
		this(frameStackList, whiteReference, darkReference, null);
	}

	public RtFramesAndRefs(RtFrameStackList frameStackList,
			SpectralReference.WhiteReference whiteReference, SpectralReference.DarkReference darkReference,
			Measurement measurement) {
		this.frameStackList = frameStackList;
		this.whiteReference = whiteReference;
		this.darkReference = darkReference;
		this.measurement = measurement;
	}

	public RtFramesAndRefs(RtFrameStackList frameStackList) {
		this(frameStackList, null, null, null);
	}
	
	public RtFramesAndRefs(RtFrameStackList frameStackList,
			Camera camera) {
		// Chains to the three-argument constructor, which leaves both references and the
		// measurement null; the camera is assigned afterwards because it is the one non-final
		// field.
		this(frameStackList, null, null);
		this.camera = camera;
	}

	public RtFrameStackList frames() {
		return frameStackList;
	}

	public boolean hasReferences() {
		return ( whiteReference != null && darkReference != null );
	}

	public SpectralReference.WhiteReference whiteReference() {
		return this.whiteReference;
	}

	public SpectralReference.DarkReference darkReference() {
		return this.darkReference;
	}

	public Measurement getMeasurement() {
		return measurement;
	}
	
	public void releaseFrames(){
		frameStackList.releaseFrameStacks();
	}
	
	public Camera getCamera() {
		return camera;
	}
}
