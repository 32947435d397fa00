/*
 * Stores each message unchanged, taking only events of the given type and code.
 */
package se.telsatia.breeze.frontend.common.swing.live;

public class RawLiveProperty extends LiveProperty<String> {

    public RawLiveProperty(String type, String initialValue, int code) {
        super(type, code, initialValue);
    }

    @Override
    public String transformValue(String event) {
        return event;
    }
}
