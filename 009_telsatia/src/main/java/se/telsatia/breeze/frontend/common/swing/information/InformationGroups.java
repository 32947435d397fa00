/*
 * Sorts information keys into named display groups: a fixed table filled in the constructor maps
 * each known key to one group, and any key not in the table falls back to the Other group. One
 * shared instance is created lazily by getInstance, and the table is only read after construction.
 */
package se.telsatia.breeze.frontend.common.swing.information;

import java.util.HashMap;

public class InformationGroups {
  
  /**
   * Each constant's display label comes from toString, which returns the stored description.
   */
  public enum InformationGroup {
    Measurement,
    Dimension,
    Camera,
    SampleMover("Sample mover"),
    WhiteReference("White reference"),
    DarkReference("Dark reference"),
    Other;
    
    private final String description;
    
    /**
     * Constants declared without an argument use their own constant name as the label, so Camera
     * shows as "Camera".
     */
    InformationGroup() {
      description=name();
    }
    
    /**
     * Constants given a string show that text instead, e.g. SampleMover shows as "Sample mover".
     */
    InformationGroup(String description) {
      this.description=description;
    }
    
    public String toString() {
      return description;
    }
  }
  /**
   * Holds the shared instance; it stays null until the first getInstance call.
   */
  private static InformationGroups _instance = null;
  
  /**
   * The first call builds the instance, and every later call returns that same object.
   */
  public static InformationGroups getInstance() {
    if (_instance == null) {
      _instance = new InformationGroups();
    }
    return _instance;
  }
  
  /**
   * Lookup table from key to group. Matching is exact and case-sensitive under String equality,
   * and if a key were put twice, the later group would replace the earlier one.
   */
  private final HashMap<String, InformationGroup> groups=new HashMap<>();
  
  public InformationGroups() {
    // Every group has one entry whose key is "_Group#" followed by its constant name, mapped to
    // that group.
    groups.put("_Group#Measurement", InformationGroup.Measurement);
    groups.put("ConvertTo", InformationGroup.Measurement);
    groups.put("ConvertedTo", InformationGroup.Measurement);
    groups.put("CreatedBy", InformationGroup.Measurement);
    groups.put("CreatedDate", InformationGroup.Measurement);
    groups.put("ModifiedDate", InformationGroup.Measurement);
    groups.put("DetectorJumpAdjustment", InformationGroup.Measurement);
    groups.put("DoE", InformationGroup.Measurement);
    groups.put("FileSize", InformationGroup.Measurement);
    groups.put("OrigFile", InformationGroup.Measurement);
    groups.put("HistogramRange", InformationGroup.Measurement);
    groups.put("MeasurementId", InformationGroup.Measurement);
    groups.put("RealignMethod", InformationGroup.Measurement);
    groups.put("Time", InformationGroup.Measurement);
    groups.put("MaxSaturatedBand", InformationGroup.Measurement);
    groups.put("ValueCorrection", InformationGroup.Measurement);
    
    groups.put("_Group#Dimension", InformationGroup.Dimension);
    groups.put("CameraHeight", InformationGroup.Dimension);
    groups.put("Frames", InformationGroup.Dimension);
    groups.put("Height", InformationGroup.Dimension);
    groups.put("Length", InformationGroup.Dimension);
    groups.put("PixelsPerLine", InformationGroup.Dimension);
    groups.put("Resolution", InformationGroup.Dimension);
    groups.put("Wavelength", InformationGroup.Dimension);

    groups.put("_Group#Camera", InformationGroup.Camera);
    groups.put("CalibrationFile", InformationGroup.Camera);
    groups.put("CameraName", InformationGroup.Camera);
    groups.put("CameraType", InformationGroup.Camera);
    groups.put("DroppedFrames", InformationGroup.Camera);
    groups.put("DualCameraMode", InformationGroup.Camera);
    groups.put("FieldOfView", InformationGroup.Camera);
    groups.put("FramesToAverage", InformationGroup.Camera);
    groups.put("FrameRate", InformationGroup.Camera);
    groups.put("IntegrationTime", InformationGroup.Camera);
    groups.put("Lens", InformationGroup.Camera);
    groups.put("LensDegree", InformationGroup.Camera);
    groups.put("LensWorkDistance", InformationGroup.Camera);
    groups.put("MaxSignal", InformationGroup.Camera);
    groups.put("MultiCameraMode", InformationGroup.Camera);
    groups.put("ReflectanceTarget", InformationGroup.Camera);
    groups.put("ReflectanceTargetValue", InformationGroup.Camera);
    groups.put("RgbBands", InformationGroup.Camera);
    groups.put("SerialNumber", InformationGroup.Camera);
    groups.put("Speed", InformationGroup.Camera);
    groups.put("Temperature", InformationGroup.Camera);
    groups.put("Type", InformationGroup.Camera);
    
    groups.put("_Group#SampleMover", InformationGroup.SampleMover);
    groups.put("SampleMover", InformationGroup.SampleMover);
    groups.put("SampleMoverType", InformationGroup.SampleMover);
    groups.put("Position", InformationGroup.SampleMover);
    
    groups.put("_Group#WhiteReference", InformationGroup.WhiteReference);
    groups.put("WhiteOrigFile", InformationGroup.WhiteReference);
    groups.put("WhiteDate", InformationGroup.WhiteReference);
    groups.put("WhiteIntegrationTime", InformationGroup.WhiteReference);
    groups.put("WhiteTemperature", InformationGroup.WhiteReference);
    
    groups.put("_Group#DarkReference", InformationGroup.DarkReference);
    groups.put("DarkOrigFile", InformationGroup.DarkReference);
    groups.put("DarkDate", InformationGroup.DarkReference);
    groups.put("DarkIntegrationTime", InformationGroup.DarkReference);
    groups.put("DarkTemperature", InformationGroup.DarkReference);
    

    // This is the only explicit entry for Other; unlisted keys reach Other through the fallback in
    // get instead.
    groups.put("_Group#Other", InformationGroup.Other);
  }
  
  
  /**
   * Returns the mapped group, or Other when the table has no entry. For example, "WhiteDate" gives
   * WhiteReference, while "whitedate" gives Other because case must match. A null key also gives
   * Other, since no null key is ever stored.
   */
  public InformationGroup get(String key) {
    InformationGroup group=groups.get(key);
    if (group!=null) {
      return group;
    } else {
      return InformationGroup.Other;
    }
  }
 
  

}
