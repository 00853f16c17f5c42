/*
 * Checks with Robolectric that the launch intent opens DominoMainActivity, and that DominoUtils
 * counts elapsed time from that activity's creation. It also checks that DominoUtils reports the
 * default time zone's id and the notification manager's enabled flag.
 */
package com.dranerex.dominodreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DominoMainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStartsMainActivityAndElapsedTimeCountsFromIt() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(DominoMainActivity.class.getName(), launch.getComponent().getClassName());

        // Idling moves the main looper's clock 30 s ahead first. The check below, that under 1000
        // ms have passed, therefore holds only if counting starts when the activity is created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Robolectric.buildActivity(DominoMainActivity.class, launch).setup();
        long elapsedAtStart = DominoUtils.getElapsedActivityTime();
        assertTrue(elapsedAtStart < 1000);

        // In Robolectric's paused looper mode the clock moves only by the idled time. This is why
        // the reading must grow by exactly 1500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(elapsedAtStart + 1500, DominoUtils.getElapsedActivityTime());
    }

    @Test
    public void timezoneIsTheDefaultZonesId() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals("Asia/Tokyo", DominoUtils.getTimezone());
    }

    @Test
    public void notificationsEnabledFollowsTheNotificationManager() {
        // The shadow manager starts with notifications enabled, so this first check needs no
        // setup.
        assertTrue(DominoUtils.areNotificationsEnabled(context));
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(DominoUtils.areNotificationsEnabled(context));
    }
}
