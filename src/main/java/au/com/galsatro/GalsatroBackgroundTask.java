/*
 * Cordova plugin whose only work happens at startup: it cancels notifications left scheduled by an
 * earlier run, using the application context. It accepts any JavaScript call and does nothing with
 * it.
 */
package au.com.galsatro;

import android.content.Context;
import android.util.Log;

import com.dorbefen.cordova.bggeo.BackgroundNotification;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class GalsatroBackgroundTask extends CordovaPlugin {

    private static final String TAG = "GalsatroBackgroundTask";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing GalsatroBackgroundTask");

        // cancel any scheduled notifications.
        Context context = null;
        // Both null checks mean a missing context simply skips the cancellation instead of failing
        // plugin startup.
        if (cordova.getContext() != null) {
            context = cordova.getContext().getApplicationContext();
        }
        if (context != null) {
            BackgroundNotification.cancelScheduledNotifications(context);
        }
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Reports every action as handled without reading args or ever answering callbackContext.
        return true;
    }

}
