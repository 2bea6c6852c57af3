package network;

import android.net.NetworkCapabilities;

/** Kind of a network, as a NetworkCapabilities transport number. */
public final class NetworkState {
    /** Checked in this order, so Wi-Fi or Ethernet wins over a VPN or cellular link. */
    public static final int[] TRANSPORTS = {
            NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET,
            NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_BLUETOOTH,
            NetworkCapabilities.TRANSPORT_VPN};

    /** 1 for Wi-Fi, 3 for Ethernet, 0 for cellular and so on; -1 for no network. */
    public static int typeOf(NetworkCapabilities caps) {
        if (caps == null) return -1;
        for (int transport : TRANSPORTS) {
            if (caps.hasTransport(transport)) return transport;
        }
        return -1;
    }
}
