/*
 * Static helpers that report the device time zone id, the uptime elapsed since
 * initElapsedActivityTime was last called, and whether the app may post notifications.
 */
package com.dranerex.dominodreams;

import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.util.TimeZone;

public class DominoUtils {

    private static long activityStartTime;

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    public static void initElapsedActivityTime(){
        // Uses uptimeMillis, which stops during deep sleep, so time spent asleep is not counted in
        // the elapsed value.
        activityStartTime = SystemClock.uptimeMillis();
    }

    public static long getElapsedActivityTime(){
        // If initElapsedActivityTime has never run, the start value is 0 and the result is the
        // whole uptime.
        return SystemClock.uptimeMillis() - activityStartTime;
    }

    public static boolean areNotificationsEnabled(Context context) {

        NotificationManager manager = ContextCompat.getSystemService(context, NotificationManager.class);
        // A missing NotificationManager is reported as notifications disabled.
        if (manager != null) {
            return manager.areNotificationsEnabled();
        }

        return false;
    }
}
