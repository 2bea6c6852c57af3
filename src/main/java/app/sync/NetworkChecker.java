package app.sync;

import android.content.Context;
import android.net.NetworkCapabilities;

import androidx.lifecycle.MutableLiveData;

/** Tells whether the phone has an internet connection. */
public final class NetworkChecker {
    /** The answer of the last isOnline call; null before the first. */
    public static final MutableLiveData<Boolean> online = new MutableLiveData<>();

    public static boolean isOnline(Context context) {
        NetworkCapabilities caps = ContextUtils.activeNetwork(context);
        boolean result = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        online.postValue(result);
        return result;
    }
}
