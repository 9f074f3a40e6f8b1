// Stand-in for the background-fetch plugin (not served by any registry): it records each fetch
// task that the app finishes, as the plugin hands it back to the OS.
package com.dorbefen.tsbackgroundfetch;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BackgroundFetch {
    private static BackgroundFetch instance;

    /** Task ids in the order they were finished. */
    public final List<String> finished = new ArrayList<>();

    public static synchronized BackgroundFetch getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundFetch();
        }
        return instance;
    }

    public synchronized void finish(String taskId) {
        finished.add(taskId);
    }
}
