/*
 * Runs one emulated game session and turns Android input into emulator buttons. onCreate sets up
 * the window, orientation, GL view and two HandlerThreads, then starts a static emulator thread
 * whose run() calls DraSticJNI.startGame and finishes the activity once that call returns. Key,
 * touch and motion events go to glView buttons, touch or analog values. openGameMenu pauses the
 * native system and starts GameMenu with request code 4; onActivityResult then resumes or finishes
 * based on the result code. Gaining window focus starts three self-reposting loops (performance
 * counters, rumble, CPU load), and each keeps going only while the shared volatile stopped flag is
 * false; pausing, losing focus, opening the menu or destroying sets it and clears their queues.
 */
package com.aldetro.drastic;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.data.SystemResources;
import com.aldetro.drastic.ui.DeviceUtil;
import com.aldetro.drastic.ui.GameMenu;
import com.aldetro.drastic.ui.KeyMapLoader;
import com.aldetro.drastic.ui.input.KeyEventFilter;

import nds.tszyjddgj.R;

@SuppressLint("DefaultLocale")
public class DraSticEmuActivity extends Activity implements Runnable {
    /**
     * View that receives every button, touch and analog value and does the rendering; assigned in
     * onCreate before any handler can run.
     */
    private DraSticGlView glView = null;
    /**
     * Immersive sticky is added on KitKat and later in onCreate. The flags are applied again on
     * focus gain, on any system settings change and by a 250 ms retry loop.
     */
    private int uiVisibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    /**
     * Mirrors the window focus so onResume restarts rendering only when the window already has
     * focus; otherwise onWindowFocusChanged does it.
     */
    private boolean hasFocus;
    /**
     * True while a vibration request is outstanding, so vibrator.cancel() is called once when the
     * native rumble state drops rather than on every poll.
     */
    private boolean rumbling = false;
    /**
     * Worked out again on each focus gain; it decides whether the rumble loop is posted at all.
     */
    private boolean hasVibrator = false;
    /**
     * Bitmask of the d-pad directions currently sent as pressed; cleared on every focus change.
     */
    private int dpadState;
    /**
     * Created on the UI thread in onCreate, so its posts run on the main looper.
     */
    private Handler uiHandler;
    private TextView performanceView;
    /**
     * Own looper thread for the CPU load loop; quit and joined in onDestroy.
     */
    private HandlerThread loadThread;
    private Handler loadHandler;
    /**
     * Own looper thread for rumble polling, so vibrator calls stay off the UI thread.
     */
    private HandlerThread rumbleThread;
    private Handler rumbleHandler;
    private Vibrator vibrator;
    private KeyEventFilter keyFilter;
    private KeyMapLoader keyMapLoader;
    /**
     * Taken from the GAMEPATH extra and passed to startGame along with loadSlot.
     */
    private String gamePath;
    /**
     * -1 unless the intent carries a LOADSLOT extra.
     */
    private int loadSlot;
    /**
     * Set by stopEmulator before it asks the native side to quit, so run() returns without calling
     * finish().
     */
    private boolean quitting;
    /**
     * Static, so it outlives activity re-creation; onCreate starts a thread only when this is null
     * and there is no saved state.
     */
    private static Thread emuThread;
    /**
     * Per instance, so the missing-vibrator dialog appears at most once for each activity object.
     */
    private boolean noRumbleWarned = false;
    private Presentation presentation = null;
    private PresentationRouteCallback routeCallback = null;
    private boolean isTv;
    /**
     * True only between openGameMenu and the next onPause, which passes !suspended to saveState
     * and then clears it.
     */
    private boolean suspended;
    /**
     * Volatile because the UI, rumble and load threads read it; only a focus gain sets it back to
     * false.
     */
    private volatile boolean stopped;
    /**
     * Set to the creation time in onCreate, so the menu also cannot open during the first second.
     */
    private long lastMenuOpenTime;
    private SettingsObserver settingsObserver;

    /**
     * dpadState bits are 1 down, 2 up, 4 left and 8 right. A direction counts as pressed when
     * either the stick or the hat passes ±0.5. Buttons are sent only for bits that changed, and
     * the return value says whether any did.
     */
    private boolean updateDpad(float x, float y, float hatX, float hatY) {
        boolean haveEvent = false;
        boolean down = (dpadState & 1) != 0;
        boolean up = (dpadState & 2) != 0;
        boolean left = (dpadState & 4) != 0;
        boolean right = (dpadState & 8) != 0;
        // Android's y axes grow downwards: a positive y is down (button 14), a negative y up (12).
        boolean newdown = y >= 0.5f || hatY >= 0.5f;
        boolean newup = y <= -0.5f || hatY <= -0.5f;
        boolean newleft = x <= -0.5f || hatX <= -0.5f;
        boolean newright = x >= 0.5f || hatX >= 0.5f;

        // XOR flips only the bit that changed, so dpadState stays in step with what was sent. For
        // example, with dpadState 0 and y = 0.7, bit 1 is set and button 14 is pressed; y going
        // back to 0.2 clears it and releases the button.
        if (down != newdown) {
            dpadState ^= 1;
            glView.setButton(14, newdown);
            haveEvent = true;
        }

        if (up != newup) {
            dpadState ^= 2;
            glView.setButton(12, newup);
            haveEvent = true;
        }

        // Left maps to button 15 and right to button 13.
        if (left != newleft) {
            dpadState ^= 4;
            glView.setButton(15, newleft);
            haveEvent = true;
        }

        if (right != newright) {
            dpadState ^= 8;
            glView.setButton(13, newright);
            haveEvent = true;
        }

        return haveEvent;
    }

    ///////////////////
    // User input events

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 is the GameMenu launched by openGameMenu. The volume setting is applied
        // again on every return, scaled by 10 (a setting of 5 is sent as 50).
        if (requestCode == 4) {
            DraSticJNI.setAudioVolume(EmuSettings.volume * 10);

            // 4098 reads the screen layout again: layout 2 forces portrait; otherwise rotationMode
            // 1 gives landscape, 2 reverse landscape and anything else USER. The GL view's layout
            // is updated before rendering and emulation resume.
            if (resultCode == 4098) {

                int layout = EmuSettings.getScreenLayout(getApplicationContext());
                if (!isTv) {
                    if (layout == 2) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        if (EmuSettings.rotationMode == 1) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else if (EmuSettings.rotationMode == 2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        }
                    }
                }
                glView.setScreenLayout(layout);

                glView.onResume();
                DraSticJNI.pauseSystem(0);

            } else if (resultCode == 4104) {

                setResult(4097, getIntent());
                finish();

            } else if (resultCode == 4105) {

                setResult(4105, getIntent());
                finish();

            } else if (resultCode == 4107) {

                DraSticJNI.setHingeStatus(true);

                glView.onResume();
                DraSticJNI.pauseSystem(0);
            } else if (resultCode == 4102) {

                glView.applyMenuResult();
                DraSticJNI.pauseSystem(0);
                glView.onResume();
            } else {

                DraSticJNI.pauseSystem(0);
                glView.onResume();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen always; on Android P and later, dim-behind is requested as well.
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }
        getWindow().setFlags(flags, flags);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiVisibilityFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // Reload the configuration if it is not loaded yet
        boolean reloaded = false;
        // Static settings may be uninitialised when the process was recreated; reloaded records
        // this, and the check further down uses it to abandon the restored session.
        if (!EmuSettings.initialized) {
            EmuSettings.loadSettings(getApplicationContext());

            DeviceUtil.log("EmuActivity:: Config reloaded.");
            reloaded = true;
        }

        isTv = DeviceUtil.isTv(this);

        suspended = false;

        // TV devices only get a theme. Elsewhere the orientation rules match onActivityResult,
        // except that the default here is SENSOR rather than USER.
        if (isTv) {
            setTheme(R.style.AppTvTheme);
        } else {
            if (EmuSettings.getScreenLayout(getApplicationContext()) == 2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                if (EmuSettings.rotationMode == 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (EmuSettings.rotationMode == 2) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        }

        keyFilter = KeyEventFilter.getInstance();
        keyMapLoader = new KeyMapLoader();
        hasFocus = false;
        quitting = false;
        dpadState = 0;
        setContentView(R.layout.emuview);

        glView = findViewById(R.id.glview);
        glView.init(this, isTv);

        uiHandler = new Handler();

        rumbleThread = new HandlerThread("RumbleThread");
        rumbleThread.start();
        rumbleHandler = new Handler(rumbleThread.getLooper());

        loadThread = new HandlerThread("LoadThread");
        loadThread.start();
        loadHandler = new Handler(loadThread.getLooper());

        // After setting the flags, a check repeats every 250 ms until the view reports all of them
        // set, then stops reposting.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            glView.setSystemUiVisibility(uiVisibilityFlags);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ((glView.getSystemUiVisibility() & uiVisibilityFlags) != uiVisibilityFlags) {
                        glView.setSystemUiVisibility(uiVisibilityFlags);
                        uiHandler.postDelayed(this, 250);
                    }
                }
            }, 250);

            // Watches every system setting (descendants included) and applies the flags again when
            // any change; if registration fails, the observer is skipped.
            try {
                settingsObserver = new SettingsObserver(uiHandler);
                getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
            } catch (Exception ex) { }
        }

        // Overlay for the performance counters, added on top of the GL content; its text is
        // updated by startPerformanceLoop.
        performanceView = new TextView(getApplicationContext());
        performanceView.setText("000.0%%/000.0%%");
        performanceView.setTextColor(0xFF000000);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addContentView(performanceView, layoutParams);

        // When GAMEPATH is absent, gamePath and loadSlot keep their defaults.
        String newPath = getIntent().getExtras().getString("GAMEPATH");
        if (newPath != null) {
            gamePath = newPath;
            loadSlot = -1;

            if (getIntent().getExtras().containsKey("LOADSLOT"))
                loadSlot = getIntent().getExtras().getInt("LOADSLOT");
        }

        lastMenuOpenTime = System.currentTimeMillis();

        DraSticJNI.setAudioVolume(EmuSettings.volume * 10);

        // A new emulator thread starts only on a fresh launch with none running. Its
        // uncaught-exception handler logs the message and closes the activity.
        if (savedInstanceState == null && emuThread == null) {
            emuThread = new Thread(this);

            emuThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread th, Throwable ex) {
                    DeviceUtil.log("Uncaught exception: " + ex.getMessage());
                    finish();
                }
            });

            emuThread.setPriority(Thread.MAX_PRIORITY);
            emuThread.start();
        } else if (reloaded) {
            stopEmulator();
            setResult(4113);
            finish();
            return;
        }

        if (!isTv && DeviceUtil.supportsPresentation()) {
            startExternalDisplay();
        }
    }

    @Override
    public void onDestroy() {
        // Stopping the external display first removes the route callback, so it cannot create a
        // presentation during teardown.
        if (!isTv && DeviceUtil.supportsPresentation()) {
            stopExternalDisplay();
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
            } catch (Exception ex) { }
        }

        // Set before the queues are cleared so that a loop already running does not post itself
        // again.
        stopped = true;

        if (uiHandler != null)
            uiHandler.removeCallbacksAndMessages(null);

        // Each worker looper is quit and joined, so no rumble or load task is still running when
        // the GL view is released below.
        if (rumbleHandler != null) {
            rumbleHandler.removeCallbacksAndMessages(null);

            rumbleThread.quit();
            try {
                rumbleThread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        if (loadHandler != null) {
            loadHandler.removeCallbacksAndMessages(null);

            loadThread.quit();
            try {
                loadThread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        // The emulator stops only when the activity is really finishing; on a configuration
        // re-creation the static thread keeps running for the new instance.
        if (isFinishing())
            stopEmulator();

        glView.release();
        super.onDestroy();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch handling belongs to the GL view. The 5 ms sleep afterwards blocks the UI thread,
        // which spaces out the touch events it handles.
        boolean haveEvent = glView.handleTouch(event);

        try {
            Thread.sleep(5);
        } catch (InterruptedException ex) {
        }

        return haveEvent;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Below HONEYCOMB_MR1, generic motion events are not handled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) return false;

        int src = event.getSource();

        // Any source with the pointer class bit goes to the GL view as a mouse event, with
        // coordinates truncated to whole pixels.
        if ((src & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            int action = event.getAction();
            glView.handleMouse(x, y, action);//fire mouse event
            return true;
        } else if ((src & InputDevice.SOURCE_TOUCHPAD) == 0) {
            float lsx = event.getAxisValue(MotionEvent.AXIS_X);
            float lsy = event.getAxisValue(MotionEvent.AXIS_Y);
            float rsx = event.getAxisValue(MotionEvent.AXIS_Z);
            float rsy = event.getAxisValue(MotionEvent.AXIS_RZ);

            if (EmuSettings.luaEnabled)
                DraSticJNI.luaUpdateAxisValues(lsx, lsy, rsx, rsy);

            // Both the left stick and the hat drive the d-pad, so either can press a direction.
            boolean haveEvent = updateDpad(lsx, lsy, event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y));

            if (EmuSettings.analogTouch) {
                // When Z/RZ are both exactly 0, RX/RY are used instead, so a right stick reported
                // on those axes still drives analog touch.
                if (rsx == 0 && rsy == 0) {
                    rsx = event.getAxisValue(MotionEvent.AXIS_RX);
                    rsy = event.getAxisValue(MotionEvent.AXIS_RY);
                }
                glView.setAnalogTouch(rsx, rsy);
            }

            if (EmuSettings.analogTriggers) {
                float l = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
                float r = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);

                glView.setAnalogTriggers(l, r);
            }

            // With analog input enabled, the thread sleeps 5 ms per event. Analog touch also marks
            // the event handled even when no d-pad button changed.
            if (EmuSettings.analogTouch || EmuSettings.analogTriggers) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ex) { }
                haveEvent |= EmuSettings.analogTouch;
            }

            return haveEvent;
        }
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Each key event costs the UI thread 1 ms before it is handled.
            Thread.sleep(1);
        } catch (InterruptedException ex) {
        }

        // The parameter is replaced by the event's own key code, which is the one dispatchKeyEvent
        // may have filtered.
        keyCode = event.getKeyCode();
        int repeat = event.getRepeatCount();

        boolean found = false;
        // The index into the 29-entry key map is the emulator button number. Only the first match
        // counts, so a key mapped to two buttons presses the lower index. Auto-repeats are
        // consumed but not sent again.
        for (int i = 0; i < 29; i++) {
            if (keyCode == EmuSettings.activeKeyMap[i]) {
                if (repeat == 0) glView.setButton(i, true);
                found = true;
                break;
            }
        }

        if (found) return true;

        // Back and Menu are special only when not mapped to a button. When disabled they are
        // swallowed; otherwise they finish the activity or open the menu and report the event as
        // unhandled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (EmuSettings.disableBackButton) return true;

                finish();
                return false;

            case KeyEvent.KEYCODE_MENU:
                if (EmuSettings.disableMenuButton) return true;

                openGameMenu();
                return false;
        }

        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            Thread.sleep(1);
        } catch (InterruptedException ex) {
        }

        keyCode = event.getKeyCode();
        int repeat = event.getRepeatCount();

        boolean found = false;
        // Mirrors onKeyDown with release. Only mapped keys report handled, so Back and Menu
        // key-ups fall through.
        for (int i = 0; i < 29; i++) {
            if (keyCode == EmuSettings.activeKeyMap[i]) {
                if (repeat == 0) glView.setButton(i, false);
                found = true;
                break;
            }
        }

        return found;
    }

    public void openGameMenu() {
        // Calls less than 1000 ms apart are ignored: a menu opened at t = 0 cannot open again at t
        // = 800 ms.
        long now = System.currentTimeMillis();
        if (now - lastMenuOpenTime < 1000)
            return;

        lastMenuOpenTime = now;
        // Marks the coming onPause as menu-driven and stops all three loops.
        suspended = true;
        stopped = true;

        if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);
        if (rumbleHandler != null) rumbleHandler.removeCallbacksAndMessages(null);
        if (loadHandler != null) loadHandler.removeCallbacksAndMessages(null);

        // Rendering and the native system are paused before the menu starts. The view's own
        // onPause and the menu launch wait 30 ms on the view's queue.
        glView.pauseRendering();
        DraSticJNI.pauseSystem(1);

        final Activity activity = this;
        glView.postDelayed(new Runnable() {
            @Override
            public void run() {
                glView.onPause();

                Intent intent = new Intent(activity, GameMenu.class);
                startActivityForResult(intent, 4);
            }
        }, 30);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // The filter may return null to drop an event, which is then reported as consumed.
        // Otherwise the possibly replaced event takes the normal path to onKeyDown and onKeyUp.
        event = keyFilter.filter(event);
        if (event != null) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    /**
     * Registered for every system setting, it applies the immersive flags again on the UI handler
     * whenever any of them changes.
     */
    public class SettingsObserver extends ContentObserver {

        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (glView != null) {
                    glView.setSystemUiVisibility(uiVisibilityFlags);
                }
            }
        }
    }

    public void onLowMemory() {
        // The low-memory dialog shows at most once per process through the static flag on
        // DraSticActivity, and never once it has been turned off.
        if (DraSticActivity.lowMemoryWarned || EmuSettings.lowMemWarningDisabled) return;

        DraSticActivity.lowMemoryWarned = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        int resid;

        // The suffix check ignores case, so a last game path ending in .ZIP also gets the
        // zip-specific message.
        if (EmuSettings.lastGamePath.toLowerCase().endsWith(".zip"))
            resid = R.string.str_err_lowmem_zip;
        else
            resid = R.string.str_err_lowmem;

        builder.setMessage(getResources().getString(resid))
                .setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EmuSettings.lowMemWarningDisabled = true;
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    ///////////////
    // Lifecycle

    @Override
    @SuppressLint("NewApi")
    public void onPause() {
        // Rendering, native emulation and the view pause in this order before the loops stop.
        glView.pauseRendering();
        DraSticJNI.pauseSystem(1);
        glView.onPause();

        stopped = true;

        if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);
        if (rumbleHandler != null) rumbleHandler.removeCallbacksAndMessages(null);
        if (loadHandler != null) loadHandler.removeCallbacksAndMessages(null);

        // Autosave on pause applies only in mode 1 and is skipped during a configuration change,
        // since the activity comes straight back. It writes slot 9, and the second argument is
        // false when the pause came from opening the menu.
        boolean autosave = EmuSettings.autosaveMode == 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isChangingConfigurations())
            autosave = false;

        if (autosave)
            DraSticJNI.saveState(9, !suspended);

        suspended = false;

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Native emulation resumes here, and the key maps are loaded again in case they changed
        // while paused.
        DraSticJNI.pauseSystem(0);

        if (keyMapLoader != null)
            keyMapLoader.load();

        if (hasFocus)
            glView.onResume();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    ///////////////
    // Visibility

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.hasFocus = hasFocus;

        // Cleared so a direction held before the focus change is not treated as still pressed by
        // the next d-pad update.
        dpadState = 0;

        if (hasFocus) {
            // KitKat and later get the immersive flags; ICS up to Jelly Bean only get low-profile
            // mode.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                glView.setSystemUiVisibility(uiVisibilityFlags);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                glView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }

            hasVibrator = false;
            // The vibrator is checked only when the active slot-2 type is 3. A missing vibrator
            // produces a warning dialog, using the internal-device text when rumbleDev is 2 and
            // the controller text otherwise.
            if (EmuSettings.activeSlot2Type == 3) {
                this.vibrator = EmuSettings.getVibrator(this);
                if (this.vibrator != null) {
                    if (vibrator.hasVibrator()) {
                        hasVibrator = true;
                    } else if (!noRumbleWarned && !EmuSettings.rumbleWarningDisabled) {
                        noRumbleWarned = true;

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        SpannableString text = new SpannableString(getText(EmuSettings.rumbleDev == 2 ? R.string.str_err_norumble_internal : R.string.str_err_norumble_controller));
                        Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES | Linkify.WEB_URLS);
                        builder.setMessage(text)
                                .setCancelable(false)
                                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        EmuSettings.rumbleWarningDisabled = true;
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                        ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            }

            // Cleared before the loops are posted; otherwise each would stop after its first pass.
            stopped = false;

            // With the FPS display off, the overlay is blanked and every pending UI callback is
            // dropped, including the immersive retry check.
            uiHandler.post(new Runnable() {
                public void run() {
                    if (EmuSettings.showFps) {
                        if (EmuSettings.fpsTransparent) {
                            performanceView.setBackgroundColor(0x00000000);
                        } else {
                            performanceView.setBackgroundColor(0xFF000000);
                        }
                        performanceView.setTextColor(0xFF000000);
                        startPerformanceLoop();
                    } else {
                        performanceView.setBackgroundColor(0x00000000);
                        performanceView.setText("");
                        uiHandler.removeCallbacksAndMessages(null);
                    }
                }
            });
            rumbleHandler.post(new Runnable() {
                public void run() {
                    if (hasVibrator) startRumbleLoop();
                }
            });
            // Always posted; the loop returns at once when the per-game CPU load is 0.
            loadHandler.post(new Runnable() {
                public void run() {
                    startCpuLoadLoop();
                }
            });
            glView.onResume();
        } else {
            // Losing focus stops all loops but leaves the emulator running; pausing it is left to
            // onPause or openGameMenu.
            stopped = true;

            if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);
            if (rumbleHandler != null) rumbleHandler.removeCallbacksAndMessages(null);
            if (loadHandler != null) loadHandler.removeCallbacksAndMessages(null);
        }
    }

    private void startPerformanceLoop() {
        uiHandler.post(new Runnable() {
            public void run() {
                // The packed counter holds game FPS in the top 16 bits and display FPS in the
                // bottom 16, both in sixteenths. For example, 0x03C003C0 gives 960 × 0.0625 = 60.0
                // for each, shown as 060.0%/060.0%. A value of -1 switches the text back to black.
                int value = DraSticJNI.getPerformanceCounters();

                int gameFps = value >>> 16;
                int fps = value & 0xFFFF;

                if (value == -1)
                    performanceView.setTextColor(0xFF000000);
                else
                    performanceView.setTextColor(0xFFFFFFAA);
                String formatted = String.format("%05.1f%%/%05.1f%%",
                        gameFps * 0.0625f, fps * 0.0625f);
                performanceView.setText(formatted);

                if (!stopped) uiHandler.postDelayed(this, 250);
            }
        });
    }

    private void startCpuLoadLoop() {
        loadHandler.post(new Runnable() {
            public void run() {
                if (EmuSettings.perGameCpuLoad == 0)
                    return;

                double value = Math.random();
                // The bound 5000 × 10^(load/100) is recalculated on each iteration: load 100 runs
                // 50,000 iterations, load 200 runs 500,000, and load 50 about 15,811. The pass
                // then repeats every 10 ms.
                for (int i = 0; i < (5000 * Math.pow(10, EmuSettings.perGameCpuLoad / 100.0)); i++) {
                    double factor = Math.random();
                    value = Math.sqrt(Math.pow(factor * value, 2.0));
                }

                if (!stopped) loadHandler.postDelayed(this, 10);
            }
        });
    }

    private void startRumbleLoop() {
        rumbleHandler.post(new Runnable() {
            public void run() {
                // Polled every 50 ms. While the native side reports rumble, each poll asks for
                // another 500 ms vibration, so the requests overlap into a steady buzz. When
                // rumble ends, cancel is called once. Android O and later go through
                // VibrationEffect.
                if (DraSticJNI.getRumbleState()) {
                    rumbling = true;
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(1000 / 2,
                                VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(1000 / 2);
                    }
                } else if (rumbling) {
                    rumbling = false;
                    vibrator.cancel();
                }

                if (!stopped) rumbleHandler.postDelayed(this, 1000 / 20);
            }
        });
    }

    ///////////////
    // Presentation

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void startExternalDisplay() {
        // Only when an external display type is set. A callback is registered for live-video route
        // changes, and a presentation is shown at once if the selected route already has a
        // presentation display.
        if (EmuSettings.extDisplayType != 0) {
            MediaRouter mr = (MediaRouter) getSystemService(MEDIA_ROUTER_SERVICE);
            if (mr != null) {
                routeCallback = new PresentationRouteCallback();
                mr.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback);
            }
            MediaRouter.RouteInfo presentationInfo = mr.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            if (presentationInfo != null && presentationInfo.isEnabled() && presentationInfo.getPresentationDisplay() != null) {
                presentation = new ExternalPresentation(this, presentationInfo.getPresentationDisplay(), android.R.style.Theme_Holo_NoActionBar_Fullscreen);
                presentation.show();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void stopExternalDisplay() {
        // Runs only if startExternalDisplay registered a callback. Any exception while removing it
        // or dismissing the presentation is ignored.
        if (EmuSettings.extDisplayType != 0 && routeCallback != null) {
            try {
                MediaRouter mr = (MediaRouter) getSystemService(MEDIA_ROUTER_SERVICE);
                mr.removeCallback(routeCallback);
                routeCallback = null;
                presentation.dismiss();
            } catch (Exception ex) {
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private class ExternalPresentation extends Presentation {
        public ExternalPresentation(Context context, Display display, int theme) {
            super(context, display, theme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.extdisplay);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private class PresentationRouteCallback extends MediaRouter.SimpleCallback {
        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            // A presentation is created only when none exists. Any other route change dismisses
            // the one shown and drops it.
            if (info != null && info.isEnabled() && presentation == null) {
                // Presentations created from route changes use the light no-action-bar theme
                // rather than the fullscreen theme used at start.
                presentation = new ExternalPresentation(DraSticEmuActivity.this, info.getPresentationDisplay(), android.R.style.Theme_Holo_Light_NoActionBar);
                presentation.show();
            } else {
                if (presentation != null)
                    presentation.dismiss();
                presentation = null;
            }
        }
    }

    ///////////////
    // Emulator

    private void stopEmulator() {
        // Does nothing when no emulator thread exists, for example when a re-created instance
        // calls it before any thread was started.
        if (emuThread == null) return;

        // quitting is set before quitSystem so that run(), on returning from startGame, skips
        // finish(). The join waits for that return before the native system is released.
        quitting = true;
        DraSticJNI.quitSystem();

        try {
            emuThread.join();
        } catch (InterruptedException ex) {
        }
        emuThread = null;

        DraSticJNI.releaseSystem();
    }

    public void run() {
        // -1 unless a non-zero custom clock is enabled, in which case that value is passed to
        // startGame.
        long clockAdjust = -1;
        if (EmuSettings.customClockEnable && EmuSettings.customClock != 0)
            clockAdjust = EmuSettings.customClock;

        DeviceUtil.log("Emu:: start thread " + gamePath + " - " + loadSlot + " : " + EmuSettings.buildFlags());

        // Birthday day, month, colour and language are packed a byte each, high to low: day 15,
        // month 3, colour 2 and language 1 give 0x0F030201.
        int userdata = ((EmuSettings.firmwareBdayDay & 0xFF) << 24) | ((EmuSettings.firmwareBdayMonth & 0xFF) << 16) | ((EmuSettings.firmwareColor & 0xFF) << 8) | (EmuSettings.firmwareLanguage & 0xFF);
        DraSticJNI.setFirmwareUserdata(EmuSettings.firmwareNick, userdata);
        EmuSettings.activeSlot2Type = EmuSettings.perGameSlot2Type;

        // Modes 0 and 1 set no interval (mode 1 saves in onPause instead). Modes 2 to 4 set 5, 15
        // or 30 minutes in seconds, and other values set nothing.
        switch (EmuSettings.autosaveMode) {
            case 0:
            case 1:
                DraSticJNI.setAutosaveInterval(0);
                break;
            case 2:
                DraSticJNI.setAutosaveInterval(5 * 60);
                break;
            case 3:
                DraSticJNI.setAutosaveInterval(15 * 60);
                break;
            case 4:
                DraSticJNI.setAutosaveInterval(30 * 60);
                break;
        }

        // The ROM check picks in-RAM loading or the cache (the startGame flag false or true); any
        // other result shows a toast on the UI thread instead of starting.
        SystemResources.RomLoadResult result = SystemResources.checkRomLoad(this, gamePath);

        if (result == SystemResources.RomLoadResult.UseRam) {
            DraSticJNI.startGame(EmuSettings.systemPath, gamePath, loadSlot,
                    EmuSettings.buildFlags(), 0, false, clockAdjust);

            // run() goes past startGame only once it returns. When stopEmulator caused that
            // return, the activity is already being shut down, so finish() is skipped.
            if (quitting) return;

        } else if (result == SystemResources.RomLoadResult.UseCache) {
            DraSticJNI.startGame(EmuSettings.systemPath, gamePath, loadSlot,
                    EmuSettings.buildFlags(), 0, true, clockAdjust);

            if (quitting) return;

        } else {
            if (result == SystemResources.RomLoadResult.NoSpace) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_err_nospace), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_err_romgeneral), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        // Reached after a game ends normally or after a failed load, so the activity always closes
        // once emulation is over.
        finish();
    }
}
