/*
 * Lets the user browse folders for NDS ROMs or pick one from a recent list, shows a detail page
 * for the chosen ROM, and then either returns its path and a load slot to the caller or pins a
 * home-screen shortcut to it. RomPickerView builds the UI inside a ViewAnimator whose child 0 is
 * the list and child 1 the detail page, and RomListAdapter draws rows and loads icons lazily
 * through loadRomIcon, which keeps a decoded palette, pixel indices and title on disk. The static
 * basePath, romEntries, listState and biosFlags outlive a single instance, and romEntries is also
 * handed across configuration changes. Touch, filtered key events and gamepad callbacks all drive
 * the same handlers, and every launch passes through checkRomValid first.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.DraSticActivity;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.data.EmulatorConfig;
import com.aldetro.drastic.ui.input.ControllerHelper;
import com.aldetro.drastic.ui.input.KeyEventFilter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import nds.tszyjddgj.R;

/**
 * Implements ControllerListener so the gamepad library can deliver key, motion and state
 * callbacks; the listener is registered in onCreate only when ControllerHelper reports the
 * controller as supported.
 */
public class RomSelector extends Activity implements ControllerListener
{
    /**
     * Produced by getRomStatus; checkRomValid lets a launch or shortcut go ahead only for RomOK,
     * and shows a toast or dialog for the two failure values it handles.
     */
    private enum RomStatus {
        RomEncryptedNoBios, RomUnsupportedArchive, RomInvalid, RomOK
    }

    // Button IDs for Full Mode (4 buttons)
    private static final int[] buttonIdsFull = new int[] {
            R.id.rom_newgame, R.id.rom_continue, R.id.rom_loadstate,
            R.id.rom_shortcut };

    // Button IDs for TV Mode (3 buttons - no shortcut)
    private static final int[] buttonIdsTv = new int[] {
            R.id.rom_newgame, R.id.rom_continue, R.id.rom_loadstate };

    // Static persistent data
    private static String basePath;
    /**
     * Entries for the directory at basePath, kept static so a recreated activity can reuse them
     * with their loaded icons; null means no listing yet or the last listed directory was empty.
     */
    private static List<RomEntry> romEntries;
    /**
     * Scroll state of the list, saved when a ROM row is opened and restored whenever the All tab
     * is rebuilt, so returning lands on the same spot.
     */
    private static Parcelable listState = null;
    /**
     * Loaded from EmulatorConfig in onCreate, before any ROM can be checked; getRomStatus tests
     * only bit 0.
     */
    private static int biosFlags = 0;

    // Instance data
    private RomPickerView picker;
    /**
     * Child 0 is the ROM list page and child 1 the ROM detail page; key handling and back buttons
     * switch between them.
     */
    private ViewAnimator animator;
    private KeyEventFilter inputHandler;
    private Controller controller;
    /**
     * Absolute path of the ROM opened on the detail page; read by the new game, continue, load
     * state and shortcut actions and by onActivityResult.
     */
    private String selectedRomPath;
    private int selectedIndex;
    /**
     * Latch that turns one stick tilt into one key press; it is cleared only when the stick
     * returns inside the 0.5 dead zone on both axes.
     */
    private boolean stickMoved;
    /**
     * Index into focusButtonIds of the highlighted detail button, or -1 before anything is
     * focused; focusNext and focusPrevious move it and Enter clicks it.
     */
    private int focusIndex;
    /**
     * Either the four full-mode ids or the three TV ids, chosen in onCreate so focus never cycles
     * onto a shortcut button that the TV layout does not wire up.
     */
    private int[] focusButtonIds;

    /**
     * One row of the list: a folder, a ROM in basePath, or a Recent ROM addressed by its full
     * path.
     */
    static class RomEntry
    {
        /**
         * Bare name; it is joined to basePath to get a file path whenever path is null.
         */
        String fileName;
        String path; // Full path of a Recent entry, which may lie outside basePath; else null
        String title; // Internal title from NDS
        /**
         * 32x32 bitmap made by loadRomIcon, left null until the row is first drawn; onDestroy
         * recycles it and nulls it so it can be loaded again.
         */
        Bitmap icon;
        int type; // 0=folder, 1=ROM
        boolean iconFailed; // true if icon loading was already attempted and failed
    }

    /**
     * Orders folders before files, and names of the same kind case-insensitively, so "Games/"
     * precedes "a.nds" and "A.nds" precedes "b.nds".
     */
    private final class FileNameComparator implements Comparator<File>
    {
        @Override
        public int compare(File f1, File f2)
        {
            // Same kind on both sides, so only the lower-cased names decide; two names differing
            // only in case compare as equal.
            if (f1.isDirectory() == f2.isDirectory())
                return f1.getName().toLowerCase().compareTo(
                        f2.getName().toLowerCase());
            else
                return f1.isDirectory() ? -1 : 1;
        }
    }

    /**
     * Root view of the activity: it inflates the picker layout into itself, owns the tab state and
     * list, and handles both row clicks and the detail-page buttons; tab 1 is All games and tab 2
     * is Recent.
     */
    private final class RomPickerView extends TableLayout
            implements View.OnClickListener, AdapterView.OnItemClickListener
    {
        private Context context;
        private ListView romList;
        private TextView pathView;
        private String[] recentPaths;
        private int currentTab;
        private boolean tvMode;

        /**
         * Settles basePath before anything is listed: a null or non-directory path becomes "/",
         * and an unreadable one becomes "/storage". For example a deleted "/sdcard/Roms" turns
         * into "/", and if "/" cannot be read, into "/storage".
         */
        public RomPickerView(Context context, String basePath,
                boolean tvModeFlag)
        {
            super(context);

            this.context = context;
            // Writes the activity-wide static path, which every later path join, navigation step
            // and finishWithRom reads.
            RomSelector.basePath = basePath;
            tvMode = tvModeFlag;

            // Verify base path exists and is readable
            boolean useRoot = RomSelector.basePath == null;
            if (RomSelector.basePath != null)
                useRoot = !new File(RomSelector.basePath).isDirectory();

            if (useRoot)
                RomSelector.basePath = "/";

            // canRead can throw a SecurityException; it is swallowed and the path chosen above is
            // kept.
            try
            {
                if (!new File(RomSelector.basePath).canRead())
                    RomSelector.basePath = "/storage";
            }
            catch (Exception e)
            {
            }

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The TV layout drops the shortcut button and uses plain TextViews for the tabs, which
            // is why the code below casts differently per mode.
            int layoutRes = tvModeFlag ? R.layout.game_picker_tv
                    : R.layout.game_picker;
            inflater.inflate(layoutRes, this);

            Typeface typeface = FontHelper.getTypeface(context);

            TextView titleText = (TextView) findViewById(
                    R.id.romselect_title_detail);
            titleText.setTypeface(typeface);

            pathView = (TextView) findViewById(R.id.rompath_view);
            pathView.setTypeface(typeface);

            // Both back controls route to this view's onClick, which tells them apart by id: one
            // closes the activity, the other returns to the list page.
            LinearLayout backLayout = (LinearLayout) findViewById(
                    R.id.btn_settings_back_rompick);
            backLayout.setOnClickListener(this);

            backLayout = (LinearLayout) findViewById(
                    R.id.btn_settings_back_romdetail);
            backLayout.setOnClickListener(this);

            // In TV mode the tab labels get no click listeners; tabs are switched only through the
            // left and right keys in onKeyDown.
            if (tvModeFlag)
            {
                ((TextView) findViewById(R.id.btn_rom_all))
                        .setTypeface(typeface);
                ((TextView) findViewById(R.id.btn_rom_recent))
                        .setTypeface(typeface);
            }
            else
            {
                ((Button) findViewById(R.id.btn_rom_all))
                        .setTypeface(typeface);
                ((Button) findViewById(R.id.btn_rom_recent))
                        .setTypeface(typeface);
                // Touch switch to the All tab; passing false makes a click on the tab already
                // shown do nothing.
                findViewById(R.id.btn_rom_all).setOnClickListener(
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        setTab(1, false);
                                    }
                                });
            }

            // Restore last ROM list tab
            currentTab = EmuSettings.lastRomlistType;

            // A null result disables and greys the Recent tab; onKeyDown also checks isEnabled
            // before switching to it, so it cannot be reached by keys either.
            recentPaths = EmuSettings.getRecentGamePaths();
            if (recentPaths == null)
            {
                if (tvModeFlag)
                {
                    ((TextView) findViewById(
                            R.id.btn_rom_recent)).setEnabled(false);
                    ((TextView) findViewById(R.id.btn_rom_recent))
                            .setTextColor(Color.LTGRAY);
                }
                else
                {
                    ((Button) findViewById(
                            R.id.btn_rom_recent)).setEnabled(false);
                    ((Button) findViewById(R.id.btn_rom_recent))
                            .setTextColor(Color.LTGRAY);
                }
                currentTab = 1; // Force to All Games tab
            }
            else
            {
                // With recent games available the tab gets the normal text colour, and in full
                // mode a click listener for tab 2.
                if (tvModeFlag)
                {
                    ((TextView) findViewById(
                            R.id.btn_rom_recent)).setTextColor(0xfffffffe);
                }
                else
                {
                    findViewById(R.id.btn_rom_recent).setOnClickListener(
                                    new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            setTab(2, false);
                                        }
                                    });
                    ((Button) findViewById(R.id.btn_rom_recent))
                            .setTextColor(0xfffffffe);
                }
            }

            // Listing only when no list exists keeps a retained or static list, with the folder
            // the user had opened and its loaded icons, instead of re-reading basePath.
            if (romEntries == null)
                romEntries = listDirectory(RomSelector.basePath);

            romList = (ListView) findViewById(R.id.romlist);
            romList.setOnItemClickListener(this);

            // On Lollipop and later in full mode, the selected row is raised to 4 and all others
            // flattened, so exactly one row stands out during key navigation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !tvModeFlag)
            {
                // Elevate only the selected list entry
                romList.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener()
                        {
                            @Override
                            public void onItemSelected(AdapterView<?> adapter,
                                    View selectedView, int position, long id)
                            {
                                // Flattens every visible child first, because ListView reuses row
                                // views and an old raised view could otherwise stay raised.
                                for (int i = 0; i < romList
                                        .getChildCount(); i++)
                                {
                                    View view = romList.getChildAt(i);
                                    if (view != null)
                                        view.setElevation(0.0f);
                                }
                                if (selectedView != null)
                                    selectedView.setElevation(4.0f);
                            }

                            // With no selection, all visible rows are flattened.
                            @Override
                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                            public void onNothingSelected(
                                    AdapterView<?> parent)
                            {
                                for (int i = 0; i < romList
                                        .getChildCount(); i++)
                                {
                                    View view = romList.getChildAt(i);
                                    if (view != null)
                                        view.setElevation(0.0f);
                                }
                            }
                        });
            }

            // Forced because currentTab already holds this value, and without forceRebuild setTab
            // would return before setting any adapter.
            setTab(currentTab, true);

            findViewById(R.id.rom_newgame).setOnClickListener(this);
            findViewById(R.id.rom_continue).setOnClickListener(this);
            findViewById(R.id.rom_loadstate).setOnClickListener(this);
            // The shortcut button exists only in the full layout, so wiring it in TV mode would
            // fail on a missing view.
            if (!tvModeFlag)
            {
                findViewById(R.id.rom_shortcut).setOnClickListener(this);
            }
        }

        /**
         * Shows tab 1 (directory listing) or tab 2 (recent ROMs) by toggling the markers, setting
         * the path label and installing a fresh adapter; a repeated tab is ignored unless forced.
         * Any other tab value returns before the choice is saved to EmuSettings.lastRomlistType,
         * so only 1 or 2 is ever persisted here.
         */
        private void setTab(int tab, boolean forceRebuild)
        {
            if (currentTab == tab && !forceRebuild)
                return;
            currentTab = tab;

            if (currentTab == 1)
            {
                findViewById(R.id.romlist_marker_all).setVisibility(VISIBLE);
                findViewById(R.id.romlist_marker_recent)
                        .setVisibility(INVISIBLE);
                pathView.setText(basePath);
                romList.setAdapter(
                        new RomListAdapter(context, romEntries, tvMode));
                // Restores the scroll position saved when a ROM was last opened; the Recent tab
                // keeps no such state.
                if (listState != null)
                    romList.onRestoreInstanceState(listState);
            }
            else if (currentTab == 2)
            {
                findViewById(R.id.romlist_marker_all).setVisibility(INVISIBLE);
                findViewById(R.id.romlist_marker_recent).setVisibility(VISIBLE);
                pathView.setText(basePath); // Use default path (basePath)
                // The recent list is rebuilt on every switch, so files deleted since the last
                // visit drop out.
                romList.setAdapter(new RomListAdapter(context,
                        buildRecentList(), tvMode));
            }
            else
                return;

            // Saved so the next picker opens on the same tab, unless the recent list is empty.
            EmuSettings.lastRomlistType = currentTab;
        }

        /**
         * Turns the recent paths into ROM rows, keeping only files that still exist, so three
         * paths with one deleted give two rows. Each entry keeps its full path, which lets
         * onItemClick and icon loading ignore basePath for these rows; a null path list yields
         * null, which the adapter shows as an empty list.
         */
        private final List<RomEntry> buildRecentList()
        {
            if (recentPaths == null)
                return null;

            List<RomEntry> recentEntries = new ArrayList<RomEntry>();
            for (int i = 0; i < recentPaths.length; i++)
            {
                File file = new File(recentPaths[i]);
                if (file.exists())
                {
                    RomEntry entry = new RomEntry();
                    entry.fileName = file.getName();
                    entry.path = recentPaths[i];
                    entry.type = 1;
                    entry.icon = null;
                    // A new entry never carries an earlier failure, so its icon is tried again
                    // when the row is drawn.
                    entry.iconFailed = false; // Allow retry for ROMs
                    recentEntries.add(entry);
                }
            }
            return recentEntries;
        }

        /**
         * Pins a launcher shortcut that opens DraSticActivity on this ROM. The label is the file
         * name between the last '/' and the last '.', so "/sdcard/roms/Game.nds" is labelled
         * "Game". The icon is taken, in order, from a mapped image under systemPath, from the
         * ROM's own icon, or from the app launcher icon, and is then scaled to the system app icon
         * size. Android 8.0 and later use ShortcutManager; older versions send the launcher
         * install broadcast.
         */
        private void createShortcut(String filePath)
        {
            if (filePath == null)
                return;

            // The same validity check as launching, so an invalid or unplayable ROM shows its
            // toast or dialog instead of getting a shortcut.
            if (!checkRomValid(filePath))
                return;

            String title = filePath.substring(filePath.lastIndexOf("/") + 1,
                    filePath.lastIndexOf("."));
            File file = new File(filePath);

            if (file.exists() && !file.isDirectory())
            {
                // NEW_TASK is needed because the shortcut starts from the launcher, outside any
                // task of this app, and CLEAR_TOP drops activities above an existing
                // DraSticActivity.
                Intent target = new Intent(context, DraSticActivity.class);
                target.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                target.putExtra("GAMEPATH", filePath);
                // ShortcutInfo.Builder rejects an intent without an action, so a fixed action
                // string is set on the target intent.
                target.setAction("NULL");
                // Carries the current user along, so the shortcut starts the game under the same
                // profile.
                if (EmuSettings.currentUser != null)
                    target.putExtra("USERNAME", EmuSettings.currentUser);

                int size = (int) getResources()
                        .getDimension(android.R.dimen.app_icon_size);
                Bitmap rawIcon;

                // Throwaway entry that receives the ROM icon from loadRomIcon; it is also used at
                // the end to tell whether rawIcon came from it.
                RomEntry tempEntry = new RomEntry();

                // 1. 尝试加载映射图标
                rawIcon = null;
                // The mapped image is looked up by the shortcut label plus ".dic", so "Game.nds"
                // looks for shortcut_icons/Game.dic.
                String mappedIconPath = EmuSettings.systemPath
                        + "/shortcut_icons/" + title + ".dic";
                File mappedIconFile = new File(mappedIconPath);
                if (mappedIconFile.exists())
                {
                    try
                    {
                        FileInputStream fis = new FileInputStream(
                                mappedIconFile);
                        // decodeStream returns null for data it cannot decode, so an unreadable
                        // mapped file falls through to the ROM icon just like a missing one.
                        rawIcon = BitmapFactory.decodeStream(fis);
                        fis.close();
                    }
                    catch (Exception e)
                    {
                        // 映射图标加载失败，将尝试默认逻辑
                    }
                }

                // 2. 逻辑闭环：如果映射图标失败，尝试内部ROM图标，最后用App图标
                if (rawIcon == null)
                {
                    // loadRomIcon sets tempEntry.icon only on success; a false result moves on to
                    // the launcher icon.
                    if (loadRomIcon(filePath, tempEntry))
                    {
                        rawIcon = tempEntry.icon;
                    }
                    else
                    {
                        // Decoded afresh: rawIcon is recycled below, and the drawable's bitmap is shared.
                        rawIcon = BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_launcher);
                    }
                }

                // 3. 统一缩放
                Bitmap scaledIcon = Bitmap.createScaledBitmap(rawIcon, size,
                        size, false);

                // Handle Pinnable Shortcuts for Android 8.0+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // getSystemService may return null, which is treated like a launcher that
                    // cannot pin and shows the toast.
                    ShortcutManager shortcutManager = context
                            .getSystemService(ShortcutManager.class);
                    if (shortcutManager != null
                            && shortcutManager.isRequestPinShortcutSupported())
                    {
                        // The id is built from the ROM path, so each ROM gets a distinct id while
                        // two requests for the same ROM share one.
                        ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(
                                context, "com.aldetro.drastic-" + filePath)
                                        .setIntent(target)
                                        .setIcon(Icon.createWithBitmap(
                                                scaledIcon))
                                        .setShortLabel(title).build();

                        // No callback is passed, so the activity is never told whether the user
                        // accepted the pin.
                        shortcutManager.requestPinShortcut(pinShortcutInfo,
                                null);
                    }
                    else
                    {
                        Toast.makeText(context, "Shortcut pinning not supported",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // Fallback for Android 7.1 and below
                    Intent broadcastIntent = new Intent();

                    // The legacy broadcast carries the same target intent, label and scaled icon
                    // in the standard shortcut extras.
                    broadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                            target);
                    broadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
                    broadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                            scaledIcon);
                    broadcastIntent.setAction(
                            "com.android.launcher.action.INSTALL_SHORTCUT");

                    // Sent through the activity, because this view's own context is the
                    // application context passed in from onCreate.
                    RomSelector.this.sendBroadcast(broadcastIntent);
                }

                // The mapped image or the launcher icon is recycled once the scaled copy exists; a
                // ROM icon, held by tempEntry, is skipped by this check.
                if (rawIcon != null && !rawIcon.equals(tempEntry.icon))
                    rawIcon.recycle();
            }
        }

        /**
         * Lists a folder as rows: ".." when the folder has a parent, every subfolder whatever it
         * holds, and files that DraSticJNI.isNdsFile accepts, sorted by FileNameComparator. "/"
         * has no parent, so the root never shows "..". When nothing qualifies, the static
         * romEntries is cleared and null is returned, which the adapter shows as an empty list.
         */
        private final List<RomEntry> listDirectory(String path)
        {
            File dir = new File(path);
            // listFiles returns null for an unreadable folder, which leaves only the ".." row or
            // nothing at all.
            File[] files = dir.listFiles();
            List<File> fileList = new ArrayList<File>();

            if (dir.getParent() != null)
                fileList.add(new File("..")); // Parent directory

            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                {
                    if (files[i].isDirectory())
                        fileList.add(files[i]);
                    else if (DraSticJNI
                            .isNdsFile(files[i].getAbsolutePath()))
                    {
                        fileList.add(files[i]);
                    }
                }
            }

            if (fileList.size() > 0)
            {
                Collections.sort(fileList, new FileNameComparator());

                List<RomEntry> entries = new ArrayList<RomEntry>();
                for (int i = 0; i < fileList.size(); i++)
                {
                    RomEntry entry = new RomEntry();
                    File file = fileList.get(i);
                    entry.fileName = file.getName();
                    // Anything that is not a regular file, ".." included, is stored as a folder
                    // row.
                    if (file.isFile())
                        entry.type = 1;
                    else
                        entry.type = 0;
                    entry.icon = null;
                    entry.iconFailed = false;
                    entries.add(entry);
                }

                return entries;
            }
            else
            {
                romEntries = null;
                return null;
            }
        }

        /**
         * Resolves the clicked row to a file: a Recent row uses its stored path, any other row
         * joins basePath and the file name. A folder becomes the new basePath and is listed in
         * place; an existing file opens the detail page with its icon, title and buttons set up
         * for that ROM.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id)
        {
            RomListAdapter adapter = (RomListAdapter) parent.getAdapter();
            String recentPath = adapter.getEntry(position).path;
            String selectedPath = recentPath != null ? recentPath
                    : basePath + "/" + adapter.getFileName(position);
            File file = new File(selectedPath);

            if (file.isDirectory())
            {
                try
                {
                    // Canonicalising collapses "..", so "/storage/emulated/0/.." becomes
                    // "/storage/emulated".
                    basePath = file.getCanonicalPath();
                }
                catch (Exception e)
                {
                    // If canonicalising fails, the first "/.." is cut out of the string instead.
                    basePath = file.getAbsolutePath().replace("/..", "");
                }
                // Keeps an empty result, as from a failed climb out of a top-level folder,
                // pointing at the root.
                if (basePath.equals(""))
                    basePath = "/";

                try
                {
                    // Steps around folders that cannot be read. From "/storage", opening
                    // "emulated" gives "/storage/emulated", which is replaced by
                    // "/storage/emulated/0"; climbing ".." out of ".../0" into the same unreadable
                    // folder goes on to "/storage"; an unreadable "/" also becomes "/storage". Any
                    // other unreadable folder is kept and lists as just "..".
                    if (!new File(basePath).canRead())
                    {
                        // Fall back to readable storage locations
                        if (!basePath.equals("/"))
                        {
                            if (basePath.equals("/storage/emulated"))
                            {
                                if (!adapter.getFileName(position)
                                        .equals(".."))
                                    basePath += "/0";
                                else
                                    basePath = "/storage";
                            }
                        }
                        else
                            basePath = "/storage";
                    }
                }
                catch (Exception e)
                {
                }

                pathView.setText(basePath);
                // Replaces the static list with the new folder's rows; the All tab and
                // onRetainNonConfigurationInstance both read that list.
                romEntries = listDirectory(basePath);
                romList.setAdapter(new RomListAdapter(context,
                        romEntries, tvMode));
            }
            else if (file.exists())
            {
                selectedIndex = position;
                // Saved before the page switch, so going back to the All tab restores this scroll
                // position.
                RomSelector.listState = romList.onSaveInstanceState();

                // Icon and title come from the lazy load in getView; if that load failed, both
                // stay null and the detail page shows no image or title.
                RomEntry entry = adapter.getEntry(position);

                ((ImageView) findViewById(R.id.game_detail_img))
                        .setImageBitmap(entry.icon);
                ((TextView) findViewById(R.id.game_detail_title))
                        .setText(entry.title);
                selectedRomPath = file.getAbsolutePath();

                // A negative slot means no save state exists, which disables Continue and Load
                // state below.
                int slot = DraSticActivity
                        .findLatestSaveSlot(selectedRomPath);

                int itemColor;
                int disabledColor;
                if (tvMode)
                {
                    itemColor = getResources().getColor(R.color.item_big_tv);
                    disabledColor = getResources()
                            .getColor(R.color.item_big_disabled_tv);
                }
                else
                {
                    // Full mode only: the shortcut button exists only in the full layout and is
                    // always enabled for an opened ROM.
                    itemColor = getResources().getColor(R.color.item_big);
                    disabledColor = getResources()
                            .getColor(R.color.item_big_disabled);
                    ((TextView) findViewById(R.id.rom_shortcut))
                            .setEnabled(true);
                    ((TextView) findViewById(R.id.rom_shortcut))
                            .setTextColor(itemColor);
                }

                if (slot >= 0)
                {
                    ((TextView) findViewById(R.id.rom_continue))
                            .setEnabled(true);
                    ((TextView) findViewById(R.id.rom_continue))
                            .setTextColor(itemColor);
                    ((TextView) findViewById(R.id.rom_loadstate))
                            .setEnabled(true);
                    ((TextView) findViewById(R.id.rom_loadstate))
                            .setTextColor(itemColor);
                }
                else
                {
                    ((TextView) findViewById(R.id.rom_continue))
                            .setEnabled(false);
                    ((TextView) findViewById(R.id.rom_continue))
                            .setTextColor(disabledColor);
                    ((TextView) findViewById(R.id.rom_loadstate))
                            .setEnabled(false);
                    ((TextView) findViewById(R.id.rom_loadstate))
                            .setTextColor(disabledColor);
                }

                // Starting from -1 makes focusNext settle on the first enabled button, which is
                // always New game at index 0.
                if (tvMode)
                {
                    focusIndex = -1;
                    focusNext();
                }

                // The detail page is shown 250 ms later, after the row click has been drawn.
                animator.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        animator.setDisplayedChild(1);
                    }
                }, 250L);
            }
        }

        /**
         * Handles both back controls and the detail buttons. New game passes slot -1, Continue
         * passes the newest slot, and Load state opens StateMenu with request code 3; its answer
         * arrives in onActivityResult.
         */
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.btn_settings_back_rompick:
                finish();
                break;

            case R.id.btn_settings_back_romdetail:
                animator.setDisplayedChild(0);
                break;

            case R.id.rom_newgame:
                finishWithRom(selectedRomPath, -1);
                break;

            case R.id.rom_continue:
                finishWithRom(selectedRomPath,
                        DraSticActivity.findLatestSaveSlot(selectedRomPath));
                break;

            case R.id.rom_loadstate:
                Intent intent = new Intent(context, StateMenu.class);
                intent.putExtra("GAMEPATH", selectedRomPath);
                intent.putExtra("SAVEMENUTYPE", 0);
                RomSelector.this.startActivityForResult(intent, 3);
                break;

            case R.id.rom_shortcut:
                createShortcut(selectedRomPath);
                break;
            }
        }

        /**
         * Draws a list of RomEntry rows. It holds the caller's list rather than a copy, so icons
         * and failure flags written while drawing stay on the shared entries. A null list is shown
         * as zero rows.
         */
        private final class RomListAdapter extends BaseAdapter
        {
            private List<RomEntry> entries;
            private LayoutInflater inflater;
            private Context context;
            /**
             * Indexed by RomEntry.type: 0 folder, 1 placeholder for a ROM without its own icon, 2
             * fallback for any other type value.
             */
            private Bitmap[] defaultIcons = new Bitmap[3];
            private boolean tvMode;

            public RomListAdapter(Context context, List<RomEntry> currentList,
                    boolean tvModeFlag)
            {
                this.context = context;
                tvMode = tvModeFlag;
                if (currentList != null)
                    entries = currentList;
                inflater = LayoutInflater.from(context);
                // Each adapter decodes its own copies, so every tab switch or folder change
                // decodes these three images again.
                defaultIcons[0] = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.ic_folder_black_24dp);
                defaultIcons[1] = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.con_ds);
                defaultIcons[2] = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.ico_mark);
            }

            public String getFileName(int position)
            {
                return entries.get(position).fileName;
            }

            /**
             * Strips the extension from non-folder names only, so "Game.v1.nds" shows as "Game.v1"
             * while a folder "my.dir" keeps its full name.
             */
            public String getDisplayName(int position)
            {
                RomEntry entry = entries.get(position);
                if (entry.type != 0 && entry.fileName.contains("."))
                {
                    String name = entry.fileName;
                    return name.substring(0, name.lastIndexOf("."));
                }
                return entry.fileName;
            }

            /**
             * Used by onItemClick to reach the stored path, icon and title of a clicked row.
             */
            public RomEntry getEntry(int position)
            {
                if (entries != null && entries.size() >= position)
                    return entries.get(position);
                return null;
            }

            @Override
            public int getCount()
            {
                if (entries == null)
                    return 0;
                return entries.size();
            }

            /**
             * Returns the position, not the entry; row data is reached through getEntry and
             * getFileName instead.
             */
            @Override
            public Object getItem(int position)
            {
                return position;
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            /**
             * Cached in the row view's tag, so a recycled row skips its findViewById lookups.
             */
            final class ViewHolder
            {
                TextView label;
                ImageView icon;
            }

            @Override
            public View getView(int position, View convertView,
                    ViewGroup parent)
            {
                ViewHolder holder;
                RomEntry entry = entries.get(position);

                // A recycled row already holds its holder in the tag; only new rows are inflated
                // and tagged.
                if (convertView != null)
                {
                    holder = (ViewHolder) convertView.getTag();
                }
                else
                {
                    if (tvMode)
                        convertView = inflater.inflate(R.layout.list_view_tv,
                                null);
                    else
                        convertView = inflater.inflate(R.layout.list_view,
                                null);
                    holder = new ViewHolder();
                    holder.label = (TextView) convertView
                            .findViewById(R.id.text);
                    holder.icon = (ImageView) convertView
                            .findViewById(R.id.icon);
                    convertView.setTag(holder);
                }

                // Bind data
                holder.label.setText(getDisplayName(position));
                // Colour is reset on every bind, because a recycled row may still carry the
                // highlight colour from another entry.
                if (tvMode)
                    holder.label.setTextColor(0xfffffffe);
                else
                    holder.label.setTextColor(0xff111111);

                // On the All tab, a row whose "/" + name occurs anywhere in the last played path
                // is highlighted. For "/sdcard/roms/Game.nds", the row "Game.nds" matches, and so
                // does a folder row "roms" while its parent folder is listed.
                if (currentTab == 1 && EmuSettings.lastGamePath != null)
                {
                    if (EmuSettings.lastGamePath
                            .contains("/" + entry.fileName))
                    {
                        if (tvMode)
                            holder.label.setTextColor(0xff25cc0e);
                        else
                            holder.label
                                    .setTextColor(getResources().getColor(
                                            R.color.item_selection));
                    }
                }

                holder.label.setTypeface(FontHelper.getTypeface(context));

                // Any type outside 0..2 shows the fallback icon.
                int index = entry.type;
                if (index < 0 || index >= defaultIcons.length)
                    index = 2;

                // Lazy load icon if needed
                if (index == 1 && entry.icon == null && !entry.iconFailed)
                {
                    // A Recent row loads from its stored path, any other row from basePath plus
                    // its name.
                    if (!loadRomIcon(entry.path != null ? entry.path
                            : basePath + "/" + entry.fileName, entry))
                    {
                        // Mark as failed to avoid retrying on every view redraw
                        entry.iconFailed = true;
                    }
                }

                // A ROM row with no icon of its own falls back to the placeholder.
                if (index == 1 && entry.icon != null && !entry.iconFailed)
                    holder.icon.setImageBitmap(entry.icon);
                else
                    holder.icon.setImageBitmap(defaultIcons[index]);

                return convertView;
            }
        }
    }

    /**
     * Fills entry.icon and entry.title from a ROM and reports success. It first looks for a cache
     * file in systemPath/icon_cache named after the ROM without its extension plus ".ico", laid
     * out as 16 big-endian palette ints (64 bytes), 1024 pixel index bytes and 256 title bytes,
     * 1344 bytes in all, which is 0x540. A missing cache, or one of any other length, is rebuilt
     * from DraSticJNI.getRomIconData and written back. Static and synchronized, so concurrent
     * callers never read and write the same cache file at once.
     */
    public static synchronized boolean loadRomIcon(String fullPath,
            RomEntry entry)
    {
        if (fullPath != null)
        {
            try
            {
                // 1024 is 32x32, one palette index per pixel; the palette holds 16 colours.
                int[] pixels = new int[1024];
                int[] palette = new int[16];
                byte[] iconData = new byte[1024];
                byte[] title = new byte[256];
                boolean success = false;

                File romFile = new File(fullPath);
                // Only the base name keys the cache, so "/a/Game.nds" and "/b/Game.zip" share
                // "Game.ico"; a name with no '.' makes substring throw, which is caught and
                // returns false.
                String iconFileName = romFile.getName().substring(0,
                        romFile.getName().lastIndexOf("."));
                iconFileName += ".ico";
                File iconFile = new File(
                        EmuSettings.systemPath + "/icon_cache/" + iconFileName);
                // The length test is the only validity check; a short or padded file goes back
                // through the native path and is rewritten.
                if (iconFile.exists() && iconFile.length() == 0x540L)
                {
                    DataInputStream in = new DataInputStream(
                            new FileInputStream(iconFile));
                    try
                    {
                        // readInt reads big-endian, matching the writeInt calls that write the
                        // cache.
                        for (int i = 0; i < 16; i++)
                            palette[i] = in.readInt();
                        in.read(iconData);
                        in.read(title);
                    }
                    finally
                    {
                        in.close();
                    }
                    success = true;
                }
                else
                {
                    // Cache icon
                    success = DraSticJNI.getRomIconData(fullPath, palette,
                            iconData, title);
                    if (success)
                    {
                        // Creates icon_cache on first use; the FileOutputStream below would fail
                        // without it.
                        iconFile.getParentFile().mkdirs();
                        DataOutputStream out = new DataOutputStream(
                                new FileOutputStream(iconFile));
                        try
                        {
                            // Written in the same order and widths that the read branch expects.
                            for (int i = 0; i < palette.length; i++)
                                out.writeInt(palette[i]);
                            out.write(iconData);
                            out.write(title);
                            out.flush();
                        }
                        finally
                        {
                            out.close();
                        }
                    }
                }

                if (success)
                {
                    for (int i = 0; i < 1024; i++)
                    {
                        // Each byte is sign-extended and used as a palette index, so it must be
                        // 0..15; anything else throws, which the catch below turns into a false
                        // result with no icon set.
                        int index = iconData[i];
                        pixels[i] = palette[index];
                    }

                    // Rows are read 32 pixels at a time, so iconData[33] becomes the pixel at
                    // column 1 of row 1.
                    entry.icon = Bitmap.createBitmap(pixels, 32, 32,
                            Bitmap.Config.ARGB_8888);
                    // The 256 title bytes decode as 128 UTF-16 little-endian code units, trailing
                    // padding included.
                    entry.title = new String(title,
                            Charset.forName("UTF-16LE"));
                    return true;
                }
            }
            catch (Exception e)
            {
                // Any I/O or decoding failure is logged and reported as false; the caller then
                // marks the entry as failed.
                DeviceUtil.log(e.getMessage());
            }
        }
        return false;
    }

    /**
     * Shows feedback for an unusable ROM and reports whether it may be launched. An invalid ROM
     * gets a long toast, whose text depends on a ".7z" extension; an encrypted ROM with bios bit 0
     * set gets a modal dialog. Both return false; RomOK returns true.
     */
    private boolean checkRomValid(String filePath)
    {
        RomStatus status = getRomStatus(filePath);
        if (status == RomStatus.RomInvalid)
        {
            // The toast is posted through runOnUiThread so it works whatever thread calls this.
            runOnUiThread(new Runnable() {
                @SuppressLint("DefaultLocale")
                @Override
                public void run()
                {
                    int msgId = filePath.toLowerCase().endsWith(".7z")
                            ? R.string.str_err_badarc : R.string.str_err_badrom;

                    Toast.makeText(getApplicationContext(),
                            getResources().getString(msgId), Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
        else if (status == RomStatus.RomEncryptedNoBios)
        {
            // The dialog cannot be cancelled by touch, only by its Close button, so the message
            // has to be acknowledged.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.str_err_encrom))
                    .setCancelable(false)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
        else
            return true;

        return false;
    }

    /**
     * Maps the native ROM type to a status: 1 and 3 are OK, 2 depends on biosFlags, and any other
     * value, a null path or an exception is invalid. For type 2, biosFlags 3 gives
     * RomEncryptedNoBios while biosFlags 2 gives RomOK.
     */
    private static RomStatus getRomStatus(String filePath)
    {
        RomStatus status = RomStatus.RomInvalid;
        if (filePath != null)
        {
            try
            {
                int type = DraSticJNI.getRomType(filePath);
                switch (type)
                {
                case 1:
                case 3:
                    status = RomStatus.RomOK;
                    break;
                case 2: // Encrypted ROM, rejected when bios flag bit 0 is set
                    if ((biosFlags & 1) != 0)
                        status = RomStatus.RomEncryptedNoBios;
                    else
                        status = RomStatus.RomOK;
                    break;
                default:
                    status = RomStatus.RomInvalid;
                    break;
                }
            }
            catch (Exception e)
            {
                status = RomStatus.RomInvalid;
            }
        }
        return status;
    }

    /**
     * Returns the chosen ROM to the caller: after the validity check it stores basePath in
     * EmuSettings, puts GAMEPATH and LOADSLOT on the activity's own launching intent and finishes
     * with result code 4101. Both branches store the same path, and every negative slot is stored
     * as -1, so a slot of -3 arrives as -1.
     */
    private void finishWithRom(String filePath, int loadSlot)
    {
        if (filePath == null)
            return;
        if (!checkRomValid(filePath))
            return;

        EmuSettings.basePath = basePath;
        if (loadSlot >= 0)
        {
            getIntent().putExtra("GAMEPATH", filePath);
            getIntent().putExtra("LOADSLOT", loadSlot);
        }
        else
        {
            getIntent().putExtra("GAMEPATH", filePath);
            getIntent().putExtra("LOADSLOT", -1);
        }

        // The launching intent, now carrying the extras, is sent back as the result data.
        setResult(4101, getIntent());
        finish();
    }

    /**
     * Moves focus to the previous enabled detail button, wrapping from the first to the last, and
     * tries each button at most once; if none is enabled, focusIndex stays as it was. With four
     * buttons, focus on Load state (2) and Continue disabled, it checks 1, then settles on 0.
     */
    public void focusPrevious()
    {
        // Move focus to previous button in list
        int checked = focusIndex - 1;
        for (int i = 0; i < focusButtonIds.length; i++)
        {
            if (checked < 0)
                checked = focusButtonIds.length - 1;
            View view = findViewById(focusButtonIds[checked]);
            if (view != null && view.isEnabled())
            {
                focusIndex = checked;
                break;
            }
            checked--;
        }

        // Update pressed/selected states
        for (int i = 0; i < focusButtonIds.length; i++)
        {
            View view = findViewById(focusButtonIds[i]);
            // Lollipop and later show focus as selected plus raised; older versions use the
            // pressed state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                view.setSelected(i == focusIndex);
                view.setElevation(i == focusIndex ? 4.0f : 0.0f);
            }
            else
                view.setPressed(i == focusIndex);
        }
    }

    /**
     * Moves focus to the next enabled detail button, wrapping from the last to the first and
     * trying each at most once. Starting from -1 it checks index 0 first. With no save state,
     * Continue and Load state are disabled, so from New game it jumps to Shortcut in full mode,
     * while in TV mode it wraps back to New game.
     */
    private void focusNext()
    {
        // Move focus to next button in list
        int checked = focusIndex + 1;
        for (int i = 0; i < focusButtonIds.length; i++)
        {
            if (checked >= focusButtonIds.length)
                checked = 0;
            View view = findViewById(focusButtonIds[checked]);
            if (view != null && view.isEnabled())
            {
                focusIndex = checked;
                break;
            }
            checked++;
        }

        // Update pressed/selected states
        for (int i = 0; i < focusButtonIds.length; i++)
        {
            View view = findViewById(focusButtonIds[i]);
            // Buttons missing from the current layout are skipped when states are updated.
            if (view != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    view.setSelected(i == focusIndex);
                    view.setElevation(i == focusIndex ? 4.0f : 0.0f);
                }
                else
                    view.setPressed(i == focusIndex);
            }
        }
    }

    /**
     * Guesses a starting folder for ROMs. A readable root that lists more than one entry is
     * searched from depth 0, and its result, null included, is returned directly. Otherwise
     * "/storage" is searched from depth 1 and then "/storage/emulated/0" from depth 2, so the
     * deeper starts leave fewer levels before the depth limit. Any exception gives null.
     */
    public static String findStoragePath()
    {
        String gamePath = null;
        File storage = new File("/");
        try
        {
            if (storage.canRead())
            {
                File[] files = storage.listFiles();
                if (files != null && files.length > 1)
                    return findRomDirectory(storage, 0);
            }
            storage = new File("/storage");
            gamePath = findRomDirectory(storage, 1);
            if (gamePath == null)
            {
                storage = new File("/storage/emulated/0");
                gamePath = findRomDirectory(storage, 2);
            }
        }
        catch (Exception e)
        {
        }
        return gamePath;
    }

    /**
     * Depth-first search for the first folder that directly holds a ".nds" file or an archive
     * accepted by the native check, in listFiles order. It only descends into folders whose path
     * starts with "/sd", "/mnt", "/storage" or "/extSdCard", skips "unzip_cache" and "droid/Temp",
     * and stops at depth 5. Starting at "/" with depth 0, "/storage/emulated/0/Roms" is searched
     * at depth 4, but its own subfolders would be at depth 5 and return null.
     */
    private static String findRomDirectory(File dir, int depth)
    {
        File[] files;
        String found;

        if (depth >= 5)
            return null;

        try
        {
            if (!dir.exists() || !dir.isDirectory())
                return null;
            // An unreadable "/storage/emulated" is replaced by its "0" user folder, which is
            // usually readable on its own.
            if (!dir.canRead() && dir.getPath().equals("/storage/emulated"))
                dir = new File("/storage/emulated/0");

            files = dir.listFiles();
            if (files == null || files.length <= 0)
                return null;

            for (File file : files)
            {
                if (file.isDirectory())
                {
                    // Every path below "/storage" passes this prefix test, so in practice it
                    // filters mostly at the root level.
                    if ((file.getPath().startsWith("/sd")
                            || file.getPath().startsWith("/mnt")
                            || file.getPath().startsWith("/storage")
                            || file.getPath().startsWith("/extSdCard"))
                            && !file.getPath().endsWith("unzip_cache")
                            && !file.getPath().endsWith("droid/Temp"))
                    {
                        found = findRomDirectory(file, depth + 1);
                        if (found != null)
                            return found;
                    }
                    // A folder is never itself checked as a ROM, whether it was searched or
                    // skipped.
                    continue;
                }

                // Locale.ROOT keeps the lower-casing stable whatever the device language.
                String fileName = file.getName().toLowerCase(Locale.ROOT);
                // A plain ".nds" name is accepted without the native check; only archives are
                // opened.
                if (fileName.endsWith(".nds"))
                    return dir.getAbsolutePath();
                if (fileName.endsWith(".zip") || fileName.endsWith(".7z")
                        || fileName.endsWith(".rar"))
                {
                    // Archive counts only if it holds an NDS ROM
                    if (DraSticJNI
                            .isNdsFile(file.getAbsolutePath()))
                        return dir.getAbsolutePath();
                }
            }
        }
        catch (Exception e)
        {
        }

        return null;
    }

    /**
     * Every key passes through the shared KeyEventFilter; a null result means it consumed the
     * event, which is then reported as handled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        event = inputHandler.filter(event);
        if (event != null)
            return super.dispatchKeyEvent(event);
        return true;
    }

    /**
     * Only a Load state result matters: request code 3 with result code 4102 carries the chosen
     * slot in LOADSLOT, which is launched through finishWithRom. Any other result leaves the
     * detail page open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        if (requestCode == 3 && resultCode == 4102 && data != null)
        {
            int slot = data.getExtras().getInt("LOADSLOT");
            finishWithRom(selectedRomPath, slot);
        }
    }

    /**
     * Setup order matters: the theme and the focus id set are chosen before the content view
     * exists, biosFlags is loaded before any ROM can be checked, and the animator is looked up
     * only after the picker layout is set. The launching intent must carry extras with BASEPATH.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Ensure the emulator has already been initialized
        if (!EmuSettings.initialized && savedInstanceState != null)
        {
            setResult(4113);
            finish();
            return;
        }

        boolean tvMode = DeviceUtil.isTv(this);

        focusButtonIds = buttonIdsFull;
        if (tvMode)
        {
            // Set before setContentView so the TV theme applies to views inflated afterwards.
            setTheme(R.style.AppTvTheme);
            focusButtonIds = buttonIdsTv;
        }

        // Null on a fresh start, which clears the static list so the picker lists basePath again;
        // after a configuration change the previous activity's list comes back.
        romEntries = (List<RomEntry>) getLastNonConfigurationInstance();
        biosFlags = EmulatorConfig.getBiosFlags();

        basePath = getIntent().getExtras().getString("BASEPATH");
        picker = new RomPickerView(getApplicationContext(), basePath, tvMode);
        setContentView(picker);

        animator = (ViewAnimator) findViewById(R.id.set_animator_picker);
        Animation fadeIn = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in);
        Animation fadeOut = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out);
        animator.setInAnimation(fadeIn);
        animator.setOutAnimation(fadeOut);

        // Setup game pad if connected
        controller = Controller.getInstance(getApplicationContext());
        // The Handler is created on the main thread here, so controller callbacks arrive on the UI
        // thread.
        if (controller != null
                && ControllerHelper.isSupported(controller, getApplicationContext()))
        {
            controller.setListener(this, new Handler());
        }
        stickMoved = false;
        // No detail button is focused until a ROM is opened.
        focusIndex = -1;

        inputHandler = KeyEventFilter.getInstance();
    }

    /**
     * Hands the current list, with its loaded icons, to the instance created after a configuration
     * change.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return romEntries;
    }

    /**
     * Releases the controller first, then recycles every cached ROM icon. Each entry's icon is set
     * to null, so a list kept across a configuration change simply reloads icons as rows are drawn
     * instead of showing recycled bitmaps.
     */
    @Override
    public void onDestroy()
    {
        // Ensure controller listener is removed before this activity is destroyed
        if (controller != null)
        {
            controller.exit();
            controller = null;
        }

        super.onDestroy();

        // Recycle icon bitmap data
        if (romEntries != null)
        {
            for (int i = 0; i < romEntries.size(); i++)
            {
                RomEntry entry = romEntries.get(i);
                if (entry.icon != null)
                {
                    entry.icon.recycle();
                    entry.icon = null;
                }
            }
        }

        // Only asks the runtime to collect garbage; the memory is not freed at this point.
        System.gc();
    }

    /**
     * On the list page, Back closes the picker, while left, L1 and L2 pick the All tab and right,
     * R1 and R2 pick Recent when it is enabled; those tab keys are not reported as handled, so
     * default key handling still runs. On the detail page, Enter or activeKeyMap[2] clicks the
     * focused enabled button, activeKeyMap[3] or Back returns to the list, and down or up (or
     * activeKeyMap[14] and [12]) move focus.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        int code = event.getKeyCode();

        if (animator.getDisplayedChild() == 0)
        {
            if (code == KeyEvent.KEYCODE_BACK)
            {
                finish();
                handled = true;
            }

            if (code == KeyEvent.KEYCODE_DPAD_LEFT
                    || code == KeyEvent.KEYCODE_BUTTON_L1
                    || code == KeyEvent.KEYCODE_BUTTON_L2)
            {
                picker.setTab(1, false);
            }
            else if (code == KeyEvent.KEYCODE_DPAD_RIGHT
                    || code == KeyEvent.KEYCODE_BUTTON_R1
                    || code == KeyEvent.KEYCODE_BUTTON_R2)
            {
                View view = findViewById(R.id.btn_rom_recent);
                if (view.isEnabled())
                    picker.setTab(2, false);
            }
        }
        else
        {
            if (code == KeyEvent.KEYCODE_ENTER
                    || code == EmuSettings.activeKeyMap[2]
                    || code == EmuSettings.activeKeyMap[3]
                    || code == KeyEvent.KEYCODE_BACK)
            {
                if (code == KeyEvent.KEYCODE_ENTER
                        || code == EmuSettings.activeKeyMap[2])
                {
                    if (focusIndex >= 0 && focusIndex < focusButtonIds.length)
                    {
                        View view = findViewById(focusButtonIds[focusIndex]);
                        if (view != null && view.isEnabled())
                            view.performClick();
                    }
                }
                else
                    animator.setDisplayedChild(0);
                handled = true;
            }
            else if (code == KeyEvent.KEYCODE_DPAD_DOWN
                    || code == EmuSettings.activeKeyMap[14])
            {
                focusNext();
                handled = true;
            }
            else if (code == KeyEvent.KEYCODE_DPAD_UP
                    || code == EmuSettings.activeKeyMap[12])
            {
                focusPrevious();
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Claims only the Back key-up, so the default Back handling on release never runs and Back
     * acts only through onKeyDown.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        int code = event.getKeyCode();
        return code == KeyEvent.KEYCODE_BACK;
    }

    /**
     * Turns gamepad buttons into platform keys: A becomes Enter and the d-pad becomes d-pad keys,
     * while B is dispatched straight away as Back, down and up alike. The others are injected only
     * on button-down, since sendKeyDownUpSync sends a full press and release. Instrumentation sync
     * calls cannot run on the main thread, so each press gets its own short-lived thread, and the
     * injected keys then go through dispatchKeyEvent like any other key.
     */
    @Override
    public void onKeyEvent(com.bda.controller.KeyEvent event)
    {
        int keyCode = -1;
        int action = event.getAction() == com.bda.controller.KeyEvent.ACTION_DOWN
                ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
        int button = event.getKeyCode();

        switch (button)
        {
        case com.bda.controller.KeyEvent.KEYCODE_BUTTON_A:
            keyCode = KeyEvent.KEYCODE_ENTER;
            break;
        case com.bda.controller.KeyEvent.KEYCODE_BUTTON_B:
            dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
            return;
        case com.bda.controller.KeyEvent.KEYCODE_DPAD_UP:
            keyCode = KeyEvent.KEYCODE_DPAD_UP;
            break;
        case com.bda.controller.KeyEvent.KEYCODE_DPAD_DOWN:
            keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
            break;
        case com.bda.controller.KeyEvent.KEYCODE_DPAD_LEFT:
            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            break;
        case com.bda.controller.KeyEvent.KEYCODE_DPAD_RIGHT:
            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            break;
        }

        if (keyCode != -1 && action == KeyEvent.ACTION_DOWN)
        {
            final int key = keyCode;
            try
            {
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        Instrumentation inst = new Instrumentation();
                        inst.sendKeyDownUpSync(key);
                    }
                }.start();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Turns the left stick into single d-pad presses, only while no controller is set or it
     * reports the pro product version. Vertical tilt beyond 0.5 is checked before horizontal. One
     * press is sent per tilt: y 0.8 sends one down, holding it sends nothing more, and sliding
     * straight to x 0.8 sends nothing either, because the latch clears only once both axes are
     * back within 0.5.
     */
    @Override
    public void onMotionEvent(MotionEvent event)
    {
        int keyCode = -1;
        if (controller != null && controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION) != Controller.ACTION_VERSION_MOGAPRO)
            return;

        float x = event.getAxisValue(MotionEvent.AXIS_X); // Left thumb stick
        float y = event.getAxisValue(MotionEvent.AXIS_Y);

        if (y > 0.5f)
        {
            if (!stickMoved)
            {
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                stickMoved = true;
            }
        }
        else if (y < -0.5f)
        {
            if (!stickMoved)
            {
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
                stickMoved = true;
            }
        }
        else if (x > 0.5f)
        {
            // Move right
            if (!stickMoved)
            {
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                stickMoved = true;
            }
        }
        else if (x < -0.5f)
        {
            // Move left
            if (!stickMoved)
            {
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                stickMoved = true;
            }
        }
        else
            stickMoved = false;

        if (keyCode != -1)
        {
            final int key = keyCode;
            try
            {
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        Instrumentation inst = new Instrumentation();
                        inst.sendKeyDownUpSync(key);
                    }
                }.start();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * State changes from the controller are not used by the picker.
     */
    @Override
    public void onStateEvent(StateEvent event)
    {
    }

    /**
     * The controller library is told about pause and resume so it follows the activity's
     * lifecycle.
     */
    @Override
    public void onPause()
    {
        if (controller != null)
            controller.onPause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        if (controller != null)
            controller.onResume();
        super.onResume();
    }
}
