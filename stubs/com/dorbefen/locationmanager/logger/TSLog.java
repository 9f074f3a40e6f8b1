// Stand-in for the location SDK's logger (not served by any registry): lines go to Android's log
// and are kept, so that uploadLog can send them to a server.
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TSLog {
    private static final String TAG = "TSLocationManager";
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    public static final Logger logger = new Logger();

    public static class Logger {
        private final List<String> lines = new ArrayList<>();

        public void debug(String message) {
            Log.d(TAG, message);
            keep("DEBUG " + message);
        }

        public void warn(String message) {
            Log.w(TAG, message);
            keep("WARN " + message);
        }

        private synchronized void keep(String line) {
            lines.add(line);
        }

        public synchronized String text() {
            return String.join("\n", lines);
        }
    }

    public static String warn(String message) {
        return "\u26a0\ufe0f  " + message;
    }

    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(TEXT, logger.text()))
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(response.message());
                }
            }
        });
    }
}
