/*
 * Runs the emulator's start menu. It loads settings, finds the newest usable save state for the
 * last game, lays out menu buttons scaled to the screen, and hands games to DraSticEmuActivity
 * through startActivityForResult. Startup has two phases: onCreate builds a hidden menu, and on
 * Android 6 and later it works through a queue of permission requests via
 * onRequestPermissionsResult. Only when that queue is empty does initialize run native setup,
 * prepare the data folder, set ready and reveal the buttons. The ready flag holds back every menu
 * action except exit until then, and onActivityResult chains the scan, icon cache and ROM selector
 * screens by request code. Keys, gamepad buttons and the controller library's stick all drive the
 * same selectedIndex through moveSelection.
 */
package com.aldetro.drastic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.data.SystemResources;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.ui.AddUser;
import com.aldetro.drastic.ui.DeviceUtil;
import com.aldetro.drastic.ui.FontHelper;
import com.aldetro.drastic.ui.Help;
import com.aldetro.drastic.ui.IconCacheActivity;
import com.aldetro.drastic.ui.RomScanActivity;
import com.aldetro.drastic.ui.RomSelector;
import com.aldetro.drastic.ui.Settings;
import com.aldetro.drastic.ui.StateMenu;
import com.aldetro.drastic.ui.SystemMigrationActivity;
import com.aldetro.drastic.ui.input.ControllerHelper;
import com.aldetro.drastic.ui.input.KeyEventFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nds.tszyjddgj.R;
import androidx.core.content.ContextCompat;

public class DraSticActivity extends Activity implements View.OnKeyListener, ControllerListener {

    public static int mLicError = -1;
    /**
     * Set on the first low-memory warning and kept for the rest of the process, so onLowMemory
     * shows its dialog at most once, even across new instances of this activity.
     */
    public static boolean lowMemoryWarned;

    /**
     * Holds the four keyboard-navigable entries in the order continue, new game, options, exit.
     * selectedIndex indexes this array, and the key handlers only click indexes 0 to 3, so help
     * and user are reached by touch, or by X on TV for help.
     */
    private Button[] menuButtons;
    private Button continueButton;
    private Button newGameButton;
    private Button optionsButton;
    private Button exitButton;
    private Button helpButton;
    private Button userButton;
    private ImageView loadingView;
    private RelativeLayout layout;
    private Handler handler;
    /**
     * Index of the highlighted entry in menuButtons, or -1 when nothing is selected. layoutButtons
     * resets it to -1, and the first up or down press then starts from continue, or from new game
     * when continue is disabled.
     */
    private int selectedIndex;
    /**
     * Stays false until initialize has run native setup and the data folder step. The options,
     * help, user and new game buttons and startGame do nothing while it is false.
     */
    private boolean ready;
    /**
     * Left offset of the button column in an 800x480 landscape reference space. createLayout sets
     * it to 236 for the TV layout and 232 otherwise, and sets portraitButtonX to 74 or 72 for the
     * 480x800 portrait space.
     */
    private float landscapeButtonX = 232f;
    private float portraitButtonX = 72f;
    /**
     * Slot used when request code 8 returns; -1 is the same value offerResume passes when no state
     * is to be resumed.
     */
    private int pendingSlot = -1;
    private Controller controller;
    /**
     * Latch for the analogue stick: it is set after a tilt past 0.5 moves the selection and
     * cleared only when the stick returns inside the dead zone, so one tilt moves one step.
     */
    private boolean axisHeld;
    private boolean isTv;
    /**
     * Pending runtime permission requests, taken from the front by requestNextPermission;
     * initialize runs once the list is empty.
     */
    ArrayList<PermissionRequest> permissionQueue = new ArrayList<PermissionRequest>();
    /**
     * Names of the folders under users, filled by loadUserList; stays null until that method finds
     * an existing users folder.
     */
    private List<String> userNames = null;
    /**
     * Newest usable save slot for the last game, from findLatestSaveSlot, or -1. Continue is
     * enabled only when this is 0 or more, and clicking continue resumes this slot.
     */
    private int saveSlot = 0;
    /**
     * Game file named by the launch intent, kept only if the file exists. When set, initialize
     * offers to resume it instead of revealing the menu.
     */
    private String startGamePath = null;
    private KeyEventFilter keyFilter;

    /**
     * One entry of permissionQueue: the permissions asked for together, the rationale text, and
     * the request code that onRequestPermissionsResult switches on (0 for storage, 1 for
     * microphone).
     */
    class PermissionRequest {
        String[] permissions;
        String rationale;
        int requestCode;

        private PermissionRequest() {
        }
    }

    /**
     * Returns the slot whose state file is newest, or -1 when the config dir is unset, the path is
     * null or empty, the game file is missing, or no slot qualifies. A file counts only if it
     * exists and passes both StateMenu.isStateCompatible and DeviceUtil.isValidStateFile. Files
     * are named after the game without its extension plus an underscore and the slot, under
     * savestates; for /roms/game.nds, slot 3 is game_3.dss.
     */
    public static int findLatestSaveSlot(String gamePath) {
        int latestSlot = -1;
        if (EmuSettings.getConfigDir() != null && gamePath != null && gamePath.length() > 0) {
            if (new File(gamePath).exists()) {
                long t = 0;
                File savesDir = new File(EmuSettings.getConfigDir() + "/savestates");
                // The name runs from the last slash up to the last dot, plus an underscore, so
                // /roms/game.nds gives /game_.
                String fn = gamePath.substring(gamePath.lastIndexOf("/"), gamePath.lastIndexOf(".")) + "_";
                if (savesDir.exists()) {
                    // Checks slots 0 to 7 in order. A slot wins only with a strictly newer time,
                    // so on equal times the lower slot is kept.
                    for (int i = 0; i < 8; i++) {
                        File statePath = new File(savesDir.getAbsolutePath() + "/" + fn + i + ".dss");
                        if (statePath.exists() && StateMenu.isStateCompatible(statePath) && DeviceUtil.isValidStateFile(statePath)) {
                            if (statePath.lastModified() > t) {
                                t = statePath.lastModified();
                                latestSlot = i;
                            }
                        }
                    }

                    // Slots 9 and 8 are checked after the loop, 9 before 8, and each must still be
                    // strictly newer than the best so far. Example: slot 2 at time 100, slot 9 at
                    // 100 and slot 8 at 150 give 8.
                    File statePath = new File(savesDir.getAbsolutePath() + "/" + fn + "9.dss");
                    if (statePath.exists()) {
                        if (statePath.lastModified() > t && StateMenu.isStateCompatible(statePath) && DeviceUtil.isValidStateFile(statePath)) {
                            t = statePath.lastModified();
                            latestSlot = 9;
                        }
                    }

                    statePath = new File(savesDir.getAbsolutePath() + "/" + fn + "8.dss");
                    if (statePath.exists()) {
                        if (statePath.lastModified() > t && StateMenu.isStateCompatible(statePath) && DeviceUtil.isValidStateFile(statePath)) {
                            t = statePath.lastModified();
                            latestSlot = 8;
                        }
                    }
                }
            }
        }

        return latestSlot;
    }

    /**
     * Inflates the TV or phone layout, sets the matching column offsets, and adds the menu buttons
     * through layoutButtons. Any exception yields null, which makes onCreate finish the activity.
     */
    private RelativeLayout createLayout(int width, int height) {
        try {
            RelativeLayout lay;
            if (isTv) {
                lay = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_drastic_tv, null, false);
                landscapeButtonX = 236f;
                portraitButtonX = 74f;
            } else {
                lay = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_drastic, null, false);
                landscapeButtonX = 232f;
                portraitButtonX = 72f;
            }
            layoutButtons(lay, width, height, false);

            return lay;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Removes the notification that onPause posts under the same id, 45054. It is called when the
     * menu exits, so no notification remains afterwards.
     */
    private final void cancelNotification() {
        try {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(45054);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Moves the highlight by d with wraparound and marks only the selected button as pressed.
     * Going up from 0 gives -1, which wraps to 3 (exit); going down from 3 gives 4, which wraps to
     * 0 and, if continue is disabled, moves on to 1. A d of 0 just reapplies the highlight, which
     * is how callers show an initial selection.
     */
    private void moveSelection(int d) {
        selectedIndex += d;
        if (selectedIndex < 0)
            selectedIndex = menuButtons.length - 1;
        if (selectedIndex >= menuButtons.length)
            selectedIndex = 0;
        if (selectedIndex == 0 && !continueButton.isEnabled())
            selectedIndex = 1;
        for (int i = 0; i < menuButtons.length; i++) {
            menuButtons[i].setPressed(i == selectedIndex);
        }
    }

    /**
     * On the first call (layChange false) it creates and wires the six buttons and adds them to
     * layout. Later calls with layChange true only recompute sizes and positions for the new width
     * and height. Sizes scale from an 800x480 landscape or 480x800 portrait reference, errors are
     * swallowed, and selectedIndex is reset to -1 at the end.
     */
    private void layoutButtons(RelativeLayout layout, int width, int height, boolean layChange) {
        try {
            if (!layChange) {
                continueButton = (Button) getLayoutInflater().inflate(R.layout.layout_btn_continue, null, false);
                exitButton = (Button) getLayoutInflater().inflate(R.layout.layout_btn_exit, null, false);
                newGameButton = (Button) getLayoutInflater().inflate(R.layout.layout_btn_newgame, null, false);
                optionsButton = (Button) getLayoutInflater().inflate(R.layout.layout_btn_options, null, false);
                helpButton = (Button) getLayoutInflater().inflate(R.layout.layout_btn_help, null, false);
                userButton = (Button) getLayoutInflater().inflate(R.layout.layout_btn_user, null, false);
                // The loading image is part of the inflated layout. It is placed on the new game
                // row below and stays visible until initialize reveals the buttons.
                loadingView = layout.findViewById(R.id.main_loading);
                // The order of this array sets the indexes used by moveSelection and the key
                // handlers.
                menuButtons = new Button[4];
                menuButtons[0] = continueButton;
                menuButtons[1] = newGameButton;
                menuButtons[2] = optionsButton;
                menuButtons[3] = exitButton;
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Resumes the last game at saveSlot; startGame ignores the click while
                        // ready is false.
                        startGame(EmuSettings.lastGamePath, saveSlot);
                    }
                });
                final Activity self = this;
                exitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Cancels the pause notification before finishing; onDestroy then ends the
                        // process because the activity is finishing.
                        cancelNotification();
                        self.finish();
                    }
                });
                optionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (!ready)
                            return;
                        Intent settingsActivity = new Intent(self, Settings.class);
                        // Uses request code 5, so onActivityResult saves settings when the
                        // settings screen returns.
                        startActivityForResult(settingsActivity, 5);
                    }
                });
                helpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (!ready)
                            return;
                        Intent helpActivity = new Intent(self, Help.class);
                        startActivity(helpActivity);
                    }
                });
                userButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (!ready)
                            return;
                        String title = getResources().getString(R.string.str_user_title) + " ";
                        title += EmuSettings.currentUser == null ? getResources().getString(R.string.
                                str_default_user) : EmuSettings.currentUser;
                        // The dialog items are: index 0 add user, index 1 default user, then one
                        // item per folder in userNames. With no user folders only the add item is
                        // offered, so which can only be 0 there.
                        String[] searchArray = null;
                        if (userNames != null && userNames.size() > 0) {
                            searchArray = new String[userNames.size() + 2];
                            searchArray[0] = getResources().getString(R.string.str_add_user);
                            searchArray[1] = getResources().getString(R.string.str_default_user);
                            int i = 2;
                            for (String user : userNames) {
                                searchArray[i++] = user;
                            }
                        }
                        else {
                            searchArray = new String[1];
                            searchArray[0] = getResources().getString(R.string.str_add_user);
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(self);
                        final String[] usersFound = searchArray;
                        builder.setTitle(title).setItems(searchArray, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // add user
                                    Intent addUserActivity = new Intent(self, AddUser.class);
                                    // Uses request code 20, so the user list is reloaded when the
                                    // add screen returns.
                                    startActivityForResult(addUserActivity, 20);
                                } else if (which == 1) {
                                    // default user
                                    if (EmuSettings.currentUser == null)
                                        return;

                                    // Switching users stores the choice, reloads settings, points
                                    // the native side at that user's folder and recomputes the
                                    // continue slot. The slot must be recomputed because the
                                    // reloaded settings supply the last game path that
                                    // findLatestSaveSlot reads.
                                    EmuSettings.currentUser = null;
                                    EmuSettings.saveCurrentUser(getApplicationContext(), EmuSettings.currentUser);
                                    EmuSettings.loadSettings(getApplicationContext());

                                    loadUserDirectory();
                                    saveSlot = findLatestSaveSlot(EmuSettings.lastGamePath);
                                    continueButton.setEnabled(saveSlot >= 0);
                                } else {
                                    // user in list
                                    if (usersFound == null)
                                        return;
                                    // Ignores an index outside the user part of the list; picking
                                    // the current user again changes nothing.
                                    if (which < 2 || which >= usersFound.length)
                                        return;
                                    if (usersFound[which].equals(EmuSettings.currentUser))
                                        return;

                                    EmuSettings.currentUser = usersFound[which];
                                    EmuSettings.saveCurrentUser(getApplicationContext(), EmuSettings.currentUser);
                                    EmuSettings.loadSettings(getApplicationContext());

                                    loadUserDirectory();
                                    saveSlot = findLatestSaveSlot(EmuSettings.lastGamePath);
                                    continueButton.setEnabled(saveSlot >= 0);
                                }
                            }
                        });
                        builder.create().show();
                    }
                });
                newGameButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (!ready)
                            return;
                        // With no remembered game, new game first runs the folder scan (17);
                        // otherwise it goes straight to the icon cache (19). onActivityResult then
                        // chains 17 to 19, and 19 to the ROM selector (2).
                        if (EmuSettings.lastGamePath == null) {
                            DeviceUtil.log("Scanning for game directory...");
                            Intent scanActivity = new Intent(self, RomScanActivity.class);
                            startActivityForResult(scanActivity, 17);
                        } else {
                            Intent cacheActivity = new Intent(self, IconCacheActivity.class);
                            cacheActivity.putExtra("BASEPATH", EmuSettings.basePath);
                            startActivityForResult(cacheActivity, 19);
                        }
                    }
                });
            }

            // Runs on every call, so a relayout also reflects the current save slot.
            continueButton.setEnabled(saveSlot >= 0);
            // In landscape at 1920x1080, scaleX is 2.4 and scaleY is 2.25, so buttons are 811x117
            // with left 556. The rows sit at tops 423, 541, 659 and 777, each btnHeight + 1 apart.
            float scaleX = width / 800f;
            float scaleY = height / 480f;
            float offX = landscapeButtonX;
            float offY = 188f;
            // In portrait, the x offset is taken from portraitButtonX and the top from 434. At
            // 1080x1800, scale is 2.25: buttons are 760x117, left 162, top 976.
            if (width < height) {
                scaleX = width / 480f;
                scaleY = height / 800f;
                offX = portraitButtonX;
                offY = 434f;
            }

            int btnWidth = (int) (scaleX * 338f);
            int btnHeight = (int) (scaleY * 52f);
            int buttonX = (int) (scaleX * offX);
            int buttonY = (int) (scaleY * offY);
            android.widget.RelativeLayout.LayoutParams cButtonParams = new android.widget.RelativeLayout.LayoutParams(btnWidth, btnHeight);
            android.widget.RelativeLayout.LayoutParams eButtonParams = new android.widget.RelativeLayout.LayoutParams(btnWidth, btnHeight);
            android.widget.RelativeLayout.LayoutParams nButtonParams = new android.widget.RelativeLayout.LayoutParams(btnWidth, btnHeight);
            android.widget.RelativeLayout.LayoutParams oButtonParams = new android.widget.RelativeLayout.LayoutParams(btnWidth, btnHeight);
            // Help and user icons are square and scale by scaleX only. Help sits 50 reference
            // units in from the right and 18 down; in landscape the user icon goes below it at 76
            // down, in portrait beside it at 100 in from the right. At 1920x1080 help is at left
            // 1800, top 43, and user at left 1800, top 182.
            int helpBtnSize = (int) (40f * scaleX);
            android.widget.RelativeLayout.LayoutParams hButtonParams = new android.widget.RelativeLayout.LayoutParams(helpBtnSize, helpBtnSize);
            android.widget.RelativeLayout.LayoutParams uButtonParams = new android.widget.RelativeLayout.LayoutParams(helpBtnSize, helpBtnSize);
            android.widget.RelativeLayout.LayoutParams lButtonParams = new android.widget.RelativeLayout.LayoutParams(btnWidth, btnHeight);
            // The loading image takes the new game row's position and size.
            lButtonParams.topMargin = buttonY + btnHeight + 1;
            lButtonParams.leftMargin = buttonX;
            loadingView.setLayoutParams(lButtonParams);
            cButtonParams.topMargin = buttonY;
            nButtonParams.topMargin = buttonY + btnHeight + 1;
            oButtonParams.topMargin = buttonY + (btnHeight + 1) * 2;
            eButtonParams.topMargin = buttonY + (btnHeight + 1) * 3;
            cButtonParams.leftMargin = buttonX;
            nButtonParams.leftMargin = buttonX;
            oButtonParams.leftMargin = buttonX;
            eButtonParams.leftMargin = buttonX;

            hButtonParams.leftMargin = width - (int)(50f * scaleX);
            hButtonParams.topMargin = (int)(18f * scaleX);
            if (width > height) {
                uButtonParams.leftMargin = hButtonParams.leftMargin;
                uButtonParams.topMargin = (int)(76f * scaleX);
            }
            else {
                uButtonParams.leftMargin = width - (int)(100f * scaleX);
                uButtonParams.topMargin = (int)(18f * scaleX);
            }

            // On relayout the existing views only get new parameters, because adding a view that
            // already has a parent throws.
            if (layChange) {
                continueButton.setLayoutParams(cButtonParams);
                newGameButton.setLayoutParams(nButtonParams);
                optionsButton.setLayoutParams(oButtonParams);
                exitButton.setLayoutParams(eButtonParams);
                helpButton.setLayoutParams(hButtonParams);
                userButton.setLayoutParams(uButtonParams);
            } else {
                layout.addView(continueButton, cButtonParams);
                layout.addView(newGameButton, nButtonParams);
                layout.addView(optionsButton, oButtonParams);
                layout.addView(exitButton, eButtonParams);

                layout.addView(helpButton, hButtonParams);
                layout.addView(userButton, uButtonParams);
            }
        } catch (Exception ex) {
        }
        selectedIndex = -1;
    }

    /**
     * Stores the path as the last game, then launches DraSticEmuActivity with GAMEPATH and
     * LOADSLOT extras under request code 6, whose result codes onActivityResult handles. A null
     * path or a call before ready is ignored.
     */
    private final void startGame(String gamePath, int loadSlot) {
        if (gamePath == null)
            return;
        if (!ready)
            return;

        EmuSettings.setGamePath(gamePath, getApplicationContext());
        Intent drasticActivity = new Intent(this, DraSticEmuActivity.class);
        drasticActivity.putExtra("GAMEPATH", gamePath);
        drasticActivity.putExtra("LOADSLOT", loadSlot);
        startActivityForResult(drasticActivity, 6);
    }

    /**
     * Copies an asset folder into rPath recursively. An entry counts as a folder when the target
     * already is one, or when the target is absent and the name has no dot; other entries are
     * copied as files, and an existing file is overwritten only when replace is true. Example:
     * shaders/effects/x.glsl goes to rPath/effects/x.glsl. Any error silently ends the copy of
     * that folder.
     */
    private void copyAssetDir(String aPath, String rPath, boolean replace) {
        try {
            File recDir = new File(rPath);
            recDir.mkdirs();
            String[] shaderFiles = getAssets().list(aPath);
            for (String s : shaderFiles) {
                File shaderFile = new File(recDir.getAbsolutePath() + "/" + s);
                if (shaderFile.isDirectory() || !shaderFile.exists() && !s.contains(".")) {
                    copyAssetDir(aPath + "/" + s, rPath + "/" + s, replace);
                } else {
                    if (!shaderFile.exists() || replace)
                        DeviceUtil.copyStream(getAssets().open(aPath + "/" + s), new FileOutputStream(shaderFile));
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Posts a MessageRunnable to the UI thread, so callers on any thread can show a message; the
     * exit flag is passed through to it.
     */
    private void showMessage(String message, boolean exit) {
        runOnUiThread(new MessageRunnable(this, this, message, exit));
    }

    /**
     * Queues a storage request (code 0) when either read or write storage access is missing. It
     * queues a microphone request (code 1) only when the mic setting is on and the permission is
     * not granted, then starts the queue. With nothing to ask, requestNextPermission calls
     * initialize at once.
     */
    private void collectPermissions() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            PermissionRequest per = new PermissionRequest();
            per.permissions = new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            per.rationale = getString(R.string.str_perm_stor_rationale);
            per.requestCode = 0;
            permissionQueue.add(per);
        }

        if (EmuSettings.micEnabled) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                PermissionRequest per = new PermissionRequest();
                per.permissions = new String[]{
                        android.Manifest.permission.RECORD_AUDIO
                };
                per.rationale = getString(R.string.str_perm_mic_rationale);
                per.requestCode = 1;
                permissionQueue.add(per);
            }
        }

        requestNextPermission();
    }

    /**
     * Starts the given game, asking first when a usable state exists. With the auto-resume setting
     * on, the newest slot loads without asking; otherwise Yes loads it and No starts with -1.
     * Example: the newest state in slot 3 leads to startGame(path, 3) on Yes. With no state at
     * all, the game starts with -1 directly.
     */
    private void offerResume(final String gamePath) {
        if (gamePath == null)
            return;

        try {
            int slot = findLatestSaveSlot(gamePath);
            if (slot >= 0) {
                if (EmuSettings.shortcutAutoResume) {
                    startGame(gamePath, slot);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    final int resumeSlot = slot;
                    builder.setMessage(getResources().getString(R.string.str_menu_loadorresume))
                            .setCancelable(true).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startGame(gamePath, resumeSlot);
                            dialog.cancel();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startGame(gamePath, -1);
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
            } else
                startGame(gamePath, -1);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs once the permission queue is empty. It shows the one-time shortcut offer, gets device
     * info, passes the version code and SDK level to the native init, prepares the data folder,
     * then sets ready. Only then does it either offer to resume the launch game or swap the
     * loading image for the menu buttons. The developer-options check at the end runs in both
     * cases.
     */
    private void initialize() {
        final Activity self = this;
        final Intent launchIntent = getIntent();

        // The shortcut offer appears once, on non-TV devices only. Below Android 8 pinning is
        // assumed available; from Android 8 on, only if the launcher supports pin requests. The
        // shown flag is saved even when the offer was not displayed.
        if (!isTv && !EmuSettings.firstShortcutInfoShown) {
            boolean scsAvailable = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                scsAvailable = getSystemService(ShortcutManager.class).isRequestPinShortcutSupported();
            if (scsAvailable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(self);
                        builder.setMessage(getResources().getString(R.string.str_menu_shortcut))
                                .setCancelable(false).setPositiveButton(getResources().getString(R.string.str_menu_yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The shortcut target is a copy of the launch intent with
                                        // action "NULL" and the new-task flag.
                                        final Intent intent = new Intent(launchIntent);
                                        intent.setAction("NULL");
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            ShortcutInfo scInfo = new ShortcutInfo
                                                    .Builder(self, "com.aldetro.drastic-main-shortcut")
                                                    .setIntent(intent)
                                                    .setIcon(Icon.createWithResource(self, R.drawable.ic_launcher))
                                                    .setShortLabel(getString(R.string.app_name)).build();
                                            ShortcutManager mgr = getSystemService(ShortcutManager.class);
                                            mgr.requestPinShortcut(scInfo, null);
                                        } else {
                                            Intent shortcutIntent = new Intent();
                                            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                                            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
                                            int iconRes = (int) getResources().getDimension(android.R.dimen.app_icon_size);
                                            Parcelable iconResource = Bitmap.createScaledBitmap(((BitmapDrawable)
                                                    getResources().getDrawable(R.drawable.ic_launcher)).getBitmap(), iconRes, iconRes, false);
                                            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconResource);
                                            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                            sendBroadcast(shortcutIntent);
                                        }
                                    }
                                }).setNegativeButton(getResources().getString(R.string.str_menu_no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.create().show();
                    }
                });
            }

            EmuSettings.firstShortcutInfoShown = true;
            EmuSettings.saveSettings(getApplicationContext());
        }

        SystemResources.getDeviceInfo(this);
        // The version code stays 0 if the package lookup fails; the native init receives it
        // together with the SDK level and DraSticJNI.initFlags.
        int versionCode = 0;
        try {
            PackageManager pm = getPackageManager();
            if (pm != null) {
                PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
                if (pInfo != null)
                    versionCode = pInfo.versionCode;
            }
        } catch (Exception ex) {
        }
        DraSticJNI.onInit(this, versionCode, Build.VERSION.SDK_INT, DraSticJNI.initFlags);

        setupDataDirectory();

        // Set only after setupDataDirectory has run, so menu actions wait until the folder step is
        // done.
        ready = true;

        if (startGamePath != null)
            offerResume(startGamePath);
        else {
            // The menu replaces the loading image only when no game came with the launch; help and
            // user stay hidden on TV.
            loadingView.setVisibility(View.INVISIBLE);
            continueButton.setVisibility(View.VISIBLE);
            newGameButton.setVisibility(View.VISIBLE);
            optionsButton.setVisibility(View.VISIBLE);
            exitButton.setVisibility(View.VISIBLE);
            if (!isTv) {
                helpButton.setVisibility(View.VISIBLE);
                userButton.setVisibility(View.VISIBLE);
            }
        }

        // Shows a warning when developer options are on and "don't keep activities" is set; if
        // either setting is missing, the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try
            {
                int alwaysFinish = android.provider.Settings.Global.getInt(getContentResolver(), android.provider.Settings.Global.ALWAYS_FINISH_ACTIVITIES);
                int devSettings = android.provider.Settings.Global.getInt(getContentResolver(), android.provider.Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);
                if (devSettings == 1 && alwaysFinish == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.str_warn_activities))
                            .setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
            catch (android.provider.Settings.SettingNotFoundException ex) {
            }
        }
    }

    private String getGamePathFromIntent() {
        String gamePath = null;
        try {
            if (getIntent().getExtras() != null)
                gamePath = getIntent().getExtras().getString("GAMEPATH");
            if (gamePath == null && getIntent().getData() != null) {
                gamePath = getIntent().getData().getPath();
                DeviceUtil.log("Data: " + gamePath);
            }

            if (gamePath != null) {
                File f = new File(gamePath);
                if (!f.exists())
                    gamePath = null;
            }
        } catch (Exception ex) {
            gamePath = null;
        }

        return gamePath;
    }

    /**
     * Finds or creates the data folder in EmuSettings.systemPath and brings its contents up to
     * date: game database, cheat file, default config, BIOS files, shaders and virtual
     * controllers. It then loads the user list and the user folder. A root folder that cannot be
     * found again, or a failed database install, shows a message and returns. A missing mount on
     * first run, or a failed BIOS install, shows a message but carries on.
     */
    private void setupDataDirectory() {
        boolean gdbUpdate = false;
        if (EmuSettings.systemPath == null) {
            // Marking the move offer as shown here means a freshly placed folder never triggers
            // offerMoveSystemFolder below.
            EmuSettings.firstMoveSystemDirInfoShown = true;
            boolean foundPath = false;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                EmuSettings.systemPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Android/data/nds.tszyjddgj/DraStic";
                try {
                    File extRoot = new File(EmuSettings.systemPath);
                    if (!extRoot.exists())
                        extRoot.mkdirs();
                    foundPath = true;
                    // A newly created folder has no database yet, so the install step below runs.
                    gdbUpdate = true;
                } catch (Exception ex3) {
                }
            }

            if (!foundPath)
                showMessage(getResources().getString(R.string.str_err_nomount), true);
        } else {
            // Has the root disconnected, or was it moved to another location?
            if (!new File(EmuSettings.systemPath).exists()) {
                EmuSettings.systemPath = null;
                // Look for a drive that contains gdb.dat
                try {
                    // Looks under each entry of /mnt for the same relative folder holding gdb.dat.
                    // It adopts the first match and shows the new location in a toast.
                    for (File mountedPath : new File("/mnt").listFiles()) {
                        File testRoot = new File(mountedPath.getAbsolutePath() + "/Android/data/nds.tszyjddgj/DraStic/gdb.dat");
                        if (testRoot.exists()) {
                            EmuSettings.systemPath = testRoot.getParentFile().getAbsolutePath();
                            runOnUiThread(new Runnable() {
                                @SuppressLint("InlinedApi")
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_menu_rootmoved) + EmuSettings.systemPath, Toast.LENGTH_LONG).show();
                                }
                            });
                            break;
                        }
                    }
                } catch (Exception ex2) {
                    EmuSettings.systemPath = null;
                }
                // Still nothing?
                if (EmuSettings.systemPath == null) {
                    EmuSettings.saveSettings(getApplicationContext());
                    showMessage(getResources().getString(R.string.str_err_rootpath), true);
                    return;
                }
            }

            File dataBase = new File(EmuSettings.systemPath + "/gdb.dat");
            if (!dataBase.exists()) {
                gdbUpdate = true;
            } else {
                try
                {
                    // Compares the first 8 bytes of the bundled gdb.dat with the installed copy,
                    // packing each into a little-endian long. A differing byte, either file ending
                    // before 8 bytes, or any read error forces a reinstall. Example: a 5-byte
                    // installed file stops the loop with q at 40, not 64, so it is reinstalled.
                    InputStream is = getAssets().open("gdb.dat");
                    FileInputStream fis = new FileInputStream(dataBase);
                    long assVal = 0;
                    long gdVal = 0;
                    long q = 0;
                    int b = 0;
                    while (b < 8) {
                        int a = is.read();
                        int g = fis.read();
                        if (a == -1 || g == -1) {
                            break;
                        }
                        if (g != a) {
                            gdbUpdate = true;
                            break;
                        }
                        assVal |= ((long)(a & 0x00000000000000FF)) << q;
                        gdVal |= ((long)(g & 0x00000000000000FF)) << q;
                        q += 8;
                        b++;
                    }

                    is.close();
                    fis.close();

                    if (gdVal != assVal || q != 64)
                        gdbUpdate = true;
                } catch (Exception ex) {
                    gdbUpdate = true;
                }
            }
        }

        if (gdbUpdate) {
            if (!installGameDatabase()) {
                showMessage(getResources().getString(R.string.str_err_install).replace("$path$", EmuSettings.systemPath), true);
                return;
            }

            DeviceUtil.log("Tried installing new game_database.xml; successful: " + true);
        }

        // usrcheat.dat is installed only when absent, so an existing cheat file is not overwritten
        // here.
        boolean checkPath = true;
        if (new File(EmuSettings.systemPath + "/usrcheat.dat").exists())
            checkPath = false;
        if (checkPath) {
            DeviceUtil.log(installUsrCheat() ? "usrcheat.dat successfully installed" : "error installing usrcheat.dat");
        }

        // LC_default.dat is rewritten when it is missing or when defaultConfigVersion is below 2.
        checkPath = true;
        File lcDef = new File(EmuSettings.systemPath + "/config/LC_default.dat");
        if (EmuSettings.defaultConfigVersion >= 2 && lcDef.exists())
            checkPath = false;
        if (checkPath) {
            installLcDefault();
        }

        // Both BIOS images and the zip are reinstalled when biosVersion is below 3 or when either
        // image is missing.
        boolean installBios = false;
        boolean d1 = false;
        boolean d2 = false;
        File bios1 = new File(EmuSettings.systemPath + "/system/drastic_bios_arm7.bin");
        File bios2 = new File(EmuSettings.systemPath + "/system/drastic_bios_arm9.bin");
        if (EmuSettings.biosVersion < 3)
            installBios = true;
        if (!bios1.exists())
            d1 = true;
        if (!bios2.exists())
            d2 = true;
        if (d1 || d2 || installBios) {
            if (!installBios()) {
                showMessage(getResources().getString(R.string.str_err_install).replace("$path$", String.valueOf(EmuSettings.systemPath)), true);
                DeviceUtil.log("error installing free bios");
            }
        }

        // Shaders are overwritten only when shaderVersion is below 2; otherwise only missing files
        // are added.
        installShaders();

        installVirtualController();
        // Empties and removes a leftover virtual_controller/Simple folder; failures are ignored.
        try {
            File obsoleteDir = new File(EmuSettings.systemPath + "/virtual_controller/Simple");
            if (obsoleteDir.exists() && obsoleteDir.isDirectory()) {
                File[] files = obsoleteDir.listFiles();
                for (File file : files)
                    file.delete();
                obsoleteDir.delete();
            }
        }
        catch (Exception ex) {
        }

        if (EmuSettings.systemPath != null) {
            File bgPath = new File(EmuSettings.systemPath + "/backgrounds");
            if (!bgPath.exists())
                bgPath.mkdirs();
        }

        // Clearing userNames first means that a missing users folder leaves it null, which the
        // user dialog treats as having no users.
        userNames = null;
        loadUserList();
        loadUserDirectory();

        // Offers a move only when the folder is the app's external files dir, or the internal
        // files dir when there is no external one. The offer is shown at most once.
        if (!EmuSettings.firstMoveSystemDirInfoShown) {
            File filesDir = getApplicationContext().getFilesDir();
            File extFilesDir = getApplicationContext().getExternalFilesDir(null);
            if (extFilesDir == null)
                extFilesDir = filesDir;
            if (extFilesDir != null) {
                if (extFilesDir.getAbsolutePath().equals(EmuSettings.systemPath))
                {
                    offerMoveSystemFolder();
                }
            }
            EmuSettings.firstMoveSystemDirInfoShown = true;
        }
        // The data folder placed or found above is stored at once: switching users reloads the
        // settings from storage before anything else has saved them.
        EmuSettings.saveSettings(getApplicationContext());
    }

    /**
     * Chooses the folder the native side uses for the current user and records it in
     * EmuSettings.configPathOverride. With no current user, or no folder for that user under
     * users, this is systemPath. If path.cfg is read and its first line names an existing path,
     * that path is used; if it names a missing path, systemPath is kept. If path.cfg is absent or
     * unreadable, the user folder itself is used, for example systemPath/users/<name>.
     */
    private void loadUserDirectory() {
        String configPath = EmuSettings.systemPath;
        if (configPath != null) {
            final String currentUser = EmuSettings.currentUser;
            if (currentUser != null) {
                File userRoot = new File(EmuSettings.systemPath + "/users/" + EmuSettings.currentUser);
                if (userRoot.exists()) {
                    File pathCfg = new File(userRoot, "path.cfg");
                    boolean pathLookupSuccessful = false;
                    if (pathCfg.exists()) {
                        try {
                            BufferedReader br = new BufferedReader(new FileReader(pathCfg));
                            String l = br.readLine();
                            br.close();
                            File pathTest = new File(l);
                            if (pathTest.exists()) {
                                configPath = pathTest.getAbsolutePath();
                            }
                            pathLookupSuccessful = true;
                        }
                        catch (Exception ex) {
                        }
                    }
                    if (!pathLookupSuccessful)
                        configPath = userRoot.getAbsolutePath();
                }
            }

            EmuSettings.configPathOverride = configPath;
            if (configPath != null)
                DraSticJNI.setUserDirectory(configPath);

            // Updates the user label on the UI thread, hiding it for the default user; skipped on
            // TV.
            if (!isTv) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentUser == null)
                            findViewById(R.id.tw_user).setVisibility(View.INVISIBLE);
                        else {
                            findViewById(R.id.tw_user).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.tw_user)).setText(getResources().getString(R.string.str_user_info) + " " + currentUser);
                        }
                    }
                });
            }
        }
    }

    /**
     * Fills userNames with the names of the folders under users. If that folder does not exist, it
     * is created and userNames is left unchanged. Plain files are skipped, and a listing error
     * keeps whatever names were already added.
     */
    private void loadUserList() {
        if (EmuSettings.systemPath != null) {
            File userRoot = new File(EmuSettings.systemPath + "/users");
            if (!userRoot.exists())
                userRoot.mkdirs();
            else {
                userNames = new ArrayList<String>();
                try
                {
                    for (File f : userRoot.listFiles()) {
                        if (f.isDirectory()) {
                            userNames.add(f.getName());
                        }
                    }
                }
                catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Copies the bundled LC_default.dat into config, creating the folder if needed; IO errors are
     * ignored.
     */
    private void installLcDefault() {
        if (EmuSettings.systemPath != null) {
            try {
                File configPath = new File(EmuSettings.systemPath + "/config");
                if (!configPath.exists())
                    configPath.mkdirs();
                DeviceUtil.copyStream(getAssets().open("LC_default.dat"), new FileOutputStream(EmuSettings.systemPath + "/config/LC_default.dat"));
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Writes both BIOS images into system and the BIOS zip into the root. Returns true only when
     * all three copies report success; returns false on any IO error or when no data folder is
     * set.
     */
    private boolean installBios() {
        boolean wr = false;
        if (EmuSettings.systemPath != null) {
            try {
                boolean w1 = false;
                boolean w2 = false;
                boolean wBios = false;
                File systemPath = new File(EmuSettings.systemPath + "/system");
                if (!systemPath.exists())
                    systemPath.mkdirs();
                w1 = DeviceUtil.copyStream(getAssets().open("drastic_bios_arm7.bin"), new FileOutputStream(EmuSettings.systemPath + "/system/drastic_bios_arm7.bin"));
                w2 = DeviceUtil.copyStream(getAssets().open("drastic_bios_arm9.bin"), new FileOutputStream(EmuSettings.systemPath + "/system/drastic_bios_arm9.bin"));
                wBios = DeviceUtil.copyStream(getAssets().open("drastic_bios.zip"), new FileOutputStream(EmuSettings.systemPath + "/drastic_bios.zip"));
                wr = w1 & w2 & wBios;
            } catch (IOException ex) {
            }
        }
        return wr;
    }

    /**
     * Installs game_database.xml and gdb.dat together and returns true only if both copies
     * succeed. setupDataDirectory compares gdb.dat with the bundled copy to decide on a reinstall.
     */
    private boolean installGameDatabase() {
        boolean wr = false;
        if (EmuSettings.systemPath != null) {
            try {
                boolean w2 = false;
                boolean w3 = false;
                w2 = DeviceUtil.copyStream(getAssets().open("game_database.xml"), new FileOutputStream(EmuSettings.systemPath + "/game_database.xml"));
                w3 = DeviceUtil.copyStream(getAssets().open("gdb.dat"), new FileOutputStream(EmuSettings.systemPath + "/gdb.dat"));
                wr = w2 & w3;
            } catch (IOException ex) {
            }
        }
        return wr;
    }

    private void installShaders() {
        if (EmuSettings.systemPath != null) {
            boolean replace = false;
            if (EmuSettings.shaderVersion < 2)
                replace = true;
            copyAssetDir("shaders", EmuSettings.systemPath + "/shaders", replace);
        }
    }

    /**
     * Copies each top-level bundled controller entry that is not yet present. It then renames
     * every subfolder whose name does not end in _backup: its files get a .bak suffix and the
     * folder a _backup suffix. A folder X thus becomes X_backup and is skipped on later runs. Any
     * error silently stops the rest.
     */
    private void installVirtualController() {
        if (EmuSettings.systemPath != null) {
            try { // Attempt to install new virtual controllers this way
                File destRoot = new File(EmuSettings.systemPath + "/virtual_controller");
                destRoot.mkdirs();
                String[] controllers = getAssets().list("virtual_controller");
                for (String cs : controllers) {
                    File cFile = new File(destRoot.getAbsolutePath() + "/" + cs);
                    if (!cFile.exists())
                        DeviceUtil.copyStream(getAssets().open("virtual_controller/" + cs), new FileOutputStream(cFile));
                }
                for (File dir : destRoot.listFiles()) {
                    if (dir.isDirectory()) {
                        if (!dir.getName().endsWith("_backup")) {
                            for (File file : dir.listFiles()) {
                                file.renameTo(new File(file.getAbsolutePath() + ".bak"));
                            }
                            dir.renameTo(new File(dir.getAbsolutePath() + "_backup"));
                        }
                    }
                }

            } catch (Exception ex) {
            }
        }
    }

    /**
     * Copies the bundled cheat file; returns false when no data folder is set or the copy fails.
     */
    private boolean installUsrCheat() {
        boolean res = false;
        if (EmuSettings.systemPath != null) {
            try {
                res = DeviceUtil.copyStream(getAssets().open("usrcheat.dat"), new FileOutputStream(EmuSettings.systemPath + "/usrcheat.dat"));
            } catch (IOException ex) {
            }
        }
        return res;
    }

    /**
     * Removes the head of permissionQueue, so the next call moves on to the following request. If
     * the system says a rationale should be shown for any of its permissions, a
     * PermissionRationaleRunnable with the request is posted to the UI thread; otherwise the
     * system prompt opens directly. An empty queue calls initialize, which ends the chain.
     */
    private void requestNextPermission() {
        if (permissionQueue.size() == 0) {
            initialize();
        } else {
            PermissionRequest pr = permissionQueue.get(0);
            permissionQueue.remove(0);
            boolean offerAccess = false;
            for (String p : pr.permissions) {
                if (shouldShowRequestPermissionRationale(p)) {
                    offerAccess = true;
                    break;
                }
            }
            if (offerAccess) {
                runOnUiThread(new PermissionRationaleRunnable(this, this, pr));
            } else {
                requestPermissions(pr.permissions, pr.requestCode);
            }
        }
    }

    private void offerMoveSystemFolder() {
        final Activity self = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(self);
                builder.setMessage(getResources().getString(R.string.str_menu_movesysfolder))
                        .setCancelable(false).setPositiveButton(getResources().getString(R.string.str_menu_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent migActivity = new Intent(self, SystemMigrationActivity.class);
                        startActivity(migActivity);
                        dialog.cancel();
                    }
                }).setNegativeButton(getResources().getString(R.string.str_menu_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Every key event passes through the shared KeyEventFilter first; a null result swallows the
     * event by reporting it as handled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        KeyEvent e = keyFilter.filter(event);
        if (e != null) {
            return super.dispatchKeyEvent(e);
        }
        return true;
    }

    /**
     * Request code 22 finishes the menu. Otherwise the pressed look of the selected entry is
     * reapplied, and the request code picks the next step. Code 2 starts the game the selector
     * returned, 8 starts the last game at pendingSlot, 17 and 19 continue the new game chain, 5
     * saves settings, 20 reloads users, and 6 handles the emulator's result codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 22) {
            finish();
            return;
        }
        else if (selectedIndex >= 0 && selectedIndex < menuButtons.length)
        {
            for (int i = 0; i < menuButtons.length; i++)
            {
                menuButtons[i].setPressed(i == selectedIndex);
            }
        }

        String gamePath = null;
        int slot = -1;
        switch (requestCode)
        {
            case 2:
                // Only result 4101 with data carries a game; any other result returns to the menu.
                if (resultCode == 4101 && data != null) {
                    gamePath = data.getExtras().getString("GAMEPATH");
                    slot = data.getExtras().getInt("LOADSLOT");
                }
                else return;
                break;
            case 6:
                // Result 4105 closes the menu, and onDestroy then ends the process. Result 4113
                // shows a one-time notice whose text depends on autosaveMode.
                if (resultCode == 4105) {
                    cancelNotification();
                    finish();
                    return;
                }
                else if (resultCode == 4113) {
                    if (!EmuSettings.firstRestartInfoShown) {
                        EmuSettings.firstRestartInfoShown = true;
                        EmuSettings.saveSettings(getApplicationContext());

                        final Activity self = this;

                        if (EmuSettings.autosaveMode == 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder;
                                    builder = new AlertDialog.Builder(self);
                                    builder.setMessage(getResources().getString(R.string.str_err_reload))
                                            .setCancelable(false).setNeutralButton(getResources().getString(R.string.
                                            str_menu_close), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                }
                            });
                        } else {
                            // When autosave mode is not 1, the notice offers to set it to 1 and
                            // saves that choice.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder;
                                    builder = new AlertDialog.Builder(self);
                                    builder.setMessage(getResources().getString(R.string.str_err_reload_auto))
                                            .setCancelable(false).setPositiveButton(getResources().getString(R.string.str_menu_yes),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    EmuSettings.autosaveMode = 1;
                                                    EmuSettings.saveSettings(getApplicationContext());
                                                    dialog.dismiss();
                                                }
                                            }).setNegativeButton(getResources().getString(R.string.str_menu_no),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.create().show();
                                }
                            });
                        }
                    }
                }
                return;
            case 8:
                gamePath = EmuSettings.lastGamePath;
                slot = pendingSlot;
                break;
            case 17:
                // A non-null basePath is saved before the icon cache screen opens for it.
                if (EmuSettings.basePath != null)
                    EmuSettings.saveSettings(getApplicationContext());
                Intent cacheActivity = new Intent(this, IconCacheActivity.class);
                cacheActivity.putExtra("BASEPATH", EmuSettings.basePath);
                startActivityForResult(cacheActivity, 19);
                return;
            case 19:
                // After the icon cache, the ROM selector opens with request code 2, whose result
                // starts the chosen game.
                Intent romSelect = new Intent(this, RomSelector.class);
                romSelect.putExtra("BASEPATH", EmuSettings.basePath);
                startActivityForResult(romSelect, 2);
                return;
            case 5:
                EmuSettings.saveSettings(getApplicationContext());
                return;
            case 20:
                loadUserList();
                return;
            default:
                return;
        }

        startGame(gamePath, slot);
    }

    /**
     * Settings load before the launch path and save slot are read, because findLatestSaveSlot uses
     * the loaded last game path and config dir. saveSlot must also be known before createLayout
     * enables continue. The buttons start hidden behind the loading image until initialize runs. A
     * native library failure shows an error that finishes the activity, returning before
     * controller and permission setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Create notification channel (for Android 8 support)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.str_drastic_channel_name);
            String description = getString(R.string.str_drastic_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id must match the one onPause uses for its notification.
            NotificationChannel channel = new NotificationChannel("drastic_channel", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        isTv = DeviceUtil.isTv(this);
        ready = false;
        DeviceUtil.ScreenMetrics sMetrics = DeviceUtil.getScreenMetrics(this);
        EmuSettings.loadSettings(getApplicationContext());
        startGamePath = getGamePathFromIntent();
        saveSlot = findLatestSaveSlot(EmuSettings.lastGamePath);
        // The TV theme is set before createLayout inflates the views, so they pick it up.
        if (isTv) {
            setTheme(R.style.AppTvTheme);
        }
        layout = createLayout(sMetrics.width, sMetrics.height);
        if (layout == null) {
            finish();
            return;
        }
        setContentView(layout);

        if (saveSlot >= 0 && isTv) {
            // The TV menu shows the newest state's top screen as a 256x192 greyscale image, one
            // ARGB int per pixel.
            // Without the native library this call fails; the version call below then reports it.
            int[] sc = new int[256 * 192];
            try {
                DraSticJNI.getSnapshots16TopGreyscale(StateMenu.getSavePath(EmuSettings.lastGamePath, saveSlot), sc);
                Bitmap bmp = Bitmap.createBitmap(sc, 256, 192, Bitmap.Config.ARGB_8888);
                ((ImageView)findViewById(R.id.main_screen)).setImageBitmap(bmp);
            }
            catch (UnsatisfiedLinkError error) {
            }
        }

        ((TextView)findViewById(R.id.tw_version)).setTypeface(FontHelper.getTypeface(getApplicationContext()));
        ((TextView)findViewById(R.id.tw_user)).setTypeface(FontHelper.getTypeface(getApplicationContext()));
        boolean fail = false;
        // Besides the TV snapshot above, the version string is the first native call, so a missing
        // library surfaces here as UnsatisfiedLinkError.
        try {
            ((TextView)findViewById(R.id.tw_version)).setText(DraSticJNI.getVersionString(0));
        }
        catch (UnsatisfiedLinkError error) {
            fail = true;
        }

        layout.setKeepScreenOn(true);
        layout.setFocusableInTouchMode(true);
        layout.setOnKeyListener(this);
        loadingView.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.INVISIBLE);
        newGameButton.setVisibility(View.INVISIBLE);
        optionsButton.setVisibility(View.INVISIBLE);
        exitButton.setVisibility(View.INVISIBLE);
        helpButton.setVisibility(View.INVISIBLE);
        userButton.setVisibility(View.INVISIBLE);
        if (startGamePath != null)
            layout.setBackgroundColor(Color.BLACK);

        final Activity self;
        // libraryLoadFailed reports a failure noticed at load time; fail reports one found by the
        // version call.
        if (DraSticJNI.libraryLoadFailed || fail) {
            self = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(self);
                    builder.setMessage(getResources().getString(R.string.str_err_jniload))
                            .setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    builder.create().show();
                }
            });
            return;
        }

        // On TV or a flagged device a menu entry is preselected, so keys work at once: continue
        // when it is enabled, otherwise new game.
        if (EmuSettings.detectedDeviceFlag || isTv) {
            selectedIndex = !continueButton.isEnabled() ? 1 : 0;
            moveSelection(0);
        }

        handler = new Handler();
        // The controller listener is attached only when ControllerHelper reports support; its
        // events are delivered through handler.
        controller = Controller.getInstance(getApplicationContext());
        if (controller != null) {
            if (ControllerHelper.isSupported(controller, getApplicationContext())) {
                controller.setListener(this, handler);
            }
        }

        axisHeld = false;
        keyFilter = KeyEventFilter.getInstance();

        // Android 6 and later asks for permissions first and reaches initialize through the queue;
        // older versions initialize at once.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            collectPermissions();
        }
        else
            initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Stops the controller and saves settings, which also persists flags such as the low-memory
     * opt-out. When the activity is finishing rather than being recreated, it ends the whole
     * process with System.exit.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (controller != null) {
            controller.exit();
            controller = null;
        }
        EmuSettings.saveSettings(getApplicationContext());
        System.runFinalization();
        if (isFinishing()) {
            System.exit(0);
        }
    }

    /**
     * Down and up move the selection, from the D-pad or from entries 14 and 12 of the active key
     * map; the first press with no selection starts from continue or new game. Enter, A or key map
     * entry 2 clicks the selected entry. Back, B or entry 3 finishes the menu, and X opens help on
     * TV. Matching key-up events are consumed.
     */
    @Override
    public boolean onKey(View arg0, int keyCode, KeyEvent event) {
        int action = event.getAction();
        int kc = event.getKeyCode();
        try {
            Thread.sleep(1);
        } catch (InterruptedException ex) {
        }

        if (action == KeyEvent.ACTION_DOWN) {
            if (kc == KeyEvent.KEYCODE_DPAD_DOWN || kc == EmuSettings.activeKeyMap[14]) {
                // Down with nothing selected only shows the first entry, without moving past it.
                if (selectedIndex == -1) {
                    selectedIndex = !continueButton.isEnabled() ? 1 : 0;
                    moveSelection(0);
                }
                else
                    moveSelection(1);
                return true;
            } else if (kc == KeyEvent.KEYCODE_DPAD_UP || kc == EmuSettings.activeKeyMap[12]) {
                // Up with nothing selected starts at the first entry and moves one up. This wraps
                // to exit when continue is enabled; with continue disabled, 1 goes to 0 and is
                // pushed back to 1.
                if (selectedIndex == -1) {
                    selectedIndex = !continueButton.isEnabled() ? 1 : 0;
                }
                moveSelection(-1);
                return true;
            } else if (kc == KeyEvent.KEYCODE_ENTER || kc == EmuSettings.activeKeyMap[2] ||
                    kc == KeyEvent.KEYCODE_BUTTON_A) {
                if (selectedIndex >= 0 && selectedIndex <= 3) {
                    menuButtons[selectedIndex].performClick();
                }
                return true;
            } else if (kc == KeyEvent.KEYCODE_BACK || kc == EmuSettings.activeKeyMap[3] ||
                    kc == KeyEvent.KEYCODE_BUTTON_B) {
                // Returns false after finishing, so the event also reaches default handling.
                finish();
            } else if (isTv && kc == KeyEvent.KEYCODE_BUTTON_X) {
                Intent helpActivity = new Intent(this, Help.class);
                startActivity(helpActivity);
            }
        } else if (action == KeyEvent.ACTION_UP) {
            if (kc == EmuSettings.activeKeyMap[14] ||
                    kc == EmuSettings.activeKeyMap[12] ||
                    kc == EmuSettings.activeKeyMap[3] ||
                    kc == EmuSettings.activeKeyMap[2] ||
                    kc == KeyEvent.KEYCODE_BUTTON_B ||
                    kc == KeyEvent.KEYCODE_BUTTON_A ||
                    kc == KeyEvent.KEYCODE_BUTTON_X
                    )
                return true;
        }
        return false;
    }

    /**
     * Gives the same navigation for key events from the controller library, without the key map
     * entries.
     */
    @Override
    public void onKeyEvent(com.bda.controller.KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BUTTON_A:
                    if (selectedIndex >= 0 && selectedIndex <= 3) {
                        DeviceUtil.log("Pressing button " + selectedIndex);
                        menuButtons[selectedIndex].performClick();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (selectedIndex == -1) {
                        selectedIndex = !continueButton.isEnabled() ? 1 : 0;
                    }
                    moveSelection(-1);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (selectedIndex == -1) {
                        selectedIndex = !continueButton.isEnabled() ? 1 : 0;
                        moveSelection(0);
                    }
                    else
                        moveSelection(1);
                    break;
                case KeyEvent.KEYCODE_BUTTON_B:
                    finish();
                    break;
            }
        }
    }

    /**
     * Shows at most one low-memory warning per process unless the user opted out. Close finishes
     * the menu; the opt-out is persisted when onDestroy saves settings.
     */
    @Override
    public void onLowMemory() {
        if (!lowMemoryWarned && !EmuSettings.lowMemWarningDisabled) {
            lowMemoryWarned = true;
            final Activity self = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(self);
                    builder.setMessage(getResources().getString(R.string.str_err_lowmem))
                            .setCancelable(false).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    }).setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EmuSettings.lowMemWarningDisabled = true;
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Moves one step per tilt past 0.5 either way on the Y axis, using the axisHeld latch. With a
     * controller attached, events are ignored unless it reports the product version checked below.
     */
    @Override
    public void onMotionEvent(MotionEvent event) {
        if (controller != null) {
            if (controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION) != Controller.ACTION_VERSION_MOGAPRO)
                return;
        }

        float yAxisValue = event.getAxisValue(MotionEvent.AXIS_Y);
        if (yAxisValue > 0.5f) {
            if (axisHeld)
                return;
            if (selectedIndex == -1) {
                selectedIndex = !continueButton.isEnabled() ? 1 : 0;
                moveSelection(0);
            }
            else
                moveSelection(1);
            axisHeld = true;
        } else if (yAxisValue < -0.5f) {
            if (axisHeld)
                return;
            if (selectedIndex == -1) {
                selectedIndex = !continueButton.isEnabled() ? 1 : 0;
            }
            moveSelection(-1);
            axisHeld = true;
        } else
            axisHeld = false;

    }

    /**
     * When the menu is paused but not finishing, posts a low-importance notification on
     * drastic_channel under id 45054; tapping it reopens a copy of the launch intent.
     * cancelNotification removes the same id.
     */
    @Override
    public void onPause() {
        if (controller != null)
            controller.onPause();

        if (!isFinishing()) {
            try {
                // Post a notification before pausing
                NotificationManager mNotifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this, "drastic_channel");
                mBuilder.setContentTitle(getResources().getString(R.string.app_name));
                mBuilder.setContentText(getResources().getString(R.string.
                        app_notification_text));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setColor(0xFF00BCD4);
                    mBuilder.setSmallIcon(R.drawable.ic_notif_l);
                } else
                    mBuilder.setSmallIcon(R.drawable.ic_notif);

                Intent resultIntent = new Intent(getIntent());
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
                mBuilder.setContentIntent(resultPendingIntent);
                mNotifManager.notify(45054, mBuilder.build());
            } catch (Exception ex) {
            }
        }

        super.onPause();
    }

    /**
     * Continues the permission chain. Storage (code 0) needs both results granted; otherwise an
     * error message with exit set is shown and the chain stops. A refused microphone (code 1)
     * turns the mic setting off and saves it, and the chain resumes only after its notice is
     * confirmed. Unknown codes stop the chain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (grantResults.length != 2 || (grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
                    showMessage(getString(R.string.str_perm_stor_error), true);
                    return;
                }
                break;
            }
            case 1: {
                if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    EmuSettings.micEnabled = false;
                    EmuSettings.saveSettings(getApplicationContext());
                    final Activity self = this;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(self);
                            builder.setMessage(getResources().getString(R.string.str_perm_mic_warn))
                                    .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    requestNextPermission();
                                    dialog.cancel();
                                }
                            });

                            builder.create().show();
                        }
                    });
                    return;
                }
                break;
            }
            default:
                return;
        }
        requestNextPermission();
    }

    @Override
    public void onResume() {
        if (controller != null)
            controller.onResume();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStateEvent(StateEvent arg0) {
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Recomputes the newest save slot each time the menu regains focus, for example on return from
     * a child activity. From Android 4.4 on, the buttons are laid out again when the screen
     * metrics differ from the layout's size, using the layout's own width and height.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            saveSlot = findLatestSaveSlot(EmuSettings.lastGamePath);
            continueButton.setEnabled(saveSlot >= 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                DeviceUtil.ScreenMetrics sMetrics = DeviceUtil.getScreenMetrics(this);
                if (sMetrics.width != layout.getWidth() || sMetrics.height !=
                        layout.getHeight()) {
                    layoutButtons(layout, layout.getWidth(), layout.getHeight(), true);
                }
            }
        }
    }
}
