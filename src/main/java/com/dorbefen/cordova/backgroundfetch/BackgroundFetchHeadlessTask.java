/*
 * Runs as a background-fetch task that uploads all pending offline records as one JSON array to
 * the tracking endpoint and then tells BackgroundFetch the task is done. onFetch checks a static
 * flag shared through DatabaseHelper, network availability and whether any records are pending,
 * and finishes the task early when a check fails. Otherwise it hands the array to postRequest,
 * which queues an asynchronous OkHttp POST. MyCallBack carries the task id and context to the
 * reply, marks acknowledged records through DatabaseHelper, clears the shared flag and calls
 * finish.
 */
package com.dorbefen.cordova.backgroundfetch;

import android.content.Context;

import com.dorbefen.cordova.bggeo.AppConstants;
import com.dorbefen.cordova.bggeo.DatabaseHelper;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tsbackgroundfetch.BackgroundFetch;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundFetchHeadlessTask implements HeadlessTask {
    /**
     * RequestBody.create sends the posted string with this content type, encoded as UTF-8.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Each task instance has its own client, and all calls made through that instance share it;
     * each of the three timeouts is 60000 ms, one minute.
     */
    OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .build();
    /**
     * Returns as soon as the request is queued; the task is finished here only on an early exit or
     * when queueing throws, and otherwise later by MyCallBack.
     */
    @Override
    public void onFetch(Context context, String taskId) {

        // While the shared flag is true this run only finishes, and it leaves the flag unchanged.
        if (DatabaseHelper.isAlreadySyncingOfflineData) {
            TSLog.logger.debug("My BackgroundFetchHeadlessTask: " + " onFetch: [Already Syncing -> Yes] " + taskId);
            BackgroundFetch.getInstance(context).finish(taskId);
            return;
        } else {
            TSLog.logger.debug("My BackgroundFetchHeadlessTask: " + " onFetch: [Already Syncing -> No] " + taskId);
        }

        // internet connection
        if(!HttpService.getInstance(context).isNetworkAvailable()) {
            TSLog.logger.debug("No Network sync cancelled for taskId -> " + taskId);
            BackgroundFetch.getInstance(context).finish(taskId);
            return;
        }

        DatabaseHelper dhelper = DatabaseHelper.getInstance(context);
        // Every pending record goes out in one request; an empty array ends the run below without
        // any HTTP call.
        JSONArray pendingList = dhelper.getPendingListAsJsonArray();

        // nothing to sync
        if (pendingList.length()<= 0) {
            TSLog.logger.debug("Nothing to sync for taskId -> " + taskId);
            BackgroundFetch.getInstance(context).finish(taskId);
            return;
        }

        try {

            // The callback keeps taskId and context so it can finish this same task when the
            // asynchronous reply arrives.
            postRequest(pendingList.toString(), new MyCallBack(taskId, context));

        } catch (IOException e) {
            TSLog.logger.debug("Error When syncing in bg fetch -> " + taskId);
            BackgroundFetch.getInstance(context).finish(taskId);
        }

    }

    /**
     * The URL is built at call time from AppConstants, so it uses the current employee and device
     * ids; enqueue runs the call on OkHttp's dispatcher threads and reports to the callback, so
     * this method does not block.
     */
    void postRequest(String postBody, Callback callback) throws IOException {
        RequestBody body = RequestBody.create(JSON, postBody);
        Request request = new Request.Builder()
                .url(AppConstants.trackingEventUrl())
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    // http callback class
    private static class MyCallBack implements Callback {

        private String taskId;
        private Context context;
        public MyCallBack(String taskId, Context context) {
            this.taskId = taskId;
            this.context = context;
        }

        /**
         * Called on connection or timeout failures; clearing the flag and finishing the task lets
         * a later fetch try again.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            call.cancel();
            TSLog.logger.debug("onFailure :->" + e.toString());

            DatabaseHelper.isAlreadySyncingOfflineData = false;
            BackgroundFetch.getInstance(this.context).finish(this.taskId);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // On a non-2xx status the body is never read, so the response is closed here.
            if (!response.isSuccessful()) {
                TSLog.logger.debug("is not Successful :->" + response.message());
                response.close();
                DatabaseHelper.isAlreadySyncingOfflineData = false;
                BackgroundFetch.getInstance(this.context).finish(this.taskId);
                return;
            }

            try {
                // string() reads the whole body and closes it.
                String res = response.body().string();
                TSLog.logger.debug("onResponse Success -> " + res);

                JSONObject jobj = new JSONObject(res);

                // For a reply such as {"data":[3,7]}, join(", ") gives "3, 7", passed as one
                // string to updateOfflineSyncRecords; string ids keep their quotes. A missing data
                // key throws JSONException, and nothing is updated.
                JSONArray jsonArrayIds = jobj.getJSONArray("data");
                TSLog.logger.debug("onResponse ids -> " + jsonArrayIds.join(", "));

                // An empty data array skips the database update.
                if (jsonArrayIds.length() >= 1) {
                    DatabaseHelper dhelper = DatabaseHelper.getInstance(this.context);
                    dhelper.updateOfflineSyncRecords(jsonArrayIds.join(", "));
                }

            } catch (JSONException | IOException e) {
                e.printStackTrace();
                TSLog.logger.debug("onResponse JSON error -> " + e.getMessage());

            }
            // Runs after a parsed reply and after a read or JSON error alike.
            DatabaseHelper.isAlreadySyncingOfflineData = false;
            BackgroundFetch.getInstance(this.context).finish(this.taskId);
        }
    }


}
