package net.cymerel.speakingclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DigitalClock;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toolbar;

import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    }

    private void setServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, AlarmService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    private void speechReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private String lastSpoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString();
    }

    private static void tap(MainActivity activity, long time) {
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void launchShowsSizedStyledClockStatusHintAndToolbar() {
        prefs.edit().putInt("PREF_COLORE_TEXT", 0xFF00FF00).putInt("PREF_COLORE_BACKGROUND", 0xFF000080).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView clock = (TextView) activity.findViewById(R.id.txtClock);
        assertTrue(clock instanceof DigitalClock);
        assertFalse(clock.getText().toString().isEmpty());
        float density = activity.getResources().getDisplayMetrics().density;
        int widthDp = (int) (activity.getResources().getDisplayMetrics().widthPixels / density);
        String now = android.text.format.DateFormat.getTimeFormat(app).format(new Date());
        assertEquals((widthDp / now.length()) * density, clock.getTextSize(), 0.5f);
        assertEquals(0xFF00FF00, clock.getCurrentTextColor());
        assertEquals(0xFF000080, ((ColorDrawable) activity.findViewById(R.id.mainLayout).getBackground()).getColor());
        assertEquals(Typeface.create("sans-serif", Typeface.NORMAL), clock.getTypeface());

        assertEquals(app.getString(R.string.spento), status(activity).trim());
        assertEquals(app.getString(R.string.doppio_tap), ShadowToast.getTextOfLatestToast());
        // setActionBar gives the toolbar the activity's title.
        assertEquals(app.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void startAndStopAskForTheServiceSpeakAndFollowTheRunningState() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        speechReady();
        View start = activity.findViewById(R.id.fabStart), stop = activity.findViewById(R.id.fabStop);
        assertTrue(start.isEnabled());
        assertFalse(stop.isEnabled());
        assertEquals(0.3f, stop.getAlpha(), 0f);

        start.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getString(R.string.acceso), lastSpoken());

        setServiceRunning();
        start.performClick();
        assertNull("a running service is not started again", shadowOf(app).getNextStartedService());
        assertFalse(start.isEnabled());
        assertTrue(stop.isEnabled());
        assertEquals(0.3f, start.getAlpha(), 0f);
        assertEquals(1.0f, stop.getAlpha(), 0f);
        assertEquals(app.getString(R.string.acceso), status(activity).trim());

        stop.performClick();
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.spento), lastSpoken());
    }

    @Test
    public void startIsSilentWhenOnOffVoiceIsOff() {
        prefs.edit().putBoolean("PREF_VOCE_ACCESO_SPENTO", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        speechReady();
        activity.findViewById(R.id.fabStart).performClick();
        assertNull(lastSpoken());
    }

    @Test
    public void doubleTapSpeaksTheTimeOnceSpeechIsReady() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long t = SystemClock.uptimeMillis();
        tap(activity, t);
        tap(activity, t + 150);
        assertNull(lastSpoken());

        speechReady();
        tap(activity, t + 1000);
        tap(activity, t + 1150);
        assertEquals(android.text.format.DateFormat.getTimeFormat(app).format(new Date()), lastSpoken());
    }

    @Test
    public void menuAndPopupOpenSettingsWithKeysDefaultsAndSummary() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putBoolean("PREF_FULL_SCREEN", true).commit();
        controller.windowFocusChanged(true);
        activity.findViewById(R.id.btnMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference repeat = (ListPreference) settings.findPreference("PREF_RIPETI_OGNI");
        assertEquals("60", repeat.getValue());
        assertEquals("sans-serif", ((ListPreference) settings.findPreference("PREF_TIPO_FONT")).getValue());
        for (String key : new String[] {"PREF_NOTIFICA_VOCE", "PREF_NOTIFICA_BEEP", "PREF_NOTIFICA_VIBRA", "PREF_VOCE_ACCESO_SPENTO", "PREF_VOLUME_ALTO", "PREF_SILENZIA"}) {
            assertEquals(key, !key.equals("PREF_VOLUME_ALTO") && !key.equals("PREF_SILENZIA"), ((CheckBoxPreference) settings.findPreference(key)).isChecked());
        }
        repeat.setValue("15");
        assertEquals(String.format(app.getString(R.string.pref_ripeti_ogni_summary), "15"), repeat.getSummary());
    }

    @Test
    public void storedPreferencesApplyAtOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView clock = (TextView) activity.findViewById(R.id.txtClock);
        Typeface systemFont = clock.getTypeface();

        prefs.edit().putString("PREF_RIPETI_OGNI", "15").commit();
        assertEquals(15, AlarmService.repeatInterval);
        prefs.edit().putInt("PREF_COLORE_TEXT", 0xFFFF0000).putInt("PREF_COLORE_BACKGROUND", 0xFFFFFFFF)
                .putString("PREF_TIPO_FONT", "fonts/DejaVuSansMono.ttf").commit();
        assertEquals(0xFFFF0000, clock.getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.findViewById(R.id.mainLayout).getBackground()).getColor());
        assertNotEquals(systemFont, clock.getTypeface());
    }

    @Test
    public void fullScreenHidesToolbarAndShowsMenuButton() {
        prefs.edit().putBoolean("PREF_FULL_SCREEN", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        controller.windowFocusChanged(true);
        View decor = activity.getWindow().getDecorView();
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnMenu).getVisibility());

        prefs.edit().putBoolean("PREF_FULL_SCREEN", false).commit();
        controller.windowFocusChanged(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(0, decor.getSystemUiVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnMenu).getVisibility());
    }
}
