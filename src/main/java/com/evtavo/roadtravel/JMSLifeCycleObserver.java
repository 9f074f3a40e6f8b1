package com.evtavo.roadtravel;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.dorbefen.cordova.bggeo.BackgroundNotification;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Lifecycle callbacks for whatever owner this is registered with; start writes a debug log line,
 * and stop, when the app goes to the background, sets the fatigue-break alarm.
 */
class JMSLifeCycleObserver implements LifecycleObserver {


    Context _context;

    public JMSLifeCycleObserver(Context context) {
        _context = context;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStartListener() {

        TSLog.logger.debug(" ---------- OnLifecycleEvent: onStartListener ------------");

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStopListener() {
        TSLog.logger.debug(" ---------- OnLifecycleEvent: onStopListener ------------");
        checkFatigueTimer();
    }

    private void checkFatigueTimer() {

        // "NativeStorage" is the preferences file the fatigue check reads and writes.
        SharedPreferences pref = _context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        BackgroundNotification.checkFatigueTimer(_context, pref, editor);

    }

}
