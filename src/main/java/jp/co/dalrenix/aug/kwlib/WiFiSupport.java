/*
 * Reports the SSID and BSSID of the current Wi-Fi connection. On Android 12 (API S) and later,
 * initialize registers a Wi-Fi network callback that caches both values in static fields, and the
 * getters return that cache; on older versions the getters query WifiManager directly. initialize
 * must run first on any version, since it stores the Context the older path needs. All state is
 * static, so every instance shares it.
 */
package jp.co.dalrenix.aug.kwlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

public class WiFiSupport {
    private static String LOG_TAG = "KW WiFi";
    private static Context _context;
    // (for OSver12<)
    private static String _essid;
    private static String _bssid;
    /**
     * Built lazily and kept statically, so a repeated initialize reuses them instead of
     * registering a second callback.
     */
    private static NetworkRequest _request;
    private static NetworkCallback _callback;

    public void initialize(Context context) {
        Log.d(LOG_TAG, "WiFiSupport.initialize : "+context);
        _context = context;
        ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            requestNetworkCapability(connectivityManager);
        }
    }

    public String getSSID() {
        // Until the callback first fires, this returns null rather than an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.i(LOG_TAG, "WiFiSupport.getSSID : "+_essid);
            return _essid;
        } else {
            WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
            String wifiID = wifiManager.getConnectionInfo().getSSID();
            Log.i(LOG_TAG, "WiFiSupport.getSSID [for old OSver] : "+wifiID);
            return wifiID;
        }
    }

    public String getBSSID() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.i(LOG_TAG, "WiFiSupport.getBSSID"+_bssid);
            return _bssid;
        } else {
            WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
            String wifiID = wifiManager.getConnectionInfo().getBSSID();
            Log.i(LOG_TAG, "WiFiSupport.getBSSID [for old OSver] : "+wifiID);
            return wifiID;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private void requestNetworkCapability(ConnectivityManager _manager){
        if (_request == null) {
            _request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
        }
        if (_callback == null) {
            // FLAG_INCLUDE_LOCATION_INFO asks for location-sensitive fields, which the SSID and
            // BSSID in the transport info need from API S on.
            _callback = new NetworkCallback(NetworkCallback.FLAG_INCLUDE_LOCATION_INFO){
                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    // The cast holds because the request only matches Wi-Fi transport.
                    WifiInfo wifiInfo = (WifiInfo)networkCapabilities.getTransportInfo();
                    if (wifiInfo != null) {
                        _essid = wifiInfo.getSSID();
                        _bssid = wifiInfo.getBSSID();
                    } else {
                        _essid = "";
                        _bssid = "";
                    }
                    Log.i(LOG_TAG, "WiFiSupport.onCapabilitiesChanged: ESSID=" + _essid + ", BSSID="+_bssid);
                }
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    // Clears the cache when the new network's capabilities cannot be read;
                    // otherwise onCapabilitiesChanged fills the values.
                    if (_manager.getNetworkCapabilities(network) == null) {
                        _essid = "";
                        _bssid = "";
                    }
                }
            };
            // Runs only with the newly built callback, so registration happens once per process.
            _manager.registerNetworkCallback(_request, _callback);
        }
    }
}
