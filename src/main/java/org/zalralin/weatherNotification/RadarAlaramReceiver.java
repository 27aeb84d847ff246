/*
 * Checks rain radar every ten minutes and posts a notification when the forecast rain intensity at
 * a chosen spot is about to change sharply. onReceive wakes on an alarm, hands the work to a
 * background task and books the next alarm right away, so each run keeps the chain going. The task
 * reads user settings from the "weatherRadar" preferences and picks either the stored coordinates
 * or the last known GPS position. It then fetches current and future radar reflectivity from two
 * HTTPS endpoints and compares them. The outer class's context and pendingResult fields are shared
 * with the inner task, so onReceive must set them before the task runs.
 */
package org.zalralin.weatherNotification;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class RadarAlaramReceiver extends BroadcastReceiver {

    /**
     * Receiver context kept for the inner task, which needs it for location lookup and
     * notifications; it is set again on every onReceive.
     */
    Context context;
    /**
     * Handle from goAsync; onPostExecute finishes it, which ends the broadcast once the radar
     * check is done.
     */
    PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Keeps the broadcast alive until onPostExecute, so the process isn't dropped mid-request.
        pendingResult = goAsync();
        new NetworkAccess().execute(context);
        // Rescheduling here, rather than after the check, means a failed or slow request never
        // breaks the ten-minute chain, since each alarm fires only once.
        schedule(context);
    }

    /**
     * Arms a single alarm at the next minute that is a multiple of ten, keeping the current
     * seconds.
     */
    public static void schedule(Context context) {
        // 排到下一個整十分鐘執行一次
        Calendar currentCalendar = Calendar.getInstance();
        String formattedDate = new SimpleDateFormat("m").format(currentCalendar.getTime());
        double minute = Integer.parseInt(formattedDate);
        // Minutes to the next multiple of ten: at minute 37, ceil(3.7)*10-37 = 3; at minute 40 the
        // result is 0, so the next line moves a full 10 minutes ahead instead of firing now.
        int roundtime = (int)(Math.ceil(minute/10)*10-minute);
        currentCalendar.add(Calendar.MINUTE, (roundtime == 0)? 10: roundtime);

        // Fixed request code 1 makes every call target the same PendingIntent; FLAG_ONE_SHOT lets
        // it fire once, so onReceive has to call schedule again.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, RadarAlaramReceiver.class), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An alarm-clock alarm fires at the exact time even when the device is idle; the same
        // intent also serves as the one shown for the alarm.
        AlarmManagerCompat.setAlarmClock(alarmManager, currentCalendar.getTimeInMillis(), pIntent, pIntent);
    }

    /**
     * Runs the radar check off the main thread because it does network and location work, then
     * releases the pending broadcast.
     */
    public class NetworkAccess extends AsyncTask<Context, Void, Void> {

        SharedPreferences pref;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Context ...args) {
            // These are the preferences written by the plugin's setting method; they are loaded
            // here so checkRadarAlarm can read them.
            pref = args[0].getSharedPreferences("weatherRadar", Context.MODE_PRIVATE);
            checkRadarAlarm();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            pendingResult.finish();
        }

        /**
         * Fetches a URL and, for status 200 or 201, returns the body with a newline after each
         * line; any other status or any exception yields null. The timeout is in seconds and
         * applies to both connect and read.
         */
        private String getJSON(String url, int timeout) {
            HttpsURLConnection c;
            try {
                URL u = new URL(url);
                c = (HttpsURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setUseCaches(false);
                c.setAllowUserInteraction(false);
                c.setConnectTimeout(timeout * 1000);
                c.setReadTimeout(timeout * 1000);
                c.setRequestProperty("User-Agent", "Mozilla/5.0");
                c.connect();
                int status = c.getResponseCode();
                switch (status) {
                    case 200:
                    case 201:
                        BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "utf-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line+"\n");
                        }
                        br.close();
                        return sb.toString();
                }
            } catch (Exception ex) {}
            return null;
        }

        /**
         * Maps a radar reflectivity value to a rain-intensity label: the value is rounded and the
         * largest threshold not above it wins. For example, 27.4 rounds to 27 and takes the label
         * at 25, and every value of 65 or more shares the top label. Exactly 0 gets a separate
         * no-rain label.
         */
        private String getLevelByDbz(double d) {
            NavigableMap<Integer, String> mapping = new TreeMap<>();
            mapping.put(0, "毛毛雨");
            mapping.put(20, "毛毛雨");
            mapping.put(25, "小雨");
            mapping.put(30, "小到中雨");
            mapping.put(35, "中雨");
            mapping.put(45, "中到大雨");
            mapping.put(50, "大雨");
            mapping.put(65, "大暴雨");
            if (d == 0) {
                return "沒雨";
            } else {
                Map.Entry<Integer, String> entry = mapping.floorEntry((int)Math.round(d));
                return entry.getValue();
            }
        }

        /**
         * Returns early when alerts are disabled, when no coordinates are stored, or when the time
         * is outside the allowed window. Otherwise it compares the current radar value with the
         * one forecast alarm_minutes_after minutes ahead.
         */
        private void checkRadarAlarm() {
            Calendar currentCalendar = Calendar.getInstance();
            String currentTime = new SimpleDateFormat("HH:mm:00").format(currentCalendar.getTime());

            boolean enable = pref.getBoolean("enable", false);
            boolean alarmTimeEnable = pref.getBoolean("alarm_time_enable", false);
            boolean preferAutoLocation = pref.getBoolean("prefer_auto_location", false);
            String alarmMinutesAfter = pref.getString("alarm_minutes_after", "20");
            String timeStart = pref.getString("time_start", "");
            String timeEnd = pref.getString("time_end", "");
            String positionCoord = pref.getString("position_coord", "");

            if (!enable || "".equals(positionCoord)) { return; }
            // The window check compares strings, so it works only when time_start and time_end use
            // the same zero-padded HH:mm:ss form as currentTime. Both bounds are exclusive, so a
            // run exactly at time_start is skipped.
            if (alarmTimeEnable && !(currentTime.compareTo(timeStart) > 0 && currentTime.compareTo(timeEnd) < 0)) {
                // 執行時間不在設定區間內
                return;
            }

            // Index 0 holds longitude and index 1 latitude, the order both URLs use for their path
            // segments.
            String[] coordPair = positionCoord.split(",");
            String checkAlarmAreaName = "自定義位置";
            if (preferAutoLocation) {
                try {
                    LocationManager mlocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // Check Permissions Now
                    if (
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Uses only the last GPS fix, without requesting a new one; any failure
                        // keeps the stored coordinates and the custom-location name.
                        Location loc = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        double longitude = loc.getLongitude();
                        double latitude = loc.getLatitude();
                        coordPair[0] = Double.toString(longitude);
                        coordPair[1] = Double.toString(latitude);
                        checkAlarmAreaName = "目前位置";
                    }
                } catch(Exception e){
                    Log.d("eee", "location fetch error");
                }
            }

            String url1 = String.format("https://api.radar-service.example/api/weather/getCurrentRadarDbz/%s/%s", coordPair[0], coordPair[1]);
            // The lead time is part of the path, so an alarm_minutes_after of "20" requests
            // get20minRadarDbz.
            String url2 = String.format("https://api.radar-service.example/api/weather/get%sminRadarDbz/%s/%s", alarmMinutesAfter, coordPair[0], coordPair[1]);

            String json1 = getJSON(url1, 5);
            String json2 = getJSON(url2, 5);
            try {
                JSONObject data1 = new JSONObject(json1);
                JSONObject data2 = new JSONObject(json2);

                // avg_t is the reflectivity used for the comparison, and prob is a percentage
                // shown in the message. A missing field or a null response lands in the catch, and
                // no notification is sent.
                Double currentDbz = data1.getDouble("avg_t");
                Double afterDbz = data2.getDouble("avg_t");
                int currentProb = data1.getInt("prob");
                int afterProb = data2.getInt("prob");

                // 降雨強度上升達門檻時引發警告
                Double alarmGap = 10.0;
                // A rise of 10 or more warns: 20 to 32 gives +12 and reports the label for 32, the
                // one at 30. A drop of 15 or more, such as 40 to 24, reports lessening rain only
                // when both probabilities are at least 50.
                if (afterDbz - currentDbz >= alarmGap) {
                    inform("降雨警報", checkAlarmAreaName+"，"+alarmMinutesAfter+"分鐘後有"+getLevelByDbz(afterDbz)+"，機率"+afterProb+"%");
                } else if ((afterDbz - currentDbz <= -1 * (alarmGap + 5)) && afterProb >= 50 && currentProb >= 50) {
                    inform("雨量變小", checkAlarmAreaName+"，"+alarmMinutesAfter+"分鐘後雨量將變小");
                }
            } catch(Exception e){
                Log.d("eee", "json fetch error");
            }
        }

        /**
         * Posts on channel "default" with id 1, so each new notification replaces the last one.
         * Tapping it opens the app's launch activity, and it is not dismissed on tap.
         */
        private void inform(String title, String desc) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

            Notification notification = new NotificationCompat.Builder(context, "default")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(desc)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .build();
            NotificationManagerCompat.from(context).notify(1, notification);
        }
    }
}
