/*
 * Re-arms the radar check alarm whenever this receiver gets a broadcast by calling the static
 * scheduler; nothing is read from the intent.
 */
package org.zalralin.weatherNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RadarAlarmRebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("eee", "reboot_receiver");

        // 把重開機事件傳給RadarAlaramReceiver，讓它排排程
        RadarAlaramReceiver.schedule(context);
    }
}
