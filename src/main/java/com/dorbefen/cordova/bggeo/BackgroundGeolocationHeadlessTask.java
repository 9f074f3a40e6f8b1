/*
 * Handles background-location events that arrive while the app is not in the foreground. It
 * reports trip events to a remote tracking endpoint and gives spoken and on-screen warnings. The
 * database helper, preferences, text-to-speech and the static trip and activity state are assigned
 * only in onAppTerminate, and every other handler reads them. Each reporting handler loads the
 * pending offline records, appends one new event object and posts the whole array through OkHttp
 * with a MyCallBack. With no network it stores just the new object offline. Location events also
 * drive resuming a paused trip by speed, fatigue warnings kept in shared preferences, road-speed
 * checks and lone-worker check-in warnings.
 */
package com.dorbefen.cordova.bggeo;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import au.com.galsatro.RoadSpeedingService;

import com.google.gson.JsonElement;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.HeadlessEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headless Task Runner for Background Geolocation
 */
public class BackgroundGeolocationHeadlessTask implements TextToSpeech.OnInitListener {
    /**
     * Content type for every POST body built in postRequest.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Assigned in onAppTerminate; handlers that reach it before then would use a null helper.
     */
    DatabaseHelper databaseHelper;
    /**
     * Set on terminate, provider change and connectivity change; each reporting handler reads it
     * to choose between posting now and storing the event as an offline record.
     */
    boolean isNetworkAvailable;
    /**
     * Created once in onAppTerminate with this instance as its init listener, and used by
     * textToSpeech for every spoken warning.
     */
    TextToSpeech tts;
    /**
     * Static so the static MyCallBack can read routePlan. The trip fields are set in
     * onAppTerminate, and routePlan also when a paused trip resumes.
     */
    static RoutePlan routePlan;
    /**
     * Loaded on terminate with a started or a paused trip. The resume, fatigue and speeding checks
     * read it, and resumeTripBackground switches its route_status to started.
     */
    static RoutePlan startedOrPausedTrip;
    /**
     * Active lone-worker activity loaded on terminate; when it is null,
     * checkActiveEmployeeActivity does nothing.
     */
    static EmployeeActivity activeEmployeeActivity;
    /**
     * Built in the constructor and shared by every postRequest call.
     */
    OkHttpClient okHttpClient;
    /**
     * The "NativeStorage" preferences holding the fatigue counters, notification flags,
     * lone-worker times and the last GPS provider state.
     */
    private SharedPreferences sharedPref;
    /**
     * One editor shared by several methods, so values put by one method stay pending until some
     * later commit writes them.
     */
    private SharedPreferences.Editor editor;
    private boolean isDebugger = true;

    /**
     * Ids passed to BackgroundNotification.showNotification, one for each fatigue warning stage
     * and each lone-worker warning.
     */
    private static final int FATIGUE_FIRST_NOTIFICATION_ID = 1;
    private static final int FATIGUE_SECOND_NOTIFICATION_ID = 2;
    private static final int FATIGUE_THIRD_NOTIFICATION_ID = 3;

    private static final int LONE_WORKER_WARNING_NOTIFICATION_ID = 4;
    private static final int LONE_WORKER_ESCALATION_NOTIFICATION_ID = 5;


    /**
     * Only the HTTP client is built here; database, preferences and speech are set up later in
     * onAppTerminate. Each timeout is 60000 ms.
     */
    public BackgroundGeolocationHeadlessTask() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Receives the events delivered to the headless task while the app is not running.
     *
     * @param event HeadlessEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeadlessTask(HeadlessEvent event) {

        String eventName = event.getName();

        // Every event name is logged before dispatch, including names the switch does not handle.
        TSLog.logger.debug("\ud83d\udc80  event: " + eventName);

        // Terminate is handled first and returns, because it loads the helper, preferences and
        // static trip state that the other branches depend on.
        if (eventName.equals(BackgroundGeolocation.EVENT_TERMINATE)) {
            onAppTerminate(event);
            return;
        }

        switch (eventName) {
            case BackgroundGeolocation.EVENT_LOCATION:
                // One location feeds four checks in turn. Resume runs first, so a trip it resumes
                // is already set as routePlan when later events are reported.
                TSLocation location = event.getLocationEvent();

                //resume trip background
                resumeTripBackground(location, event);

                //check fatigue notification
                fatigueNotification(location, event);

                //check over speeding
                checkOverSpeeding(location, event);

                //call lone worker logic
                checkActiveEmployeeActivity(location, event);

                break;

            case BackgroundGeolocation.EVENT_MOTIONCHANGE:
                event.getMotionChangeEvent().getLocation();
                break;
            case BackgroundGeolocation.EVENT_HTTP:
                event.getHttpEvent();
                break;
            case BackgroundGeolocation.EVENT_PROVIDERCHANGE:
                event.getProviderChangeEvent();

                // The network flag is refreshed from HttpService before reporting, so the
                // provider-change event is posted or stored according to current connectivity.
                isNetworkAvailable = HttpService.getInstance(event.getContext()).isNetworkAvailable();

                onEventProviderChange(event);

                break;
            case BackgroundGeolocation.EVENT_ACTIVITYCHANGE:
                event.getActivityChangeEvent();
                break;
            case BackgroundGeolocation.EVENT_BOOT:
                event.getBootEvent();
                break;
            case BackgroundGeolocation.EVENT_GEOFENCE:

                onEventGeofence(event);

                break;
            case BackgroundGeolocation.EVENT_HEARTBEAT:

                onHeartBeat(event);

                break;
            case BackgroundGeolocation.EVENT_ENABLEDCHANGE:
                boolean enabled = event.getEnabledChangeEvent();

                break;
            case BackgroundGeolocation.EVENT_CONNECTIVITYCHANGE:

                // Taken from the event itself, so a change to no connection makes
                // onConnectivityChange store its own event offline rather than post it.
                isNetworkAvailable = event.getConnectivityChangeEvent().hasConnection();

                onConnectivityChange(event);

                break;

            case BackgroundGeolocation.EVENT_POWERSAVECHANGE:
                onEventPowerSaveChange(event);
                break;
            default:
                // Unhandled event names are only logged as a warning.
                TSLog.logger.warn(TSLog.warn("Unknown Headless Event: " + eventName));
                break;
        }
    }

    /**
     * Stores one event object as a sync upload record under TABLE_ROUTE_PLANS, keyed by the active
     * trip id and the object's eventType. Every caller in this class checks that routePlan is not
     * null first. If eventType is missing, the JSONException is logged and nothing is stored.
     */
    public void insertOfflineRecord(JSONObject jsonObject, Integer priority) {
        try {
            boolean record_inserted = databaseHelper.insertSyncUploadRecord(
                    AppConstants.TABLE_ROUTE_PLANS,
                    null,
                    routePlan.id,
                    jsonObject.getString("eventType"),
                    jsonObject.toString(),
                    priority
            );

            TSLog.logger.debug("new record inserted ?: " + (record_inserted ? "inserted" : "not inserted"));

        } catch (JSONException e) {

            TSLog.logger.debug("error -> " + e.getMessage());
        }
    }

    /**
     * Sends the call asynchronously with enqueue and returns at once. The outcome reaches the
     * callback on an OkHttp worker thread, not on the thread that called this method.
     */
    void postRequest(String url, String json, Callback callback) throws IOException {

        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Reports a GPS provider or permission change, but only when its JSON differs from the copy
     * last saved under "gps-profile". For example, a repeated event whose JSON matches the stored
     * string, ignoring case, returns before anything is posted.
     */
    public void onEventProviderChange(HeadlessEvent headlessEvent) {

        // Without an active started trip, no provider change is reported or saved.
        if (routePlan == null) {
            return;
        }
        // build API request

        try {
            String message = "";
            LocationProviderChangeEvent locationProviderChangeEvent = headlessEvent.getProviderChangeEvent();
            String locationProviderStr = locationProviderChangeEvent.toJson().toString();
            String gpsProfile = sharedPref.getString("gps-profile", null);
            TSLog.logger.debug("[gpsProfile: " + gpsProfile);
            TSLog.logger.debug("[locationProviderStr: " + locationProviderStr);
            if (gpsProfile != null && !gpsProfile.trim().isEmpty()) {
                JsonElement gpsProfileJSON = DatabaseHelper.convertToJSON(gpsProfile);
                TSLog.logger.debug("[gpsProfile]" +
                        (gpsProfileJSON != null ? gpsProfileJSON.toString() : "[no gps profile] == " + locationProviderStr)
                );
                if (gpsProfileJSON != null && gpsProfileJSON.toString().equalsIgnoreCase(locationProviderStr)) {
                    TSLog.logger.debug("[gpsProfile and locationProviderChangeEvent are same]");
                    return;
                }
            }
            // The new state is saved before posting. A repeat of this same state is therefore
            // skipped even if this post fails, in which case the callback stores the event
            // offline.
            updateNativeStorageKey("gps-profile", locationProviderStr);
            int status = locationProviderChangeEvent.getStatus();

            // Any status other than these three leaves the message as an empty string.
            if (status == LocationProviderChangeEvent.PERMISSION_ALWAYS) {
                message = "Location services are permitted for this app";
            }
            if (status == LocationProviderChangeEvent.PERMISSION_DENIED) {
                message = "Location services are denied for this app";
            }
            if (status == LocationProviderChangeEvent.PERMISSION_WHEN_IN_USE) {
                message = "Location services are set to while using this app";
            }

            //List of data that will be posted
            JSONArray offlineTrackingData = databaseHelper.getPendingListAsJsonArray();
            // True only when earlier offline records ride along in this request; the callback then
            // clears the global syncing flag when the request finishes.
            boolean shouldUpdateSyncingStatus = offlineTrackingData.length() >= 1;

            // Add latest provider change data to list of all offline data
            JSONObject jsonObject = prepareEventData(
                    message,
                    AppConstants.EVENT_TYPE_PROVIDER_CHANGE
            );
            jsonObject.put("extras", locationProviderStr);
            // Pending records and the new event are posted together in one array. Only the new
            // object is kept for the callback to store on failure, because the pending ones are
            // already in the database.
            offlineTrackingData.put(jsonObject);

            if (!isNetworkAvailable) {
                // With no network nothing is being sent, so the shared DatabaseHelper flag is set
                // back to not syncing before the event is queued.
                DatabaseHelper.isAlreadySyncingOfflineData = false;
                insertOfflineRecord(jsonObject, AppConstants.PRIORITY_LOW);
                return;
            }

            MyCallBack callback = new MyCallBack(headlessEvent, jsonObject, shouldUpdateSyncingStatus, AppConstants.PRIORITY_LOW);

            //Send data to remote end point
            String postUrl = AppConstants.trackingEventUrl();
            String postBody = offlineTrackingData.toString();
            postRequest(postUrl, postBody, callback);

        } catch (IOException | JSONException e) {
            TSLog.logger.debug("IOException :-> " + e.getMessage());
        }
    }

    public void eventGeofenceExtraLogic(HeadlessEvent headlessEvent) {
    }

    /**
     * Reports a geofence crossing with geofence priority. When the geofence's extras mark it as
     * the end boundary, it also completes the trip and stops tracking. A failed
     * prepareGeofenceData returns an empty object, so reading "boundary" throws and is caught
     * here.
     */
    private void onEventGeofence(HeadlessEvent headlessEvent) {

        TSLog.logger.debug("My geofence event callback");

        if (routePlan == null) {
            TSLog.logger.debug("I don't have any active trip");
            return;
        }

        try {
            //First we get all list of data that should be posted
            //Note: this list contains offline data only and always the array
            JSONArray offlineTrackingData = databaseHelper.getPendingListAsJsonArray();
            boolean shouldUpdateSyncingStatus = offlineTrackingData.length() >= 1;

            // Add latest Geofence data to list of all offline data
            JSONObject jsonObject = prepareGeofenceData(headlessEvent);
            offlineTrackingData.put(jsonObject);

            if (isNetworkAvailable) {
                //Send data to remote end-point only if network is available
                MyCallBack callback = new MyCallBack(headlessEvent, jsonObject, shouldUpdateSyncingStatus, AppConstants.PRIORITY_GEOFENCE_EVENT);

                //Send data to remote end point
                String postUrl = AppConstants.trackingEventUrl();
                String postBody = offlineTrackingData.toString();
                postRequest(postUrl, postBody, callback);
            } else {
                DatabaseHelper.isAlreadySyncingOfflineData = false;
                /**
                 * If network is not available, we will update the latest tracking to offline sync record
                 */
                insertOfflineRecord(jsonObject, AppConstants.PRIORITY_GEOFENCE_EVENT);
            }

            // The boundary is read only after the event is posted or stored, so the end crossing
            // is reported before tracking stops.
            String action = jsonObject.getString("boundary");

            if (action.equals(AppConstants.BOUNDARY_TYPE_END)) {
                //Update trip
                databaseHelper.updateRoutePlan(routePlan.id, RoutePlan.ROUTE_STATUS_COMPLETE);

                // Stopping the plugin ends further location events, so the fatigue, speeding and
                // resume checks also stop for this trip.
                BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(headlessEvent.getContext());
                //Now stop background location tracking
                bgGeo.stop();
            }

        } catch (IOException | JSONException e) {
            TSLog.logger.debug("IOException :-> " + e.getMessage());
        }
    }

    /**
     * Reports a connectivity change for the active trip, using the flag that onHeadlessTask has
     * just set from the event.
     */
    public void onConnectivityChange(HeadlessEvent headlessEvent) {
        if (routePlan == null) {
            return;
        }
        try {
            //List of data that will be posted
            JSONArray offlineTrackingData = databaseHelper.getPendingListAsJsonArray();
            boolean shouldUpdateSyncingStatus = offlineTrackingData.length() >= 1;

            //Add latest event data to list of all offline data
            //Note: we are adding this data to our offline tracking list. And
            //we are creating new jsonobject `jsonObject` contains only new data that we will
            //store if network is not available. This will avoid us from inserting duplicate data
            //Into sync_upload_records table.
            String description = AppConstants.DESC_CONNECTIVITY_CHANGED;
            String eventType = AppConstants.EVENT_CONNECTIVITY_CHANGED;

            JSONObject jsonObject = prepareEventData(
                    description,
                    eventType
            );
            offlineTrackingData.put(jsonObject);

            if (!isNetworkAvailable) {
                DatabaseHelper.isAlreadySyncingOfflineData = false;
                insertOfflineRecord(jsonObject, AppConstants.PRIORITY_LOW);
                return;
            }

            MyCallBack callback = new MyCallBack(headlessEvent, jsonObject, shouldUpdateSyncingStatus, AppConstants.PRIORITY_LOW);

            //Send data to remote end point
            String postUrl = AppConstants.trackingEventUrl();
            String postBody = offlineTrackingData.toString();
            postRequest(postUrl, postBody, callback);
        } catch (IOException e) {
            TSLog.logger.debug("IOException :-> " + e.getMessage());
        }
    }

    /**
     * Reports power-save mode being turned on or off as a low-priority event for the active trip.
     */
    public void onEventPowerSaveChange(HeadlessEvent headlessEvent) {
        if (routePlan == null) {
            return;
        }
        try {
            //List of data that will be posted
            String description;
            // Boxed Boolean; it is unboxed in the if test below.
            Boolean isPowerSaveMode = headlessEvent.getPowerSaveChangeEvent().isPowerSaveMode();

            if (isPowerSaveMode) {
                description = AppConstants.DESC_POWER_SAVE_MODE_ENABLED;
            } else {
                description = AppConstants.DESC_POWER_SAVE_MODE_DISABLED;
            }

            JSONArray offlineTrackingData = databaseHelper.getPendingListAsJsonArray();
            boolean shouldUpdateSyncingStatus = offlineTrackingData.length() >= 1;
            String eventType = AppConstants.EVENT_POWER_SAVE_MODE;
            JSONObject jsonObject = prepareEventData(description, eventType);
            offlineTrackingData.put(jsonObject);

            if (!isNetworkAvailable) {
                DatabaseHelper.isAlreadySyncingOfflineData = false;
                insertOfflineRecord(jsonObject, AppConstants.PRIORITY_LOW);
                return;
            }

            MyCallBack callback = new MyCallBack(headlessEvent, jsonObject, shouldUpdateSyncingStatus, AppConstants.PRIORITY_LOW);

            //Send data to remote end point
            String postUrl = AppConstants.trackingEventUrl();
            String postBody = offlineTrackingData.toString();
            postRequest(postUrl, postBody, callback);
        } catch (IOException e) {
            TSLog.logger.debug("IOException :-> " + e.getMessage());
        }
    }


    //This method is responsible for on Heartbeat
    public void onHeartBeat(HeadlessEvent headlessEvent) {
        // Heartbeats are reported only while a started trip is loaded.
        if (routePlan == null) {
            return;
        }

        try {
            //List of data that will be posted
            JSONArray offlineTrackingData = databaseHelper.getPendingListAsJsonArray();
            boolean shouldUpdateSyncingStatus = offlineTrackingData.length() >= 1;

            // Add Heartbeat data to list of all offline data
            String description = AppConstants.DESC_HEART_BEAT;
            String eventType = AppConstants.EVENT_TYPE_HEARTBEAT;
            JSONObject jsonObject = prepareEventData(description, eventType);
            offlineTrackingData.put(jsonObject);

            if (!isNetworkAvailable) {
                DatabaseHelper.isAlreadySyncingOfflineData = false;
                insertOfflineRecord(jsonObject, AppConstants.PRIORITY_LOW);
                return;
            }

            MyCallBack callback = new MyCallBack(headlessEvent, jsonObject, shouldUpdateSyncingStatus, AppConstants.PRIORITY_LOW);

            //Send data to remote end point
            String postUrl = AppConstants.trackingEventUrl();
            String postBody = offlineTrackingData.toString();
            postRequest(postUrl, postBody, callback);
        } catch (IOException e) {
            TSLog.logger.debug("IOException :-> " + e.getMessage());
        }
    }

    //This fun handles logic when the app is killed/terminates
    public void onAppTerminate(HeadlessEvent headlessEvent) {
        // Entry point that sets up all shared state: network flag, database helper, preferences,
        // editor, speech engine and notification channel. It then loads the active activity, the
        // started-or-paused trip and the started trip, and reports an app-terminate event for that
        // trip.
        Context context = headlessEvent.getContext();
        isNetworkAvailable = HttpService.getInstance(context).isNetworkAvailable();

        TSLog.logger.debug("first time network update: " + (isNetworkAvailable ? "Yes" : "No"));

        databaseHelper = DatabaseHelper.getInstance(context);
        databaseHelper.getDeviceEmployee();
        sharedPref = context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        // Guarded so the speech engine is created only once per instance.
        if (tts == null) {
            tts = new TextToSpeech(context.getApplicationContext(), this);
        }
        // The channel is created here, before any fatigue or lone-worker notification is shown on
        // it.
        BackgroundNotification.createNotificationChannel(
                context.getApplicationContext(),
                "au.com.galsatro.jms.localnotification.channel",
                "Fatigue Notification"
        );

        // Resets the stored previous speeding status to "no" for RoadSpeedingService, and commits
        // it synchronously.
        editor.putString(RoadSpeedingService.PREVIOUS_SPEEDING_STATUS, RoadSpeedingService.PREVIOUS_SPEEDING_STATUS_NO);
        editor.commit();

        // These three statics are loaded before the routePlan check, so lone-worker and
        // paused-trip checks can run even without a started trip.
        activeEmployeeActivity = databaseHelper.getActiveEmployeeActivity();
        startedOrPausedTrip = databaseHelper.getStartedOrPausedTrip();
        routePlan = databaseHelper.getActiveTrip("started");

        // With no started trip, no terminate event is reported, though the rest of the setup above
        // is kept.
        if (routePlan == null) {
            return;
        }

        TSLog.logger.debug("ID of Active trip: " + routePlan.id);

        try {
            //List of data that will be posted
            JSONArray offlineTrackingData = databaseHelper.getPendingListAsJsonArray();
            boolean shouldUpdateSyncingStatus = offlineTrackingData.length() >= 1;

            //Add latest event data to list of all offline data
            String description = AppConstants.DESC_APP_TERMINATE;
            String eventType = AppConstants.EVENT_TYPE_APP_TERMINATE;

            JSONObject jsonObject = prepareEventData(description, eventType);
            offlineTrackingData.put(jsonObject);

            if (!isNetworkAvailable) {
                DatabaseHelper.isAlreadySyncingOfflineData = false;
                insertOfflineRecord(jsonObject, AppConstants.PRIORITY_LOW);
                return;
            }

            MyCallBack callback = new MyCallBack(headlessEvent, jsonObject, shouldUpdateSyncingStatus, AppConstants.PRIORITY_LOW);

            //Send data to remote end point
            String postUrl = AppConstants.trackingEventUrl();
            String postBody = offlineTrackingData.toString();
            postRequest(postUrl, postBody, callback);
        } catch (IOException e) {
            TSLog.logger.debug("IOException :-> " + e.getMessage());
        }
    }

    /**
     * Builds the common event object: id of routePlan, eventType, details holding the description,
     * created_at set to the current instant, and record_type. It dereferences routePlan, so
     * callers must have checked it is not null. On a JSONException the partly filled object is
     * still returned.
     */
    public JSONObject prepareEventData(String description, String eventType) {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONObject details = new JSONObject();

            details.put("description", description);
            jsonObject.put("id", routePlan.id);
            jsonObject.put("eventType", eventType);
            jsonObject.put("details", details);
            jsonObject.put("created_at", Instant.now());
            jsonObject.put("record_type", AppConstants.RECORD_TYPE_NEW);

        } catch (JSONException e) {
            TSLog.logger.debug("IOException :-> " + e.getMessage());
        }

        return jsonObject;
    }

    /**
     * Builds the geofence payload on the geofence's extras object. It adds the action, the plugin
     * odometer, the location timestamp as created_at, and the geofence event type. Any
     * JSONException yields a new empty object.
     */
    public JSONObject prepareGeofenceData(HeadlessEvent headlessEvent) {
        try {
            GeofenceEvent geofenceEvent = headlessEvent.getGeofenceEvent();

            //Jsonify geofence event
            TSLog.logger.debug("Geofence Event toString ->" + geofenceEvent.toJson().toString());

            TSLocation location = geofenceEvent.getLocation();
            TSGeofence tsgeofence = geofenceEvent.getGeofence();
            //Get latest action `EXIT` or  `ENTER`
            JSONObject geofencedJsonObject = geofenceEvent.toJson();

            // Defaults to EXIT when the event JSON has no "action" key.
            String action = "EXIT";

            if (geofencedJsonObject.has("action")) {
                action = geofencedJsonObject.getString("action");
            }

            JSONObject jsonObject = tsgeofence.getExtras();
            jsonObject.put("action", action);
            jsonObject.put("odometer", this.getOdoMeter(headlessEvent.getContext()));
            // The time comes from the location that triggered the geofence, not from the current
            // clock as in prepareEventData.
            jsonObject.put("created_at", location.getTimestamp());
            jsonObject.put("eventType", AppConstants.EVENT_TYPE_GEOFENCE);
            jsonObject.put("type", AppConstants.EVENT_TYPE_GEOFENCE);
            jsonObject.put("record_type", AppConstants.RECORD_TYPE_NEW);

            TSLog.logger.debug("extras toString ->" + jsonObject.toString());

            return jsonObject;
        } catch (JSONException e) {
            TSLog.logger.debug("IOException :-> " + e.getMessage());
        }

        return new JSONObject();
    }

    /**
     * Reads the current odometer value from the plugin singleton for the given context.
     */
    public float getOdoMeter(Context context) {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);

        return bgGeo.getOdometer();
    }

    /**
     * Writes one string key synchronously. A failed commit is turned into an exception that the
     * catch below only logs, so callers are never told the value was not saved.
     */
    public void updateNativeStorageKey(String key, String value) {
        try {
            editor.putString(key, value);

            //Save to storage synchronously using commit
            boolean committed = editor.commit();

            if (!committed) {
                throw new Exception("Something went wrong while updating the local storage");
            }
        } catch (Exception e) {
            TSLog.logger.debug("Exception :-> " + e.getMessage());
        }
    }

    /**
     * Callback for tracking posts. It is static, so it holds no reference to the outer instance:
     * it gets its database through DatabaseHelper.getInstance on the event's context and reads
     * only the static routePlan. On failure it keeps the new event offline; on success it marks
     * the ids returned by the server as synced.
     */
    private static class MyCallBack implements Callback {
        private HeadlessEvent event;
        private JSONObject jsonObject;
        private boolean shouldUpdateSyncingStatus;
        /**
         * Stays 9999 when one of the constructors without a priority is used.
         */
        private Integer priority = 9999;

        public MyCallBack(HeadlessEvent event, JSONObject jsonObject) {
            this.event = event;
            this.jsonObject = jsonObject;
            this.shouldUpdateSyncingStatus = false;
        }

        public MyCallBack(HeadlessEvent event, JSONObject jsonObject, boolean shouldUpdateSyncingStatus) {
            this.event = event;
            this.jsonObject = jsonObject;
            this.shouldUpdateSyncingStatus = shouldUpdateSyncingStatus;
        }

        public MyCallBack(HeadlessEvent event, JSONObject jsonObject, boolean shouldUpdateSyncingStatus, Integer priority) {
            this.event = event;
            this.jsonObject = jsonObject;
            this.shouldUpdateSyncingStatus = shouldUpdateSyncingStatus;
            this.priority = priority;
        }

        @Override
        public void onFailure(Call call, IOException e) {

            // Network or timeout failure: the call is cancelled, the new event is stored offline,
            // and the syncing flag is cleared if pending records were sent.
            call.cancel();

            TSLog.logger.debug("onFailure :->" + e.toString());

            insertOfflineRecord(jsonObject, this.priority);
            updateSyncingStatus();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            // A non-2xx reply is treated like a failure. The response is closed because its body
            // is not read on this path.
            if (!response.isSuccessful()) {

                TSLog.logger.debug("is not Successful :->" + response.message());
                response.close();
                // call the insert function here, to insert into db

                insertOfflineRecord(jsonObject, this.priority);
                updateSyncingStatus();

                return;
            }

            // Cleared before the body is parsed, so a malformed reply still releases the syncing
            // flag.
            updateSyncingStatus();

            // Reading the body with string() also closes it. A null body here would throw.
            String responseData = response.body().string();

            TSLog.logger.debug("onResponse Success -> " + responseData);

            try {
                // The reply is expected to hold a "data" array of synced record ids. For example,
                // [3,7] is joined to "3, 7" and passed to updateOfflineSyncRecords. An empty array
                // changes nothing, and a non-JSON reply is only logged.
                JSONObject jsonObject = new JSONObject(responseData);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                TSLog.logger.debug("onResponse ids -> " + jsonArray.join(", "));

                if (jsonArray.length() < 1) {
                    return;
                }

                DatabaseHelper db = DatabaseHelper.getInstance(event.getContext());
                db.updateOfflineSyncRecords(jsonArray.join(", "));
            } catch (JSONException e) {
                e.printStackTrace();

                TSLog.logger.debug("onResponse JSON error -> " + e.getMessage());
            }
        }

        /**
         * Same as the outer insertOfflineRecord, but it stores a null trip id when routePlan is
         * null. It uses TYPE_TRIP_EVENT when the object has no eventType, as with resume and
         * activity-update payloads.
         */
        public void insertOfflineRecord(JSONObject jsonObject, Integer priority) {

            try {
                DatabaseHelper db = DatabaseHelper.getInstance(event.getContext());

                boolean record_inserted = db.insertSyncUploadRecord(
                        AppConstants.TABLE_ROUTE_PLANS,
                        null,
                        routePlan != null ? routePlan.id : null,
                        jsonObject.has("eventType") ? jsonObject.getString("eventType") : RoutePlan.TYPE_TRIP_EVENT,
                        jsonObject.toString(), priority

                );

                TSLog.logger.debug("new record inserted ?: " + (record_inserted ? "inserted" : "not inserted"));

            } catch (JSONException e) {

                TSLog.logger.debug("error -> " + e.getMessage());
            }
        }

        /**
         * Only requests that carried pending offline records clear the shared flag; single-event
         * posts leave it as it was.
         */
        private void updateSyncingStatus() {
            if (!shouldUpdateSyncingStatus) {
                return;
            }

            DatabaseHelper.isAlreadySyncingOfflineData = false;
        }
    }

    /**
     * Resumes a paused trip once the device's speed reaches the employee's trip resume speed. It
     * posts the resume to the server, marks the trip started in SQLite and in memory, and makes it
     * the active routePlan.
     */
    private void resumeTripBackground(TSLocation location, HeadlessEvent event) {
        if (startedOrPausedTrip == null || !startedOrPausedTrip.route_status.equalsIgnoreCase(RoutePlan.ROUTE_STATUS_PAUSED)) {
            return;
        }

        Employee employee = Employee.getInstance();
        // Converts metres per second to km/h. For example, 8 m/s × 3600 / 1000 = 28.8, which the
        // int cast truncates to 28.
        float exactKmh = location.getLocation().getSpeed() * 60 * 60 / 1000;
        int speed = (int) exactKmh;
        // With no employee, the threshold becomes Integer.MAX_VALUE, which the truncated speed
        // practically never reaches, so the trip stays paused.
        int tripResumeSpeed = (employee != null) ? employee.getTripResumeSpeed() : Integer.MAX_VALUE;

        TSLog.logger.debug(String.format("resumeTripBackground: speed: %d, resume speed (kmh): %d", speed, tripResumeSpeed));

        if (speed < tripResumeSpeed) {
            return;
        }

        TSLog.logger.debug("resumeTripBackground: resuming trip.");

        try {
            //Resume trip once the speed reaches the employee's resume speed
            JSONObject jsonObject = prepareTrackingResumeData(startedOrPausedTrip.id, "Trip resumed due to company defined speed.");

            //Build API Request
            if (!isNetworkAvailable) {
                return;
            }

            // false because this body carries no pending offline records.
            MyCallBack callback = new MyCallBack(event, jsonObject, false, AppConstants.PRIORITY_LOW);

            //Send data to remote end point
            String postUrl = AppConstants.trackingResumeRouteUrl();
            String postBody = jsonObject.toString();
            postRequest(postUrl, postBody, callback);


            //Update trip status in sqlite
            databaseHelper.updateRoutePlan(
                    startedOrPausedTrip.id,
                    RoutePlan.ROUTE_STATUS_STARTED
            );
            startedOrPausedTrip.route_status = RoutePlan.ROUTE_STATUS_STARTED;
            // From here on, the event handlers report against this trip, because they all read
            // routePlan.
            routePlan = startedOrPausedTrip;

        } catch (IOException e) {
            TSLog.logger.debug("IOException :-> " + e.getMessage());
        }
    }

    /**
     * Builds the resume payload with an id, the current instant and the description. The id
     * written is read from startedOrPausedTrip.
     */
    public JSONObject prepareTrackingResumeData(String id, String description) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", startedOrPausedTrip.id);
            jsonObject.put("created_at", Instant.now());
            jsonObject.put("description", description);
        } catch (JSONException e) {
            TSLog.logger.debug("JSONException :-> " + e.getMessage());
        }

        return jsonObject;
    }


    /**
     * Tracks continuous driving time in preferences and warns in three stages.
     * TRIP_IN_PROGRESS_SINCE holds the seconds accumulated so far, and LAST_GPS_TIME holds the
     * previous reading in epoch seconds. The FIRST, SECOND and THIRD flags make each stage fire
     * once until a long enough stop resets them.
     */
    private void fatigueNotification(TSLocation tsLocation, HeadlessEvent event) {
        Employee employee = Employee.getInstance();
        float exactKmh = tsLocation.getLocation().getSpeed() * 60 * 60 / 1000;
        Context context = event.getContext().getApplicationContext();

        int speed_kmh = (int) exactKmh;
        TSLog.logger.debug(String.format("fatigueNotification->speed: %d", speed_kmh));

        if (employee == null || startedOrPausedTrip == null) {
            return;
        }

        if (
                !(startedOrPausedTrip.route_status.equalsIgnoreCase(RoutePlan.ROUTE_STATUS_STARTED)
                        || startedOrPausedTrip.route_status.equalsIgnoreCase(RoutePlan.ROUTE_STATUS_PAUSED))
        ) {
            return;
        }

        // Defaults to 1 when nothing is stored, which is also the value setDefaultStorageValues
        // writes.
        long tripInProgressSince = stringToLong(AppConstants.TRIP_IN_PROGRESS_SINCE, 1);

        int tripResumeSpeed = employee.getTripResumeSpeed();
        int maxDrivingPeriod = employee.getMaxDrivingPeriod();
        int restAfterDriving = employee.getRestAfterDriving();

        TSLog.logger.debug(
                String.format("tripInProgressSince: %d, tripResumeSpeed: %d, " +
                                "maxDrivingPeriod: %d , restAfterDriving: %d",
                        tripInProgressSince, tripResumeSpeed, maxDrivingPeriod, restAfterDriving)
        );

        // A maximum driving period or rest period below 1 second turns the fatigue checks off.
        if (maxDrivingPeriod < 1 || restAfterDriving < 1) {
            return;
        }

        String activity = tsLocation.getActivityName();
        long currentGPSTime = Instant.now().toEpochMilli() / 1000L;
        // Defaults to the current time, so the first reading gives a gap of 0.
        long lastGPSTime = stringToLong(AppConstants.LAST_GPS_TIME, currentGPSTime);
        long timeDiffInSeconds = (currentGPSTime - lastGPSTime);

        TSLog.logger.debug(
                String.format("activity: %s, speed_kmh: %d , current: %d, last: %d, diff: %d",
                        activity, speed_kmh, currentGPSTime, lastGPSTime, timeDiffInSeconds)
        );

        // The flags are read once here, before any are updated below, so each stage is judged on
        // its state at the start of this call.
        String firstNotification = sharedPref.getString(AppConstants.FIRST_NOTIFICATION, AppConstants.NO);
        String secondNotification = sharedPref.getString(AppConstants.SECOND_NOTIFICATION, AppConstants.NO);
        String thirdNotification = sharedPref.getString(AppConstants.THIRD_NOTIFICATION, AppConstants.NO);

        TSLog.logger.debug(
                String.format("firstNotification: %s, secondNotification: %s , thirdNotification: %s",
                        firstNotification, secondNotification, thirdNotification)
        );

        // A stationary reading returns without updating LAST_GPS_TIME, so the gap keeps growing
        // over a stop. A stationary reading has a listed activity, speed no higher than the resume
        // speed, and a gap shorter than the rest period. For example, with a rest period of 900,
        // stops sampled every 100 s return here until the gap reaches 900.
        if (AppConstants.ignoreActivity.contains(activity) &&
                speed_kmh <= employee.getTripResumeSpeed() &&
                timeDiffInSeconds <= restAfterDriving - 1
        ) {
            return;
        }

        // A gap of at least the rest period counts as a rest. For example, last 1000 and now 1900
        // with a rest period of 900 reset the driving total to 1 and all three flags to NO.
        if (timeDiffInSeconds >= restAfterDriving) {
            setDefaultStorageValues(sharedPref, currentGPSTime);
            return;
        }

        TSLog.logger.debug("Checking notifications");

        // Policy times are in seconds; the first is how long before the driving limit to warn, the
        // third how long after it.
        int firstNotificationSeconds = employee.getFatiguePolicyTimes("first");
        employee.getFatiguePolicyTimes("second");
        int thirdNotificationSeconds = employee.getFatiguePolicyTimes("third");

        // The first warning is tested against the total before this fix's gap is added; the second
        // and third are tested after it. Example: maxDrivingPeriod 14400 and
        // firstNotificationSeconds 900 fire the first warning once tripInProgressSince reaches
        // 13500.
        if (firstNotification.equalsIgnoreCase(AppConstants.NO) &&
                tripInProgressSince >= (maxDrivingPeriod - firstNotificationSeconds)
        ) {
            editor.putString(AppConstants.FIRST_NOTIFICATION, AppConstants.YES);
            editor.commit();

            // firstNotificationSeconds is divided by 60 for the message, so 900 gives 15.
            String message = String.format(AppConstants.FATIGUE_FIRST_NOTIFICATION, employee.first_name, firstNotificationSeconds / 60);

            textToSpeech(message);

            BackgroundNotification.showNotification(
                    context,
                    "au.com.galsatro.jms.localnotification.channel",
                    AppConstants.FATIGUE_NOTIFICATION,
                    message,
                    FATIGUE_FIRST_NOTIFICATION_ID
            );
            TSLog.logger.debug("1st notification done");

        }

        // The gap since the last reading is added to driving time. For example, 13400 + 120 =
        // 13520.
        tripInProgressSince += timeDiffInSeconds;

        editor.putString(AppConstants.LAST_GPS_TIME, String.valueOf(currentGPSTime));
        editor.putString(AppConstants.TRIP_IN_PROGRESS_SINCE, String.valueOf(tripInProgressSince));
        // The remainder stores restAfterDriving - 1. The percent uses integer division, so any
        // rest period above 100 seconds stores 0.
        editor.putString(AppConstants.FATIGUE_TIMER_REMAINDER, String.valueOf(restAfterDriving - 1));
        editor.putString(AppConstants.FATIGUE_TIMER_PERCENT, String.valueOf((100 / restAfterDriving)));

        if (
                secondNotification.equalsIgnoreCase(AppConstants.NO) &&
                        tripInProgressSince >= (maxDrivingPeriod)
        ) {
            editor.putString(AppConstants.SECOND_NOTIFICATION, AppConstants.YES);

            String message = String.format(AppConstants.FATIGUE_SECOND_NOTIFICATION, employee.first_name);
            textToSpeech(message);

            BackgroundNotification.showNotification(
                    context,
                    "au.com.galsatro.jms.localnotification.channel",
                    AppConstants.FATIGUE_NOTIFICATION,
                    message,
                    FATIGUE_SECOND_NOTIFICATION_ID
            );
            TSLog.logger.debug("2nd notification done");
        }

        // This single commit writes the accumulated totals together with the second-stage flag put
        // above.
        editor.commit();

        // The third warning comes thirdNotificationSeconds after the second, at maxDrivingPeriod.
        if (
                thirdNotification.equalsIgnoreCase(AppConstants.NO) &&
                        tripInProgressSince >= (maxDrivingPeriod + thirdNotificationSeconds)
        ) {
            editor.putString(AppConstants.THIRD_NOTIFICATION, AppConstants.YES);
            editor.commit();

            String message = String.format(AppConstants.FATIGUE_THIRD_NOTIFICATION, employee.first_name);
            textToSpeech(message);

            BackgroundNotification.showNotification(
                    context,
                    "au.com.galsatro.jms.localnotification.channel",
                    AppConstants.FATIGUE_NOTIFICATION,
                    message,
                    FATIGUE_THIRD_NOTIFICATION_ID
            );
            TSLog.logger.debug("3rd notification done");
        }
    }

    /**
     * Runs the road speed check for a started or paused trip. It hands the location, event and
     * trip id to RoadSpeedingService.
     */
    private void checkOverSpeeding(TSLocation tsLocation, HeadlessEvent event) {

        TSLog.logger.debug(String.format("checkOverSpeeding->speed: %f", tsLocation.getLocation().getSpeed()));

        Employee employee = Employee.getInstance();
        event.getContext().getApplicationContext();

        if (employee == null || startedOrPausedTrip == null) {
            return;
        }

        if (
                !(startedOrPausedTrip.route_status.equalsIgnoreCase(RoutePlan.ROUTE_STATUS_STARTED)
                        || startedOrPausedTrip.route_status.equalsIgnoreCase(RoutePlan.ROUTE_STATUS_PAUSED))
        ) {
            return;
        }

        TSLog.logger.debug("checkOverSpeeding->RoadSpeedingService: starting");

        RoadSpeedingService roadSpeedingService = new RoadSpeedingService(tsLocation, event, startedOrPausedTrip.id);
        roadSpeedingService.getRoadSpeeds();
    }

    /**
     * Gives lone-worker warnings from two epoch-second times in preferences: the next check-in,
     * and the check-in plus an allowance. The warning comes shortly before the check-in and the
     * escalation within the allowance window. Each is sent once, guarded by its own sent flag.
     */
    private void checkActiveEmployeeActivity(TSLocation tsLocation, HeadlessEvent event) {
        TSLog.logger.debug(String.format("checkActiveEmployeeActivity: %f", tsLocation.getLocation().getSpeed()));

        Employee employee = Employee.getInstance();
        event.getContext().getApplicationContext();

        if (activeEmployeeActivity == null || employee == null) {
            return;
        }

        // current unix time in seconds
        long currentSeconds = Instant.now().toEpochMilli() / 1000L;

        // Both times default to 0, so when they are missing the remaining values are negative and
        // no branch below fires.
        long next_checkin = stringToLong(AppConstants.LONE_WORKER_NEXT_CHECKIN, 0);
        long plus_allowance = stringToLong(AppConstants.LONE_WORKER_NEXT_CHECKIN_PLUS_ALLOWANCE, 0);
        long remainingCheckinSeconds = next_checkin - currentSeconds;
        long remainingAllowanceSeconds = plus_allowance - currentSeconds;

        // Java division and remainder keep the sign. For example, -30 s gives 0 minutes and -30
        // seconds, which is why both parts are tested.
        long remainingCheckinMinutes = remainingCheckinSeconds / 60;
        long remainingCheckinSecondsOnly = remainingCheckinSeconds % 60;

        long remainingAllowanceMinutes = remainingAllowanceSeconds / 60;
        long remainingAllowanceSecondsOnly = remainingAllowanceSeconds % 60;

        // Once the check-in time has passed, the minute and second values are taken from the
        // allowance deadline instead.
        if (remainingCheckinMinutes < 0 || remainingCheckinSecondsOnly < 0) {
            remainingCheckinMinutes = remainingAllowanceMinutes;
            remainingCheckinSecondsOnly = remainingAllowanceSecondsOnly;
        }


        // Warning window: from the escalation threshold down to zero seconds before check-in. For
        // example, check-in 10000 and now 9700 leave 300 seconds.
        if (remainingCheckinSeconds <= AppConstants.LONE_WORKER_ESCALATION_THRESHOLD && remainingCheckinSeconds > -1) {
            if (!"YES".equals(sharedPref.getString(AppConstants.LONE_WORKER_ESCALATION_WARNING_SENT, "NO"))) {
                showActivityNotification(
                        event,
                        employee,
                        activeEmployeeActivity,
                        "checkin_warning",
                        AppConstants.LONE_WORKER_WARNING_NOTIFICATION,
                        LONE_WORKER_WARNING_NOTIFICATION_ID
                );
                editor.putString(AppConstants.LONE_WORKER_ESCALATION_WARNING_SENT, "YES");
                editor.commit();
            }
        } else if (remainingAllowanceSeconds <= AppConstants.LONE_WORKER_ESCALATION_ALLOWANCE && remainingAllowanceSeconds > -1) {
            if (!"YES".equals(sharedPref.getString(AppConstants.LONE_WORKER_ESCALATION_SENT, "NO"))) {
                showActivityNotification(
                        event,
                        employee,
                        activeEmployeeActivity,
                        "escalated",
                        AppConstants.LONE_WORKER_ESCALATION_NOTIFICATION,
                        LONE_WORKER_ESCALATION_NOTIFICATION_ID
                );
                editor.putString(AppConstants.LONE_WORKER_ESCALATION_SENT, "YES");
                editor.commit();
            }
        } else if (remainingCheckinMinutes < 0) {
            // nothing is sent once both the check-in and allowance windows are over
        }
    }

    /**
     * Speaks and shows the lone-worker message formatted with the employee's first name. Then,
     * with network only, it posts the status to the activity endpoint and updates the activity in
     * SQLite and in memory. Offline, the user is still warned but no status is recorded.
     */
    private void showActivityNotification(HeadlessEvent event, Employee employee, EmployeeActivity activity, String status, String message_format, int notification_id) {
        Context context = event.getContext().getApplicationContext();

        String message = String.format(message_format, employee.first_name);

        textToSpeech(message);
        BackgroundNotification.showNotification(
                context,
                "au.com.galsatro.jms.localnotification.channel",
                AppConstants.LONE_WORKER_NOTIFICATION,
                message,
                notification_id
        );
        TSLog.logger.debug("Long Worker " + status + " Notification Done");

        try {

            JSONObject jsonObject = prepareUpdateActivityData(activity.remote_id, status);

            if (!isNetworkAvailable) {
                return;
            }

            // false because this body carries no pending offline records.
            MyCallBack callback = new MyCallBack(event, jsonObject, false, AppConstants.PRIORITY_LOW);

            String postUrl = AppConstants.updateActivityUrl();
            String postBody = jsonObject.toString();
            postRequest(postUrl, postBody, callback);

            // The local record is updated right after the request is queued, before the server
            // replies.
            databaseHelper.updateEmployeeActivity(
                    activity.id,
                    status
            );
            activity.activity_status = status;


        } catch (IOException e) {
            TSLog.logger.debug("IOException :-> " + e.getMessage());
        }

    }

    /**
     * Builds the activity update payload holding only the remote id and the new status.
     */
    public JSONObject prepareUpdateActivityData(String remote_id, String status) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("remote_id", remote_id);
            jsonObject.put("status", status);
        } catch (JSONException e) {
            TSLog.logger.debug("JSONException :-> " + e.getMessage());
        }

        return jsonObject;
    }


    /**
     * Resets the fatigue counters after a rest: driving time goes back to 1, LAST_GPS_TIME to the
     * given time, and all three flags to NO. It uses its own editor from the passed preferences
     * and commits synchronously.
     */
    public void setDefaultStorageValues(SharedPreferences sharedPref, long currentGPSTime) {
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(AppConstants.TRIP_IN_PROGRESS_SINCE, "1");
        editor.putString(AppConstants.LAST_GPS_TIME, String.valueOf(currentGPSTime));
        editor.putString(AppConstants.FIRST_NOTIFICATION, AppConstants.NO);
        editor.putString(AppConstants.SECOND_NOTIFICATION, AppConstants.NO);
        editor.putString(AppConstants.THIRD_NOTIFICATION, AppConstants.NO);
        editor.commit();
    }

    /**
     * Reads a stored string and parses it as a base-10 long, with the default turned into a string
     * first. A stored value that is not a decimal number makes Long.parseLong throw
     * NumberFormatException, which this method does not catch.
     */
    private long stringToLong(String key, long defaultValue) {
        String currentValue = sharedPref.getString(key, String.valueOf(defaultValue));

        TSLog.logger.debug(String.format("key: %s, currentValue: %s, defaultValue: %d", key, currentValue, defaultValue));
        return Long.parseLong(currentValue, 10);
    }

    private void textToSpeech(String message) {
        TSLog.logger.debug("textToSpeech: " + message);

        // QUEUE_FLUSH drops any speech still queued, so only the latest warning is spoken when
        // several fire close together.
        tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
    }

    @Override
    public void onInit(int status) {
        // Sets US English whatever init status is reported.
        tts.setLanguage(Locale.US);
    }

}
