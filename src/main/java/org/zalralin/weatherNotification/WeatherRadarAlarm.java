/*
 * Exposes native radar-alarm controls to a Capacitor web layer. configure starts the ten-minute
 * alarm chain, setting stores the options each alarm run reads from the "weatherRadar"
 * preferences, and echo returns its input.
 */
package org.zalralin.weatherNotification;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin()
public class WeatherRadarAlarm extends Plugin {

    private static int FETCH_JOB_ID = 999;

    @PluginMethod()
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", value);
        call.success(ret);
    }


    @PluginMethod()
    public void configure(PluginCall call) {
        RadarAlaramReceiver.schedule(getContext());
        call.success();
        return;

    }

    @PluginMethod()
    public void setting(PluginCall call) {
        String coord = "";
        try {
            // Joins the coordinate array with commas, so [121.5, 25.0] becomes "121.5,25.0"; a
            // missing array falls back to "", which makes every radar check return early.
            coord = call.getArray("position_coord").join(",");
        } catch(Exception e){
            coord = "";
        }

        // commit writes synchronously, so the values are stored before success is reported to the
        // caller.
        getContext().getSharedPreferences("weatherRadar", Context.MODE_PRIVATE).edit()
                .putBoolean("enable", call.getBoolean("enable"))
                .putBoolean("alarm_time_enable", call.getBoolean("alarm_time_enable"))
                .putBoolean("prefer_auto_location", call.getBoolean("prefer_auto_location"))
                .putString("time_start", call.getString("time_start"))
                .putString("time_end", call.getString("time_end"))
                .putString("alarm_minutes_after", call.getString("alarm_minutes_after"))
                .putString("position_name", call.getString("position_name"))
                .putString("position_coord", coord)
                .commit();
        call.success();
    }
}
