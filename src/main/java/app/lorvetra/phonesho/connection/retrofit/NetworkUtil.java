/*
 * Checks whether the device has a connected active network, and declares the callback used when a
 * connection comes back.
 */
package app.lorvetra.phonesho.connection.retrofit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null and so false; a network that exists but is not connected is
        // false too.
        return info != null && info.isConnected();
    }

    /**
     * Called by the no-internet card's retry button once its delay has passed.
     */
    public interface NetworkListener {
        void onNetworkConnected();
    }
}
