/*
 * Runs the in-game pause menu over the emulator. It picks the full or TV button table and layout,
 * wires clicks, and sends key input through a KeyEventFilter and then a KeyNavigator that shares
 * the same button table. Most buttons launch a sub-activity with a request code, and
 * onActivityResult turns each reply into a result code for the caller, then finishes or stays
 * open. Other buttons act directly on the native core through DraSticJNI. settingsChanged builds
 * up over visits to Settings and decides which code finishMenu reports.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.drastic.DraSticActivity;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.data.SystemResources;
import com.aldetro.drastic.ui.input.KeyEventFilter;

import nds.tszyjddgj.R;

/**
 * In-game pause menu with D-pad/key navigation and direct touch.
 */
public class GameMenu extends Activity implements View.OnClickListener, View.OnTouchListener
{
    // Full layout button IDs
    private static final int buttonIdsFull[][] = {{
        R.id.btn_gm_changegame,
        R.id.btn_gm_loadstate,
        R.id.btn_gm_savestate,
        R.id.btn_gm_managestate,
        R.id.btn_gm_cheats,
        R.id.btn_gm_cheats_custom,
        R.id.btn_gm_reset,
        R.id.btn_gm_settings,
        R.id.btn_gm_layout_select,
        R.id.btn_gm_layout,
        R.id.btn_gm_help,
        R.id.btn_gm_exit
    }};

    // TV layout button IDs (no layout_select button)
    private static final int buttonIdsTv[][] = {{
        R.id.btn_gm_changegame,
        R.id.btn_gm_loadstate,
        R.id.btn_gm_savestate,
        R.id.btn_gm_managestate,
        R.id.btn_gm_cheats,
        R.id.btn_gm_cheats_custom,
        R.id.btn_gm_reset,
        R.id.btn_gm_settings,
        R.id.btn_gm_layout,
        R.id.btn_gm_help,
        R.id.btn_gm_exit
    }};

    /**
     * Set to true only when Settings returns 4098 and reset to false in onCreate; finishMenu reads
     * it to choose between 4098 and 4103.
     */
    private boolean settingsChanged;
    private boolean isTv;
    /**
     * Stays null when onCreate returns early, which is why the lifecycle methods check it before
     * forwarding.
     */
    private KeyNavigator menuController;
    private KeyEventFilter keyEventFilter;
    /**
     * Loaded from the saved screen layout in onCreate and overwritten by selectLayout.
     */
    private int layoutIndex;
    /**
     * Points at one of the two static tables and is passed to both bindClickListeners and
     * KeyNavigator, so clicks and key navigation cover the same buttons.
     */
    private int buttonIds[][];

    /**
     * Reports 4098 if any Settings visit returned 4098, otherwise 4103, and passes back the intent
     * that started the menu. Both the back button and the navigator's back callback end up here.
     */
    private void finishMenu()
    {
        setResult(settingsChanged ? 4098 : 4103, getIntent());
        finish();
    }

    /**
     * Saves the chosen index and closes with 4098, the same code finishMenu uses for changed
     * settings. No intent is attached.
     */
    private void selectLayout(int index)
    {
        layoutIndex = index;
        EmuSettings.saveScreenLayout(getApplicationContext(), layoutIndex);
        setResult(4098);
        finish();
    }

    /**
     * Only views that are a TextView (which includes Button) or a RelativeLayout get the listener.
     * Ids that find no view return null and are skipped.
     */
    private void bindClickListeners(int[][] ids)
    {
        for (int[] group : ids) {
            for (int id : group) {
                View v = findViewById(id);
                if (v != null && (v instanceof TextView || v instanceof RelativeLayout)) {
                    v.setOnClickListener(this);
                }
            }
        }
    }

    /**
     * The filter may return null to swallow an event. Returning true then marks the event as used,
     * so onKeyDown and onKeyUp never see it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        KeyEvent processed = keyEventFilter.filter(event);
        if (processed != null) return super.dispatchKeyEvent(processed);
        return true;
    }

    /**
     * Cases that break fall through to finish() at the end. Cases that return keep the menu open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        switch (requestCode) {
            case 2:
                // A change of game goes ahead only when RomSelector returns 4101 together with
                // data.
                if (resultCode != 4101 || result == null) return;

                String gamePath = result.getExtras().getString("GAMEPATH");
                int slot = result.getExtras().getInt("LOADSLOT");

                // Packs four firmware fields into one int with language in the low byte. For
                // example, language 1, color 2, month 3 and day 4 give 0x04030201.
                int userdata = (EmuSettings.firmwareLanguage & 0xFF)
                                 | ((EmuSettings.firmwareColor & 0xFF) << 8)
                                 | ((EmuSettings.firmwareBdayMonth & 0xFF) << 16)
                                 | ((EmuSettings.firmwareBdayDay & 0xFF) << 24);

                DraSticJNI.setFirmwareUserdata(EmuSettings.firmwareNick, userdata);
                // The per-game slot-2 type becomes the active one before the game is inserted.
                EmuSettings.activeSlot2Type = EmuSettings.perGameSlot2Type;

                final SystemResources.RomLoadResult loadResult = SystemResources.checkRomLoad(this, gamePath);

                // -1 means no custom clock. A custom clock of 0 is also treated as unset, even
                // when it is enabled.
                long clock = -1;
                if (EmuSettings.customClockEnable && EmuSettings.customClock != 0) {
                    clock = EmuSettings.customClock;
                }

                // The third argument of insertGame selects cache loading over RAM. The game path
                // is stored only when the insert returns true, but the menu still finishes with
                // 4102 either way.
                if (loadResult == SystemResources.RomLoadResult.UseRam) {
                    if (DraSticJNI.insertGame(gamePath, slot, false, clock)) {
                        EmuSettings.setGamePath(gamePath, getApplicationContext());
                    }
                } else if (loadResult == SystemResources.RomLoadResult.UseCache) {
                    if (DraSticJNI.insertGame(gamePath, slot, true, clock)) {
                        EmuSettings.setGamePath(gamePath, getApplicationContext());
                    }
                } else {
                    // Any other load result shows a long toast, with a specific message for
                    // NoSpace, and the menu stays open.
                    final String errMsg = (loadResult == SystemResources.RomLoadResult.NoSpace)
                        ? getResources().getString(R.string.str_err_nospace)
                        : getResources().getString(R.string.str_err_romgeneral);
                    runOnUiThread(new Runnable() { public void run() {
                        Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
                    }});
                    return;
                }
                setResult(4102, getIntent());
                finish();
                return;

            // State menu reply: 4102 with data loads that slot and reports 4102, and 4103 passes
            // straight through. Anything else makes the window visible again and keeps the menu
            // open.
            case 3:
                if (resultCode == 4102 && result != null) {
                    DraSticJNI.loadState(result.getExtras().getInt("LOADSLOT"));
                    setResult(4102, getIntent());
                } else if (resultCode == 4103) {
                    setResult(4103, getIntent());
                } else {
                    setVisible(true);
                    return;
                }
                break;

            // The config is applied again and saved whatever the result code, and then the menu
            // stays open.
            case 5:
                DraSticJNI.applyConfig(EmuSettings.buildFlags());
                EmuSettings.saveSettings(getApplicationContext());

                // Modes 0 and 1 both give interval 0, and modes 2, 3 and 4 give 300, 900 and 1800.
                // Any other value leaves the interval unchanged.
                switch (EmuSettings.autosaveMode) {
                    case 0: case 1: DraSticJNI.setAutosaveInterval(0); break;
                    case 2: DraSticJNI.setAutosaveInterval(300); break;
                    case 3: DraSticJNI.setAutosaveInterval(900); break;
                    case 4: DraSticJNI.setAutosaveInterval(1800); break;
                }

                if (resultCode == 4098)
                    settingsChanged = true;
                return;

            case 12:
                setResult(4103, getIntent());
                break;

            // Reply from SaveActivity, launched by exit: the menu reports 4105 whatever resultCode
            // it gets.
            case 21:
                setResult(4105, getIntent());
                break;

            // Replies to requests 15 (cheats) and 16 (layout customizer) land here and are
            // ignored.
            default:
                return;
        }
        finish();
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;
        AlertDialog.Builder adb;

        switch (v.getId()) {
            case R.id.btn_gm_changegame:
                // The base path is passed along, and the reply is handled under request 2.
                intent = new Intent(GameMenu.this, RomSelector.class);
                intent.putExtra("BASEPATH", EmuSettings.basePath);
                startActivityForResult(intent, 2);
                break;
            case R.id.btn_gm_loadstate:
                // All three state buttons open StateMenu under request 3 and differ only in
                // SAVEMENUTYPE: 0 load, 1 save, 2 manage.
                intent = new Intent(GameMenu.this, StateMenu.class);
                intent.putExtra("GAMEPATH", EmuSettings.lastGamePath);
                intent.putExtra("SAVEMENUTYPE", 0);
                startActivityForResult(intent, 3);
                break;
            case R.id.btn_gm_savestate:
                intent = new Intent(GameMenu.this, StateMenu.class);
                intent.putExtra("GAMEPATH", EmuSettings.lastGamePath);
                intent.putExtra("SAVEMENUTYPE", 1);
                startActivityForResult(intent, 3);
                break;
            case R.id.btn_gm_managestate:
                intent = new Intent(GameMenu.this, StateMenu.class);
                intent.putExtra("GAMEPATH", EmuSettings.lastGamePath);
                intent.putExtra("SAVEMENUTYPE", 2);
                startActivityForResult(intent, 3);
                break;
            case R.id.btn_gm_cheats:
                intent = new Intent(GameMenu.this, Cheats.class);
                startActivityForResult(intent, 15);
                break;
            case R.id.btn_gm_cheats_custom:
                intent = new Intent(GameMenu.this, CheatsCustom.class);
                startActivityForResult(intent, 15);
                break;
            case R.id.btn_gm_reset:
                // The confirmation cannot be cancelled, so only yes or no closes it. Yes applies
                // the firmware userdata and slot-2 type the same way a game change does, resets
                // the core, and finishes with 4103.
                adb = new AlertDialog.Builder(this);
                adb.setMessage(getResources().getString(R.string.str_menu_reset_confirm))
                   .setCancelable(false)
                   .setPositiveButton(getResources().getString(R.string.str_menu_yes), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface d, int id) {
                           int userdata = (EmuSettings.firmwareLanguage & 0xFF)
                                            | ((EmuSettings.firmwareColor & 0xFF) << 8)
                                            | ((EmuSettings.firmwareBdayMonth & 0xFF) << 16)
                                            | ((EmuSettings.firmwareBdayDay & 0xFF) << 24);
                           DraSticJNI.setFirmwareUserdata(EmuSettings.firmwareNick, userdata);
                           EmuSettings.activeSlot2Type = EmuSettings.perGameSlot2Type;
                           DraSticJNI.resetDS();
                           setResult(4103, getIntent());
                           finish();
                           d.cancel();
                       }
                   })
                   .setNegativeButton(getResources().getString(R.string.str_menu_no), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface d, int id) { d.cancel(); }
                   });
                adb.create().show();
                break;
            case R.id.btn_gm_settings:
                intent = new Intent(GameMenu.this, Settings.class);
                startActivityForResult(intent, 5);
                break;
            case R.id.btn_gm_help:
                intent = new Intent(GameMenu.this, Help.class);
                // Started without a request code, so closing Help never reaches onActivityResult.
                startActivity(intent);
                break;
            case R.id.btn_gm_layout:
                adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.str_gm_layout_hdr);
                // Captured for the Intent, because inside the anonymous listener `this` refers to
                // the listener.
                final GameMenu menu = this;
                // The chosen index names the layout to edit in the TV or touch customizer. Its
                // reply under request 16 is ignored.
                adb.setSingleChoiceItems(new LayoutSelectAdapter(this, isTv), -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int index) {
                        Intent i = new Intent(menu, isTv ? CustomizerTV.class : Customizer.class);
                        i.putExtra("LAYOUT", index);
                        startActivityForResult(i, 16);
                        d.dismiss();
                    }
                });
                adb.create().show();
                break;
            case R.id.btn_gm_layout_select:
                adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.str_gm_layout_select);
                // Picking an item here saves the layout and closes the menu at once.
                adb.setSingleChoiceItems(new LayoutSelectAdapter(this, isTv), -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int index) {
                        selectLayout(index);
                        d.dismiss();
                    }
                });
                adb.create().show();
                break;
            case R.id.btn_gm_exit:
                // Settings are saved and the menu is hidden first. If the core is still saving,
                // SaveActivity waits and its reply under request 21 finishes with 4105; otherwise
                // the menu finishes with 4105 straight away.
                EmuSettings.saveSettings(getApplicationContext());
                findViewById(R.id.game_menu_root).setVisibility(View.INVISIBLE);
                if (DraSticJNI.isSaving()) {
                    intent = new Intent(GameMenu.this, SaveActivity.class);
                    startActivityForResult(intent, 21);
                } else {
                    setResult(4105, getIntent());
                    finish();
                }
                break;
            case R.id.btn_gm_back:
                finishMenu();
                break;
            default: break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // When the activity is recreated from saved state but EmuSettings was never initialized,
        // it finishes with 4113 rather than build the menu on unset static settings.
        if (!EmuSettings.initialized && savedInstanceState != null) {
            setResult(4113);
            finish();
            return;
        }

        isTv = DeviceUtil.isTv(this);
        buttonIds = buttonIdsFull;

        int layoutRes;
        if (isTv) {
            // The theme is set before setContentView so the inflated layout uses it.
            setTheme(R.style.AppTvTheme);
            buttonIds = buttonIdsTv;
            layoutRes = R.layout.game_menu_tv;
        } else {
            layoutRes = R.layout.game_menu;
        }
        setContentView(layoutRes);

        settingsChanged = false;

        ViewGroup root = findViewById(R.id.game_menu_root);
        FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), root);
        root.setFocusableInTouchMode(true);

        layoutIndex = EmuSettings.getScreenLayout(getApplicationContext());

        bindClickListeners(buttonIds);

        LinearLayout backBtn = findViewById(R.id.btn_gm_back);
        backBtn.setOnClickListener(this);

        // A negative slot means no save exists, so Load State is disabled and greyed with the
        // color for the current device type.
        int latestSave = DraSticActivity.findLatestSaveSlot(EmuSettings.lastGamePath);
        int disabledColor = isTv ? R.color.item_big_disabled_tv : R.color.item_big_disabled;
        int enabledColor = isTv ? R.color.item_big_tv : R.color.item_big;

        if (latestSave < 0) {
            findViewById(R.id.btn_gm_loadstate).setEnabled(false);
            ((TextView)findViewById(R.id.btn_gm_loadstate)).setTextColor(getResources().getColor(disabledColor));
        } else {
            findViewById(R.id.btn_gm_loadstate).setEnabled(true);
            ((TextView)findViewById(R.id.btn_gm_loadstate)).setTextColor(getResources().getColor(enabledColor));
        }

        // The back callback goes through finishMenu, so a key-driven back reports the same code as
        // the back button.
        menuController = new KeyNavigator(this, buttonIds, new BackListener() {
            public void onBack() { finishMenu(); }
        });
        keyEventFilter = KeyEventFilter.getInstance();
    }

    @Override
    public void onDestroy()
    {
        if (menuController != null) menuController.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The keyCode parameter is not used; the code is read from the event instead.
        return menuController.onKeyDown(event.getKeyCode());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return menuController.onKeyUp(event.getKeyCode());
    }

    @Override
    public void onPause()
    {
        if (menuController != null) menuController.onPause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        if (menuController != null) menuController.onResume();
        super.onResume();
    }

    /**
     * Colors a Button's text while it is pressed and sets it back on release; other actions change
     * nothing. It always returns false, so the normal click handling still runs. The cast expects
     * the view to be a Button.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        Button btn = (Button)v;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: btn.setTextColor(0xFFFF6600); break;
            case MotionEvent.ACTION_UP: btn.setTextColor(0xFFFFFFFE); break;
            default: return false;
        }
        return false;
    }
}
