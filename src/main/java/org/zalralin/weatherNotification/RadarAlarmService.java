/*
 * Posts a series of notifications tracing one radar request for fixed coordinates, then stops
 * itself. onCreate does all the work at once, so the service does nothing further after starting.
 * In order, it notifies, fetches, shows the raw body, parses it and shows two fields. Every
 * notification uses id 1, so only the last one posted stays visible.
 */
package org.zalralin.weatherNotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class RadarAlarmService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        inform("測試回傳0", "init");
        checkRadarAlarm();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Same fetch as the receiver's: for status 200 or 201 it returns the body with a newline per
     * line, and it returns null for any other status or any exception. The timeout is in seconds.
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
     * The coordinates and the 20-minute lead time are fixed in the URL. A null body still produces
     * the raw-response notification, and any parse failure is swallowed, so the last notification
     * is then skipped.
     */
    private void checkRadarAlarm() {
        String url = "https://api.radar-service.example/api/weather/get20minRadarDbz/121.5/25.0";
        String json = getJSON(url, 5);
        inform("測試回傳1", json);
        try {
            JSONObject data = new JSONObject(json);
            inform("測試回傳2", data.getString("date") + data.getString("avg_t"));
        } catch(Exception e){
        }
    }

    private void inform(String title, String desc) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
        Notification notification = new NotificationCompat.Builder(this, "default")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(desc)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(false)
            .build();
        NotificationManagerCompat.from(this).notify(1, notification);
    }
}
