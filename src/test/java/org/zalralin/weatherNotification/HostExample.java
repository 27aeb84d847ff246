/*
 * Runs the whole app once, end to end, and prints each step instead of asserting. It starts an
 * HTTPS radar server on the readings file and opens MainActivity. It then calls the plug-in's
 * echo, setting and configure methods in that order. Last, it fires the scheduled alarm and prints
 * the notifications posted and the alarm set next.
 */
package org.zalralin.weatherNotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import radarservice.RadarServer;

// The start: plays the hosts' part. Robolectric launches the app, the example calls the plug-in as the
// web page would, with options from system properties, then fires the alarm as Android would at its time.
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Each entry is key=default, and a system property with the same key overrides the default;
     * the key is the text before the first equals sign.
     */
    private static final String[] DEFAULTS = {"enable=true", "alarm_time_enable=false",
        "prefer_auto_location=false", "time_start=00:00:00", "time_end=23:59:00", "alarm_minutes_after=20",
        "position_name=台北", "position_coord=[121.5,25.0]"};

    @Test
    public void run() throws Exception {
        // Makes AsyncTasks run inline on the calling thread, so any background work a call starts
        // is done before the next line prints.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RadarServer radar = new RadarServer(RadarServer.read(System.getProperty("readings", "stubs/radar/readings.txt")));
        MainActivity app = Robolectric.setupActivity(MainActivity.class);
        JSObject echo = new JSObject();
        echo.put("value", System.getProperty("value", "hello"));
        System.out.println("echo: " + app.callPluginMethod("WeatherRadarAlarm", "echo", echo));

        JSObject options = new JSObject();
        for (String option : DEFAULTS) {
            String key = option.split("=")[0];
            String value = System.getProperty(key, option.substring(key.length() + 1));
            // A value starting with [ becomes a JSONArray, exactly true or false becomes a
            // Boolean, and anything else stays a string, so alarm_minutes_after stays "20".
            options.put(key, value.startsWith("[") ? new JSONArray(value)
                : value.matches("true|false") ? (Object) Boolean.valueOf(value) : value);
        }
        System.out.println("setting: " + app.callPluginMethod("WeatherRadarAlarm", "setting", options));
        System.out.println("stored: " + app.getSharedPreferences("weatherRadar", Context.MODE_PRIVATE).getAll());

        System.out.println("configure: " + app.callPluginMethod("WeatherRadarAlarm", "configure", new JSObject()));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        System.out.println("alarm at: " + new Date(alarm.triggerAtTime) + ", fired now");
        // Cancelling before sending drops the fired alarm, so the lookup at the end finds only an
        // alarm the receiver set.
        alarms.cancel(alarm.operation);
        alarm.operation.send();
        // Delivers the broadcast that send queued on the main looper, so the receiver has run
        // before notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
        }
        System.out.println("next alarm at: " + new Date(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime));
        radar.stop();
    }
}
