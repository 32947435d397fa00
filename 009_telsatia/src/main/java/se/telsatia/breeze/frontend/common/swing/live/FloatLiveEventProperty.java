/*
 * Converts the whole message to a float with RtDataFormat. Because no code is given, events of
 * this type match with any code.
 */
package se.telsatia.breeze.frontend.common.swing.live;

import se.telsatia.breeze.common.util.RtDataFormat;

public class FloatLiveEventProperty extends LiveProperty<Float> {

    public FloatLiveEventProperty(String type, float initialValue) {
        super(type, initialValue);
    }

    @Override
    public Float transformValue(String event) {
        return RtDataFormat.toNumberFloat(event);
    }

}
