/*
 * Defines the remote motor constructed with the name "CDA3000", whose only override makes the
 * acceleration-time sleep hook return true.
 */
package se.telsatia.breeze.hardware.samplemover.umbioinspector;

import se.telsatia.breeze.hardware.samplemover.RemoteMotor;

public class RemoteCDA3000 extends RemoteMotor
{
    public RemoteCDA3000()
    {
        super("CDA3000");
    }

    @Override
    protected boolean useAccelerationTimeSleep()
    {
        return true;
    }
}
