/*
 * Holds the latest value of one kind of TCP event and reports changes to Swing code. bind
 * registers a TcpManager listener that drops an event when a code is set and differs, when the
 * type differs, or when filterMessage rejects the message. Otherwise the message is converted with
 * transformValue. The callback is queued on the event dispatch thread only when the new value
 * differs from the stored one, so an event equal to the initial value stays silent. unbind removes
 * the listener.
 */
package se.telsatia.breeze.frontend.common.swing.live;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import se.telsatia.breeze.hardware.tcp.TcpManager;

public abstract class LiveProperty<T> {
    private final Object lock = new Object[] {};
    private final AtomicReference<T> value = new AtomicReference<>();
    private final String eventType;
    private final Integer code;
    private UUID id;
    private Consumer<T> onUpdate;

    public LiveProperty(String type, T initialValue) {
        this(type, null, initialValue);
    }

    public LiveProperty(String type, Integer code, T initialValue) {
        eventType = type;
        this.code = code;
        value.set(initialValue);
    }

    /**
     * Bind a consumer to the event. The consumer is always called on the event dispatch thread.
     *
     * @param onUpdate consumer to call
     */
    public void bind(Consumer<T> onUpdate) {
        this.onUpdate = onUpdate;
        this.id = TcpManager.getInstance().addListener(event -> {
            if (code != null && !code.equals(event.getCode())) return;
            if (!eventType.equals(event.getType())) return;
            if (!filterMessage(event.getMessage())) return;

            T newValue = transformValue(event.getMessage());

            if (!Objects.equals(value.getAndSet(newValue), newValue)) {
                SwingUtilities.invokeLater(() -> this.onUpdate.accept(newValue));
            }
        });
    }

    /**
     * The default accepts every message, and the camera subclasses override it to match their id.
     */
    public boolean filterMessage(String type) {
        return true;
    }

    public abstract T transformValue(String type);

    public T getValue() {
        return value.get();
    }

    public void unbind() {
        synchronized (lock) {
            if (id != null) {
                TcpManager.getInstance().removeListener(id);
                id = null;
            }
        }
    }
}
