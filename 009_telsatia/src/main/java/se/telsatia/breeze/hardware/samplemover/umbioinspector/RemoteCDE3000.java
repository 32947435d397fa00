/*
 * Defines the remote motor constructed with the name "CDE3000", whose only override makes the
 * acceleration-time sleep hook return true.
 */
package se.telsatia.breeze.hardware.samplemover.umbioinspector;

import se.telsatia.breeze.hardware.samplemover.RemoteMotor;

public class RemoteCDE3000 extends RemoteMotor
{
    public RemoteCDE3000()
    {
        super("CDE3000");
    }

    @Override
    protected boolean useAccelerationTimeSleep()
    {
        return true;
    }
}
