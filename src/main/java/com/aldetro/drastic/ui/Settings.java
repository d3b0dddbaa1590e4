/*
 * Drives the emulator's settings screen. One ViewAnimator holds the main page, one sub-page per
 * category button and, after those, a per-game page with four sub-pages of its own. Controls read
 * and write static fields of EmuSettings directly: refreshSetting copies stored values into views,
 * and onClick, onProgressChanged and the dialog callbacks write the user's choices back. Per-game
 * edits go through markDirtyAndRefresh, which sets pendingSave so that onWindowFocusChanged saves
 * the game config when focus is lost. When the screen is opened from the game menu,
 * refreshChangedMarks also strikes through every global control whose per-game value differs, and
 * key input runs through KeyEventFilter and KeyNavigator over the same id tables.
 */
package com.aldetro.drastic.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.ui.input.KeyEventFilter;
import com.aldetro.drastic.ui.input.VirtualController;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nds.tszyjddgj.R;

/**
 * Serves as its own click, touch and seek-bar listener, so every bound control reports to onClick,
 * onTouch or onProgressChanged, and each of these switches on the view id. When it closes it sets
 * a result code: 4098 if a rotation mode was picked and 4097 otherwise, or 4113 when it is
 * recreated before EmuSettings is initialized.
 */
public class Settings extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, View.OnTouchListener
{
	/**
	 * Control ids for the phone layout, one inner array per group. Row 0 holds the main-page
	 * category buttons in order: showPageFor opens animator child i + 1 for the button at position
	 * i, and gamePageIndex is derived from this row's length (8 here, so the per-game page is
	 * child 9). The later rows list the controls of the sub-pages, the last five the per-game
	 * ones. bindListeners and KeyNavigator both walk the whole table.
	 */
	private static final int phoneSettingIds[][] = { {
			R.id.btn_set_video,
			R.id.btn_set_audio,
			R.id.btn_set_input,
			R.id.btn_set_controller,
			R.id.btn_set_general,
			R.id.btn_set_gdrive,
			R.id.btn_set_system,
			R.id.btn_set_advanced
	}
	, {
			R.id.set_select_fs,
			R.id.sb_fs_value,
			R.id.cb_fs_safe,
			R.id.set_select_ffwd_speed,
			R.id.cb_ffwd_indicator,
			R.id.set_select_filter,
			R.id.cb_hires,
			R.id.cb_gl16bit,
			R.id.cb_edge_marking,
			R.id.cb_fixmainscreen,
			R.id.btn_set_ext_threaded,
			R.id.set_select_extdisplay,
			R.id.set_select_extdisplay_screen,
			R.id.sb_extborder_value
	}
	, {
			R.id.cb_sound,
			R.id.set_select_soundlatency,
			R.id.sb_volume_value,
			R.id.cb_mic,
			R.id.set_select_miclevel
	}
	, {
			R.id.cb_showmore,
			R.id.set_select_menubtn_pos,
			R.id.set_select_extrafunc_1,
			R.id.set_select_extrafunc_2,
			R.id.set_select_extrafunc_3,
			R.id.set_select_ctrlskin,
			R.id.cb_touchthrough,
			R.id.cb_haptic,
			R.id.cb_nodiagonals,
			R.id.sb_dpadmod_value,
			R.id.sb_btnmod_value,
			R.id.sb_ctrlalpha_value
	}
	, {
			R.id.set_select_keymapid,
			R.id.btn_inputconfig,
			R.id.btn_inputconfig_extra,
			R.id.btn_inputname,
			R.id.btn_set_ext_disablemapped,
			R.id.cb_ffwdtoggle,
			R.id.cb_analogtriggers,
			R.id.set_select_analogtouch,
			R.id.set_select_rumbledev,
			R.id.sb_deadzone_value,
			R.id.set_show_moga_mapping
	}
	, {
			R.id.cb_showfps,
			R.id.cb_fpstransparent,
			R.id.set_select_rotation,
			R.id.set_select_autosave,
			R.id.cb_autoresume,
			R.id.cb_overwrite,
			R.id.cb_loadconfirm,
			R.id.cb_cheats,
			R.id.cb_lua,
			R.id.btn_set_ext_devicebtn,
			R.id.cb_menubtn,
			R.id.set_select_defaultlayout,
			R.id.set_select_autofirespeed,
			R.id.btn_wifi
	}
	, {
			R.id.btn_set_ext_autodrive,
			R.id.btn_resetdrive
	}
	, {
			R.id.sys_nick,
			R.id.sys_bday,
			R.id.set_select_language,
		    R.id.set_select_color,
		    R.id.set_select_slot2_type,
		    R.id.cb_rtc_system_time,
		    R.id.cb_custom_clock,
		    R.id.set_select_custom_clock
	}
	, {
			R.id.cb_backupinsave,
			R.id.cb_caching,
			R.id.cb_preload,
			R.id.cb_ignorecardlimit,
			R.id.cb_autotrim,
			R.id.cb_lowrestextures,
			R.id.cb_gl_sleep,
			R.id.cb_smartedit,
			R.id.sb_cpu_load_value
	}, {
			R.id.btn_set_video_game,
			R.id.btn_set_audio_game,
			R.id.btn_set_system_game,
			R.id.btn_set_advanced_game
	}, {
			R.id.set_select_fs_game,
			R.id.sb_fs_value_game,
			R.id.cb_fs_safe_game,
			R.id.set_select_filter_game,
			R.id.cb_hires_game,
			R.id.cb_gl16bit_game,
			R.id.cb_edge_marking_game,
			R.id.cb_fixmainscreen_game,
			R.id.btn_set_ext_threaded_game
	}, {
			R.id.set_select_soundlatency_game
	}, {
			R.id.set_select_slot2_type_game
	}, {
			R.id.sb_cpu_load_value_game
	} };
	
	/**
	 * TV variant of the table above. Row 0 has no input button, so it has 7 entries and the
	 * per-game page is child 8. There is no row with cb_showmore and the skin controls, and the
	 * external-display selectors, rotation, device-button, menu-button, disable-mapped and
	 * smart-edit entries are left out. A control added to the TV layout gets a listener and an
	 * initial value only if it is listed here or wired separately in onCreate.
	 */
	private static final int tvSettingIds[][] = { {
		R.id.btn_set_video,
		R.id.btn_set_audio,
		R.id.btn_set_controller,
		R.id.btn_set_general,
		R.id.btn_set_gdrive,
		R.id.btn_set_system,
		R.id.btn_set_advanced
		}
		, {
		R.id.set_select_fs,
		R.id.sb_fs_value,
		R.id.cb_fs_safe,
		R.id.set_select_ffwd_speed,
		R.id.cb_ffwd_indicator,
		R.id.set_select_filter,
		R.id.cb_hires,
		R.id.cb_gl16bit,
		R.id.cb_edge_marking,
		R.id.cb_fixmainscreen,
		R.id.btn_set_ext_threaded,
		R.id.sb_extborder_value
		}
		, {
		R.id.cb_sound,
		R.id.set_select_soundlatency,
		R.id.sb_volume_value,
		R.id.cb_mic,
		R.id.set_select_miclevel
		}
		, {
		R.id.set_select_keymapid,
		R.id.btn_inputconfig,
		R.id.btn_inputconfig_extra,
		R.id.btn_inputname,
		R.id.cb_ffwdtoggle,
		R.id.cb_analogtriggers,
		R.id.set_select_analogtouch,
		R.id.set_select_rumbledev,
		R.id.sb_deadzone_value,
		R.id.set_show_moga_mapping
		}
		, {
		R.id.cb_showfps,		
		R.id.cb_fpstransparent,
		R.id.set_select_autosave,
		R.id.cb_autoresume,
		R.id.cb_overwrite,
		R.id.cb_loadconfirm,
		R.id.cb_cheats,
		R.id.cb_lua,
		R.id.set_select_defaultlayout,
		R.id.set_select_autofirespeed,
		R.id.btn_wifi		
		}
		, {
		R.id.btn_set_ext_autodrive,
		R.id.btn_resetdrive
		}
		, {
		R.id.sys_nick,
		R.id.sys_bday,
		R.id.set_select_language,
	    R.id.set_select_color,
	    R.id.set_select_slot2_type,
	    R.id.cb_rtc_system_time,
	    R.id.cb_custom_clock,
	    R.id.set_select_custom_clock
		}
		, {
		R.id.cb_backupinsave,
		R.id.cb_caching,
		R.id.cb_preload,
		R.id.cb_ignorecardlimit,
		R.id.cb_autotrim,
		R.id.cb_lowrestextures,
	    R.id.cb_gl_sleep,
		R.id.sb_cpu_load_value
		}, {
		R.id.btn_set_video_game,
		R.id.btn_set_audio_game,
		R.id.btn_set_system_game,
		R.id.btn_set_advanced_game
		}, {
		R.id.set_select_fs_game,
		R.id.sb_fs_value_game,
		R.id.cb_fs_safe_game,
		R.id.set_select_filter_game,
		R.id.cb_hires_game,
		R.id.cb_gl16bit_game,
		R.id.cb_edge_marking_game,
		R.id.cb_fixmainscreen_game,
		R.id.btn_set_ext_threaded_game
		}, {
		R.id.set_select_soundlatency_game
		}, {
		R.id.set_select_slot2_type_game
		}, {
		R.id.sb_cpu_load_value_game
		}
	};
	
	/**
	 * Firmware color swatches, indexed by EmuSettings.firmwareColor and passed straight to
	 * setBackgroundColor. ColorAdapter pairs entry i with name i of set_fw_colors, so both need
	 * the same length (16 here) or the names are dropped.
	 */
	private static int[] colorValues =
	{
		-9401192,
		-6267832,
		-4437940,
		-2840356,
		-2846624,
		-2310024,
		-5190532,
		-9651092,
		-11498396,
		-8601444,
		-9913128,
		-12810044,
		-14660484,
		-9147220,
		-5998396,
		-4431728
	};
	
	/**
	 * Which settings tree the user is in. It selects the popup menu resource in showMoreMenu and
	 * the target page in handleBack. Only the popup menu sets it to PerGame, and every route back
	 * to the main page resets it to Global.
	 */
	private enum ConfigScope
	{
		Global,
		PerGame
	}

	/**
	 * Holds every page as a child. Child 0 is the main page, children 1 through the row-0 length
	 * are the global sub-pages, gamePageIndex is the per-game page, and the four children after it
	 * are its sub-pages. Each page change also calls pager.setCurrentPage with the same index so
	 * that key navigation follows.
	 */
	private ViewAnimator settingsAnimator;
	/**
	 * Key-focus navigator created at the very end of onCreate. It is null if onCreate returned
	 * early, which is why the lifecycle methods check it.
	 */
	private KeyNavigator pager;

	/**
	 * Shared key filter. dispatchKeyEvent treats a null result from it as an event already
	 * consumed.
	 */
	private KeyEventFilter inputHandler;
	/**
	 * Either phoneSettingIds or tvSettingIds, chosen once in onCreate from DeviceUtil.isTv.
	 */
	private int[][] activeSettingIds;
	
	/**
	 * Animator child of the per-game page: row-0 length + 1, directly after the last global
	 * sub-page. The per-game sub-pages sit at +1 to +4.
	 */
	private int gamePageIndex;
	/**
	 * Cached result of DeviceUtil.isTv. It selects the layout, theme, id table, key-mapper
	 * activity and layout-name list.
	 */
	private boolean isTv;
	private ConfigScope scope;
	/**
	 * Set by per-game edits. While set, refreshChangedMarks skips resetPerGameConfig. Cleared once
	 * the game config is saved on focus loss.
	 */
	private boolean pendingSave;
	/**
	 * Midnight, in milliseconds, of the date picked in the date dialog. The time dialog's callback
	 * adds the time of day to it, so the value only matters between the two dialogs.
	 */
	private long customClockBase = 0;
	
	/**
	 * Set whenever a rotation entry is chosen, even if it equals the old one. handleBack then
	 * finishes with 4098 instead of 4097.
	 */
	private boolean rotationChanged;
	/**
	 * True only when the screen was started for result by .ui.GameMenu on API 11 or later. It
	 * enables the per-game menu buttons, the strike-through marks and the override notice.
	 */
	private boolean inGameMenu;

	// Switches the page after a short delay so the click feedback stays visible
	private void showPage(final int targetChild)
	{
		// The animator and the navigator are both updated inside the same posted runnable, so they
		// switch together. The delay is 250 ms. The back buttons and the popup menu switch pages
		// at once without this delay.
		settingsAnimator.postDelayed(new Runnable() {
			public void run() {
				settingsAnimator.setDisplayedChild(targetChild);
				pager.setCurrentPage(targetChild);
			}
		}, 250);
	}

	/**
	 * Walks every id in the table, attaches this activity as listener according to the view type,
	 * then lets refreshSetting load the stored value. Ids with no view in the current layout are
	 * skipped. With isGamePage true, views tagged with anything other than "per_game" are left
	 * alone, but untagged views are still processed, so a call over the full table re-binds and
	 * refreshes nearly every control.
	 */
	private void bindListeners(int[][] ids, boolean isGamePage) {
		for (int[] colIds : ids) {
			for (int id : colIds) {
				View v = findViewById(id);
				if (v != null) {
					// The tag is cast to String, so any tag set on these views must be a String.
					if (!isGamePage || v.getTag() == null || ((String) v.getTag()).equals("per_game")) {
						// A Button is a TextView too, so it is left to its own branch below.
						if ((v instanceof TextView && !(v instanceof Button)) || (v instanceof LinearLayout) ||  (v instanceof CheckBox))
							v.setOnClickListener(this);
						else if (v instanceof Button) {
							// Buttons also get the touch listener that recolors their text while
							// pressed. onTouch returns false, so the click still reaches onClick.
							v.setOnClickListener(this);
							v.setOnTouchListener(this);
						}
						else if (v instanceof SeekBar) {
							SeekBar sb = (SeekBar)v;
							sb.setOnSeekBarChangeListener(this);
							// Enabling here can be undone by refreshSetting right after, for
							// example the frameskip bar when frameskip is off or the border bar
							// below API 17.
							sb.setEnabled(true);
						}
						// Runs after the listener is attached. As a result, setProgress inside
						// refreshSetting reaches onProgressChanged with fromUser false and writes
						// the value back without marking anything dirty.
						refreshSetting(v, id);
					}
				}
			}
		}
	}
	
	/**
	 * Used on API 23 and later when the mic box is clicked. If RECORD_AUDIO is already granted,
	 * the checkbox state is copied to EmuSettings.micEnabled at once. Otherwise the method either
	 * posts MicRationaleRunnable with the permission array or makes the system request with
	 * request code 1, and onRequestPermissionsResult settles micEnabled later.
	 */
	private void requestMicPermission()
	{
		if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) 
		{
			final String[] permissions = new String[1];
			permissions[0] = Manifest.permission.RECORD_AUDIO;
			
	        if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) 
	        	runOnUiThread(new MicRationaleRunnable(this, this, permissions));
	        else 
	        	requestPermissions(permissions, 1);	        
		}
		else EmuSettings.micEnabled = ((CheckBox) findViewById(R.id.cb_mic)).isChecked();
	}
	
	/**
	 * Lets the user pick one entry of set_extra_funcs for an extra-function slot. Slots 1 and 2
	 * use the second and third title and label, and any other slot uses the first. The choice is
	 * stored as its list index in EmuSettings.extraFuncs[slot] and shown in the slot's label.
	 */
	private void showExtraFuncDialog(final int slot)
	{
		final int targetId;
		int titleId;
		  
		if (slot == 1)
		{
			titleId = R.string.str_set_extrafunc_2;
			targetId = R.id.set_selection_extrafunc_2;
		}
		else if (slot == 2) 
		{
			titleId = R.string.str_set_extrafunc_3;
			targetId = R.id.set_selection_extrafunc_3;
		}
		else
		{
			titleId = R.string.str_set_extrafunc_1;
			targetId = R.id.set_selection_extrafunc_1;
		}
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(titleId).setItems(R.array.set_extra_funcs, new DialogInterface.OnClickListener() 
	    {
            public void onClick(DialogInterface dialog, int item) 
            {
				// The list is read again inside the callback, and the index is range-checked
				// against it before storing. An index outside the list leaves both the setting and
				// the label as they were.
				String[] extrafuncs = getResources().getStringArray(R.array.set_extra_funcs);
					   
				if ((extrafuncs != null) && (item >= 0) && (item < extrafuncs.length)) 
				{
					EmuSettings.extraFuncs[slot] = item;
					((TextView)findViewById(targetId)).setText(extrafuncs[item]);
				}
			}
	    });

	    builder.create().show();
		
	}
	
	/**
	 * Stores a Slot-2 cartridge type, as a list index, in the per-game or the global field. Only 1
	 * to 5 are kept and anything else becomes 0; for example, 7 becomes 0. If the new value equals
	 * the stored one, nothing happens. Otherwise per-game changes go through markDirtyAndRefresh
	 * and global ones through refreshChangedMarks, so the override marks are recomputed.
	 */
	private void setSlot2Type(int type, boolean perGame)
	{
		if (perGame)
		{
			if (type != EmuSettings.perGameSlot2Type)
			{
				switch (type)
				{
					case 1: EmuSettings.perGameSlot2Type = 1; break;
					
					case 2: EmuSettings.perGameSlot2Type = 2; break;
					
					case 3: EmuSettings.perGameSlot2Type = 3; break;
					
					case 4: EmuSettings.perGameSlot2Type = 4; break;
					
					case 5: EmuSettings.perGameSlot2Type = 5; break;
					
					default: EmuSettings.perGameSlot2Type = 0;
				}
				
				markDirtyAndRefresh();
			}
		}
		else
		{
			if (type != EmuSettings.slot2Type)
			{
				switch (type)
				{
					case 1: EmuSettings.slot2Type = 1; break;
					
					case 2: EmuSettings.slot2Type = 2; break;
					
					case 3: EmuSettings.slot2Type = 3; break;
					
					case 4: EmuSettings.slot2Type = 4; break;
					
					case 5: EmuSettings.slot2Type = 5; break;
					
					default: EmuSettings.slot2Type = 0;
				}
				
				refreshChangedMarks();
			}
		}
	}
	
	/**
	 * Feeds the single-choice color dialog with one row per entry of the given int array, each
	 * showing a swatch and, when available, the matching name. Item i is the color value itself
	 * and the item id is the position, so the dialog's which is directly an index into
	 * colorValues.
	 */
	private class ColorAdapter extends BaseAdapter
	{

		private LayoutInflater inflater;
		private int ids[];
		private String itemNames[];
		
		public ColorAdapter(Context context, int[] colorIds)
		{
			inflater = LayoutInflater.from(context);
			ids = colorIds;
			itemNames = getResources().getStringArray(R.array.set_fw_colors);
			
			// Names are dropped when their count differs from the color count. A mismatched
			// resource then shows unnamed swatches instead of indexing past either array.
			if ((itemNames != null) && (colorIds != null) && (itemNames.length != colorIds.length)) itemNames = null;
		}
		
		@Override
		public int getCount() 
		{	
			return ids.length;
		}

		@Override
		public Object getItem(int position) 
		{		
			return ids[position];
		}

		@Override
		public long getItemId(int position) 
		{	
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{	
			final ColorViewHolder holder;
			
			// Inflates only when the list has no view to recycle. Recycled views carry their
			// holder in the tag, which saves repeating the findViewById lookups.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.color_view, null);
				holder = new ColorViewHolder();
				
				holder.color = convertView.findViewById(R.id.list_color);
				holder.colorName = (TextView)convertView.findViewById(R.id.list_color_name);
			
				convertView.setTag(holder);
			}
			else
			{
				holder = (ColorViewHolder)convertView.getTag();
			}
			
			holder.color.setBackgroundColor(ids[position]);
			// Without names the name text is not set, so a recycled row keeps whatever text its
			// layout gave it.
			if (itemNames != null) holder.colorName.setText(itemNames[position]);
			
			return convertView;
		}
		
		class ColorViewHolder
		{
			View color;
			TextView colorName;
		}
	}
	
	/**
	 * Follows the same pattern as setSlot2Type for the audio latency level. 0, 1 and 3 are kept
	 * and any other value becomes 2, which refreshSetting shows as the high label (0 low, 1
	 * medium, 3 very high). An unchanged value returns without refreshing.
	 */
	private void setSoundLatency(int lat, boolean perGame)
	{
		if (perGame)
		{
			if (lat != EmuSettings.perGameAudioLatency)
			{
				switch (lat)
				{
					case 0: EmuSettings.perGameAudioLatency = 0; break;
					case 1: EmuSettings.perGameAudioLatency = 1; break;
					case 3: EmuSettings.perGameAudioLatency = 3; break;
					default: EmuSettings.perGameAudioLatency = 2;
				}
				
				markDirtyAndRefresh();
			}
			
		}
		else
		{
			if (lat != EmuSettings.audioLatency)
			{
				switch (lat)
				{
					case 0: EmuSettings.audioLatency = 0; break;
					case 1: EmuSettings.audioLatency = 1; break;
					case 3: EmuSettings.audioLatency = 3; break;
					default: EmuSettings.audioLatency = 2;
				}
				
				refreshChangedMarks();
			}
		}
	}
	
	/**
	 * Copies the stored EmuSettings value for one control into its view and, for selectors, into
	 * the separate set_selection_* label beside it. Ids without a case here, such as the nick,
	 * birthday, language, color, autosave, layout and autofire entries, are filled once in
	 * onCreate instead. An out-of-range index mostly leaves the label unchanged, except where a
	 * fallback to entry 0 is noted. A null view returns at once.
	 */
	private void refreshSetting(View v, int id) 
	{
		if (v == null) return;
		
		switch (id)
		{
			// Reached only when the checkbox itself is refreshed. In the id tables it is refreshed
			// through its wrapper row, btn_set_ext_autodrive.
			case R.id.cb_autodrive:						
				
				((CheckBox)v).setChecked(EmuSettings.autoCheckDrive);
				break;
				
			case R.id.set_select_slot2_type:
				
				String[] slot2Types = getResources().getStringArray(R.array.set_slot2_cart_type);
				
				// An out-of-range stored type shows the label of entry 0 and leaves the stored
				// value unchanged. The per-game case below does the same.
				if ((EmuSettings.slot2Type >= 0) && (EmuSettings.slot2Type < slot2Types.length)) 
					((TextView)findViewById(R.id.set_selection_slot2_type)).setText(slot2Types[EmuSettings.slot2Type]);
				else
					((TextView)findViewById(R.id.set_selection_slot2_type)).setText(slot2Types[0]);
				
				break;
				
			case R.id.set_select_slot2_type_game:
				
				String[] slot2TypesGame = getResources().getStringArray(R.array.set_slot2_cart_type);
				
				if ((EmuSettings.perGameSlot2Type >= 0) && (EmuSettings.perGameSlot2Type < slot2TypesGame.length)) 
					((TextView)findViewById(R.id.set_selection_slot2_type_game)).setText(slot2TypesGame[EmuSettings.perGameSlot2Type]);
				else
					((TextView)findViewById(R.id.set_selection_slot2_type_game)).setText(slot2TypesGame[0]);
				
				break;
			
			case R.id.cb_custom_clock:

				((CheckBox)v).setChecked(EmuSettings.customClockEnable);
				break;
				
			case R.id.cb_ffwdtoggle:
				
				((CheckBox)v).setChecked(EmuSettings.fastForwardToggle);
				break;
				
			// The analog-touch selector has no case of its own; its label is refreshed here
			// together with the trigger box. Below API 12 the box is disabled and unchecked, and
			// the selector label is not touched.
			case R.id.cb_analogtriggers:
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
				{
					String[] analogStickNames = getResources().getStringArray(R.array.set_analogstick_items);
					
					// analogStickMode -1 means off and shows the first name. Stick n shows name n
					// + 1, so valid sticks are 0..length - 2.
					if ((!EmuSettings.analogTouch) || (EmuSettings.analogStickMode < 0) || (EmuSettings.analogStickMode >= (analogStickNames.length - 1)))
						((TextView)findViewById(R.id.set_selection_analogtouch)).setText(analogStickNames[0]);
					else ((TextView)findViewById(R.id.set_selection_analogtouch)).setText(analogStickNames[EmuSettings.analogStickMode + 1]);
									
					((CheckBox)v).setChecked(EmuSettings.analogTriggers);
				}
				else
				{
					((CheckBox)v).setEnabled(false);
					((CheckBox)v).setChecked(false);
				}
				
				break;
				
			// analogDeadzone is a fraction from 0 to 1 shown as a percent: 0.25 gives progress 25
			// and the text "25%". The int cast truncates, so 0.257 also shows 25.
			case R.id.sb_deadzone_value:
				
				((SeekBar)v).setProgress((int)(EmuSettings.analogDeadzone * 100));
				((TextView)findViewById(R.id.set_deadzone_value)).setText(""+(int)(EmuSettings.analogDeadzone * 100) + "%");
				break;
				
			case R.id.cb_fpstransparent:						
				
				((CheckBox)v).setChecked(EmuSettings.fpsTransparent);
				break;
				
			case R.id.set_select_ctrlskin:
				
				if (EmuSettings.virtualPadSkinFolder == null)
				{
					((TextView)findViewById(R.id.set_selection_ctrlskin)).setText(getResources().getString(R.string.str_set_ctrlskin_default));
				}
				else
				{
					((TextView)findViewById(R.id.set_selection_ctrlskin)).setText(EmuSettings.virtualPadSkinFolder);
				}
					
				break;
				
			case R.id.cb_ffwd_indicator:
				
				((CheckBox)v).setChecked(EmuSettings.showFfwdIndicator);
				break;
				
			case R.id.cb_fixmainscreen:
				
				((CheckBox)v).setChecked(EmuSettings.fixMainEngineScreen);
				break;
				
			case R.id.cb_cheats:				
				
				((CheckBox)v).setChecked(EmuSettings.cheatsEnabled);
				break;
				
			case R.id.cb_autoresume:
				
				((CheckBox)v).setChecked(EmuSettings.shortcutAutoResume);
				break;
				
			case R.id.cb_edge_marking:						
				
				((CheckBox)v).setChecked(EmuSettings.disableEdgeMarking);
				break;
				
			case R.id.cb_edge_marking_game:						
				
				((CheckBox)v).setChecked(EmuSettings.perGameDisableEdgeMarking);
				break;
				
			// These wrapper rows contain a checkbox that is not in the id tables. Its click
			// listener is attached here, so the box is wired when the wrapper is refreshed. A
			// click on the wrapper itself is forwarded to the box through performClick in onClick.
			case R.id.btn_set_ext_disablemapped:
				((CheckBox)findViewById(R.id.cb_disablemapped)).setOnClickListener(this);
				((CheckBox)findViewById(R.id.cb_disablemapped)).setChecked(EmuSettings.disableMapped);
				break;
				
			case R.id.btn_set_ext_threaded:
				((CheckBox)findViewById(R.id.cb_threaded)).setOnClickListener(this);
				((CheckBox)findViewById(R.id.cb_threaded)).setChecked(EmuSettings.threaded3D);
				break;
				
			case R.id.btn_set_ext_threaded_game:
				((CheckBox)findViewById(R.id.cb_threaded_game)).setOnClickListener(this);
				((CheckBox)findViewById(R.id.cb_threaded_game)).setChecked(EmuSettings.perGameThreaded3D);
				break;
				
			case R.id.btn_set_ext_autodrive:
				((CheckBox)findViewById(R.id.cb_autodrive)).setOnClickListener(this);
				((CheckBox)findViewById(R.id.cb_autodrive)).setChecked(EmuSettings.autoCheckDrive);
				break;
				
			case R.id.btn_set_ext_devicebtn:
				((CheckBox)findViewById(R.id.cb_devicebtn)).setOnClickListener(this);
				((CheckBox)findViewById(R.id.cb_devicebtn)).setChecked(EmuSettings.disableBackButton);
				break;
				
			case R.id.cb_smartedit:						
				
				((CheckBox)v).setChecked(EmuSettings.smartEdit);
				break;
				
			case R.id.cb_gl_sleep:
				
				((CheckBox)v).setChecked(EmuSettings.glThreadSleep);
				break;
				
			case R.id.cb_rtc_system_time:
				
				((CheckBox)v).setChecked(EmuSettings.rtcSystemTime);
				break;
				
			// frameskipType 0 is auto, 1 is none and 2 is manual. Any other value leaves the label
			// as it was.
			case R.id.set_select_fs:
			
				switch (EmuSettings.frameskipType)
				{
					case 0:
						
						((TextView)findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_auto);
						break;
						
					case 1:
						
						((TextView)findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_none);
						break;
						
					case 2:
						
						((TextView)findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_manual);
						break;
				}
				
				break;
				
			case R.id.set_select_fs_game:			
			
				switch (EmuSettings.perGameFrameskipType)
				{
					case 0:
						
						((TextView)findViewById(R.id.set_selection_fs_game)).setText(R.string.str_set_fs_auto);
						
						break;
						
					case 1:
						
						((TextView)findViewById(R.id.set_selection_fs_game)).setText(R.string.str_set_fs_none);
						
						break;
						
					case 2:
						
						((TextView)findViewById(R.id.set_selection_fs_game)).setText(R.string.str_set_fs_manual);
						
						break;
				}
				
				break;
				
			case R.id.sb_fs_value_game:
				
				((SeekBar)v).setProgress(EmuSettings.perGameFrameskipValue);
				((TextView)findViewById(R.id.set_fs_value_game)).setText(""+EmuSettings.perGameFrameskipValue);
				
				// Type 1 (no frameskip) disables the value bar. Other types are not re-enabled
				// here because bindListeners has just enabled the bar.
				if (EmuSettings.perGameFrameskipType == 1) v.setEnabled(false);
				
				break;
				
			case R.id.sb_fs_value:
				
				((SeekBar)v).setProgress(EmuSettings.frameskipValue);
				((TextView)findViewById(R.id.set_fs_value)).setText(""+EmuSettings.frameskipValue);
				
				if (EmuSettings.frameskipType == 1) v.setEnabled(false);
				
				break;
				
			// Volume is stored from 0 to 10 and shown in tens of percent, so 7 shows "70%".
			case R.id.sb_volume_value:
				
				((SeekBar)v).setProgress(EmuSettings.volume);
				((TextView)findViewById(R.id.set_volume_value)).setText((EmuSettings.volume * 10) + "%");
				
				break;
				
			case R.id.sb_ctrlalpha_value:
				
				((SeekBar)v).setProgress((int)(EmuSettings.controllerAlpha * 100));
				((TextView)findViewById(R.id.set_ctrlalpha_value)).setText(""+(int)(EmuSettings.controllerAlpha * 100) + "%");
				
				break;
				
			// The bar position p is shown as 10^(p / 100) - 1 with two decimals: 0 shows 0.00, 50
			// shows 2.16 and 100 shows 9.00. String.format uses the default locale, so the decimal
			// mark may be a comma.
			case R.id.sb_cpu_load_value:
				
				((SeekBar)v).setProgress(EmuSettings.cpuLoad);
				((TextView)findViewById(R.id.set_cpu_load_value)).setText(String.format("%.2f", Math.pow(10, EmuSettings.cpuLoad / 100.) - 1));
				
				break;
				
			case R.id.sb_cpu_load_value_game:
				
				((SeekBar)v).setProgress(EmuSettings.perGameCpuLoad);
				((TextView)findViewById(R.id.set_cpu_load_value_game)).setText("" + String.format("%.2f", Math.pow(10, EmuSettings.perGameCpuLoad / 100.) - 1));
				
				break;
				
			// Inverse of the mapping in onProgressChanged (modifier = progress * 0.02 + 1). A
			// modifier of 1.5 gives progress 25, and 3.0 gives 100.
			case R.id.sb_dpadmod_value:
								
				((SeekBar)v).setProgress((int)((EmuSettings.dpadModifier - 1.0f) * 50));
				((TextView)findViewById(R.id.set_dpadmod_value)).setText(String.format("%2.2f", EmuSettings.dpadModifier));
				
				break;
				
			case R.id.sb_btnmod_value:
							
				((SeekBar)v).setProgress((int)((EmuSettings.buttonModifier - 1) * 50));
				((TextView)findViewById(R.id.set_btnmod_value)).setText(String.format("%2.2f", EmuSettings.buttonModifier));
				
				break;
				
			// ffwdSpeed runs from 0 to 5, matching the labels str_set_ffwd_50 through
			// str_set_ffwd_unlimited in the order below. The ffwd dialog in onClick uses the same
			// numbers as row indices.
			case R.id.set_select_ffwd_speed:			
			
				switch (EmuSettings.ffwdSpeed)
				{
					case 5: ((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_unlimited); break;
					case 4: ((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_400); break;
					case 3: ((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_300); break;
					case 2: ((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_200); break;
					case 1: ((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_150); break;
					case 0: ((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_50); break;
				}
				
				break;
				
			// External-display settings need API 17. On older versions the bar is forced to 0,
			// disabled and shown as "0%". onProgressChanged limits the stored percent to 0–20.
			case R.id.sb_extborder_value:
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					((SeekBar)v).setProgress(EmuSettings.extDisplayBorder);
					((TextView)findViewById(R.id.set_extborder_value)).setText("" + EmuSettings.extDisplayBorder + "%");
				}
				else
				{
					((SeekBar)v).setProgress(0);
					((SeekBar)v).setEnabled(false);
					((TextView)findViewById(R.id.set_extborder_value)).setText("0%");
				}
				
				break;
			
			// Below API 17 both external-display selectors show a not-available label and are
			// disabled, so their onClick cases are never reached there.
			case R.id.set_select_extdisplay_screen:
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					String[] extDispScreen = getResources().getStringArray(R.array.set_extdisplay_screen);
					
					if ((extDispScreen != null) && (EmuSettings.extDisplayScreen >= 0) && (EmuSettings.extDisplayScreen < extDispScreen.length))
						 ((TextView)findViewById(R.id.set_selection_extdisplay_screen)).setText(extDispScreen[EmuSettings.extDisplayScreen]);
				}
				else 
				{
					((TextView)findViewById(R.id.set_selection_extdisplay_screen)).setText(R.string.str_set_extdisplay_na);
					v.setEnabled(false);
				}
				
				break;
				
			case R.id.set_select_extdisplay:
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					String[] extDispType = getResources().getStringArray(R.array.set_extdisplay_type);
					
					if ((extDispType != null) && (EmuSettings.extDisplayType >= 0) && (EmuSettings.extDisplayType < extDispType.length))
						 ((TextView)findViewById(R.id.set_selection_extdisplay)).setText(extDispType[EmuSettings.extDisplayType]);
				}
				else 
				{
					((TextView)findViewById(R.id.set_selection_extdisplay)).setText(R.string.str_set_extdisplay_na);
					v.setEnabled(false);
				}
				
				break;
				
			case R.id.set_select_menubtn_pos:
				
				String[] menuPos = getResources().getStringArray(R.array.set_menu_button_position);
				
				if ((menuPos != null) && (EmuSettings.menuButtonPos >= 0) && (EmuSettings.menuButtonPos < menuPos.length))
				 ((TextView)findViewById(R.id.set_selection_menubtn_pos)).setText(menuPos[EmuSettings.menuButtonPos]);
				
				break;
				
			case R.id.cb_menubtn:
				
				((CheckBox)v).setChecked(EmuSettings.disableMenuButton);
				break;
				
			case R.id.cb_showfps:
				
				((CheckBox)v).setChecked(EmuSettings.showFps);
				break;
				
			case R.id.cb_showmore:
				
				((CheckBox)v).setChecked(EmuSettings.showMore);
				break;
				
			// The first slot's entry refreshes all three extra-function labels at once. Each
			// stored index outside the name list is shown as entry 0, and the stored values
			// themselves are not changed.
			case R.id.set_select_extrafunc_1:			
			
				String[] extraNames1 = getResources().getStringArray(R.array.set_extra_funcs);
				int[] extraIds1 = EmuSettings.extraFuncs;
				int id1 = 0;
				int id2 = 0;
				int id3 = 0;
				
				if (extraNames1 != null)
				{
					if ((extraIds1[0] >= 0) && (extraIds1[0] < extraNames1.length)) id1 = extraIds1[0];
					if ((extraIds1[1] >= 0) && (extraIds1[1] < extraNames1.length)) id2 = extraIds1[1];
					if ((extraIds1[2] >= 0) && (extraIds1[2] < extraNames1.length)) id3 = extraIds1[2];
					
					((TextView)findViewById(R.id.set_selection_extrafunc_1)).setText(extraNames1[id1]);
					((TextView)findViewById(R.id.set_selection_extrafunc_2)).setText(extraNames1[id2]);
					((TextView)findViewById(R.id.set_selection_extrafunc_3)).setText(extraNames1[id3]);
				}
				
				break;
			
			case R.id.cb_touchthrough:	
				
				((CheckBox)v).setChecked(EmuSettings.touchThrough);
				break;
				
			case R.id.cb_nodiagonals:	
				
				((CheckBox)v).setChecked(EmuSettings.noDiagonals);
				break;
				
			case R.id.cb_haptic:	
				
				((CheckBox)v).setChecked(EmuSettings.hapticFeedback);
				break;
				
			case R.id.cb_sound:	
				
				((CheckBox)v).setChecked(EmuSettings.soundEnabled);
				break;
				
			case R.id.cb_mic:	
				
				((CheckBox)v).setChecked(EmuSettings.micEnabled);
				break;
				
			case R.id.set_select_miclevel:
				
				String[] micLvlNames = getResources().getStringArray(R.array.set_mic_level_items);
					
				if ((micLvlNames != null) && (EmuSettings.micLevel >= 0) && (EmuSettings.micLevel < micLvlNames.length))
					 ((TextView)findViewById(R.id.set_selection_miclevel)).setText(micLvlNames[EmuSettings.micLevel]);
				
				break;
				
			case R.id.cb_lua:	
				
				((CheckBox)v).setChecked(EmuSettings.luaEnabled);
				break;
				
			case R.id.cb_gl16bit:	
				
				((CheckBox)v).setChecked(EmuSettings.glUse16Bit);
				break;
				
			case R.id.cb_gl16bit_game:	
				
				((CheckBox)v).setChecked(EmuSettings.perGameGlUse16Bit);
				break;
				
			case R.id.cb_fs_safe:	
				
				((CheckBox)v).setChecked(EmuSettings.frameskipSafe);
				break;
				
			case R.id.cb_fs_safe_game:	
				
				((CheckBox)v).setChecked(EmuSettings.perGameFrameskipSafe);
				break;
				
			case R.id.cb_overwrite:	
				
				((CheckBox)v).setChecked(EmuSettings.overwriteNeedsConfirm);
				break;
				
			case R.id.cb_loadconfirm:	
				
				((CheckBox)v).setChecked(EmuSettings.loadNeedsConfirm);
				break;
				
			case R.id.set_select_rotation:
				
				String[] rotNames = getResources().getStringArray(R.array.set_rotation_type);
					
				if ((rotNames != null) && (EmuSettings.rotationMode >= 0) && (EmuSettings.rotationMode < rotNames.length))
				 ((TextView)findViewById(R.id.set_selection_rotation)).setText(rotNames[EmuSettings.rotationMode]);
				
				break;
				
			case R.id.cb_ignorecardlimit:	
				
				((CheckBox)v).setChecked(EmuSettings.ignoreGamecardLimit);
				break;
				
			case R.id.cb_backupinsave:	
				
				((CheckBox)v).setChecked(EmuSettings.backupInSavestates);
				break;
				
			case R.id.cb_autotrim:	
				
				((CheckBox)v).setChecked(EmuSettings.autoTrim);
				break;
				
			case R.id.cb_lowrestextures:	
				
				((CheckBox)v).setChecked(EmuSettings.useLowResTextures);
				break;
				
			case R.id.cb_preload:	
				
				((CheckBox)v).setChecked(EmuSettings.preloadRoms);
				break;
				
			case R.id.cb_caching:	
				
				((CheckBox)v).setChecked(EmuSettings.zipCaching);
				break;
				
			// Any value other than 0, 1 and 3 shows the high label, the same level setSoundLatency
			// stores for such input.
			case R.id.set_select_soundlatency_game:	
				
				switch (EmuSettings.perGameAudioLatency)
				{
					case 0: 
						
						((TextView)findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_low); 
						break;
						
					case 1: 
						
						((TextView)findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_med); 
						break;
							
					case 3:
						
						((TextView)findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_vhi); 
						break;	
						
					 default:
						 
						((TextView)findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_hi); 
				}
				
				break;
			
			case R.id.set_select_soundlatency:	
					
				switch (EmuSettings.audioLatency)
				{
					case 0: 
								
						((TextView)findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_low); 
						break;
								
					case 1: 
								
						((TextView)findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_med); 
						break;
										
					case 3:
								
						((TextView)findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_vhi); 
						break;	
							
					default:
								 
						((TextView)findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_hi);
				}
				
				break;
				
			// The filter is stored as the shader name, not an index, so the label shows the stored
			// string directly.
			case R.id.set_select_filter:				
				
				((TextView)findViewById(R.id.set_selection_filter)).setText(EmuSettings.currentFx);
				
				break;
				
			case R.id.set_select_filter_game:
				
				((TextView)findViewById(R.id.set_selection_filter_game)).setText(EmuSettings.perGameFx);
				
				break;
				
			case R.id.cb_hires:	
				
				((CheckBox)v).setChecked(EmuSettings.hires3D);
				break;
				
			case R.id.cb_hires_game:	
				
				((CheckBox)v).setChecked(EmuSettings.perGameHires3D);
				break;
				
			case R.id.cb_fixmainscreen_game:	
				
				((CheckBox)v).setChecked(EmuSettings.perGameFixMainEngineScreen);
				break;
		}
	}
	
	/**
	 * Posts the toast through runOnUiThread so it can be called from any thread. It uses the
	 * application context and the long duration.
	 */
	private void showToast(final String text)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	// Strikes through global settings that the current game overrides
	private void refreshChangedMarks()
	{
		// While the game has no stored config and nothing per-game has been edited, every refresh
		// calls EmuSettings.resetPerGameConfig. After the first per-game edit sets pendingSave,
		// the call stops.
		if (!EmuSettings.perGameSaved && !pendingSave)
		{
			EmuSettings.resetPerGameConfig();
		}
		
		// Outside the game menu only the reset above runs; the marks and the override notice are
		// skipped.
		if (!inGameMenu) return;
		
		// Each block below compares a global value with its per-game copy. A difference adds the
		// strike-through paint flag to the global control or its header, and an equal pair clears
		// that flag. Other paint flags are kept because the flag is OR-ed in or masked out.
		boolean somethingChanged = false;
		
		if (EmuSettings.hires3D != EmuSettings.perGameHires3D)
		{
			((CheckBox)findViewById(R.id.cb_hires)).setPaintFlags(((CheckBox)findViewById(R.id.cb_hires)).getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			somethingChanged = true;
		}
		else 
			((CheckBox)findViewById(R.id.cb_hires)).setPaintFlags(((CheckBox)findViewById(R.id.cb_hires)).getPaintFlags()
					& ( ~Paint.STRIKE_THRU_TEXT_FLAG));
		
		if (EmuSettings.frameskipType != EmuSettings.perGameFrameskipType)
		{
			((TextView)findViewById(R.id.set_select_fs)).setPaintFlags(((TextView)findViewById(R.id.set_select_fs)).getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			somethingChanged = true;
		}
		else 
			((TextView)findViewById(R.id.set_select_fs)).setPaintFlags(((TextView)findViewById(R.id.set_select_fs)).getPaintFlags()
					& ( ~Paint.STRIKE_THRU_TEXT_FLAG));
		
		// For bars and wrapper rows the header text view is marked, because the bar or box itself
		// has no label to strike through.
		if (EmuSettings.perGameFrameskipValue != EmuSettings.frameskipValue)
		{
			((TextView)findViewById(R.id.set_fs_value_hdr)).setPaintFlags(((TextView)findViewById(R.id.set_fs_value_hdr)).getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			somethingChanged = true;
		}
		else 
			((TextView)findViewById(R.id.set_fs_value_hdr)).setPaintFlags(((TextView)findViewById(R.id.set_fs_value_hdr)).getPaintFlags() 
					& ( ~Paint.STRIKE_THRU_TEXT_FLAG));
		
		if (EmuSettings.perGameAudioLatency != EmuSettings.audioLatency)
		{
			((TextView)findViewById(R.id.set_select_soundlatency)).setPaintFlags(((TextView)findViewById(R.id.set_select_soundlatency)).getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			somethingChanged = true;
		}
		else 
			((TextView)findViewById(R.id.set_select_soundlatency)).setPaintFlags(((TextView)findViewById(R.id.set_select_soundlatency)).getPaintFlags()
					& ( ~Paint.STRIKE_THRU_TEXT_FLAG));
		
		// Filters are compared as strings, and a null per-game filter counts as no override.
		if ((EmuSettings.perGameFx != null) && (!EmuSettings.perGameFx.equals(EmuSettings.currentFx)))
		{
			((TextView)findViewById(R.id.set_select_filter)).setPaintFlags(((TextView)findViewById(R.id.set_select_filter)).getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			somethingChanged = true;
		}
		else 
			((TextView)findViewById(R.id.set_select_filter)).setPaintFlags(((TextView)findViewById(R.id.set_select_filter)).getPaintFlags()
					& ( ~Paint.STRIKE_THRU_TEXT_FLAG));
		
		if (EmuSettings.perGameThreaded3D != EmuSettings.threaded3D)
		{
			((TextView)findViewById(R.id.set_threaded_hdr)).setPaintFlags(((TextView)findViewById(R.id.set_threaded_hdr)).getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			somethingChanged = true;
		}
		else 
			((TextView)findViewById(R.id.set_threaded_hdr)).setPaintFlags(((TextView)findViewById(R.id.set_threaded_hdr)).getPaintFlags()
					& ( ~Paint.STRIKE_THRU_TEXT_FLAG));
		
		if (EmuSettings.perGameGlUse16Bit != EmuSettings.glUse16Bit)
		{
			((CheckBox)findViewById(R.id.cb_gl16bit)).setPaintFlags(((CheckBox)findViewById(R.id.cb_gl16bit)).getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			somethingChanged = true;
		}
		else 
			((CheckBox)findViewById(R.id.cb_gl16bit)).setPaintFlags(((CheckBox)findViewById(R.id.cb_gl16bit)).getPaintFlags()
					& ( ~Paint.STRIKE_THRU_TEXT_FLAG));
		
		if (EmuSettings.perGameDisableEdgeMarking != EmuSettings.disableEdgeMarking)
		{
			((CheckBox)findViewById(R.id.cb_edge_marking)).setPaintFlags(((CheckBox)findViewById(R.id.cb_edge_marking)).getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			somethingChanged = true;
		}
		else 
			((CheckBox)findViewById(R.id.cb_edge_marking)).setPaintFlags(((CheckBox)findViewById(R.id.cb_edge_marking)).getPaintFlags()
					& ( ~Paint.STRIKE_THRU_TEXT_FLAG));
		
		if (EmuSettings.perGameFixMainEngineScreen != EmuSettings.fixMainEngineScreen)
		{
			((CheckBox)findViewById(R.id.cb_fixmainscreen)).setPaintFlags(((CheckBox)findViewById(R.id.cb_fixmainscreen)).getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			somethingChanged = true;
		}
		else 
			((CheckBox)findViewById(R.id.cb_fixmainscreen)).setPaintFlags(((CheckBox)findViewById(R.id.cb_fixmainscreen)).getPaintFlags()
					& ( ~Paint.STRIKE_THRU_TEXT_FLAG));
		
		if (EmuSettings.frameskipSafe != EmuSettings.perGameFrameskipSafe)
		{
			((CheckBox)findViewById(R.id.cb_fs_safe)).setPaintFlags(((CheckBox)findViewById(R.id.cb_fs_safe)).getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			somethingChanged = true;
		}
		else 
			((CheckBox)findViewById(R.id.cb_fs_safe)).setPaintFlags(((CheckBox)findViewById(R.id.cb_fs_safe)).getPaintFlags()
					& ( ~Paint.STRIKE_THRU_TEXT_FLAG));
		
		if (EmuSettings.perGameSlot2Type != EmuSettings.slot2Type)
		{
			((TextView)findViewById(R.id.set_select_slot2_type)).setPaintFlags(((TextView)findViewById(R.id.set_select_slot2_type)).getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			somethingChanged = true;
		}
		else 
			((TextView)findViewById(R.id.set_select_slot2_type)).setPaintFlags(((TextView)findViewById(R.id.set_select_slot2_type)).getPaintFlags()
					& ( ~Paint.STRIKE_THRU_TEXT_FLAG));
		
		if (EmuSettings.perGameCpuLoad != EmuSettings.cpuLoad)
		{
			((TextView)findViewById(R.id.set_cpu_load_value_hdr)).setPaintFlags(((TextView)findViewById(R.id.set_cpu_load_value_hdr)).getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			somethingChanged = true;
		}
		else 
			((TextView)findViewById(R.id.set_cpu_load_value_hdr)).setPaintFlags(((TextView)findViewById(R.id.set_cpu_load_value_hdr)).getPaintFlags()
					& ( ~Paint.STRIKE_THRU_TEXT_FLAG));
		
		// The notice appears at most once while EmuSettings.firstOverrideInfoShown stays true. The
		// flag is set right after posting, and runOnUiThread called on the UI thread runs the
		// dialog at once.
		if (somethingChanged && (!EmuSettings.firstOverrideInfoShown))
		{
			runOnUiThread(new Runnable() {
				public void run() 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
					builder.setMessage(getResources().getString(R.string.str_set_menu_override_msg)).setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.str_menu_continue), new DialogInterface.OnClickListener() 
						{
		                	public void onClick(DialogInterface dialog, int id) {
		                		dialog.cancel();
		                	}
		                });
					
					builder.create().show();
				}
			});

			EmuSettings.firstOverrideInfoShown = true;
			
		}
	}
	
	/**
	 * Every per-game edit path ends here, while global edits call refreshChangedMarks directly.
	 */
	private void markDirtyAndRefresh()
	{
		// pendingSave must be set before the refresh, so that refreshChangedMarks no longer calls
		// resetPerGameConfig and the change is saved on the next focus loss.
		pendingSave = true;
		refreshChangedMarks();
	}

	/**
	 * Runs bindListeners in game mode over the full table. It is called after the game's stored
	 * config is deleted, so that the controls show the values that remain.
	 */
	private void bindGameListeners()
	{
		bindListeners(activeSettingIds, true);
	}

	/**
	 * Picks a date first, then a time, and stores the sum in EmuSettings.customClock.
	 */
	private void showCustomClockPicker()
	{
		// Both dialogs start at the stored clock, or at the current time when customClock is 0.
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		
		if (EmuSettings.customClock != 0l) cal.setTimeInMillis(EmuSettings.customClock);
		
		final TimePickerDialog timeDlg = new TimePickerDialog
									 (Settings.this, new TimePickerDialog.OnTimeSetListener() 
									 {
										 @Override
										 public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
										 {
											 // Milliseconds since midnight. 13:30 gives (13 * 60 +
											 // 30) * 60 * 1000 = 48,600,000, and the largest
											 // value, for 23:59, is 86,340,000, well inside int
											 // range.
											 long timeOfDay = (hourOfDay * 60 + minute) * 60 * 1000;
											 
											 try
											 {
												// The label is redrawn from the newly stored value
												// with the system's short date and time formats. A
												// failure while formatting returns silently, after
												// customClock has already been set.
												EmuSettings.customClock = customClockBase + timeOfDay;
												
												Calendar newCal = Calendar.getInstance(Locale.getDefault());
												newCal.setTimeInMillis(EmuSettings.customClock);
												
												Date definedTime = new Date(newCal.getTimeInMillis());
											
												java.text.DateFormat dateFormat = DateFormat.getDateFormat(getApplicationContext());
												java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getApplicationContext());
												((TextView)findViewById(R.id.set_selection_custom_clock)).setText(dateFormat.format(definedTime) 
														+ "  " + timeFormat.format(definedTime));
											 }
											 catch (Exception e) { return; }	
										 }
					
									 }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
		
		final DatePickerDialog calDlg = new DatePickerDialog
									 (Settings.this, new DatePickerDialog.OnDateSetListener() 
									 {
										 @Override
										 public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) 
										 {
											 // The year is limited to 2000–2037 whether or not the
											 // picker bounds below are applied.
											 if (year < 2000) year = 2000;
											 if (year > 2037) year = 2037;
											 
											 try
											 {
												 Calendar newCal = Calendar.getInstance(Locale.getDefault());
												 // clear() also zeroes seconds and milliseconds, so
												 // the base is exactly midnight of the chosen day in
												 // the default time zone.
												 newCal.clear();
												 newCal.set(year, month, dayOfMonth, 0, 0);
												 customClockBase = newCal.getTimeInMillis();
												 
												 // The time dialog opens only after a date is set,
												 // and customClock changes only in onTimeSet.
												 // Cancelling either dialog leaves the stored time as
												 // it was.
												 timeDlg.show();	
											 }
											 catch (Exception e) { return; }	
										 }
					
									 }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		
		calDlg.setTitle(R.string.str_set_custom_clock);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			// The deprecated Date constructor counts years from 1900 and months from 0, so these
			// bounds are 1 January 2000 and 31 December 2037, the same range as the clamp in
			// onDateSet. Setting them needs API 11.
			calDlg.getDatePicker().setMinDate(new Date(100, 0, 1, 0, 0).getTime());
			calDlg.getDatePicker().setMaxDate(new Date(137, 11, 31, 0, 0).getTime());
		}
		calDlg.show();
	}
	
	/**
	 * Finds the button's position in row 0 and opens animator child position + 1. An id that is
	 * not in row 0, such as the input button on TV, does nothing.
	 */
	private void showPageFor(int id)
	{
		for (int i = 0; i < activeSettingIds[0].length; i++)
		{
			if (activeSettingIds[0][i] == id)
			{
				showPage(i + 1);
				break;
			}
		}
	}
	
	/**
	 * Shows the popup for the current scope on API 11 and later. It can switch to the per-game
	 * tree, switch back to the global one, or delete the game's stored config. Delete is greyed
	 * out while EmuSettings.perGameSaved is false. Both menu resources must contain
	 * menu_set_delete_game, because the item is looked up and enabled unconditionally.
	 */
	@SuppressLint("NewApi")
	private void showMoreMenu(int id)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			PopupMenu popup = new PopupMenu(Settings.this, findViewById(id));
	        MenuInflater menuInflater = popup.getMenuInflater();
	        menuInflater.inflate(scope == ConfigScope.Global ? 
	        		R.menu.settings_menu_global : R.menu.settings_menu_game, popup.getMenu());
	        popup.getMenu().findItem(R.id.menu_set_delete_game).setEnabled(EmuSettings.perGameSaved);
	        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	        	public boolean onMenuItemClick(MenuItem item)
	        	{
	        		boolean result = true;
	        		
	        		switch (item.getItemId())
        			{
	        			case R.id.menu_set_goto_game:
	        			
	        				scope = ConfigScope.PerGame;
        					settingsAnimator.setDisplayedChild(gamePageIndex);
        					pager.setCurrentPage(gamePageIndex);
	        				break;
	        			
	        			case R.id.menu_set_goto_global:
	        				
	        				scope = ConfigScope.Global;
        					settingsAnimator.setDisplayedChild(0);
        					pager.setCurrentPage(0);
        					break;
        					
        				case R.id.menu_set_delete_game:
        				
        					// After clearing, the screen returns to the global tree.
        					// bindGameListeners reloads the controls, then refreshChangedMarks
        					// recomputes the marks; it also resets the per-game values if
        					// perGameSaved is now false and no edit is pending.
        					EmuSettings.clearGameConfig(getApplicationContext());
        					
        					scope = ConfigScope.Global;
        					settingsAnimator.setDisplayedChild(0);
        					pager.setCurrentPage(0);
        					
        					bindGameListeners();
        					refreshChangedMarks();
        					
        					break;
        					
        				default:
        					
        					// Unknown items return false so that the menu framework may handle
        					// them.
        					result = false;
        			}
	        		
	        		return result;
	        	}
	        });
	        
	        popup.show();
		}
	}
	
	/**
	 * Backs out one level. From the main page it finishes with 4098 if a rotation was picked and
	 * 4097 otherwise. From a per-game sub-page it returns to the per-game page. From the per-game
	 * page or any global sub-page it returns to the main page and resets the scope to Global. Both
	 * the back button and KeyNavigator's back callback use it.
	 */
	private void handleBack()
	{
		if (settingsAnimator.getDisplayedChild() == 0)
		{
			setResult(rotationChanged ? 4098 : 4097);
			finish();
		}
		else
		{
			if ((scope != ConfigScope.Global) && (settingsAnimator.getDisplayedChild() != gamePageIndex))
			{
				settingsAnimator.setDisplayedChild(gamePageIndex);
				pager.setCurrentPage(gamePageIndex);
			}
			else
			{
				settingsAnimator.setDisplayedChild(0);
				pager.setCurrentPage(0);
				
				scope = ConfigScope.Global;
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Every key passes the shared filter first. A null result means the filter consumed the
		// event, so the event is reported as handled and never reaches onKeyDown.
		KeyEvent filteredEvent = inputHandler.filter(event);
		
		if (filteredEvent != null)
		{
			return super.dispatchKeyEvent(filteredEvent);
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Accepts a device name from KeyMapper (request 7, result 4106) or KeyNamer (request 13,
		// result 4112). The name becomes the key-map device, is shown in the label, and enables
		// the rename button. A null intent or any other code pair is ignored.
		if (data == null) return;
			
		if (((requestCode == 7) && (resultCode == 4106))
			|| ((requestCode == 13) && (resultCode == 4112)))
		{
			String deviceName = data.getExtras().getString("DEVICENAME");
			
			if (deviceName != null)
			{	
				EmuSettings.setKeyMapDevice(deviceName);
				((TextView)findViewById(R.id.set_selection_keymapid)).setText(deviceName);
				((Button)findViewById(R.id.btn_inputname)).setEnabled(true);
				((Button)findViewById(R.id.btn_inputname)).setTextColor(0xFFFFFFFE);
			}
		}
	}

	/**
	 * Central click handler for all bound views. Selectors open a list dialog whose callback
	 * stores the chosen index in EmuSettings and updates the label. Checkboxes copy their checked
	 * state, page buttons move the animator, and back buttons return to the main or per-game page.
	 * Each dialog callback runs later and uses the final items array captured when its dialog was
	 * built.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onClick(View v)
	{
		AlertDialog dialog;
		
		AlertDialog.Builder builder;
		
		final String[] items;

		switch (v.getId())
		{
			case R.id.set_select_extdisplay:
				
				items = getResources().getStringArray(R.array.set_extdisplay_type);
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_extdisplay).setItems(R.array.set_extdisplay_type, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						int oldType = EmuSettings.extDisplayType;
						
						switch (which)
						{
							case 1: EmuSettings.extDisplayType = 1; break;
							case 2: EmuSettings.extDisplayType = 2; break;
							default: EmuSettings.extDisplayType = 0;
						}		
						
						if ((items != null) && (EmuSettings.extDisplayType >= 0) && (EmuSettings.extDisplayType < items.length)) 
							 ((TextView)findViewById(R.id.set_selection_extdisplay)).setText(items[EmuSettings.extDisplayType]);
							
						// The restart notice appears only when the type switches between 0 and a
						// non-zero value: 0 to 1 shows it, 1 to 2 does not. Rows other than 1 and
						// 2 store 0.
						if ((oldType != EmuSettings.extDisplayType) && ((oldType == 0) || (EmuSettings.extDisplayType == 0)))
							showToast(Settings.this.getResources().getString(R.string.str_set_restart_req));
						
					}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_extdisplay_screen:
				
				items = getResources().getStringArray(R.array.set_extdisplay_screen);
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_extdisplay_screen).setItems(R.array.set_extdisplay_screen, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{				
						switch (which)
						{
							case 1: EmuSettings.extDisplayScreen = 1; break;
							
							default: EmuSettings.extDisplayScreen = 0;
						}		
						
						if ((items != null) && (EmuSettings.extDisplayScreen >= 0) && (EmuSettings.extDisplayScreen < items.length)) 
							 ((TextView)findViewById(R.id.set_selection_extdisplay_screen)).setText(items[EmuSettings.extDisplayScreen]);
						
					}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;

			case R.id.set_show_moga_mapping:
			
				Intent myIntent = new Intent(this, MappingInfo.class);
		
				// The Pro mapping is chosen when the navigator reports a MOGA Pro; any other
				// connected controller gets the Pocket mapping.
				if (pager.isMogaPro())
				{
					myIntent.putExtra("MAPPINGID", R.array.set_mapping_moga_pro);
					myIntent.putExtra("MAPPINGNAME", "MOGA Pro");
				}
				else
				{
					myIntent.putExtra("MAPPINGID", R.array.set_mapping_moga_pocket);
					myIntent.putExtra("MAPPINGNAME", "MOGA Pocket");
				}
		
				startActivity(myIntent);
				
				break;
				
			case R.id.set_select_slot2_type_game:
				
				items = getResources().getStringArray(R.array.set_slot2_cart_type);
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_slot2_type_title).setItems(R.array.set_slot2_cart_type, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// The row index is range-checked, and an out-of-range selection stores
						// type 0 and shows entry 0. setSlot2Type with perGame true also marks the
						// game config for saving.
						if ((which >= 0) && (which < items.length))
						{	
							setSlot2Type(which, true);
							((TextView)findViewById(R.id.set_selection_slot2_type_game)).setText(items[which]);
						}
						else
						{
							setSlot2Type(0, true);
							((TextView)findViewById(R.id.set_selection_slot2_type_game)).setText(items[0]);
						}
					}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_slot2_type:
				
				items = getResources().getStringArray(R.array.set_slot2_cart_type);
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_slot2_type_title).setItems(R.array.set_slot2_cart_type, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if ((which >= 0) && (which < items.length))
						{	
							setSlot2Type(which, false);
							((TextView)findViewById(R.id.set_selection_slot2_type)).setText(items[which]);
						}
						else
						{
							setSlot2Type(0, false);
							((TextView)findViewById(R.id.set_selection_slot2_type)).setText(items[0]);
						}
					}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_rumbledev:
				
				// The TV and phone lists differ. The same choice is made for the label array and
				// for the dialog, so the index matches the list shown. The index is stored
				// directly in EmuSettings.rumbleDev.
				items = getResources().getStringArray(DeviceUtil.isTv(Settings.this) 
						? R.array.set_rumble_dev_tv : R.array.set_rumble_dev);
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_rumble_dev_title).setItems(
						DeviceUtil.isTv(Settings.this) ? R.array.set_rumble_dev_tv : R.array.set_rumble_dev, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if ((which >= 0) && (which < items.length))
						{	
							EmuSettings.rumbleDev = which;
							((TextView)findViewById(R.id.set_selection_rumbledev)).setText(items[which]);
						}
						else
						{
							EmuSettings.rumbleDev = 0;
							((TextView)findViewById(R.id.set_selection_rumbledev)).setText(items[0]);
						}
						
					}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_custom_clock:
				
				showCustomClockPicker();
				break;
				
			case R.id.set_select_analogtouch:
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
				{
					final String[] analogStickNames = getResources().getStringArray(R.array.set_analogstick_items);
					
					builder = new AlertDialog.Builder(Settings.this);
					builder.setTitle(R.string.str_set_analogtouch_title).setItems(analogStickNames, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Row 0 turns analog touch off with mode -1, and rows 1–3 turn it on
							// with stick modes 0–2. Other rows change nothing.
							switch (which)
							{
								case 0:
									
									EmuSettings.analogStickMode = -1;
									((TextView)findViewById(R.id.set_selection_analogtouch)).setText(analogStickNames[which]);
									EmuSettings.analogTouch = false;
									break;
									
								case 1:
									
									EmuSettings.analogStickMode = 0;
									((TextView)findViewById(R.id.set_selection_analogtouch)).setText(analogStickNames[which]);
									EmuSettings.analogTouch = true;
									break;
									
								case 2:
									
									EmuSettings.analogStickMode = 1;
									((TextView)findViewById(R.id.set_selection_analogtouch)).setText(analogStickNames[which]);
									EmuSettings.analogTouch = true;
									break;
									
								case 3:
									
									EmuSettings.analogStickMode = 2;
									((TextView)findViewById(R.id.set_selection_analogtouch)).setText(analogStickNames[which]);
									EmuSettings.analogTouch = true;
									break;
									
								default:;
							}
						}
					});
					
					dialog = builder.create();
					dialog.show();
				}
				
				break;
				
			case R.id.set_select_autofirespeed:
				
				final String[] autofire = getResources().getStringArray(R.array.set_autofire_frequency);
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_autofirespeed)
						.setItems(R.array.set_autofire_frequency, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{			
						if ((autofire != null) && (which >= 0) && (which < autofire.length))
						{
							EmuSettings.autoFireSpeed = which;
							((TextView)findViewById(R.id.set_selection_autofirespeed)).setText(autofire[which]);
						}
					}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;
																		
			case R.id.set_select_autosave:
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_autosave)
						.setItems(R.array.set_autosave_type, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{				
						String[] autosaveNames = getResources().getStringArray(R.array.set_autosave_type);
						
						if ((autosaveNames != null) && (which >= 0) && (which < autosaveNames.length))
						{
							EmuSettings.autosaveMode = which;
							((TextView)findViewById(R.id.set_selection_autosave)).setText(autosaveNames[which]);
						}
					}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_defaultlayout:
				
				final String[] layoutNames = getResources().getStringArray(isTv ? R.array.set_gm_layouts_tv : R.array.set_gm_layouts);
				
				builder = new AlertDialog.Builder(Settings.this);
				// No row is preselected (-1). Rows 0–6 are stored as defaultLayout and other rows
				// are ignored. The dialog is dismissed either way, because single-choice dialogs
				// do not close on their own.
				builder.setTitle(R.string.str_set_defaultlayout).setSingleChoiceItems(new LayoutSelectAdapter(this, isTv), -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case 0:
							case 1: 
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
								
								EmuSettings.defaultLayout = which;
								((TextView)findViewById(R.id.set_selection_defaultlayout)).setText(layoutNames[which]);
								
								break;
								
							default:;
						}
						dialog.dismiss();
					}
				});		
				
				AlertDialog layoutDialog = builder.create();
				layoutDialog.show();
				
				break;
				
			case R.id.set_select_ctrlskin:
				
				String[] skinNames = VirtualController.listSkinNames();
				String[] allSkins;
				
				// Entry 0 is always the default skin, followed by the skin names, so a row i above
				// 0 maps to skinNames[i - 1].
				if ((skinNames == null) || (skinNames.length <= 0))
				{
					allSkins = new String[1];
					allSkins[0] = getResources().getString(R.string.str_set_ctrlskin_default);
				}
				else
				{
					allSkins = new String [skinNames.length + 1];
					allSkins[0] = getResources().getString(R.string.str_set_ctrlskin_default);
					
					for (int i = 1; i < allSkins.length; i++)
					{
						allSkins[i] = skinNames[i-1];
					}
				}
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_ctrlskin)
						.setItems(allSkins, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Row 0 stores null, which refreshSetting shows as the default skin.
						if ((which <= 0) || (which >= allSkins.length))
						{
							EmuSettings.virtualPadSkinFolder = null;
							((TextView)findViewById(R.id.set_selection_ctrlskin)).setText(getResources().getString(R.string.str_set_ctrlskin_default));
						}
						else
						{
							EmuSettings.virtualPadSkinFolder = allSkins[which];
							((TextView)findViewById(R.id.set_selection_ctrlskin)).setText(EmuSettings.virtualPadSkinFolder);
						}
					}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_color:
				
				builder = new AlertDialog.Builder(Settings.this);
				// ColorAdapter positions are indices into colorValues, and an out-of-range index
				// stores 0. Only the swatch next to the entry is updated; there is no text label.
				builder.setTitle(R.string.str_set_color).setSingleChoiceItems(new ColorAdapter(this, colorValues), -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					
						int selColor = which;
						
						if ((selColor < 0) || (selColor >= colorValues.length)) selColor = 0;
						
						EmuSettings.firmwareColor = selColor;
						
						Settings.this.findViewById(R.id.set_selection_color).setBackgroundColor(colorValues[selColor]);
						
						dialog.dismiss();
					}
				});		
				
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_language:
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_language_title)
						.setItems(R.array.set_fw_languages, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{	
						String[] langNames = getResources().getStringArray(R.array.set_fw_languages);
						
						// When the list is missing or the index is rejected, language 1 is stored
						// with the literal label English, the same fallback onCreate uses.
						if ((langNames == null) || (which < 0) || (which > langNames.length))
						{
							EmuSettings.firmwareLanguage = 1;
							((TextView)findViewById(R.id.set_selection_language)).setText("English");
						}
						else
						{
							EmuSettings.firmwareLanguage = which;
							((TextView)findViewById(R.id.set_selection_language)).setText(langNames[which]);
						}
					}
				});
						
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_menubtn_pos:
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_menubtn_pos)
						.setItems(R.array.set_menu_button_position, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{	
						String[] menuPosNames = getResources().getStringArray(R.array.set_menu_button_position);
						
						if ((menuPosNames != null) && (which >= 0) && (which < menuPosNames.length))
						{
							EmuSettings.menuButtonPos = which;
							((TextView)findViewById(R.id.set_selection_menubtn_pos)).setText(menuPosNames[which]);
							
							// Menu position 4 also shows a warning toast after it is stored.
							if (which == 4) showToast(getResources().getString(R.string.str_set_menubtn_warn));
						}
					}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_rotation:
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_autorotate)
						.setItems(R.array.set_rotation_type, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{	
						String[] rotNames = getResources().getStringArray(R.array.set_rotation_type);
						
						if ((rotNames != null) && (which >= 0) && (which < rotNames.length))
						{
							EmuSettings.rotationMode = which;
							((TextView)findViewById(R.id.set_selection_rotation)).setText(rotNames[which]);
							// Set even when the same mode is picked again; it only decides the
							// result code on exit.
							rotationChanged = true;
						}
					}
				});
		
				dialog = builder.create();
				dialog.show();
	
				break;
				
			case R.id.set_select_miclevel:
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_miclevel)
						.setItems(R.array.set_mic_level_items, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{	
						String[] micLvlNames = getResources().getStringArray(R.array.set_mic_level_items);
						
						if ((micLvlNames != null) && (which >= 0) && (which < micLvlNames.length))
						{
							EmuSettings.micLevel = which;
							((TextView)findViewById(R.id.set_selection_miclevel)).setText(micLvlNames[which]);
						}
					}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_keymapid:
				
				// Row 0 is the detected device, and rows 1–3 are stored key-map slots 0–2, each
				// shown by its device name or by the none label.
				String[] keymapnames = new String[4];
				String setKeyMapNone = getResources().getString(R.string.str_set_keymapnull);
				
				keymapnames[0] = EmuSettings.detectedDeviceName;
				keymapnames[1] = EmuSettings.getKeyMapDevice(0) != null ? EmuSettings.getKeyMapDevice(0) : setKeyMapNone;
				keymapnames[2] = EmuSettings.getKeyMapDevice(1) != null ? EmuSettings.getKeyMapDevice(1) : setKeyMapNone;
				keymapnames[3] = EmuSettings.getKeyMapDevice(2) != null ? EmuSettings.getKeyMapDevice(2) : setKeyMapNone;
				
				builder = new AlertDialog.Builder(Settings.this);
				
				builder.setTitle(R.string.str_set_keymapid)
						.setItems(keymapnames, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{		
						int selIndex;
						
						switch (which)
						{
							case 1: selIndex = 0; break;
							case 2: selIndex = 1; break;
							case 3: selIndex = 2; break;
							default: selIndex = -1;
						}
						
						// The detected device is passed as -1 and a slot by its number. The
						// buttons are then enabled to match: the map view only if the detected
						// device has a built-in map, extra mapping for any slot, and rename only
						// for a slot that already has a device name.
						EmuSettings.setKeyMapId(selIndex);
						
						if (selIndex == -1)
						{	
							if (EmuSettings.detectedHasKeyMap)
							{
								((Button)findViewById(R.id.btn_inputconfig)).setEnabled(true);
								((Button)findViewById(R.id.btn_inputconfig)).setTextColor(0xFFFFFFFE);
								((Button)findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap_show);
							}
							else
							{
								((Button)findViewById(R.id.btn_inputconfig)).setEnabled(false);
								((Button)findViewById(R.id.btn_inputconfig)).setTextColor(0x55FFFFFE);
								((Button)findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap);
							}
							((TextView)findViewById(R.id.set_selection_keymapid)).setText(EmuSettings.detectedDeviceName);
							((Button)findViewById(R.id.btn_inputconfig_extra)).setEnabled(false);
							((Button)findViewById(R.id.btn_inputconfig_extra)).setTextColor(0x55FFFFFE);
							((Button)findViewById(R.id.btn_inputname)).setEnabled(false);
							((Button)findViewById(R.id.btn_inputname)).setTextColor(0x55FFFFFE);
						}
						else
						{
							((Button)findViewById(R.id.btn_inputconfig)).setEnabled(true);
							((Button)findViewById(R.id.btn_inputconfig)).setTextColor(0xFFFFFFFE);
							((Button)findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap);
							((Button)findViewById(R.id.btn_inputconfig_extra)).setEnabled(true);
							((Button)findViewById(R.id.btn_inputconfig_extra)).setTextColor(0xFFFFFFFE);
							
							if ((EmuSettings.getKeyMapDevice(selIndex)) == null)
							{
								((Button)findViewById(R.id.btn_inputname)).setEnabled(false);
								((Button)findViewById(R.id.btn_inputname)).setTextColor(0x55FFFFFE);
								((TextView)findViewById(R.id.set_selection_keymapid)).setText(R.string.str_set_keymapnull);
							}
							else
							{
								((Button)findViewById(R.id.btn_inputname)).setEnabled(true);
								((Button)findViewById(R.id.btn_inputname)).setTextColor(0xFFFFFFFE);
								((TextView)findViewById(R.id.set_selection_keymapid)).setText(EmuSettings.getKeyMapDevice(selIndex));
							}
						}
					}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_extrafunc_1:
				
				showExtraFuncDialog(0);
				break;
				
			case R.id.set_select_extrafunc_2:
				
				showExtraFuncDialog(1);
				break;
				
			case R.id.set_select_extrafunc_3:
				
				showExtraFuncDialog(2);
				break;
					
			case R.id.btn_set_ext_autodrive:
				
				// Each wrapper row forwards the click to its inner checkbox, whose own case below
				// stores the value.
				findViewById(R.id.cb_autodrive).performClick();
				break;
				
			case R.id.btn_set_ext_devicebtn:
				
				findViewById(R.id.cb_devicebtn).performClick();
				break;
				
			case R.id.btn_set_ext_disablemapped:
				
				findViewById(R.id.cb_disablemapped).performClick();
				break;
				
			case R.id.btn_set_ext_threaded:
				
				findViewById(R.id.cb_threaded).performClick();
				break;
				
			case R.id.btn_set_ext_threaded_game:
				
				findViewById(R.id.cb_threaded_game).performClick();
				break;
				
			case R.id.set_select_filter:
				
				// The shader list is read each time the dialog opens, and the chosen name is
				// stored as a string.
				items = EmuSettings.listShaders();
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_filter).setItems(items, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{		
						if ((items != null) && (which >= 0) && (which < items.length))
						{
							EmuSettings.currentFx = items[which];
							((TextView)findViewById(R.id.set_selection_filter)).setText(items[which]);
							refreshChangedMarks();
						}
					}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;	
				
			case R.id.set_select_filter_game:
				
				items = EmuSettings.listShaders();
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_filter).setItems(items, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{		
						if ((items != null) && (which >= 0) && (which < items.length))
						{
							EmuSettings.perGameFx = items[which];
							((TextView)findViewById(R.id.set_selection_filter_game)).setText(items[which]);
							markDirtyAndRefresh();
						}
					}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_soundlatency:
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_soundlatency)
						.setItems(R.array.set_audio_latency_items, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{	
								// Rows 0, 1 and 3 are passed to setSoundLatency unchanged, and any
								// other row stores 2. setSoundLatency already refreshes when the
								// value changes; the call after the switch also refreshes when it
								// does not.
								switch (which)
								{
									case 0: setSoundLatency(0, false); ((TextView)findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_low); break;
									case 1: setSoundLatency(1, false); ((TextView)findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_med); break;
									case 3: setSoundLatency(3, false); ((TextView)findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_vhi); break;
									default: setSoundLatency(2, false); ((TextView)findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_hi);
								}
										
								refreshChangedMarks();
							}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_soundlatency_game:
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_soundlatency)
						.setItems(R.array.set_audio_latency_items, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{	
								switch (which)
								{
									case 0: setSoundLatency(0, true); ((TextView)findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_low); break;
									case 1: setSoundLatency(1, true); ((TextView)findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_med); break;
									case 3: setSoundLatency(3, true); ((TextView)findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_vhi); break;
									default: setSoundLatency(2, true); ((TextView)findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_hi);
								}
										
								// markDirtyAndRefresh runs even when the same latency is picked
								// again, so an unchanged pick still marks the game config for
								// saving.
								markDirtyAndRefresh();
							}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_ffwd_speed:
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_ffwd_speed)
						.setItems(R.array.set_ffwd_speed_items, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{	
								// Row indices equal the stored ffwdSpeed values 0–5, and other
								// rows change nothing.
								switch (which)
								{
									case 0: 
										
										EmuSettings.ffwdSpeed = 0; 
										((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_50); 
	
										break;
										
									case 1:
										
										EmuSettings.ffwdSpeed = 1; 
										((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_150); 
										break;
										
									case 2: 
										
										EmuSettings.ffwdSpeed = 2; 
										((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_200); 
										break;
										
									case 3: 
										
										EmuSettings.ffwdSpeed = 3; 
										((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_300); 
										break;
										
									case 4: 
										
										EmuSettings.ffwdSpeed = 4; 
										((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_400); 
										break;
										
									case 5: 
										
										EmuSettings.ffwdSpeed = 5; 
										((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_unlimited); 
										break;
								}
							
							}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_fs:
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_fs)
						.setItems(R.array.set_fs_items, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{	
								// Rows are ordered none, manual, auto, which differs from the
								// stored order: row 0 stores 1, row 1 stores 2 and row 2 stores 0.
								// The value bar is disabled only for none.
								switch (which)
								{
									case 0:
										
										EmuSettings.frameskipType = 1;
										findViewById(R.id.sb_fs_value).setEnabled(false);
										((TextView)findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_none);
										
										break;
										
									case 1:
										
										EmuSettings.frameskipType = 2;
										findViewById(R.id.sb_fs_value).setEnabled(true);
										((TextView)findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_manual);
										
										break;
										
									case 2:
									
										EmuSettings.frameskipType = 0;
										findViewById(R.id.sb_fs_value).setEnabled(true);
										((TextView)findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_auto);
										
										break;
								}
										
								refreshChangedMarks();
							}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;
				
			case R.id.set_select_fs_game:
				
				builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle(R.string.str_set_fs)
						.setItems(R.array.set_fs_items, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{	
								switch (which)
								{
									case 0:
										
										EmuSettings.perGameFrameskipType = 1;
										findViewById(R.id.sb_fs_value_game).setEnabled(false);
										((TextView)findViewById(R.id.set_selection_fs_game)).setText(R.string.str_set_fs_none);
										
										break;
										
									case 1:
										
										EmuSettings.perGameFrameskipType = 2;
										findViewById(R.id.sb_fs_value_game).setEnabled(true);
										((TextView)findViewById(R.id.set_selection_fs_game)).setText(R.string.str_set_fs_manual);
										
										break;
										
									case 2:
									
										EmuSettings.perGameFrameskipType = 0;
										findViewById(R.id.sb_fs_value_game).setEnabled(true);
										((TextView)findViewById(R.id.set_selection_fs_game)).setText(R.string.str_set_fs_auto);
										
										break;
								}
										
								// The per-game copy is marked for saving whichever row was chosen.
								markDirtyAndRefresh();
							}
				});
				
				dialog = builder.create();
				dialog.show();
				
				break;

			case R.id.btn_inputconfig:
			{
				Intent intent;
				String title;
				
				// If the detected device has a built-in mapping and no slot is selected (-1),
				// MappingInfo only shows that mapping. Otherwise the key mapper opens for result
				// with request code 7, which onActivityResult checks.
				if (EmuSettings.detectedHasKeyMap && (EmuSettings.keyMapId == -1))
				{
					intent = new Intent(this, MappingInfo.class);
					
					intent.putExtra("MAPPINGID", EmuSettings.detectedMappingResId);
					title = EmuSettings.detectedDeviceName;
					intent.putExtra("MAPPINGNAME", title);
					
					startActivity(intent);
				}
				else
				{
					Class<?> cls = isTv ? KeyMapperTV.class : KeyMapper.class;
					intent = new Intent(this, cls);
					intent.putExtra("INPUTTYPEEXT", false);
					startActivityForResult(intent, 7);
				}
				
				break;
			}
			
			case R.id.btn_inputconfig_extra:
			{
				Class<?> cls = isTv ? KeyMapperTV.class : KeyMapper.class;
				Intent intentExtra = new Intent(this, cls);
				// INPUTTYPEEXT true opens the same mapper for the extra mapping, and its result
				// also returns on request code 7.
				intentExtra.putExtra("INPUTTYPEEXT", true);
				startActivityForResult(intentExtra, 7);
				
				break;
			}
				
			case R.id.btn_inputname:
				
				Intent myIntentKeyNamer = new Intent(this, KeyNamer.class);
				// KeyNamer returns on request code 13, which onActivityResult pairs with result
				// 4112.
				startActivityForResult(myIntentKeyNamer, 13);
				
				break;
				
			case R.id.cb_cheats:
				
				EmuSettings.cheatsEnabled = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_autoresume:
				
				EmuSettings.shortcutAutoResume = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_autotrim:
				
				EmuSettings.autoTrim = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_autodrive:
				
				EmuSettings.autoCheckDrive = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_devicebtn:
				
				EmuSettings.disableBackButton = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_ffwd_indicator:
				
				EmuSettings.showFfwdIndicator = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_fixmainscreen:
				
				EmuSettings.fixMainEngineScreen = ((CheckBox)v).isChecked();
				refreshChangedMarks();
				
				break;
				
			case R.id.cb_fixmainscreen_game:
				
				EmuSettings.perGameFixMainEngineScreen = ((CheckBox)v).isChecked();
				
				markDirtyAndRefresh();
				
				break;
				
			case R.id.cb_ffwdtoggle:
				
				EmuSettings.fastForwardToggle = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_analogtriggers:
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
				{
					EmuSettings.analogTriggers = ((CheckBox)v).isChecked();
				}
				
				break;
				
			case R.id.cb_menubtn:
				
				EmuSettings.disableMenuButton = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_showfps:
				
				EmuSettings.showFps = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_showmore:
				
				EmuSettings.showMore = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_smartedit:
				
				EmuSettings.smartEdit = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_fpstransparent:
				
				EmuSettings.fpsTransparent = ((CheckBox)v).isChecked();
				
				break;
			
			case R.id.cb_lua:
				
				EmuSettings.luaEnabled = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_touchthrough:
				
				EmuSettings.touchThrough = ((CheckBox)v).isChecked();
				
				break;	
				
			case R.id.cb_nodiagonals:
				
				EmuSettings.noDiagonals = ((CheckBox)v).isChecked();
				
				break;	
				
			case R.id.cb_haptic:
				
				EmuSettings.hapticFeedback = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_sound:
				
				EmuSettings.soundEnabled = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_mic:
				
				// From API 23 the stored value is set only after the permission check. Meanwhile
				// the checkbox may stay checked, and onRequestPermissionsResult unchecks it if the
				// permission is refused.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestMicPermission();
				else EmuSettings.micEnabled = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_gl16bit:
				
				EmuSettings.glUse16Bit = ((CheckBox)v).isChecked();
				refreshChangedMarks();
				
				break;
				
			case R.id.cb_gl16bit_game:
				
				EmuSettings.perGameGlUse16Bit = ((CheckBox)v).isChecked();
				
				markDirtyAndRefresh();
				
				break;
				
			case R.id.cb_gl_sleep:
				
				EmuSettings.glThreadSleep = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_edge_marking:
				
				EmuSettings.disableEdgeMarking = ((CheckBox)v).isChecked();
				refreshChangedMarks();
				
				break;
				
			case R.id.cb_edge_marking_game:
				
				EmuSettings.perGameDisableEdgeMarking = ((CheckBox)v).isChecked();
				
				markDirtyAndRefresh();
				
				break;
				
			case R.id.cb_custom_clock:
				
				EmuSettings.customClockEnable = ((CheckBox)v).isChecked();
				
				// Enabling the custom clock shows an information dialog; disabling it shows
				// nothing.
				if (EmuSettings.customClockEnable)
				{
					builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.str_set_custom_clock_msg)).setCancelable(true)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() 
					{
		               	public void onClick(DialogInterface dialog, int id) 
		               	{
		               		dialog.cancel();
		               	}
					});
					
					builder.create().show();
				}
				
				break;
				
			case R.id.cb_rtc_system_time:
				
				// The system-time RTC and the custom clock exclude each other in the UI. While
				// system time is on, both custom-clock controls are disabled and greyed, and the
				// stored customClockEnable is left unchanged.
				EmuSettings.rtcSystemTime = ((CheckBox)v).isChecked();
				((CheckBox)findViewById(R.id.cb_custom_clock)).setEnabled(!EmuSettings.rtcSystemTime);
				((TextView)findViewById(R.id.set_select_custom_clock)).setEnabled(!EmuSettings.rtcSystemTime);
				
				if (EmuSettings.rtcSystemTime)
				{
					((CheckBox)findViewById(R.id.cb_custom_clock)).setTextColor(Color.DKGRAY);
					((TextView)findViewById(R.id.set_select_custom_clock)).setTextColor(Color.DKGRAY);
				}
				else
				{
					((CheckBox)findViewById(R.id.cb_custom_clock)).setTextColor(Color.BLACK);
					((TextView)findViewById(R.id.set_select_custom_clock)).setTextColor(Color.BLACK);
				}
				
				break;
				
			case R.id.cb_lowrestextures:
				
				EmuSettings.useLowResTextures = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_preload:
				
				EmuSettings.preloadRoms = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_caching:
				
				EmuSettings.zipCaching = ((CheckBox)v).isChecked();
				
				break;
				
			case R.id.cb_backupinsave:
				
				EmuSettings.backupInSavestates = ((CheckBox)v).isChecked();
				// Turning the option off shows a warning toast, and turning it on shows a restart
				// notice.
				showToast(!EmuSettings.backupInSavestates ? getResources().getString(R.string.str_set_backupinsave_warn) 
						: getResources().getString(R.string.str_set_restart_req));
				
				break;
				
			case R.id.cb_ignorecardlimit:
				
				EmuSettings.ignoreGamecardLimit = ((CheckBox)v).isChecked();
				break;
				
			case R.id.cb_hires:
				
				EmuSettings.hires3D = ((CheckBox)v).isChecked();
				refreshChangedMarks();
				
				break;
				
			case R.id.cb_hires_game:
				
				EmuSettings.perGameHires3D = ((CheckBox)v).isChecked();
				markDirtyAndRefresh();
				break;
				
			case R.id.cb_fs_safe:
				
				EmuSettings.frameskipSafe = ((CheckBox)v).isChecked();
				refreshChangedMarks();
				
				break;
				
			case R.id.cb_fs_safe_game:
				EmuSettings.perGameFrameskipSafe = ((CheckBox)v).isChecked();
				markDirtyAndRefresh();
				break;
			
			case R.id.cb_overwrite:
				
				EmuSettings.overwriteNeedsConfirm = ((CheckBox)v).isChecked();
				break;
				
			case R.id.cb_loadconfirm:
				
				EmuSettings.loadNeedsConfirm = ((CheckBox)v).isChecked();
				break;
				
			case R.id.cb_threaded: 	        		
				
				EmuSettings.threaded3D = ((CheckBox)v).isChecked();
				
				// The warning appears only when the option is switched on; the marks are refreshed
				// either way.
				if (EmuSettings.threaded3D)
				{
					showToast(getResources().getString(R.string.str_set_threaded_warn));
				}	
						
				refreshChangedMarks();
				
				break;
				
			case R.id.cb_threaded_game: 	        		
				
				EmuSettings.perGameThreaded3D = ((CheckBox)v).isChecked();
				
				if (EmuSettings.perGameThreaded3D)
				{
					showToast(getResources().getString(R.string.str_set_threaded_warn));
				}	
						
				markDirtyAndRefresh();
				
				break;
				
			case R.id.cb_disablemapped:				
				
				EmuSettings.disableMapped = ((CheckBox)v).isChecked();	
				break;
				
			case R.id.btn_resetdrive:
			
				// Acts only while an account is stored. It forgets the account, shows a
				// confirmation, and greys the button so it cannot be pressed again on this screen.
				if (EmuSettings.googleDriveAccount != null)
				{
					EmuSettings.googleDriveAccount = null;
					builder = new AlertDialog.Builder(Settings.this);
					builder.setMessage(getResources().getString(R.string.str_set_resetdrive_confirm)).setCancelable(true)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface dialog, int id) {
		                		dialog.cancel();
		                	}
		               });
						
					builder.create().show();
					
					((Button)findViewById(R.id.btn_resetdrive)).setEnabled(false);
					((Button)findViewById(R.id.btn_resetdrive)).setTextColor(Color.GRAY);
				}
				
				break;
			
			case R.id.btn_set_video_game:
				
				// The four per-game sub-pages follow the per-game page directly, in the order
				// video, audio, system, advanced.
				showPage(gamePageIndex + 1);
				
				break;
				
			case R.id.btn_set_audio_game:
				
				showPage(gamePageIndex + 2);
				
				break;
				
			case R.id.btn_set_system_game:
				
				showPage(gamePageIndex + 3);
				
				break;
				
			case R.id.btn_set_advanced_game:
				
				showPage(gamePageIndex + 4);
				
				break;	
				
			case R.id.btn_settings_more:
			
				// Both more buttons open the same popup anchored to the button pressed, and its
				// contents depend on scope.
				showMoreMenu(R.id.btn_settings_more);
				break;
				
			case R.id.btn_settings_more_game:
			
				showMoreMenu(R.id.btn_settings_more_game);
				break;
				
			case R.id.btn_settings_back:
			
				handleBack();
				break;
			
			case R.id.btn_set_video:

				showPageFor(R.id.btn_set_video);

				break;
	
			case R.id.btn_set_system:

				showPageFor(R.id.btn_set_system);

				break;
	
			case R.id.btn_set_audio:

				showPageFor(R.id.btn_set_audio);

				break;
	
			case R.id.btn_set_gdrive:

				showPageFor(R.id.btn_set_gdrive);

				break;
				
			case R.id.btn_set_advanced:

				showPageFor(R.id.btn_set_advanced);

				break;
	
			case R.id.btn_set_input:

				showPageFor(R.id.btn_set_input);

				break;
	
			case R.id.btn_set_controller:
				
				// The MOGA separator and mapping entry are shown only while a MOGA controller is
				// connected. INVISIBLE keeps their space in the layout, so the page does not
				// reflow.
				if (pager.isMogaConnected())
				{
					findViewById(R.id.set_moga_seperator).setVisibility(View.VISIBLE);
					findViewById(R.id.set_show_moga_mapping).setVisibility(View.VISIBLE);
					findViewById(R.id.set_show_moga_mapping).setEnabled(true);
				}
				else
				{
					findViewById(R.id.set_moga_seperator).setVisibility(View.INVISIBLE);
					findViewById(R.id.set_show_moga_mapping).setVisibility(View.INVISIBLE);
					findViewById(R.id.set_show_moga_mapping).setEnabled(false);	
				}
				
				showPageFor(R.id.btn_set_controller);

				break;
			
			case R.id.btn_set_general:

				showPageFor(R.id.btn_set_general);

				break;
	
			case R.id.btn_settings_back_video_game:
			
				// Per-game back buttons return to the per-game page and keep the PerGame scope.
				// The global back buttons below return to the main page and reset the scope to
				// Global.
				settingsAnimator.setDisplayedChild(gamePageIndex);
				pager.setCurrentPage(gamePageIndex);
				
				break;
					
			case R.id.btn_settings_back_video:
				
				settingsAnimator.setDisplayedChild(0);
				pager.setCurrentPage(0);
				
				scope = ConfigScope.Global;
				
				break;
				
			case R.id.btn_settings_back_advanced_game:
				
				settingsAnimator.setDisplayedChild(gamePageIndex);
				pager.setCurrentPage(gamePageIndex);
				
				break;
				
			case R.id.btn_settings_back_advanced:
					
				settingsAnimator.setDisplayedChild(0);
				pager.setCurrentPage(0);
				
				scope = ConfigScope.Global;
				
				break;
	
			case R.id.btn_settings_back_audio:
				settingsAnimator.setDisplayedChild(0);
				pager.setCurrentPage(0);
				
				scope = ConfigScope.Global;
				break;
				
			case R.id.btn_settings_back_audio_game:
				settingsAnimator.setDisplayedChild(gamePageIndex);
				pager.setCurrentPage(gamePageIndex);
				break;
				
			case R.id.btn_settings_back_system_game:
				settingsAnimator.setDisplayedChild(gamePageIndex);
				pager.setCurrentPage(gamePageIndex);
				break;
				
			case R.id.btn_settings_back_system:
				
				settingsAnimator.setDisplayedChild(0);
				pager.setCurrentPage(0);
				
				scope = ConfigScope.Global;
				
				break;
				
			case R.id.btn_settings_back_game:
				settingsAnimator.setDisplayedChild(0);
				pager.setCurrentPage(0);
				
				scope = ConfigScope.Global;
				break;
				
			case R.id.btn_settings_back_gdrive:
				settingsAnimator.setDisplayedChild(0);
				pager.setCurrentPage(0);
				
				scope = ConfigScope.Global;
				break;
	
			case R.id.btn_settings_back_input:
				settingsAnimator.setDisplayedChild(0);
				pager.setCurrentPage(0);
				
				scope = ConfigScope.Global;
				break;
				
			case R.id.btn_settings_back_controller:
				settingsAnimator.setDisplayedChild(0);
				pager.setCurrentPage(0);
				
				scope = ConfigScope.Global;
				break;
	
			case R.id.btn_settings_back_general:
				settingsAnimator.setDisplayedChild(0);
				pager.setCurrentPage(0);
				
				scope = ConfigScope.Global;
				break;	
				
			case R.id.btn_wifi:
				
				// Shows an information message only; nothing is stored.
				builder = new AlertDialog.Builder(Settings.this);
				builder.setMessage(getResources().getString(R.string.str_set_wifi_msg)).setCancelable(true)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		               	public void onClick(DialogInterface dialog, int id) {
		               		dialog.cancel();
		               	}
		               });
							
				dialog = builder.create();
				dialog.show();
				
				break;
		}
	}

	/**
	 * Builds the screen in this order: the layout and id table for the device type, the animator,
	 * listeners and initial values through bindListeners, the values refreshSetting does not
	 * cover, the game-menu extras, the system info text, and finally the key navigator. pager is
	 * created last, so nothing before it may use the navigator.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		boolean incomplete = !EmuSettings.initialized;
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// If the activity is recreated from saved state while EmuSettings is not initialized, it
		// finishes at once with result 4113 instead of building the screen.
		if (incomplete && (savedInstanceState != null))
		{
			setResult(4113);
			finish();
			return;
		}
		
		int layoutId = R.layout.settings;
		
		activeSettingIds = phoneSettingIds; 
		
		isTv = DeviceUtil.isTv(this);
		
		if (isTv)
		{
			layoutId = R.layout.settings_tv;
			activeSettingIds = tvSettingIds; 
			// setTheme is called before the layout is set, which Android requires for the theme to
			// apply to the inflated views.
			setTheme(R.style.AppTvTheme);
		}
		
		rotationChanged = false;
		
		// Phone gives 8 + 1 = 9 and TV gives 7 + 1 = 8.
		gamePageIndex = activeSettingIds[0].length + 1;
		scope = ConfigScope.Global;
		pendingSave = false;
		
		// The root is inflated by hand so that FontHelper can apply the typeface to the whole tree
		// before it becomes the content view.
		ViewGroup rootView = (ViewGroup)getLayoutInflater().inflate(layoutId, null, false);
		FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), rootView);
		setContentView(rootView);
		rootView.setFocusableInTouchMode(true);
		settingsAnimator = (ViewAnimator)findViewById(R.id.set_animator);

		Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		settingsAnimator.setInAnimation(fadeInAnimation);
		settingsAnimator.setOutAnimation(fadeOutAnimation);

		// Must come after setContentView and the animator lookup, because bindListeners resolves
		// every view by id.
		bindListeners(activeSettingIds, false);
		findViewById(R.id.btn_settings_back).setOnClickListener(this);
		findViewById(R.id.btn_settings_back_video).setOnClickListener(this);
		findViewById(R.id.btn_settings_back_audio).setOnClickListener(this);
		// The input back button is wired only on phones; onClick still handles its id.
		if (!isTv) findViewById(R.id.btn_settings_back_input).setOnClickListener(this);
		findViewById(R.id.btn_settings_back_controller).setOnClickListener(this);
		findViewById(R.id.btn_settings_back_general).setOnClickListener(this);
		findViewById(R.id.btn_settings_back_gdrive).setOnClickListener(this);
		findViewById(R.id.btn_settings_back_system).setOnClickListener(this);
		findViewById(R.id.btn_settings_back_advanced).setOnClickListener(this);
		
		String[] names;

		// A valid stored slot enables all three mapping buttons and shows that slot's device.
		// Otherwise the detected device is shown, and only the map view may be enabled, by the
		// same rules as the key-map dialog in onClick.
		if ((EmuSettings.keyMapId >= 0) && (EmuSettings.keyMapId < EmuSettings.keyMapDevices.length))
		{
			((TextView)findViewById(R.id.set_selection_keymapid)).setText(EmuSettings.keyMapDevices[EmuSettings.keyMapId]);
			((Button)findViewById(R.id.btn_inputconfig)).setEnabled(true);
			((Button)findViewById(R.id.btn_inputconfig)).setTextColor(0xFFFFFFFE);
			((Button)findViewById(R.id.btn_inputconfig_extra)).setEnabled(true);
			((Button)findViewById(R.id.btn_inputconfig_extra)).setTextColor(0xFFFFFFFE);
			((Button)findViewById(R.id.btn_inputname)).setEnabled(true);
			((Button)findViewById(R.id.btn_inputname)).setTextColor(0xFFFFFFFE);
		}
		else
		{
			if (EmuSettings.detectedHasKeyMap)
			{
				((Button)findViewById(R.id.btn_inputconfig)).setEnabled(true);
				((Button)findViewById(R.id.btn_inputconfig)).setTextColor(0xFFFFFFFE);
				((Button)findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap_show);
			}
			else
			{
				((Button)findViewById(R.id.btn_inputconfig)).setEnabled(false);
				((Button)findViewById(R.id.btn_inputconfig)).setTextColor(0x55FFFFFE);
				((Button)findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap);
			}

			((TextView)findViewById(R.id.set_selection_keymapid)).setText(EmuSettings.detectedDeviceName);
			((Button)findViewById(R.id.btn_inputconfig_extra)).setEnabled(false);
			((Button)findViewById(R.id.btn_inputconfig_extra)).setTextColor(0x55FFFFFE);
			((Button)findViewById(R.id.btn_inputname)).setEnabled(false);
			((Button)findViewById(R.id.btn_inputname)).setTextColor(0x55FFFFFE);
		}

		String[] langs = getResources().getStringArray(R.array.set_fw_languages);

		if ((langs != null) && (EmuSettings.firmwareLanguage >= 0) && (EmuSettings.firmwareLanguage < langs.length))
		{
			((TextView)findViewById(R.id.set_selection_language)).setText(langs[EmuSettings.firmwareLanguage]);
		}
		else
		{
			// An out-of-range language is corrected to 1 in EmuSettings itself, with the literal
			// label English.
			EmuSettings.firmwareLanguage = 1;
			((TextView)findViewById(R.id.set_selection_language)).setText("English");
		}

		names = getResources().getStringArray(R.array.set_autosave_type);

		if ((names != null) && (EmuSettings.autosaveMode >= 0) && (EmuSettings.autosaveMode < names.length))
		{
			((TextView)findViewById(R.id.set_selection_autosave)).setText(names[EmuSettings.autosaveMode]);
		}
		
		names = getResources().getStringArray(isTv ? R.array.set_gm_layouts_tv : R.array.set_gm_layouts);

		if ((names != null) && (EmuSettings.defaultLayout >= 0) && (EmuSettings.defaultLayout < names.length))
		{
			((TextView)findViewById(R.id.set_selection_defaultlayout)).setText(names[EmuSettings.defaultLayout]);
		}
		
		names = getResources().getStringArray(R.array.set_autofire_frequency);

		if ((names != null) && (EmuSettings.autoFireSpeed >= 0) && (EmuSettings.autoFireSpeed < names.length))
		{
			((TextView)findViewById(R.id.set_selection_autofirespeed)).setText(names[EmuSettings.autoFireSpeed]);
		}

		// With no stored account the reset button is greyed and disabled.
		if (EmuSettings.googleDriveAccount != null) findViewById(R.id.btn_resetdrive).setOnTouchListener(this);
		else
		{
			((Button)findViewById(R.id.btn_resetdrive)).setEnabled(false);
			((Button)findViewById(R.id.btn_resetdrive)).setTextColor(Color.GRAY);
		}
		
		((EditText)findViewById(R.id.sys_nick)).setText(EmuSettings.firmwareNick);
		((EditText)findViewById(R.id.sys_bday)).setText(String.format("%02d/%02d", EmuSettings.firmwareBdayDay, EmuSettings.firmwareBdayMonth));
		
		// An out-of-range color index is corrected to 0 in EmuSettings itself before the swatch is
		// drawn.
		if ((EmuSettings.firmwareColor < 0) || (EmuSettings.firmwareColor >= colorValues.length)) EmuSettings.firmwareColor = 0;
		
		findViewById(R.id.set_selection_color).setBackgroundColor(colorValues[EmuSettings.firmwareColor]);
		
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		findViewById(R.id.set_select_custom_clock).setOnClickListener(this);
		
		try
		{
			// With customClock 0 the label shows the current date and time. If formatting fails,
			// the label stays as laid out.
			if (EmuSettings.customClock != 0l) cal.setTimeInMillis(EmuSettings.customClock);
			
			Date definedTime = new Date(cal.getTimeInMillis());
			
			java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
			java.text.DateFormat timeFormat = DateFormat.getTimeFormat(this);
			((TextView)findViewById(R.id.set_selection_custom_clock)).setText(dateFormat.format(definedTime) + "  " + timeFormat.format(definedTime));
		}
		catch (Exception e) {}
		
		// Mirrors the cb_rtc_system_time case in onClick, so the screen opens with the
		// custom-clock controls already disabled.
		if (EmuSettings.rtcSystemTime)
		{
			((CheckBox)findViewById(R.id.cb_custom_clock)).setEnabled(false);
			((TextView)findViewById(R.id.set_select_custom_clock)).setEnabled(false);
			
			((CheckBox)findViewById(R.id.cb_custom_clock)).setTextColor(Color.DKGRAY);
			((TextView)findViewById(R.id.set_select_custom_clock)).setTextColor(Color.DKGRAY);
		}
		
		String[] rumbleDevs = getResources().getStringArray(
				DeviceUtil.isTv(Settings.this) ? R.array.set_rumble_dev_tv : R.array.set_rumble_dev);
		
		// An out-of-range rumble device shows entry 0 and leaves the stored value unchanged.
		if ((EmuSettings.rumbleDev >= 0) && (EmuSettings.rumbleDev < rumbleDevs.length))
			((TextView)findViewById(R.id.set_selection_rumbledev)).setText(rumbleDevs[EmuSettings.rumbleDev]);
		else ((TextView)findViewById(R.id.set_selection_rumbledev)).setText(rumbleDevs[0]);
	
		ComponentName caller;
		
		// Per-game controls are wired only when the screen was started for result by .ui.GameMenu,
		// because getCallingActivity is null after a plain startActivity. Otherwise the more
		// button is hidden, which also turns off the TV shortcut in onKeyDown.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && ((caller = getCallingActivity()) != null)
				&& caller.getShortClassName().equals(".ui.GameMenu"))
		{
			findViewById(R.id.btn_settings_more).setOnClickListener(this);
			findViewById(R.id.btn_settings_more_game).setOnClickListener(this);
			findViewById(R.id.btn_settings_back_game).setOnClickListener(this);
			findViewById(R.id.btn_settings_back_video_game).setOnClickListener(this);
			findViewById(R.id.btn_settings_back_audio_game).setOnClickListener(this);
			findViewById(R.id.btn_settings_back_system_game).setOnClickListener(this);
			findViewById(R.id.btn_settings_back_advanced_game).setOnClickListener(this);
			inGameMenu = true;
			// Runs once at start so the marks reflect the stored per-game config right away.
			refreshChangedMarks();
		}
		else findViewById(R.id.btn_settings_more).setVisibility(View.INVISIBLE);
		
		String mode = "not supported";
		
		// Maps DraSticJNI.cpuMode values 0–4 to a name for the info text; any other value shows
		// "not supported".
		switch (DraSticJNI.cpuMode)
		{
			case 0: mode = "ARMv7 NEON"; break;
			case 1: mode = "ARMv7 compatibility"; break;
			case 2: mode = "X86"; break;
			case 3: mode = "ARMv8"; break;
			case 4: mode = "X86_64"; break;
		}
		
		String infotext = DraSticJNI.getInfoString() + "\nThreads: " 
				+ EmuSettings.threadCount + "\nMode: " + mode;
		
		// The output sample rate and buffer size properties need API 17 and are added only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			infotext += "\nSample Rate: " + audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
					 + "\nBuffer Size: " + audio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
		}
		
		((TextView)findViewById(R.id.system_info)).setText(infotext);
		
		// The navigator gets the same id table, and its back callback is handleBack, so key
		// navigation and the on-screen back button behave alike.
		pager = new KeyNavigator(this, activeSettingIds, new BackListener() {
			public void onBack() {
				Settings.this.handleBack();
			}			
		});
		
		inputHandler = KeyEventFilter.getInstance();
	}

	@Override
	public void onDestroy()
	{	
		// pager is null when onCreate returned early on an uninitialized restore.
		if (pager != null) pager.onDestroy();
		
		super.onDestroy();
	}

	/**
	 * The TV popup shortcut gets the key first, and every other key goes to KeyNavigator, whose
	 * return value decides whether the key counts as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		int keyNum = event.getKeyCode();
		
		// On TV, the X button or EmuSettings.activeKeyMap[1] opens the popup menu. This works only on
		// the main or per-game page, and only when the more button is visible, i.e. when the
		// screen was opened from the game menu.
		if (isTv && (findViewById(R.id.btn_settings_more).getVisibility() == View.VISIBLE) 
				&& ((settingsAnimator.getDisplayedChild() == 0) || (settingsAnimator.getDisplayedChild() == gamePageIndex)) 
				&& ((keyNum == KeyEvent.KEYCODE_BUTTON_X) || (keyNum == EmuSettings.activeKeyMap[1])))
		{
			if (scope == ConfigScope.Global) showMoreMenu(R.id.btn_settings_more);
			else showMoreMenu(R.id.btn_settings_more_game);
			
			return true;
		}
		
		return pager.onKeyDown(keyNum);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Key-up events are never consumed here.
		return false;
	}

	@Override
	public void onPause()
	{
		if (pager != null) pager.onPause();
		
		super.onPause();
	}

	/**
	 * Stores the bar position for the matching setting and updates its text. This also runs when
	 * refreshSetting calls setProgress. Only user moves (fromUser) call refreshChangedMarks or
	 * markDirtyAndRefresh, so loading values never marks the game config for saving.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{		
		int saveProgress = progress;
		
		switch (seekBar.getId())
		{
			case R.id.sb_fs_value:
				
				EmuSettings.frameskipValue = saveProgress;
				((TextView)findViewById(R.id.set_fs_value)).setText(""+saveProgress);
				
				if (fromUser) refreshChangedMarks();
				
				break;	
				
			case R.id.sb_fs_value_game:
				
				EmuSettings.perGameFrameskipValue = saveProgress;
				((TextView)findViewById(R.id.set_fs_value_game)).setText(""+saveProgress);
				
				if (fromUser) markDirtyAndRefresh();
				
				break;
				
			case R.id.sb_volume_value:
				
				// Volume is kept within 0–10, and 7 shows "70%".
				if (saveProgress < 0) saveProgress = 0;
				if (saveProgress > 10) saveProgress = 10;
				
				EmuSettings.volume = saveProgress;
				((TextView)findViewById(R.id.set_volume_value)).setText(""+saveProgress * 10 + "%");
				
				break;
				
			case R.id.sb_cpu_load_value:
				
				EmuSettings.cpuLoad = saveProgress;
				((TextView)findViewById(R.id.set_cpu_load_value)).setText(String.format("%.2f", Math.pow(10, saveProgress / 100.) - 1));
				
				if (fromUser) refreshChangedMarks();
				
				break;
				
			case R.id.sb_cpu_load_value_game:
				
				EmuSettings.perGameCpuLoad = saveProgress;
				((TextView)findViewById(R.id.set_cpu_load_value_game)).setText(String.format("%.2f", Math.pow(10, saveProgress / 100.) - 1));
				
				if (fromUser) markDirtyAndRefresh();
				
				break;
				
			case R.id.sb_deadzone_value:
				
				if (saveProgress > 100) saveProgress = 100;
				
				// Stored as a fraction, so 35 becomes 0.35; values above 100 are capped first.
				EmuSettings.analogDeadzone = saveProgress / 100.f;
				((TextView)findViewById(R.id.set_deadzone_value)).setText(""+saveProgress+"%");
				
				break;
				
			case R.id.sb_ctrlalpha_value:
				
				if (saveProgress > 100) saveProgress = 100;
				
				EmuSettings.controllerAlpha = saveProgress / 100.f;
				((TextView)findViewById(R.id.set_ctrlalpha_value)).setText(""+saveProgress+"%");
				
				break;
				
			case R.id.sb_dpadmod_value:
			
				if (saveProgress > 100) saveProgress = 100;
				// Maps 0–100 to 1.00–3.00: progress 50 gives 2.00, shown as "2.00". The button
				// modifier below uses the same scale.
				EmuSettings.dpadModifier = ((float)saveProgress) * 0.02f + 1;
				((TextView)findViewById(R.id.set_dpadmod_value)).setText(String.format("%2.2f", EmuSettings.dpadModifier));
				
				break;
				
			case R.id.sb_btnmod_value:
				
				if (saveProgress > 100) saveProgress = 100;
				EmuSettings.buttonModifier = ((float)saveProgress) * 0.02f + 1;
				((TextView)findViewById(R.id.set_btnmod_value)).setText(String.format("%2.2f", EmuSettings.buttonModifier));
				
				break;
				
			case R.id.sb_extborder_value:
				
				// The external border is kept within 0–20 percent.
				if (saveProgress < 0) saveProgress = 0;
				else if (saveProgress > 20) saveProgress = 20;
				
				EmuSettings.extDisplayBorder = saveProgress;
				((TextView)findViewById(R.id.set_extborder_value)).setText(""+EmuSettings.extDisplayBorder+"%");
				
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{	
		switch (requestCode) 
		{
			case 1:
				
		        // Request code 1 comes from requestMicPermission. A single granted result copies
		        // the checkbox into micEnabled. Any other outcome, including an empty result after
		        // an interrupted request, unchecks the box, turns the mic off and explains why in
		        // a dialog that only OK can close.
		        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
		        {
		            EmuSettings.micEnabled = ((CheckBox)findViewById(R.id.cb_mic)).isChecked();
		        } 
		        else 
		        {
		        	((CheckBox)findViewById(R.id.cb_mic)).setChecked(false); EmuSettings.micEnabled = false;
		        
		        	runOnUiThread(new Runnable() {
						public void run() {
		        			AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
		        			builder.setMessage(getResources().getString(R.string.str_perm_mic_warn)).setCancelable(false)
		        				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        					public void onClick(DialogInterface dialog, int id) {
		        						dialog.cancel();
		        					}
		        				});
		        			builder.create().show();
		        	  }});
		        }
		}
		
	}

	@Override
	public void onResume()
	{
		if (pager != null) pager.onResume();

		super.onResume();
	}

	/**
	 * Nothing to do here, because every progress change is already stored in onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	/**
	 * Recolors a button's text on press and restores the normal color on release. It returns false
	 * in every case, so the click handler still runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// The cast is unchecked, so this listener must be attached only to Buttons, as
		// bindListeners and onCreate do.
		Button b = (Button)v;

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN: 
			
				b.setTextColor(0xFFFF6600); 
				break;
				
			case MotionEvent.ACTION_UP: 
			
				b.setTextColor(0xFFFFFFFE); 
				break;
				
			default: return false;
			
		}

		return false;
	}

	/**
	 * Commits the free-text firmware fields and any pending per-game config whenever the window
	 * loses focus. That covers a dialog taking focus as well as leaving the screen.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{	
		super.onWindowFocusChanged(hasFocus);
		
		if (!hasFocus)
		{
			EmuSettings.firmwareNick = ((EditText)findViewById(R.id.sys_nick)).getText().toString();
			String bday = ((EditText)findViewById(R.id.sys_bday)).getText().toString();
			String[] bdayParts = null;
			// Birthday used when the text cannot be parsed: day 7, month 7.
			int day = 7;
			int month = 7;
			
			// Separators are tried in the order dot, dash, slash. The first part is the day and
			// the second the month. "12/3" gives day 12 and month 3. "12" has no separator and
			// keeps 7/7. "12/x" sets day 12 and then fails on the month, which stays 7, because
			// the day is parsed first.
			if (bday.contains("."))
			{
				bdayParts = bday.split("\\.");
			}
			else if (bday.contains("-"))
			{
				bdayParts = bday.split("-");
			}
			else if (bday.contains("/"))
			{
				bdayParts = bday.split("/");
			}
			
			if (bdayParts != null)
			{
				try
				{
					day = Integer.parseInt(bdayParts[0]);
					month = Integer.parseInt(bdayParts[1]);
				} catch (Exception e) {}
			}
			
			EmuSettings.firmwareBdayDay = day;
			EmuSettings.firmwareBdayMonth = month;
			
			// The flag is cleared only after saving, so later per-game edits set it again and are
			// saved on the next focus loss.
			if (pendingSave)
			{
				EmuSettings.savePerGameConfig(getApplicationContext());
				pendingSave = false;
			}
		}
	}
}
