/*
 * Intercepts incoming push notifications and acts on their additionalData. A "payload" key creates
 * the verbal channel and, when the app is in the background, shows the app's own notification. It
 * also speaks the body aloud when the action is "playaudio". A "log" key received while in the
 * background uploads the device log instead. The returned flag tells the extender service whether
 * the notification was handled here. The text-to-speech engine is created lazily on the first
 * notification, and onInit sets its language once the engine is ready.
 */
package au.com.galsatro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.dorbefen.cordova.bggeo.AppConstants;
import com.dorbefen.cordova.bggeo.BackgroundGeolocationHeadlessTask;
import com.dorbefen.cordova.bggeo.BackgroundNotification;
import com.dorbefen.cordova.bggeo.DatabaseHelper;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class NotificationServiceExtension extends NotificationExtenderService implements TextToSpeech.OnInitListener {
    /**
     * Shared by every postRequest call on this service instance, with 60-second connect, read and
     * write timeouts.
     */
    OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .build();
    TextToSpeech tts;
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        // Read properties from result.
        if (tts == null) {
            // Engine setup is asynchronous and reports back through onInit on this class.
            tts = new TextToSpeech(this.getApplicationContext(), this);
        }
        // Stays false when neither branch applies or the app is in focus.
        boolean notificationHandled = false;
        try {
            OSNotificationPayload payload = receivedResult.payload;
            JSONObject data = payload != null ? payload.additionalData : null;
            // The "payload" branch takes precedence; "log" is only checked when "payload" is
            // absent.
            if (data.has("payload")) {
                JSONObject jsonObject = data != null ? data.getJSONObject("payload") : null;
                getApplicationContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
                BackgroundNotification.createNotificationChannel(this.getApplicationContext(), "au.com.galsatro.jms.pushnotification.channel", "Verbal Notification");
                String action = jsonObject.optString("action", null);
                String title = receivedResult.payload.title;
                String body = receivedResult.payload.body;
                if (!receivedResult.isAppInFocus) {
                    // Fixed id 1, so each new push notification replaces the one shown before.
                    BackgroundNotification.showNotification(getApplicationContext(), "au.com.galsatro.jms.pushnotification.channel", title, body, 1);
                    notificationHandled = true;
                }
                // Speech plays even when the app is in focus; restored notifications stay silent,
                // and the action match ignores case, e.g. "PlayAudio".
                if (!receivedResult.restoring && action != null && action.equalsIgnoreCase("playaudio")) {
                    this.textToSpeech(body);
                }
            } else if (data.has("log") && !receivedResult.isAppInFocus) {
                // Remote request to upload the device log
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
                dbHelper.getDeviceEmployee();
                TSLog.logger.debug(data.toString());
                // The upload completes through PostCallBack, which ignores both outcomes.
                TSLog.uploadLog(getApplicationContext(), AppConstants.tripLogFileUrl(), SQLQuery.create(), new PostCallBack());
                notificationHandled = true;
            }
        } catch (Exception e) {
            // Only the message is logged; the flag keeps whatever it held when the exception
            // occurred.
            TSLog.logger.debug(e.getMessage());
        }
        return notificationHandled;
    }

    private static class PostCallBack implements TSCallback{

        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(String s) {

        }
    }

    /**
     * Does nothing until the engine exists; QUEUE_FLUSH drops any speech still queued from an
     * earlier notification.
     */
    private void textToSpeech(String text) {
        if (tts != null) {
            // Speech starts on the main thread 3000 ms later, giving an engine created moments
            // earlier that long to finish initializing.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationServiceExtension.this.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                }
            }, 3000);
        }
    }

    void postRequest(String postUrl, String postBody, Callback callback) throws IOException {

        // The body uses the media type defined by the headless task; enqueue returns at once and
        // the callback runs later on an OkHttp thread.
        RequestBody body = RequestBody.create(BackgroundGeolocationHeadlessTask.JSON, postBody);
        Request request = new Request.Builder()
                .url(postUrl)
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    @Override
    public void onInit(int status) {
        if(status != TextToSpeech.ERROR && tts != null) {
            // Sets the UK locale, so the engine picks one of its own UK voices. This happens only
            // after the engine reports success.
            tts.setLanguage(Locale.UK);
        }
    }
}
