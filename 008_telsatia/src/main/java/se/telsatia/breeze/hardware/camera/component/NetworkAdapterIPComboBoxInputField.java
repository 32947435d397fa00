/*
 * Provides an editable combo box for choosing the host IP of a network adapter. It lists the IPv4
 * addresses of non-loopback interfaces that are up, plus the stored host IP. Selecting a value
 * trims it and stores it through the NetworkAdapterIPSettings interface. The value is added to the
 * list if it is new and selected again, then the optional update callback runs. Losing focus in
 * the editor stores typed text too, but it neither adds the text to the list nor runs the
 * callback.
 */
package se.telsatia.breeze.hardware.camera.component;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.map.common.error.Logg;

public class NetworkAdapterIPComboBoxInputField extends BreezeComboBoxInputField<String>
{
    private final NetworkAdapterIPSettings settings;
    private final Runnable updateCallback;

    public interface NetworkAdapterIPSettings
    {
        String getHostIp();

        void setHostIp(String ip);
    }

    public NetworkAdapterIPComboBoxInputField(NetworkAdapterIPSettings settings, Runnable updateCallback)
    {
        // The address list is built before the fields are assigned, so the static helper receives
        // settings as an argument.
        super("Network Adapter IP", getAdaptorIps(settings), settings.getHostIp(), BreezeInputFieldHelper.Format.TwoRows);

        this.settings = settings;
        this.updateCallback = updateCallback;

        setOpaque(false);
        setChangedListener(this::onIpSelected);
        setEditable(true);
        setUnitLabelWidth(80);
        getComboBox().getEditor().getEditorComponent().addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                // Reads the editor's current text rather than the selected item, so an address
                // typed but not committed is still saved when focus moves away.
                Object item = getComboBox().getEditor().getItem();
                if (item != null)
                {
                    String ip = item.toString().trim();
                    // Blank text is ignored, leaving the previously stored IP in place.
                    if (!ip.isEmpty())
                    {
                        settings.setHostIp(ip);
                    }
                }
            }
        });
    }

    private void onIpSelected(String ip)
    {
        // A null or blank selection changes nothing and does not run the callback.
        if (ip == null)
            return;

        String newIp = ip.trim();
        if (!newIp.isEmpty())
        {
            settings.setHostIp(newIp);
            // Adding and selecting the value are wrapped in doWithoutListeners, so this update is
            // not reported back as a new change.
            getComboBox().doWithoutListeners(() ->
            {
                if (!getComboBox().hasItem(newIp))
                {
                    addItem(newIp);
                }
                setSelectedItem(newIp);
            });
            if (updateCallback != null)
                updateCallback.run();
        }
    }

    private static List<String> getAdaptorIps(NetworkAdapterIPSettings settings)
    {
        List<String> ips = new ArrayList<>();
        try
        {
            List<NetworkInterface> allInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : allInterfaces)
            {
                // Loopback adapters and adapters that are down are skipped, as they cannot serve
                // as the host side of a camera link.
                if (networkInterface.isLoopback() || !networkInterface.isUp())
                    continue;
                List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
                for (InetAddress address : addresses)
                {
                    // IPv6 addresses are dropped, so only IPv4 addresses are offered.
                    if (address instanceof Inet6Address)
                        continue;
                    ips.add(address.getHostAddress());
                }
            }
        } catch (Exception e)
        {
            Logg.warn("Failed to parse network adaptor addresses", e);
        }

        // Appending the stored IP when no adapter has it keeps the initial value selectable in the
        // list.
        if (!ips.contains(settings.getHostIp()))
            ips.add(settings.getHostIp());

        return ips;
    }
}
