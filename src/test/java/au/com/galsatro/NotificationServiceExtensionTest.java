/*
 * Robolectric tests that hand a hand-built OneSignal received result to the notification service
 * extension, then check what was shown, spoken and uploaded. push fills the payload and the focus
 * and restoring flags, runs the service and advances the main looper so that delayed main-thread
 * work finishes before the assertions. The background case expects a notification and speech, the
 * in-focus cases expect a false return with nothing shown, spoken or sent, and a log push expects
 * an upload of the device log.
 */
package au.com.galsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.dorbefen.cordova.bggeo.AppTest;
import com.dorbefen.locationmanager.logger.TSLog;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

import okhttp3.mockwebserver.RecordedRequest;

/** OneSignal's SDK fills a received result and calls onNotificationProcessing on the service. */
public class NotificationServiceExtensionTest extends AppTest {

    /**
     * data becomes the payload's additionalData, and inFocus and restoring set the result's
     * matching flags; each call sets up a new service instance.
     */
    private boolean push(String data, boolean inFocus, boolean restoring) throws Exception {
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = new OSNotificationPayload();
        result.payload.title = "Depot";
        result.payload.body = "Road closed at the depot";
        result.payload.additionalData = new JSONObject(data);
        result.isAppInFocus = inFocus;
        result.restoring = restoring;
        boolean handled = Robolectric.setupService(NotificationServiceExtension.class).onNotificationProcessing(result);
        // Runs main-thread work the service posted with delays of up to three seconds of fake time
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return handled;
    }

    /**
     * The last text spoken by the most recently created TextToSpeech engine; null when it spoke
     * nothing.
     */
    private String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void aPayloadPushInTheBackgroundIsShownAndSpoken() throws Exception {
        // The app is in the background and the payload asks to play audio: the push is handled,
        // shown under id 1 on the push channel, and its body is read aloud.
        assertTrue(push("{\"payload\":{\"action\":\"playaudio\"}}", false, false));

        Notification shown = notification(1);
        assertEquals("au.com.galsatro.jms.pushnotification.channel", shown.getChannelId());
        assertEquals("Depot", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Road closed at the depot", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Road closed at the depot", spoken());
    }

    @Test
    public void inFocusThePushIsLeftToOneSignalAndARestoredOneIsNotSpoken() throws Exception {
        // In focus and restoring: not handled, with nothing shown or spoken.
        assertFalse(push("{\"payload\":{\"action\":\"playaudio\"}}", true, true));
        assertNull(notification(1));
        assertNull(spoken());
        // A log request while in focus is not handled either, and nothing is sent.
        assertFalse(push("{\"log\":true}", true, false));
        noRequest();
    }

    @Test
    public void aLogPushUploadsTheDeviceLog() throws Exception {
        // A marker line written to the device log, so the uploaded body can be searched for it.
        TSLog.logger.debug("trip 7 started");

        assertTrue(push("{\"log\":true}", false, false));

        RecordedRequest upload = take();
        // Employee 12 and device d1 from the seeded row, under the server's /app base.
        assertEquals("/app/12/d1/tracking/trip-log-file", upload.getPath());
        assertTrue(upload.getBody().readUtf8().contains("trip 7 started"));
    }
}
