/*
 * Shows a full-width clock with start and stop buttons for AlarmService and a status line. Each
 * button starts or stops the service, optionally speaks the new state, and calls updateButtons,
 * which asks the system whether the service is running. Preference changes made in
 * SettingsActivity arrive through the listener and restyle the screen. The static instance lets
 * the service push status text while the activity exists. A double tap speaks the current time
 * through the activity's own speech engine once onInit has marked it ready.
 */
package net.cymerel.speakingclock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.c;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.at;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.DigitalClock;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends c
        implements SharedPreferences.OnSharedPreferenceChangeListener, TextToSpeech.OnInitListener {
    private SharedPreferences prefs;
    private View decorView;
    private TextToSpeech tts = null;
    private boolean ttsReady = false;

    private FloatingActionButton startButton, stopButton;
    private GestureDetector gestureDetector;

    /**
     * Set in onCreate and cleared in onDestroy; setStatus writes text only while it is set.
     */
    private static c instance;

    /**
     * Before Honeycomb there is no setAlpha, so a zero-length AlphaAnimation that is kept after it
     * ends holds the button at the given alpha.
     */
    private void setButtonAlpha (FloatingActionButton button, float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            button.setAlpha(alpha);
        }
        else {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            button.startAnimation(animation);
        }
    }

    /**
     * Static so AlarmService can update the text; when no activity is live the call does nothing.
     */
    public static void setStatus(String text) {
        if (instance != null) {
            TextView txtStatus = (TextView) instance.findViewById(R.id.txtStatus);
            txtStatus.setText(text);
        }
    }

    /**
     * Text passed before onInit reports a usable engine is dropped, not queued.
     */
    private void speak(String text) {
        if (ttsReady) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    /**
     * The enabled button is drawn at full opacity and the disabled one at 0.3. The status text
     * matches the service's format: the on label, plus the silence label during silent time, or
     * the off label, each followed by a newline.
     */
    private void updateButtons() {
        // Controlla se il servizio e' in esecuzione e aggiorna lo stato
        String status;
        if (AlarmService.isServiceRunning(this.getApplicationContext(), AlarmService.class)) {
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
            setButtonAlpha(startButton, 0.3f);
            setButtonAlpha(stopButton, 1.0f);
            setStatus(getString(R.string.acceso));

            if (AlarmService.isSilentTime(this)) {
                status = getString(R.string.acceso) + "\n" + getString(R.string.silenzio);
            }
            else {
                status = getString(R.string.acceso) + "\n";
            }
        }
        else {
            startButton.setEnabled(true);
            stopButton.setEnabled(false);
            setButtonAlpha(startButton, 1.0f);
            setButtonAlpha(stopButton, 0.3f);
            status = getString(R.string.spento) + "\n";
        }
        setStatus(status);
    }

    private void applyTextStyle() {
        // Ottiene le preferences
        int textColor = prefs.getInt("PREF_COLORE_TEXT", 0xFFAAAAAA);
        // Defaults to grey text on a black background.
        int backColor = prefs.getInt("PREF_COLORE_BACKGROUND", 0xFF000000);
        TextView txtCurrentTime = (TextView) findViewById(R.id.txtClock);
        txtCurrentTime.setTextColor(textColor);

        // Se e' stato scelto un font system usa create(), altrimenti usa createFromAsset()
        String fontFace = prefs.getString("PREF_TIPO_FONT", "sans-serif");
        // Any value other than "sans-serif" is taken as the path of a font file in the app's
        // assets.
        Typeface tf = fontFace.equals("sans-serif") ? Typeface.create(fontFace, Typeface.NORMAL) : Typeface.createFromAsset(getAssets(), fontFace);
        txtCurrentTime.setTypeface(tf);

        TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
        txtStatus.setTextColor(textColor);

        View layoutMain = findViewById(R.id.mainLayout);
        layoutMain.setBackgroundColor(backColor);
    }

    private String getCurrentTime() {
        Calendar cal = Calendar.getInstance();
        // Uses the device's 12 or 24 hour setting, so the length of the string varies.
        SimpleDateFormat dateFormat = (SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        return dateFormat.format(cal.getTime());
    }

    private void resizeClock() {
        // Calcola la dimensione
        TextView txtCurrentTime = (TextView) findViewById(R.id.txtClock);
        int fontSize = 0, clockLen = 0;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        String time = getCurrentTime();
        // The text size in dp is the screen width in dp divided by the character count less two:
        // 1080 px at density 3 is 360 dp, and "10:45 AM" gives 360 / 6 = 60. A DigitalClock view
        // keeps the full length.
        clockLen = time.length() - 2;
        if (txtCurrentTime instanceof DigitalClock) {
            clockLen += 2;
        }
        fontSize = (int) ( (screenWidth / displayMetrics.density ) / clockLen );
        txtCurrentTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    }

    public void btnMenuClick(View view) {
        // Inflates menu_main into the at instance built on the tapped view; the listener opens
        // SettingsActivity for action_settings and reports every item as handled.
        at popup = new at(this, view);
        MenuInflater menuInflater = popup.b();
        menuInflater.inflate(R.menu.menu_main, popup.a());
        popup.a(new at.b() {
            @Override
            public boolean a(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.action_settings) {
                    startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                }
                return true;
            }
        });
        popup.c();
    }

    public void startAlarmService() {
        Intent svc = new Intent(getApplicationContext(), AlarmService.class);
        // The service's onStartCommand then creates its engine and schedules the first alarm.
        startService(svc);
    }

    public void stopAlarmService() {
        Intent svc = new Intent(getApplicationContext(), AlarmService.class);
        // Stopping runs AlarmService.onDestroy, which cancels the pending alarm and so ends the
        // chain.
        stopService(svc);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        // Lo schermo non deve mai spegnersi
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);
        decorView = getWindow().getDecorView();

        // Inizializza le preferences con i valori di default se non ancora registrate
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Imposta il valore della variabile ripeti ogni da prefs
        AlarmService.repeatInterval = Integer.parseInt(prefs.getString("PREF_RIPETI_OGNI", Integer.toString(60)));

        // Imposta listener preferenze
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Imposta la toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);

        startButton = (FloatingActionButton) findViewById(R.id.fabStart);
        stopButton = (FloatingActionButton) findViewById(R.id.fabStop);

        // Ridimensiona l'orologio
        resizeClock();

        // Runs after prefs is assigned, since it reads the colour and font keys from it.
        applyTextStyle();

        // Controlla se il servizio e' in esecuzione e aggiorna lo stato
        updateButtons();

        // Click listener pulsante START
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String txtStart = getString(R.string.acceso);
                // Starts the service only when it is not already running, but speaks and refreshes
                // the buttons in either case.
                if (!AlarmService.isServiceRunning(getApplicationContext(), AlarmService.class)) {
                    startAlarmService();
                }
                if (prefs.getBoolean("PREF_VOCE_ACCESO_SPENTO", true)) {
                    speak(txtStart);
                }
                updateButtons();
            }
        });

        // Click listener pulsante STOP
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String txtStop = getString(R.string.spento);
                stopAlarmService();
                if (prefs.getBoolean("PREF_VOCE_ACCESO_SPENTO", true)) {
                    speak(txtStop);
                }
                updateButtons();
            }
        });

        // Double Click listener per dire l'ora
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                speak(getCurrentTime());
                return true;
            }
        });

        // Created last; speak does nothing until onInit runs, so taps right after launch stay
        // silent.
        tts = new TextToSpeech(this, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        // Clearing instance first keeps later setStatus calls from the service away from this
        // finished activity.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        tts.shutdown();
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        ttsReady = false;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Messaggio di aiuto per dire l'ora
        Toast toast = Toast.makeText(this, R.string.doppio_tap, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // Reagisce al cambiamento delle preferences
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // Any change restyles the screen and refreshes the buttons; only the interval key is
        // parsed again, read here from the parameter that shadows the field.
        if (key.equals("PREF_RIPETI_OGNI")) {
            AlarmService.repeatInterval = Integer.parseInt(prefs.getString("PREF_RIPETI_OGNI", Integer.toString(60)));
        }
        updateButtons();
        applyTextStyle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Double taps are consumed here; other events go on to the default handling.
        if (gestureDetector.onTouchEvent(event)){
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window gains focus, so a full-screen change takes effect on
        // return from settings; btnMenu is shown only in full-screen mode.
        if(hasFocus) {
            if (prefs.getBoolean("PREF_FULL_SCREEN", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
                e().c();
                findViewById(R.id.btnMenu).setVisibility(View.VISIBLE);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                e().b();
                findViewById(R.id.btnMenu).setVisibility(View.GONE);
            }
        }
    }
}
