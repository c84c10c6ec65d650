/*
 * Checks for a connected active network through the system connectivity service; no active network
 * (a null info) counts as offline, and nothing is cached between calls.
 */
package talmenex.zunzun.com.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Services {

    /**
     * True when the active network is connected.
     */
    public static boolean isHasNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
