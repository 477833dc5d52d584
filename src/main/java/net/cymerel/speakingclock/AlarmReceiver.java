/*
 * Handles each minute alarm: when AlarmService is not running it cancels any pending alarm, which
 * ends the chain; otherwise it has the live service announce, if there is one, and schedules the
 * next one-shot alarm.
 */
package net.cymerel.speakingclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AlarmService.isServiceRunning(context, AlarmService.class)) {
            if (AlarmService.alarmIntent != null) {
                AlarmService.alarmManager.cancel(AlarmService.alarmIntent);
            }
            return;
        }
        if (AlarmService.instance != null) {
            AlarmService.instance.onAlarm();
        }
        AlarmService.scheduleAlarm(context);
    }
}
