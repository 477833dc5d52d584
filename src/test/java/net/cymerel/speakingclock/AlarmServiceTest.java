package net.cymerel.speakingclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The app sees the real time here, so each test picks the zone, the interval and the silent window
 * from it: the silent window is compared in UTC, and interval 1 announces on every minute.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    private static final long MINUTE = 60 * 1000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;
    private AudioManager audio;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("PREF_RIPETI_OGNI", "1").commit();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Starts the service as Android does, tells the activity manager that it runs, and readies speech. */
    private ServiceController<AlarmService> startService() {
        ServiceController<AlarmService> controller = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, AlarmService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return controller;
    }

    private void fireAlarm() throws Exception {
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private String notificationText() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Milliseconds since midnight UTC, to the minute, as isSilentTime computes them. */
    private static long minuteOfDay() {
        Calendar cal = Calendar.getInstance();
        return (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * MINUTE;
    }

    private void silentWindow(boolean on, long from, long to) {
        prefs.edit().putBoolean("PREF_SILENZIA", on).putLong("PREF_SILENZIA_INIZIO", from).putLong("PREF_SILENZIA_FINE", to).commit();
    }

    @Test
    public void startShowsForegroundNotificationSetsStatusAndSchedulesNextMinute() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlarmService service = startService().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(String.format(app.getString(R.string.in_esecuzione), app.getString(R.string.app_name)),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.acceso), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.acceso), ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString().trim());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(0, alarm.triggerAtTime % MINUTE);
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(wait > 0 && wait <= MINUTE);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void tickAnnouncesOnMultipleOfIntervalAndSchedulesNext() throws Exception {
        startService();
        fireAlarm();

        String time = android.text.format.DateFormat.getTimeFormat(app).format(new Date());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(time, spoken());
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(time, ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.acceso), notificationText());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void minuteThatIsNoMultipleAnnouncesNothing() throws Exception {
        // Away from minute 0 in this zone, so interval 60 is no multiple now nor a minute later.
        int utcMinute = Calendar.getInstance().get(Calendar.MINUTE);
        TimeZone.setDefault(TimeZone.getTimeZone(utcMinute >= 1 && utcMinute <= 58 ? "UTC" : "Asia/Kolkata"));
        prefs.edit().putString("PREF_RIPETI_OGNI", "60").commit();
        startService();
        fireAlarm();

        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        assertNull(spoken());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void tickAfterServiceStoppedCancelsChain() throws Exception {
        startService();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        fireAlarm();

        assertNull(spoken());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void loudVolumeRaisesMusicStreamUntilSpeechEndsUnlessWiredHeadset() throws Exception {
        prefs.edit().putBoolean("PREF_VOLUME_ALTO", true).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        startService();
        fireAlarm();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setWiredHeadsetOn(true);
        fireAlarm();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void silentHoursMuteAnnouncementOnlyWhenEnabled() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        silentWindow(true, 0, 0);
        startService();
        fireAlarm();
        assertEquals(app.getString(R.string.acceso) + "\n" + app.getString(R.string.silenzio),
                ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());
        assertNull(spoken());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        assertEquals(app.getString(R.string.acceso) + " " + app.getString(R.string.silenzio), notificationText());

        silentWindow(false, 0, 0);
        fireAlarm();
        assertNotNull(spoken());
        assertEquals(app.getString(R.string.acceso), notificationText());
    }

    @Test
    public void silentWindowIncludesItsStartAndExcludesItsEnd() {
        long now = minuteOfDay();
        silentWindow(true, now, 0);
        assertTrue(AlarmService.isSilentTime(app));
        // The start lies two minutes ahead, so a minute passing during the test changes nothing.
        silentWindow(true, now + 2 * MINUTE, now);
        assertFalse(AlarmService.isSilentTime(app));
        // A window within one day, hours away from now.
        silentWindow(true, now < 12 * HOUR ? 18 * HOUR : HOUR, now < 12 * HOUR ? 23 * HOUR : 6 * HOUR);
        assertFalse(AlarmService.isSilentTime(app));
    }

    @Test
    public void silentWindowIsComparedInUtcInZonesWithSummerTimeOrAnotherDate() {
        long now = minuteOfDay();
        TimeZone rome = TimeZone.getTimeZone("Europe/Rome");
        for (TimeZone local : new TimeZone[] {
                rome.inDaylightTime(new Date()) ? rome : TimeZone.getTimeZone("Australia/Sydney"),
                TimeZone.getTimeZone(now >= 12 * HOUR ? "Pacific/Kiritimati" : "Etc/GMT+12")}) {
            TimeZone.setDefault(local);
            silentWindow(true, now, (now + 2 * MINUTE) % DAY);
            assertTrue(local.getID(), AlarmService.isSilentTime(app));
            silentWindow(true, now + 2 * MINUTE, now);
            assertFalse(local.getID(), AlarmService.isSilentTime(app));
        }
    }

    @Test
    public void stopShutsSpeechAndCancelsAlarm() {
        ServiceController<AlarmService> controller = startService();
        controller.destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
