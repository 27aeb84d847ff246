package org.zalralin.weatherNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import radarservice.RadarServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherRadarAlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private MainActivity activity;
    private RadarServer radar;

    @Before
    public void start() {
        // Runs AsyncTasks inline, so a plug-in call's or an alarm's work has finished before
        // assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void stopRadar() {
        // Tests that never call serve leave radar null; stopping the server frees port 443 for the
        // next test's RadarServer.
        if (radar != null) {
            radar.stop();
        }
    }

    private JSObject call(String method, JSObject options) throws Exception {
        return activity.callPluginMethod("WeatherRadarAlarm", method, options);
    }

    // Enabled all day for 121.5,25.0 and 20 minutes ahead, but for the changed keys
    private void setting(Object... changes) throws Exception {
        // Later pairs overwrite earlier ones, so changes override the defaults key by key, and a
        // null value removes the key as JSONObject.put does. Each call sends the full set, so
        // earlier changes do not carry over.
        Object[] defaults = {"enable", true, "alarm_time_enable", false, "prefer_auto_location", false,
            "time_start", "00:00:00", "time_end", "23:59:00", "alarm_minutes_after", "20",
            "position_name", "台北", "position_coord", new JSONArray(Arrays.asList(121.5, 25.0))};
        JSObject options = new JSObject();
        for (Object[] pairs : new Object[][] {defaults, changes}) {
            for (int i = 0; i < pairs.length; i += 2) {
                options.put((String) pairs[i], pairs[i + 1]);
            }
        }
        assertNotNull(call("setting", options));
    }

    private void serve(double[]... readings) throws Exception {
        // Each test calls this at most once, since @After stops only the server held here.
        radar = new RadarServer(Arrays.asList(readings));
    }

    private ScheduledAlarm nextAlarm() {
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // A non-null AlarmClockInfo means the alarm was set with AlarmManager.setAlarmClock.
        assertNotNull(alarm.getAlarmClockInfo());
        assertEquals(RadarAlaramReceiver.class.getName(),
            shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    // Does what Android does when the alarm's time comes: drops it and sends its broadcast
    private void fireAlarm() throws Exception {
        ScheduledAlarm alarm = nextAlarm();
        // Cancelling first removes the fired alarm, so a later nextAlarm sees only the one the
        // receiver schedules.
        alarms.cancel(alarm.operation);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification onlyNotification() {
        assertEquals(1, notifications().size());
        return notifications().get(0);
    }

    @Test
    public void echoResolvesItsValue() throws Exception {
        assertEquals("hi", call("echo", new JSObject().put("value", "hi")).getString("value"));
    }

    @Test
    public void settingStoresEveryKeyAndCoordinateOnlyFromAnArray() throws Exception {
        setting("alarm_time_enable", true, "time_start", "08:00:00");
        SharedPreferences pref = app.getSharedPreferences("weatherRadar", Context.MODE_PRIVATE);
        assertEquals(true, pref.getBoolean("enable", false));
        assertEquals(true, pref.getBoolean("alarm_time_enable", false));
        assertEquals(false, pref.getBoolean("prefer_auto_location", true));
        assertEquals("08:00:00", pref.getString("time_start", null));
        assertEquals("23:59:00", pref.getString("time_end", null));
        assertEquals("20", pref.getString("alarm_minutes_after", null));
        assertEquals("台北", pref.getString("position_name", null));
        // The array [121.5, 25.0] is expected joined by a comma, with 25.0 written as 25.
        assertEquals("121.5,25", pref.getString("position_coord", null));

        // Both a removed coordinate and one given as a string rather than an array are expected to
        // leave an empty string.
        setting("position_coord", null);
        assertEquals("", pref.getString("position_coord", null));
        setting("position_coord", "121.5,25.0");
        assertEquals("", pref.getString("position_coord", null));
    }

    @Test
    public void configureSetsAnAlarmClockAtTheNextWholeTenMinutes() throws Exception {
        assertNotNull(call("configure", new JSObject()));
        long now = Calendar.getInstance().getTimeInMillis();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(nextAlarm().triggerAtTime);
        // E.g. with now at 08:03 the trigger must fall in the 08:10 minute: divisible by ten,
        // after now and at most ten minutes ahead.
        assertEquals(0, at.get(Calendar.MINUTE) % 10);
        assertTrue(at.getTimeInMillis() > now && at.getTimeInMillis() <= now + 10 * 60 * 1000);
    }

    @Test
    public void alarmWarnsOfRisingRainAndSetsTheNextAlarm() throws Exception {
        // The current reading is 20 dBZ at 40 percent and the 20-minute one 32 dBZ at 80 percent.
        // The expected text carries the 20 minutes and the 80 percent; nextAlarm afterwards proves
        // the receiver set a new alarm.
        serve(new double[] {0, 121.5, 25.0, 20, 40}, new double[] {20, 121.5, 25.0, 32, 80});
        setting();
        call("configure", new JSObject());
        fireAlarm();
        Notification n = onlyNotification();
        assertEquals("降雨警報", shadowOf(n).getContentTitle());
        assertEquals("自定義位置，20分鐘後有小到中雨，機率80%", shadowOf(n).getContentText());
        nextAlarm();
    }

    @Test
    public void alarmTellsOfFallingRainOnlyWhenBothProbabilitiesAreHalf() throws Exception {
        serve(new double[] {0, 121.5, 25.0, 45, 50}, new double[] {20, 121.5, 25.0, 30, 50},
            new double[] {30, 121.5, 25.0, 30, 49});
        // With 30 minutes ahead the reading is 30 dBZ at 49 percent, one below the 50 the current
        // reading has, so nothing is posted.
        setting("alarm_minutes_after", "30");
        call("configure", new JSObject());
        fireAlarm();
        assertTrue(notifications().isEmpty());

        // Back at 20 minutes, 30 dBZ at 50 percent against the current 45 dBZ at 50 percent yields
        // the falling notice; this firing uses the alarm the first one scheduled.
        setting();
        fireAlarm();
        assertEquals("雨量變小", shadowOf(onlyNotification()).getContentTitle());
        assertEquals("自定義位置，20分鐘後雨量將變小", shadowOf(onlyNotification()).getContentText());
    }

    @Test
    public void alarmPostsNothingWhenDisabledWithoutCoordinateOutsideTheWindowOrWithoutReading() throws Exception {
        serve(new double[] {0, 121.5, 25.0, 20, 40}, new double[] {20, 121.5, 25.0, 40, 90});
        call("configure", new JSObject());
        // With the defaults alone the 40 to 90 rise would warn, so each case's silence comes from
        // its change. The cases are: disabled; no coordinate; a window from midnight to midnight;
        // and 10 minutes ahead, which has no reading, so the server answers 404.
        Object[][] cases = {
            {"enable", false},
            {"position_coord", null},
            {"alarm_time_enable", true, "time_start", "00:00:00", "time_end", "00:00:00"},
            {"alarm_minutes_after", "10"},
        };
        for (Object[] changes : cases) {
            setting(changes);
            // Each firing uses the alarm the previous one scheduled, so a silent firing must still
            // set the next alarm.
            fireAlarm();
            assertTrue(Arrays.toString(changes), notifications().isEmpty());
        }
    }

    @Test
    public void alarmFetchesForTheLastKnownLocationWhenPreferred() throws Exception {
        // The set coordinate 121.5,25.0 has only 0 dBZ readings, while the last known location
        // 120.7,24.1 rises to 52 dBZ at 90 percent. The expected text follows the latter, since
        // the server picks the reading nearest each asked coordinate.
        serve(new double[] {0, 121.5, 25.0, 0, 0}, new double[] {20, 121.5, 25.0, 0, 0},
            new double[] {0, 120.7, 24.1, 20, 40}, new double[] {20, 120.7, 24.1, 52, 90});
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(120.7);
        here.setLatitude(24.1);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        setting("prefer_auto_location", true);
        call("configure", new JSObject());
        fireAlarm();
        assertEquals("目前位置，20分鐘後有大雨，機率90%", shadowOf(onlyNotification()).getContentText());
    }

    @Test
    public void rebootSetsTheAlarmChainAgain() {
        // setPackage limits the broadcast to this app's receivers, and idling the main looper
        // delivers it; with no settings or server, an alarm clock must still exist afterwards.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        nextAlarm();
    }

    private ServiceController<RadarAlarmService> startService() {
        // Only onCreate runs, not onStartCommand, so these tests expect the service to fetch and
        // post from onCreate.
        return Robolectric.buildService(RadarAlarmService.class, new Intent(app, RadarAlarmService.class)).create();
    }

    @Test
    public void testServicePostsTheTwentyMinuteReadingAndStops() throws Exception {
        // Only a 20-minute reading is served; the text is expected as the server's date directly
        // followed by the dBZ, which the server writes as 32.0.
        serve(new double[] {20, 121.5, 25.0, 32, 80});
        RadarAlarmService service = startService().get();
        Notification n = onlyNotification();
        assertEquals("測試回傳2", shadowOf(n).getContentTitle());
        assertTrue(shadowOf(n).getContentText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d32.0"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void testServiceLeavesTheEmptyBodyWithoutReading() throws Exception {
        // Only a current reading exists, so the 20-minute request gets 404 and the notification is
        // expected to have no text.
        serve(new double[] {0, 121.5, 25.0, 32, 80});
        startService();
        assertEquals("測試回傳1", shadowOf(onlyNotification()).getContentTitle());
        assertNull(shadowOf(onlyNotification()).getContentText());
    }
}
