/*
 * Drives WiFiSupport from system properties on a Robolectric device and prints the SSID and BSSID
 * it reports after initialization and after each simulated network change. The optional "api"
 * property overrides SDK_INT up front, and "wifi" is a comma list of ssid@bssid entries applied in
 * order. From SDK 31 up, each entry becomes a fresh Wi-Fi network pushed to every registered
 * callback; below 31 it replaces the WifiManager connection info instead.
 */
package jp.co.dalrenix.aug.kwlib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** Not a test: plays the engine side, with Robolectric as the phone (see README). */
@RunWith(RobolectricTestRunner.class)
public class WiFiSupportExample {
    @Test
    public void run() {
        // The override happens before WiFiSupport is created and initialized, so the version check
        // below and whatever WiFiSupport reads during initialize see the same value.
        String api = System.getProperty("api");
        if (api != null) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.parseInt(api));
        }
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        WiFiSupport wifiSupport = new WiFiSupport();
        wifiSupport.initialize(context);
        print(wifiSupport);
        String wifi = System.getProperty("wifi");
        if (wifi == null) {
            return;
        }
        int netId = 100;
        // Limit -1 keeps empty entries, so "a@b,,c@d" yields three entries, and the empty middle
        // one simulates Wi-Fi with no SSID or BSSID.
        for (String entry : wifi.split(",", -1)) {
            WifiInfo.Builder builder = new WifiInfo.Builder();
            if (!entry.isEmpty()) {
                // Each non-empty entry needs an "@": with limit 2, "Net@02:00:00:00:00:01" splits
                // cleanly, but a bare "Net" gives one element and index 1 throws.
                String[] ssidAndBssid = entry.split("@", 2);
                builder.setSsid(ssidAndBssid[0].getBytes(UTF_8)).setBssid(ssidAndBssid[1]);
            }
            if (Build.VERSION.SDK_INT >= 31) {
                // Each entry gets its own Network id, starting at 100, so callbacks see distinct
                // networks.
                Network network = ShadowNetwork.newInstance(netId++);
                NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
                shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                if (!entry.isEmpty()) {
                    shadowOf(capabilities).setTransportInfo(builder.build());
                }
                shadowOf(connectivityManager).setNetworkCapabilities(network, capabilities);
                // onAvailable comes before onCapabilitiesChanged, matching a new network; the test
                // class shows onAvailable leaves empty IDs, so reversing the order would print
                // empty strings.
                for (NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
                    callback.onAvailable(network);
                    callback.onCapabilitiesChanged(network, capabilities);
                }
            } else {
                // No callback fires on this path, so the printed values come from the replaced
                // connection info.
                shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(builder.build());
            }
            print(wifiSupport);
        }
    }

    private static void print(WiFiSupport wifiSupport) {
        System.out.println("SSID=" + wifiSupport.getSSID() + " BSSID=" + wifiSupport.getBSSID());
    }
}
