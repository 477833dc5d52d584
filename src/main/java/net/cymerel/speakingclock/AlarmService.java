/*
 * Runs the speaking clock as a foreground service. onStartCommand creates the speech engine, tone
 * generator and vibrator, posts the ongoing notification and schedules a one-shot alarm for the
 * next whole minute. AlarmReceiver then calls onAlarm on the static instance and schedules again,
 * so alarms chain minute by minute until onDestroy cancels the pending intent. onAlarm refreshes
 * the notification and the activity's status text. On minutes that are multiples of the repeat
 * interval it also beeps, speaks, vibrates and shows the time as each preference allows, unless
 * isSilentTime holds. Much of the state is static so the receiver and MainActivity can reach it.
 */
package net.cymerel.speakingclock;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.b.ae;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AlarmService extends Service implements TextToSpeech.OnInitListener {
    /**
     * Set in onCreate; AlarmReceiver uses it to reach the running service.
     */
    public static AlarmService instance;
    /**
     * Minutes between announcements; onAlarm speaks when the minute of the hour is a multiple of
     * it. Rewritten from the preference by scheduleAlarm and by MainActivity.
     */
    static int repeatInterval = 60;
    /**
     * Shared with AlarmReceiver and onDestroy, so either one can cancel the pending alarm.
     */
    static AlarmManager alarmManager;
    static PendingIntent alarmIntent;
    static Calendar alarmTime;

    private static TextToSpeech tts;
    private static ToneGenerator toneGenerator;
    private static Vibrator vibrator;
    /**
     * Written by onInit; false until the engine has started and accepted the default locale.
     */
    private static boolean ttsReady;

    /**
     * Record whether onAlarm raised the music volume, and the level to restore once speech ends.
     */
    boolean loudVolume = false;
    AudioManager audioManager = null;
    int originalVolume = 0;

    public static int getTimeZoneOffset(long timeInMillis) {
        return TimeZone.getDefault().getOffset(timeInMillis);
    }

    /**
     * Tapping the notification opens MainActivity in a fresh task; with an empty status no second
     * text line is set.
     */
    private Notification buildNotification(String status) {
        String title = String.format(getString(R.string.in_esecuzione), getString(R.string.app_name));
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        ae.d builder = new ae.d(this)
                .a(pendingIntent)
                .a(R.mipmap.ic_launcher)
                .c(title)
                .a(title)
                .a(true);

        if (!status.equals("")) {
            builder.b(status);
        }
        return builder.a();
    }

    /**
     * Schedules the next alarm at the start of the next minute; for example, at 10:42:37.5 it is
     * set for 10:43:00.000. The broadcast PendingIntent uses request code 0 and
     * FLAG_UPDATE_CURRENT, so each call reuses the same one. A non-numeric interval preference
     * throws NumberFormatException.
     */
    public static void scheduleAlarm(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent("net.cymerel.speakingclock.ACTION_ALARM"), PendingIntent.FLAG_UPDATE_CURRENT);
        repeatInterval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PREF_RIPETI_OGNI", Integer.toString(60)));
        alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(System.currentTimeMillis());
        alarmTime.add(Calendar.MINUTE, 1);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);
        // From Marshmallow the alarm may fire during idle, from KitKat it is exact, and older
        // versions fall back to set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmIntent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmIntent);
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmIntent);
        }
    }

    /**
     * Searches every running service the system reports, up to Integer.MAX_VALUE entries, for one
     * whose class name matches serviceClass.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void showNotification(String status) {
        Notification notification = buildNotification(status);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Uses id 1, the same id as startForeground, so this replaces the foreground notification
        // in place.
        notificationManager.notify(1 , notification);
    }

    public static boolean isSilentTime(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Se l'opzione di disattivazione non è attiva ritorna subito false
        if (!prefs.getBoolean("PREF_SILENZIA", false)) {
            return false;
        }
        // Ottiene l'ora attuale in millisecondi
        Calendar cal = Calendar.getInstance();
        // Local time of day in milliseconds from the hour and minute only; for example, 08:30
        // gives 30,600,000.
        long currentTime = ((cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE)) * 60 * 1000;
        // Sottrae l'offset attuale del fuso orario e riporta il risultato nelle 24 ore UTC
        long utcTime = currentTime - getTimeZoneOffset(cal.getTimeInMillis());
        // Adding a day before the modulo keeps the value non-negative: local 01:00 at UTC+2 gives
        // -3,600,000, which becomes 82,800,000 (23:00 UTC). The stored bounds are compared in this
        // UTC form.
        currentTime = (utcTime + DateUtils.DAY_IN_MILLIS) % DateUtils.DAY_IN_MILLIS;
        // Controlla se c'è sovrapposizione al cambio della data
        long hourFrom = prefs.getLong("PREF_SILENZIA_INIZIO", 68400000);
        // When hourFrom equals hourTo, the crossing-midnight check below is taken and is true at
        // every time, so the whole day is silent.
        long hourTo = prefs.getLong("PREF_SILENZIA_FINE", 25200000);

        // A window within one day is true from hourFrom up to just before hourTo.
        if (hourFrom < hourTo) {
            return (currentTime >= hourFrom) && (currentTime < hourTo);
        }
        // A window that crosses midnight is true from hourFrom to the end of the day, or from
        // midnight up to just before hourTo.
        return (((currentTime >= hourFrom) && (currentTime <= DateUtils.DAY_IN_MILLIS))
                || ((currentTime >= 0 && (currentTime < hourTo))));
    }

    /**
     * Posts the service's foreground notification with the on label, adding the silence label
     * during silent time. The same text goes to MainActivity's status line, where a newline
     * separates the two parts.
     */
    private void showForegroundNotification() {
        // Controlla se l'opzione di disattivazione è attiva
        String status;
        Notification notification;

        if (isSilentTime(this)) {
            notification = buildNotification(getString(R.string.acceso) + " " + getString(R.string.silenzio));
            status = getString(R.string.acceso) + "\n" + getString(R.string.silenzio);
        }
        else {
            notification = buildNotification(getString(R.string.acceso));
            status = getString(R.string.acceso) + "\n";
        }
        MainActivity.setStatus(status);
        startForeground(1, notification);
    }

    /**
     * Called once per minute by AlarmReceiver; the notification and status are refreshed even on
     * minutes with no announcement.
     */
    public void onAlarm()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Calendar cal = Calendar.getInstance();
        int minute = cal.get(Calendar.MINUTE);

        if (isSilentTime(this)) {
            showNotification(getString(R.string.acceso) + " " + getString(R.string.silenzio));
            MainActivity.setStatus(getString(R.string.acceso) + "\n" + getString(R.string.silenzio));
        }
        else {
            showNotification(getString(R.string.acceso));
            MainActivity.setStatus(getString(R.string.acceso) + "\n");
            // Announces only on matching minutes: with an interval of 15 it speaks at 10:45 (45 %
            // 15 == 0) but not at 10:50.
            if (minute % repeatInterval == 0) {
                // Formatted with the device's 12 or 24 hour time setting.
                SimpleDateFormat dateFormat = (SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(this);
                String time = dateFormat.format(cal.getTime());

                if (prefs.getBoolean("PREF_NOTIFICA_BEEP", true)) {
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP,150);
                }

                // Reset on each announcement so the restore below runs only when this announcement
                // raised the volume.
                loudVolume = false;
                if (prefs.getBoolean("PREF_NOTIFICA_VOCE", true)) {
                    if (ttsReady) {
                        loudVolume = prefs.getBoolean("PREF_VOLUME_ALTO", false);
                        // The volume is raised only when no wired headset is on, and the previous
                        // music-stream level is saved first.
                        if (loudVolume) {
                            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            if (audioManager.isWiredHeadsetOn()) {
                                loudVolume = false;
                            }
                            else {
                                originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // QUEUE_FLUSH drops anything still being spoken in favour of the new
                            // time.
                            tts.speak(time, TextToSpeech.QUEUE_FLUSH, null, null);
                        } else {
                            tts.speak(time, TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }
                }
                if (prefs.getBoolean("PREF_NOTIFICA_VIBRA", true)) {
                    vibrator.vibrate(500);
                }
                Toast.makeText(this, time, Toast.LENGTH_SHORT).show();

                // Checks after one second and then every second, and puts the music volume back
                // once the engine is no longer speaking.
                if (loudVolume && (audioManager != null)) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!tts.isSpeaking()) {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                            } else {
                                handler.postDelayed(this, 1000);
                            }
                        }
                    }, 1000);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // The service cannot be bound; it is driven only by start commands.
        return null;
    }

    @Override
    public void onCreate() {
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // tts and toneGenerator are created in onStartCommand.
        tts.shutdown();
        toneGenerator.release();
        if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
        }
    }

    @Override
    public void onInit(int status) {
        ttsReady = false;
        // Ready only when the engine started and setting the default locale returned neither
        // missing-data nor not-supported.
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                ttsReady = true;
            }
        } else {
            ttsReady = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A running service gets a new engine, tone generator and alarm on each start command,
        // and the old engine and tone generator are released.
        // START_STICKY asks the system to restart it after it is killed.
        if (tts != null) {
            tts.shutdown();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        tts = new TextToSpeech(this, this);
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        vibrator = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
        showForegroundNotification();
        scheduleAlarm(getApplicationContext());
        return START_STICKY;
    }
}
