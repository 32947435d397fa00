/*
 * Ties the inherited remote camera-type settings to a TeledyneCamera.
 */
package se.telsatia.breeze.hardware.camera;

public class TeledyneSettings extends RemoteCameraTypeSettings<TeledyneSettings>
{
    public TeledyneSettings(TeledyneCamera camera)
    {
        super(camera);
    }
}
