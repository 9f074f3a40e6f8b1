// Stand-in for the location SDK's HTTP service (not served by any registry): whether the device
// has a connected network, from Android's ConnectivityManager.
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class HttpService {
    private final Context context;

    private HttpService(Context context) {
        this.context = context;
    }

    public static HttpService getInstance(Context context) {
        return new HttpService(context.getApplicationContext());
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
