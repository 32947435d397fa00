/*
 * Keeps one disconnect callback per device id, so a runtime disconnect can notify every registered
 * device at once. Registering the same id again replaces its callback. signalDisconnect runs the
 * callbacks and then empties the registry.
 */
package se.telsatia.breeze.hardware.tcp;

import java.util.ArrayList;
import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.RemoteCamera;

public class RemoteDeviceRegistry {

  private final HashMap<String, TcpManager.OnDisconnectCallback> map = new HashMap<>();

  public void put(Device device, TcpManager.OnDisconnectCallback callback) {
    map.put(device.getDeviceId(), callback);
  }

  public void remove(Device device) {
    map.remove(device.getDeviceId());
  }

  public void remove(Camera camera) {
    // Remote cameras are keyed by the id TcpManager gives them. Any other camera is keyed by its
    // numeric id as a string.
    if (camera instanceof RemoteCamera remCam) {
      map.remove(TcpManager.getInstance().getDeviceId(remCam));
    } else {
      map.remove(camera.getId() + "");
    }
  }

  public void signalDisconnect() {
    // Iterates over a copy, so callbacks that add to or remove from the registry don't disturb the
    // loop. Null callbacks are skipped.
    for (TcpManager.OnDisconnectCallback callback : new ArrayList<>(map.values())) {
      if (callback != null) {
        callback.onDisconnect();
      }
    }
    map.clear();
  }

  public static abstract class Device {

    @Getter
    @Setter
    protected String deviceId;
  }
}
