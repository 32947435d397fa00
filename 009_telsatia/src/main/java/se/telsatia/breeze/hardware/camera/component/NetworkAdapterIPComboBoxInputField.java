/*
 * Combo box for choosing the host IP. It is filled with the IPv4 addresses of this machine's
 * active network interfaces plus the saved value, and it is editable so an unlisted address can be
 * typed; selections go straight to setHostIp.
 */
package se.telsatia.breeze.hardware.camera.component;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.map.common.error.Logg;

public class NetworkAdapterIPComboBoxInputField extends BreezeComboBoxInputField<String> {

    public interface NetworkAdapterIPSettings {
        String getHostIp();

        void setHostIp(String hostIp);
    }

    public NetworkAdapterIPComboBoxInputField(NetworkAdapterIPSettings settings) {
        super("Network Adapter IP", NetworkAdapterIPComboBoxInputField.getAdaptorIps(settings), settings.getHostIp(),
                settings::setHostIp);

        setEditable(true);
        setUnit(" ");
        setUnitLabelWidth(80);
    }

    /**
     * Skips loopback and down interfaces and every IPv6 address. Any exception while enumerating
     * is logged, and the addresses gathered so far are kept.
     */
    private static List<String> getAdaptorIps(NetworkAdapterIPSettings settings) {
        List<String> adaptorIps = new ArrayList<>();
        try {
            List<NetworkInterface> allNetworkInterfaces =
                    Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface allNetworkInterface : allNetworkInterfaces) {
                if (allNetworkInterface.isLoopback() || !allNetworkInterface.isUp()) {
                    continue;
                }

                List<InetAddress> allIps = Collections.list(allNetworkInterface.getInetAddresses());
                for (InetAddress allIp : allIps) {
                    if (allIp instanceof Inet6Address) {
                        continue;
                    }
                    adaptorIps.add(allIp.getHostAddress());
                }
            }
        } catch (Exception e) {
            Logg.warn("Failed to parse network adaptor addresses", e);
        }

        // Appends the saved host IP when no adapter currently has it, so the stored choice still
        // appears as an option; when it is already listed, no duplicate is added.
        if (!adaptorIps.contains(settings.getHostIp())) {
            adaptorIps.add(settings.getHostIp());
        }
        return adaptorIps;
    }
}
