// Stand-in for the location SDK's result callback (not served by any registry).
package com.dorbefen.locationmanager.adapter.callback;

public interface TSCallback {
    void onSuccess();

    void onFailure(String error);
}
