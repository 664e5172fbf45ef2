/*
 * Robolectric tests for WiFiSupport cover three cases: IDs delivered through the network callback,
 * the WifiManager path on older SDKs, and repeated initialize registering only one callback.
 * WiFiSupport keeps its IDs and callback in static fields, so every test clears them first;
 * otherwise a callback or IDs from an earlier test would carry over. Helpers build an initialized
 * instance, read the callbacks held by the shadow ConnectivityManager, and wrap a WifiInfo in
 * Wi-Fi transport capabilities.
 */
package jp.co.dalrenix.aug.kwlib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WiFiSupportTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
    private final Network network = ShadowNetwork.newInstance(100);
    /**
     * The expected SSID is quoted ("\"HomeNet\"") because WifiInfo.getSSID wraps UTF-8 SSIDs in
     * double quotes, while the BSSID comes back unchanged.
     */
    private final WifiInfo homeNet =
            new WifiInfo.Builder().setSsid("HomeNet".getBytes(UTF_8)).setBssid("02:00:00:00:00:01").build();

    @Before
    public void resetStaticFields() {
        // These strings must match WiFiSupport's private static field names, because the
        // reflective write fails at runtime if a field is renamed.
        for (String field : new String[] {"_essid", "_bssid", "_callback"}) {
            ReflectionHelpers.setStaticField(WiFiSupport.class, field, null);
        }
    }

    private WiFiSupport initialized() {
        WiFiSupport wifiSupport = new WiFiSupport();
        wifiSupport.initialize(context);
        return wifiSupport;
    }

    private Set<NetworkCallback> callbacks() {
        return shadowOf(connectivityManager).getNetworkCallbacks();
    }

    private static NetworkCapabilities wifi(WifiInfo wifiInfo) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).setTransportInfo(wifiInfo);
        return capabilities;
    }

    private static void assertIds(String ssid, String bssid, WiFiSupport wifiSupport) {
        assertEquals(ssid, wifiSupport.getSSID());
        assertEquals(bssid, wifiSupport.getBSSID());
    }

    @Test
    public void callbackReportsWifiNetwork() {
        WiFiSupport wifiSupport = initialized();
        assertIds(null, null, wifiSupport);
        // iterator().next() assumes initialize registered at least one callback and throws
        // NoSuchElementException if none exists.
        callbacks().iterator().next().onCapabilitiesChanged(network, wifi(homeNet));
        assertIds("\"HomeNet\"", "02:00:00:00:00:01", wifiSupport);
    }

    @Test
    public void networkWithoutInfoGivesEmptyStrings() {
        WiFiSupport wifiSupport = initialized();
        NetworkCallback callback = callbacks().iterator().next();
        callback.onCapabilitiesChanged(network, wifi(homeNet));
        // A Wi-Fi network with null transport info yields empty strings rather than null, which
        // keeps it distinct from the null reported before any update.
        callback.onCapabilitiesChanged(network, wifi(null));
        assertIds("", "", wifiSupport);

        callback.onCapabilitiesChanged(network, wifi(homeNet));
        // onAvailable arriving after a good capabilities update also resets both IDs to empty
        // strings, so callback order decides what is reported.
        callback.onAvailable(network);
        assertIds("", "", wifiSupport);
    }

    @Test
    public void initializeTwiceRegistersOneCallback() {
        // The subclass is built on the real manager's service and fails on any
        // requestNetwork(NetworkRequest, NetworkCallback), so registration must go through a
        // different ConnectivityManager method.
        ConnectivityManager listenOnly = new ConnectivityManager(context, ReflectionHelpers.getField(connectivityManager, "mService")) {
            @Override
            public void requestNetwork(NetworkRequest request, NetworkCallback callback) {
                throw new AssertionError("registered twice");
            }
        };
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.CONNECTIVITY_SERVICE, listenOnly);
        initialized();
        initialized();
        assertEquals(1, callbacks().size());
    }

    @Test
    public void olderAndroidReadsWifiManager() {
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK 30 selects the WifiManager path, and the finally block restores the value so
        // the override cannot leak into later tests in the same run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            // The connection info is set before initialize, so the asserted IDs come from
            // WifiManager and not from any callback.
            shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(homeNet);
            assertIds("\"HomeNet\"", "02:00:00:00:00:01", initialized());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
