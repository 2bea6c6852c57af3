package app.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.lifecycle.MutableLiveData;

/** Tells whether the phone has an internet connection. */
public final class NetworkChecker {
    /** The answer of the last isOnline call; null before the first. */
    public static final MutableLiveData<Boolean> online = new MutableLiveData<>();
    /** The connectivity manager whose default-network changes keep online current. */
    public static ConnectivityManager watched;

    public static boolean isOnline(Context context) {
        NetworkCapabilities caps = SyncManager.activeNetwork(context);
        boolean result = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        online.postValue(result);
        return result;
    }

    /** Answers once now, then again whenever the default network changes. */
    public static void watch(Context context) {
        final Context app = context.getApplicationContext();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != watched) {
            watched = manager;
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) { isOnline(app); }
                @Override public void onLost(Network network) { isOnline(app); }
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) { isOnline(app); }
            });
        }
        isOnline(app);
    }
}
