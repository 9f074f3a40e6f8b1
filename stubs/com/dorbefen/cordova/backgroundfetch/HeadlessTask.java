// Stand-in for the background-fetch plugin's headless-task interface (not served by any
// registry): the plugin calls onFetch when the OS runs a fetch task.
package com.dorbefen.cordova.backgroundfetch;

import android.content.Context;

public interface HeadlessTask {
    void onFetch(Context context, String taskId);
}
