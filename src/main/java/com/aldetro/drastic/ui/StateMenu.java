/*
 * Shows the save-state slots for the game at the activity's GAMEPATH extra, in one of three modes
 * taken from the SAVEMENUTYPE extra: load (0), save (1) or manage (2). buildSlotList scans the
 * savestate folder, loadSlotInfo parses each file's header and snapshots into a SaveSlot, and
 * SlotAdapter draws those entries sorted newest first. The fields slotUsed, freeSlot, currentSlot
 * and driveSlotAvail are shared by the click handlers, the drive round trips in onActivityResult
 * and updateButtons, and each of them must keep these fields in step with the files on disk. A
 * load ends the activity with result 4102 and a LOADSLOT extra; the static helpers let other
 * screens check slots without opening the menu.
 */
package com.aldetro.drastic.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.data.EmulatorConfig;
import com.aldetro.drastic.ui.input.ControllerHelper;
import com.aldetro.drastic.ui.input.KeyEventFilter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import nds.tszyjddgj.R;

/**
 * Handles touch, keyboard and external controller input itself, turning stick and pad input into
 * D-pad, Enter and Back key events that onKeyDown uses to move through the list and the detail
 * buttons.
 */
public class StateMenu extends Activity implements View.OnClickListener, View.OnTouchListener, ControllerListener {
	/**
	 * Emulator state flags, loaded on first use by isStateCompatible or onCreate and then kept for
	 * the life of the process; -1 means they have not been loaded yet.
	 */
	private static int cachedFlags = -1;

	/**
	 * Returns bits 3-2 of the byte at offset 36 as a value from 0 to 3, or -1 when the file cannot
	 * be opened or ends before that byte. For example, a byte of 0x0C gives (12 >>> 2) & 3 = 3.
	 */
	private static int readSaveFlags(File file) {
		int f = -1;
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(file));
			dis.skipBytes(36); //skip first 9 integers of the file header
			// read() returns -1 at end of file, so a truncated file keeps f at -1 and skips the
			// bit extraction.
			f = dis.read();
			if (f >= 0)
				f = (f >>> 2) & 0x3; //bit 3-2
			dis.close();
		} catch (Exception e) {
		}
		return f;
	}

	/**
	 * A save is compatible unless the emulator has a flag bit set that the save lacks. For
	 * example, cachedFlags 2 and saveFlags 1 fail the first test, while cachedFlags 1 and
	 * saveFlags 3 pass both. Unreadable files always count as incompatible.
	 */
	public static boolean isStateCompatible(File f) {
		if (cachedFlags < 0) {
			cachedFlags = EmulatorConfig.getStateFlags();
		}

		int saveFlags = readSaveFlags(f);
		if (saveFlags < 0)
			return false;

		if (((cachedFlags & 2) != 0) && ((saveFlags & 2) == 0))
			return false;

		if (((cachedFlags & 1) != 0) && ((saveFlags & 1) == 0))
			return false;

		return true;
	}

	/**
	 * One row of the list. Slots 0-7 are the numbered slots, 8 is the quick-save and 9 the
	 * autosave. The same type also stands in for the "new save" row and for drive-only rows, both
	 * of which have an empty path.
	 */
	private class SaveSlot {
		String path;
		String dateText;
		String slotLabel;
		int headerFlags;
		String version;
		/**
		 * Milliseconds, either the file's modification time or the moment of a save or copy; the
		 * comparator sorts on it and 0 marks a drive-only placeholder row.
		 */
		long timestamp;
		/**
		 * Played time in seconds, read from the header only when the file marks it present; 0
		 * hides the line in the row.
		 */
		long playTime;
		long size;
		/**
		 * False for files of 68 bytes or less, or when the header's data length plus 68 does not
		 * equal the file size; such rows are drawn as corrupted.
		 */
		boolean valid;
		int slot;
		Bitmap topBitmap;
		Bitmap bottomBitmap;
	}

	/**
	 * Puts the free slot first and then sorts newest first. Rows with equal timestamps compare as
	 * equal before the free-slot test is reached, so two placeholders with timestamp 0 keep their
	 * relative order.
	 */
	private final class SlotComparator implements Comparator<SaveSlot> {
		public int compare(SaveSlot a, SaveSlot b) {
			if (a.timestamp == b.timestamp) return 0;

			// the free slot goes first
			if (a.slot == freeSlot) return -1;
			if (b.slot == freeSlot) return +1;

			// Reverse order on timestamp: a later save returns -1 and so comes first in the list.
			return a.timestamp < b.timestamp ? +1 : -1;
		}
	}

	/**
	 * Holds the list that setupList builds and changes it in place. Each change except sortSlots
	 * calls notifyDataSetChanged, so callers of sortSlots must call it themselves.
	 */
	private class SlotAdapter extends BaseAdapter {
		private List<SaveSlot> slots;
		private LayoutInflater inflater;
		private boolean tvLayout;

		public SlotAdapter(Context ctx, List<SaveSlot> s, boolean tvMode) {
			inflater = LayoutInflater.from(ctx);
			slots = s;
			tvLayout = tvMode;
		}

		/**
		 * Linear search by slot number rather than list position, since sorting keeps changing
		 * positions; returns null when the slot is not listed.
		 */
		public SaveSlot findSlot(int n) {
			for (SaveSlot stat : slots) {
				if (stat.slot == n)
					return stat;
			}

			return null;
		}

		/**
		 * Re-sorts after the add so a new or copied save, which gets the current time, moves to
		 * the top, below only the free-slot row.
		 */
		public void addSlot(SaveSlot s) {
			slots.add(s);
			Collections.sort(slots, new SlotComparator());
			notifyDataSetChanged();
		}

		public void sortSlots() {
			Collections.sort(slots, new SlotComparator());
		}

		/**
		 * Removes only the first row with that slot number; the list is notified even when nothing
		 * matched.
		 */
		public void removeSlot(int n) {
			SaveSlot found = null;
			Iterator<SaveSlot> iter = slots.iterator();
			while (iter.hasNext()) {
				SaveSlot stat = iter.next();
				if (stat.slot == n) {
					found = stat;
					break;
				}
			}
			if (found != null)
				slots.remove(found);
			notifyDataSetChanged();
		}

		public int getCount() {
			return slots.size();
		}

		public Object getItem(int position) {
			return slots.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView slotView;
			TextView dateView;
			TextView infoView;
			ImageView topImage;
			ImageView bottomImage;
			ImageView driveIcon;
		}

		/**
		 * Rows are recycled: a fresh row is inflated from the TV or normal layout and its child
		 * views are cached in a ViewHolder tag, so a reused row skips the findViewById lookups.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = (tvLayout) ?
					inflater.inflate(R.layout.state_view_tv, null) :
					inflater.inflate(R.layout.state_view, null);
				holder = new ViewHolder();
				holder.topImage = (ImageView) convertView.findViewById(R.id.save_img_top);
				holder.bottomImage = (ImageView) convertView.findViewById(R.id.save_img_bottom);
				holder.dateView = (TextView) convertView.findViewById(R.id.save_date);
				holder.slotView = (TextView) convertView.findViewById(R.id.save_slot);
				holder.infoView = (TextView) convertView.findViewById(R.id.save_info);
				holder.driveIcon = (ImageView) convertView.findViewById(R.id.save_slot_drive_avail);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every branch below sets the image, visibility and text that a recycled row may still
			// carry from a different kind of slot.
			SaveSlot stat = slots.get(position);
			String info = "";
			if (stat.valid) {
				// In the save menu the free-slot entry has no snapshot, so it shows the add icon
				// and the "new save" text instead.
				if (menuType == 1 && stat.slot == freeSlot) {
					holder.topImage.setImageResource(R.drawable.ic_menu_add);
					holder.bottomImage.setVisibility(ImageView.INVISIBLE);
					info = getResources().getString(R.string.str_sm_newsave);
				} else {
					holder.topImage.setImageBitmap(stat.topBitmap);
					holder.bottomImage.setImageBitmap(stat.bottomBitmap);
					holder.bottomImage.setVisibility(ImageView.VISIBLE);
					// For example, 3725 seconds formats as 01:02:05: 3725/3600 = 1 hour,
					// (3725/60)%60 = 2 minutes, 3725%60 = 5 seconds.
					if (stat.playTime > 0) {
						info = String.format("%s: %02d:%02d:%02d\n", getResources().getString(R.string.str_sm_state_played),
							stat.playTime / 3600, (stat.playTime / 60) % 60, stat.playTime % 60);
					}
				}
				// Only the manage menu shows the drive marker, the size and the recorded version.
				// The size is in MiB, so 2097152 bytes shows as 2.00MB.
				if (menuType == 2) {
					holder.driveIcon.setVisibility(ImageView.VISIBLE);
					// The bound test keeps the lookup inside the 10-entry driveSlotAvail array.
					if (stat.slot < 10 && driveSlotAvail[stat.slot]) {
						holder.driveIcon.setImageResource(R.drawable.m_drive_avail_1);
					} else {
						holder.driveIcon.setImageResource(R.drawable.m_drive_avail_0);
					}
					info += String.format("%s: %2.2fMB\n", getResources().getString(R.string.str_sm_state_size), stat.size / 1048576.0);
					if (stat.version != null) {
						info += getResources().getString(R.string.str_sm_state_version) + ": " + stat.version;
					}
				} else {
					holder.driveIcon.setVisibility(ImageView.INVISIBLE);
				}
			} else {
				// Invalid rows get the delete icon and the corrupted text; in the manage menu a
				// click on one offers deletion.
				holder.topImage.setImageResource(R.drawable.ic_delete);
				holder.bottomImage.setVisibility(ImageView.INVISIBLE);
				info = getResources().getString(R.string.str_sm_state_corrupted);
			}

			holder.slotView.setText(stat.slotLabel);
			holder.dateView.setText(stat.dateText);
			holder.infoView.setText(info);

			return convertView;
		}
	}

	private KeyEventFilter keyFilter;
	private Controller controller;
	/**
	 * Index into buttonIds of the detail button that has pad focus, or -1 when none has it yet.
	 */
	private int focusIndex;
	/**
	 * The order of these ids is the order in which focusNext and focusPrevious cycle through the
	 * detail buttons.
	 */
	private static final int[] buttonIds = { R.id.btn_state_play,
											 R.id.btn_state_copy,
											 R.id.btn_state_delete,
											 R.id.btn_state_download,
											 R.id.btn_state_upload };
	private ViewAnimator animator;
	/**
	 * Set while the controller stick is pushed past 0.5, so one push sends one key event until the
	 * stick returns to centre.
	 */
	private boolean stickHeld;
	private String gamePath;
	private ListView listView;
	/**
	 * 0 = load, 1 = save, 2 = manage, matching the cases in setupList.
	 */
	private int menuType;
	/**
	 * Indexed by slot number 0-9; true when that slot's file exists. buildSlotList resets it, and
	 * saves, copies, deletions and drive downloads update it.
	 */
	private boolean[] slotUsed = new boolean[10];
	private int currentSlot;
	/**
	 * Lowest numbered slot from 0 to 7 without a file, or -1 when all eight exist. Quick-save and
	 * autosave slots are never chosen.
	 */
	private int freeSlot;
	/**
	 * Per slot, whether the drive reported a copy; filled by the check started from openDrive and
	 * by successful uploads.
	 */
	private boolean[] driveSlotAvail = new boolean[10];
	private boolean driveConnected = false;
	private boolean tvMode;

	/**
	 * Builds the list for the given menu type. It must run after setContentView, and after any
	 * pending save has finished, because buildSlotList reads the files on disk at that moment.
	 */
	private void setupList(int menuType) {
		animator = (ViewAnimator) findViewById(R.id.state_animator);
		Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		animator.setInAnimation(in);
		animator.setOutAnimation(out);
		animator.setDisplayedChild(0);

		listView = (ListView) findViewById(R.id.state_list);
		// The list is rebuilt from disk here, which also resets slotUsed and freeSlot.
		listView.setAdapter(new SlotAdapter(getApplicationContext(), buildSlotList(gamePath), tvMode));
		// Elevation exists only from Lollipop on; on those versions the selected row is lifted to
		// 4 and every other visible row dropped to 0, except in TV mode.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			if (!tvMode) {
				listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						int count = listView.getChildCount();
						for (int i = 0; i < count; i++) {
							View child = listView.getChildAt(i);
							if (child != null)
								child.setElevation(0);
						}
						if (view != null)
							view.setElevation(4);
					}

					@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
					public void onNothingSelected(AdapterView<?> parent) {
						int count = listView.getChildCount();
						for (int i = 0; i < count; i++) {
							View child = listView.getChildAt(i);
							if (child != null)
								child.setElevation(0);
						}
					}
				});
			}
		}

		// Each case sets the title, shows or hides the drive bar and installs the click handler
		// for that menu type.
		switch (menuType) {
		case 0:
			((TextView) findViewById(R.id.title_statemenu)).setText(getResources().getString(R.string.str_sm_load));
			((LinearLayout) findViewById(R.id.state_drive)).setVisibility(LinearLayout.INVISIBLE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ListView listView = (ListView) parent;
					SlotAdapter adapter = (SlotAdapter) listView.getAdapter();
					SaveSlot stat = (SaveSlot) adapter.getItem(position);
					if (stat.valid) {
						currentSlot = stat.slot;
						loadState(stat.path);
					}
				}
			});
			break;
		case 1:
			((TextView) findViewById(R.id.title_statemenu)).setText(getResources().getString(R.string.str_sm_save));
			((LinearLayout) findViewById(R.id.state_drive)).setVisibility(LinearLayout.INVISIBLE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ListView listView = (ListView) parent;
					final SlotAdapter adapter = (SlotAdapter) listView.getAdapter();
					final SaveSlot stat = (SaveSlot) adapter.getItem(position);
					// currentSlot must be set before saveStateToSlot, which writes to that slot.
					currentSlot = stat.slot;

					// Confirmation is asked only when the setting is on and the slot already has a
					// file; the free-slot row never has one.
					if (EmuSettings.overwriteNeedsConfirm && slotUsed[stat.slot]) {
						AlertDialog.Builder builder = new AlertDialog.Builder(StateMenu.this);
						builder.setMessage(getResources().getString(R.string.str_ui_overwrite)).setCancelable(false)
							.setPositiveButton(getResources().getString(R.string.str_menu_yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									saveStateToSlot();
									captureSlot(adapter, stat);
									dialog.cancel();
								}
							}).setNegativeButton(getResources().getString(R.string.str_menu_no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						saveStateToSlot();
						captureSlot(adapter, stat);
					}
				}
			});
			break;
		case 2:
			// The network check is done once, when the list is built; the drive bar and the upload
			// and download buttons follow this value.
			driveConnected = isNetworkConnected();
			((TextView) findViewById(R.id.title_statemenu)).setText(getResources().getString(R.string.str_sm_manage));

			// Clears stale drive results; they are only filled again by the check from openDrive.
			for (int i = 0; i < driveSlotAvail.length; i++)
				driveSlotAvail[i] = false;

			if (driveConnected) {
				((LinearLayout) findViewById(R.id.state_drive)).setVisibility(LinearLayout.VISIBLE);
				((ImageView) findViewById(R.id.btn_state_driveupdate)).setOnClickListener(this);
				if (EmuSettings.autoCheckDrive) {
					openDrive();
				}
			} else {
				((LinearLayout) findViewById(R.id.state_drive)).setVisibility(LinearLayout.INVISIBLE);
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ListView listView = (ListView) parent;
					final SlotAdapter adapter = (SlotAdapter) listView.getAdapter();
					final SaveSlot stat = (SaveSlot) adapter.getItem(position);

					// A valid row opens the detail page with text copied from the tapped row's
					// views. The page is shown after 250 ms, which leaves time for the fade
					// animations set above.
					if (stat.valid) {
						currentSlot = stat.slot;
						StateMenu.this.updateButtons();

						CharSequence slot = ((TextView) view.findViewById(R.id.save_slot)).getText();
						CharSequence dt = ((TextView) view.findViewById(R.id.save_date)).getText();
						CharSequence info = ((TextView) view.findViewById(R.id.save_info)).getText();
						((TextView) StateMenu.this.findViewById(R.id.save_slot_detail)).setText(slot);
						((TextView) StateMenu.this.findViewById(R.id.save_date_detail)).setText(dt);
						((TextView) StateMenu.this.findViewById(R.id.save_info_detail)).setText(info);
						((LinearLayout) StateMenu.this.findViewById(R.id.state_drive)).setVisibility(LinearLayout.INVISIBLE);

						StateMenu.this.animator.postDelayed(new Runnable() {
							public void run() {
								StateMenu.this.animator.setDisplayedChild(1);
							}
						}, 250);
					} else {
						// Invalid rows here are corrupted saves, so the only action offered is
						// deleting the file and its row.
						AlertDialog.Builder builder = new AlertDialog.Builder(StateMenu.this);
						builder.setMessage(getResources().getString(R.string.str_menu_del_confirm)).setCancelable(false)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									deleteSlot(stat.slot);
									adapter.removeSlot(stat.slot);
									dialog.cancel();
								}
							}).setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			});
			((TextView) findViewById(R.id.btn_state_download)).setOnClickListener(this);
			((TextView) findViewById(R.id.btn_state_upload)).setOnClickListener(this);
			((TextView) findViewById(R.id.btn_state_delete)).setOnClickListener(this);
			((TextView) findViewById(R.id.btn_state_copy)).setOnClickListener(this);
			((TextView) findViewById(R.id.btn_state_play)).setOnClickListener(this);
			break;
		}
	}

	/**
	 * Posts to the UI thread so that it can be called from any thread.
	 */
	private void showToast(final String info, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), info, duration);
				toast.show();
			}
		});
	}

	/**
	 * Records the slot as the last used one and asks the native emulator to write it, then marks
	 * it used. A save into the free slot moves freeSlot on to the next missing file.
	 */
	private void saveStateToSlot() {
		EmuSettings.saveLastSlot(getApplicationContext(), currentSlot);
		DraSticJNI.saveState(currentSlot, false);
		slotUsed[currentSlot] = true;
		// For example, with freeSlot 2, files for slots 3 and 4 present and 5 missing, the scan
		// from 3 sets freeSlot to 5. If no file from 3 to 7 is missing it stays -1.
		if (currentSlot == freeSlot) {
			String slotPath = EmuSettings.getConfigDir() + "/savestates/";
			String saveSlotPrefix = slotPath + gamePath.substring(gamePath.lastIndexOf("/"), gamePath.lastIndexOf("."))  + "_";
			int start = freeSlot + 1;
			freeSlot = -1;
			for (int i = start; i < 8; i++) {
				File sf = new File(saveSlotPrefix + i + ".dss");
				if (!sf.exists()) {
					freeSlot = i;
					break;
				}
			}
		}

		// The warning is shown only the first time; the flag lives in EmuSettings.
		if (!EmuSettings.firstSavestateWarningShown) {
			EmuSettings.firstSavestateWarningShown = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.str_gm_savestate_warning)).setCancelable(false)
				.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Refreshes a row after a save: dates it now, grabs the current 256x192 screens from the
	 * emulator and scales them to 64x48 thumbnails. If the grab throws, the row keeps its old
	 * images and valid flag.
	 */
	private void captureSlot(final SlotAdapter adapter, final SaveSlot stat) {
		Date date = new Date();
		stat.dateText = formatDate(date);
		stat.timestamp = date.getTime();

		try {
			// 49152 = 256 * 192, one ARGB int per pixel of one screen.
			int[] top = new int[49152];
			int[] bottom = new int[49152];
			DraSticJNI.getScreenBuffers(top, bottom);
			Bitmap t = Bitmap.createBitmap(top, 256, 192, Bitmap.Config.ARGB_8888);
			Bitmap b = Bitmap.createBitmap(bottom, 256, 192, Bitmap.Config.ARGB_8888);
			stat.topBitmap = Bitmap.createScaledBitmap(t, 64, 48, true);
			stat.bottomBitmap = Bitmap.createScaledBitmap(b, 64, 48, true);
			// The full-size bitmaps are recycled once the scaled copies exist, since only the
			// thumbnails are kept.
			t.recycle(); b.recycle();
			stat.valid = true;
		} catch (Exception e) {
		}

		// The list is scrolled to the top because the sort moves the new save to the top row.
		listView.scrollTo(0, 0);
		adapter.sortSlots();
		adapter.notifyDataSetChanged();
		showToast(getResources().getString(R.string.str_sm_saveok), Toast.LENGTH_SHORT);
	}

	/**
	 * Does nothing for unused slots. After a successful delete, a numbered slot below the current
	 * freeSlot, or any numbered slot when none is free, becomes the new free slot. For example,
	 * freeSlot 5 and deleting slot 2 gives 2; deleting 8 or 9 leaves freeSlot unchanged.
	 */
	private void deleteSlot(int slot) {
		if (!slotUsed[slot]) return;
		// Builds the name from EmuSettings.lastGamePath rather than this activity's gamePath,
		// using the text from the last slash to the last dot plus _slot.dss, the same scheme as
		// getSavePath.
		String fn = EmuSettings.lastGamePath.substring(EmuSettings.lastGamePath.lastIndexOf("/"), EmuSettings.lastGamePath.lastIndexOf(".")) + "_" + slot + ".dss";
		String fn2 = EmuSettings.getConfigDir() + "/savestates/" + fn;
		File file = new File(fn2);
		if (file.exists() && file.delete()) {
			slotUsed[slot] = false;
			showToast(getResources().getString(R.string.str_sm_deleteok), Toast.LENGTH_SHORT);
			if (slot != 9 && slot != 8 && (freeSlot < 0 || slot < freeSlot)) {
				freeSlot = slot;
			}
		}
	}

	/**
	 * Copies the file of the selected slot to the free slot and adds a row for it. The argument is
	 * only used for the slotUsed test; the source row is looked up by currentSlot, which is the
	 * same value when called from onClick.
	 */
	private void copyToFreeSlot(int slot) {
		if (!slotUsed[slot]) return;

		if (freeSlot < 0) {
			showToast(getResources().getString(R.string.str_sm_sloterror), Toast.LENGTH_LONG);
			return;
		}

		SlotAdapter adapter = (SlotAdapter) listView.getAdapter();
		// The copy reuses the source's thumbnails, play time, size, version and flags, so no
		// native call is needed for the new row.
		SaveSlot srcStat = adapter.findSlot(currentSlot);
		SaveSlot dstStat = new SaveSlot();

		dstStat.slot = freeSlot;

		String slotPath = EmuSettings.getConfigDir() + "/savestates/";
		String saveSlotPrefix = slotPath + gamePath.substring(gamePath.lastIndexOf("/"), gamePath.lastIndexOf("."))  + "_";
		dstStat.path = saveSlotPrefix + freeSlot + ".dss";
		dstStat.slotLabel = slotLabel(freeSlot);

		dstStat.topBitmap = srcStat.topBitmap;
		dstStat.bottomBitmap = srcStat.bottomBitmap;
		dstStat.playTime = srcStat.playTime;
		dstStat.size = srcStat.size;
		dstStat.version = srcStat.version;
		dstStat.valid = srcStat.valid;
		dstStat.headerFlags = srcStat.headerFlags;

		File src = new File(srcStat.path);
		File dst = new File(dstStat.path);
		// If the file copy fails the method returns with currentSlot and freeSlot unchanged and no
		// row added.
		if (!DeviceUtil.copyFile(src, dst)) {
			return;
		}

		Date date = new Date();
		dstStat.dateText = formatDate(date);
		dstStat.timestamp = date.getTime();

		// The copy becomes the selected and last-used slot, and the next free slot is searched
		// from the slot after it up to 7, as in saveStateToSlot.
		currentSlot = freeSlot;
		EmuSettings.saveLastSlot(getApplicationContext(), currentSlot);
		slotUsed[currentSlot] = true;
		freeSlot = -1;
		for (int i = currentSlot + 1; i < 8; i++) {
			File sf = new File(saveSlotPrefix + i + ".dss");
			if (!sf.exists()) {
				freeSlot = i;
				break;
			}
		}

		listView.scrollTo(0, 0);
		adapter.addSlot(dstStat);
		showToast(getResources().getString(R.string.str_sm_copyok), Toast.LENGTH_SHORT);
	}

	/**
	 * Any exception, such as a missing system service, counts as not connected.
	 */
	private boolean isNetworkConnected() {
		try {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			return (networkInfo != null && networkInfo.isConnected());
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Starts the drive check for this game, sending the file name after the last slash; the result
	 * comes back to onActivityResult with request code 11.
	 */
	private void openDrive() {
		if (gamePath == null || !gamePath.contains("/"))
			return;

		String gameName = gamePath.substring(gamePath.lastIndexOf("/") + 1);
		Intent driveActivity = new Intent(StateMenu.this, DriveActivity.class);
		driveActivity.putExtra("GAMENAME", gameName);
		driveActivity.putExtra("DRIVEACTION", 11);
		startActivityForResult(driveActivity, 11);
	}

	/**
	 * Slot 9 and slot 8 get fixed names; the others are shown 1-based, so slot 0 is "Slot 1".
	 */
	private static final String slotLabel(final int slot) {
		if (slot == 9) return "Autosave";
		else if (slot == 8) return "Quick-Save";
		else return "Slot " + (slot + 1);
	}

	/**
	 * Date's year counts from 1900 and its month from 0, hence the adjustments; 12 March 2024 at
	 * 09:05:07 prints as 2024-03-12 09:05:07.
	 */
	private String formatDate(final Date d) {
		return String.format("%04d-%02d-%02d %02d:%02d:%02d",
							 d.getYear() + 1900, d.getMonth() + 1, d.getDate(),
							 d.getHours(), d.getMinutes(), d.getSeconds());
	}

	/**
	 * Builds a row from a save file. The file's time, size and snapshots come first; then the
	 * header is read. Any read failure leaves the defaults in place, so a row is always returned
	 * for a non-null file.
	 */
	private SaveSlot loadSlotInfo(File saveFile, int slot) {
		if (saveFile == null) return null;

		SaveSlot stat = new SaveSlot();
		Date d = new Date(saveFile.lastModified());
		stat.path = saveFile.getAbsolutePath();
		stat.timestamp = saveFile.lastModified();
		stat.slotLabel = slotLabel(slot);
		stat.slot = slot;
		stat.dateText = formatDate(d);
		stat.size = saveFile.length();
		stat.playTime = 0;
		stat.headerFlags = 0;
		stat.version = null;
		stat.topBitmap = null;
		stat.bottomBitmap = null;
		// Anything no longer than the 68-byte header has no data; the header check below can
		// override this value.
		stat.valid = saveFile.length() > 68;

		try {
			int[] top = new int[49152];
			int[] bottom = new int[49152];
			DraSticJNI.getSnapshots16Direct(saveFile.getAbsolutePath(), top, bottom);
			Bitmap t = Bitmap.createBitmap(top, 256, 192, Bitmap.Config.ARGB_8888);
			Bitmap b = Bitmap.createBitmap(bottom, 256, 192, Bitmap.Config.ARGB_8888);
			// Thumbnail size follows screen density: at density 2.0 it is 128x96 and the snapshots
			// are scaled down, while at 4.0 it reaches 256x192 and the full bitmaps are kept
			// without scaling.
			int dw = (int) (64 * getResources().getDisplayMetrics().density);
			int dh = (int) (48 * getResources().getDisplayMetrics().density);
			if (dw < 256 || dh < 192) {
				stat.topBitmap = Bitmap.createScaledBitmap(t, dw, dh, true);
				stat.bottomBitmap = Bitmap.createScaledBitmap(b, dw, dh, true);
				t.recycle(); b.recycle();
			} else {
				stat.topBitmap = t;
				stat.bottomBitmap = b;
			}
		} catch (Exception e) {
		}

		// Header layout read here: flags at offset 36, play time at 44, the stored header flags at
		// 52, version at 56 and the data length at 64, for a 68-byte header.
		try (DataInputStream dis = new DataInputStream(new FileInputStream(saveFile))) {
			dis.skipBytes(36); //skip first 9 integers of the file header
			// DataInputStream reads big-endian, so swapEndian is applied to each little-endian
			// int; the version int below is read without it and unpacked byte by byte instead.
			int headerFlags = DeviceUtil.swapEndian(dis.readInt());
			dis.skipBytes(4);

			// Bit 5 marks a play-time field; without it those 4 bytes are skipped so later offsets
			// stay the same.
			if ((headerFlags & (1 << 5)) != 0) {
				stat.playTime = DeviceUtil.swapEndian(dis.readInt());
			} else {
				dis.skipBytes(4);
			}
			dis.skipBytes(4);

			stat.headerFlags = DeviceUtil.swapEndian(dis.readInt());

			int version = dis.readInt();
			if (version != 0)
				stat.version = "r" + ((version >>> 0) & 255) + "." + ((version >>> 8) & 255) + "." + ((version >>> 16) & 255) + "." + ((version >>> 24) & 255) + "a";

			dis.skipBytes(4);

			// With bit 0 set the file carries its data length; the save counts as valid only if
			// that length plus the 68-byte header equals the file size, for example 1000 + 68 with
			// a 1068-byte file.
			if ((headerFlags & 1) != 0) {
				int dataLen = DeviceUtil.swapEndian(dis.readInt());
				stat.valid = (dataLen + 68) == stat.size;
			}
		} catch (Exception e) {
		}

		return stat;
	}

	/**
	 * Resets slotUsed and freeSlot and rebuilds them from the files while collecting rows. A null
	 * path yields an empty list with no free slot.
	 */
	private List<SaveSlot> buildSlotList(String path) {
		List<SaveSlot> list = new ArrayList<SaveSlot>();
		File sf;

		freeSlot = -1;
		for (int i = 0; i < slotUsed.length; ++i)
			slotUsed[i] = false;

		if (path != null) {
			String slotPath = EmuSettings.getConfigDir() + "/savestates/";
			String saveSlotPrefix = slotPath + path.substring(path.lastIndexOf("/"), path.lastIndexOf("."))  + "_";

			// Autosave slot
			sf = new File(saveSlotPrefix + "9.dss");
			// The autosave is left out while the emulator reports slot 9 as its current saving
			// slot.
			if (DraSticJNI.getSavingSlot() != 9 && sf.exists()) {
				list.add(loadSlotInfo(sf, 9));
				slotUsed[9] = true;
			}

			// Quick-save slot, only listed if the file exists
			sf = new File(saveSlotPrefix + "8.dss");
			if (sf.exists()) {
				list.add(loadSlotInfo(sf, 8));
				slotUsed[8] = true;
			}

			// freeSlot ends as the lowest numbered slot with no file, or -1 when all of 0-7 exist.
			for (int i = 0; i < 8; ++i) {
				sf = new File(saveSlotPrefix + i + ".dss");
				if (sf.exists()) {
					list.add(loadSlotInfo(sf, i));
					slotUsed[i] = true;
				} else if (freeSlot < 0) {
					freeSlot = i;
				}
			}

			// Sorted before the free row is added, which is then put at index 0 by hand.
			if (list.size() > 0)
				Collections.sort(list, new SlotComparator());

			// Only the save menu gets the "new save" row. It is marked valid with an empty path,
			// its date is now and its version comes from the running emulator.
			if (menuType == 1 && freeSlot >= 0) {
				SaveSlot freeStat = new SaveSlot();
				Date d = new Date();
				freeStat.version = DraSticJNI.getVersionString(0);
				freeStat.dateText = formatDate(d);
				freeStat.timestamp = d.getTime();
				freeStat.slot = freeSlot;
				freeStat.slotLabel = slotLabel(freeStat.slot);
				freeStat.playTime = 0;
				freeStat.size = 0;
				freeStat.path = "";
				freeStat.bottomBitmap = null;
				freeStat.topBitmap = null;
				freeStat.valid = true;
				freeStat.headerFlags = 0;
				list.add(0, freeStat);
				getResources().getDrawable(R.drawable.ic_menu_add);
			}
		}

		return list;
	}

	/**
	 * Same naming as buildSlotList: the game path from its last slash to its last dot, then
	 * _slot.dss inside the savestates folder.
	 */
	public static final String getSavePath(String gamePath, int slot) {
		return EmuSettings.getConfigDir() + "/savestates/" + gamePath.substring(gamePath.lastIndexOf("/"), gamePath.lastIndexOf(".")) + "_" + slot + ".dss";
	}

	/**
	 * Unlike hasSaveFile, this uses EmuSettings.lastGamePath without a null check, and a file that
	 * exists must also pass isStateCompatible.
	 */
	public static boolean hasCompatibleSave(int slot) {
		File slotPath = new File(EmuSettings.getConfigDir() + "/savestates");
		if (slotPath.exists()) {
			String fn = EmuSettings.lastGamePath.substring(EmuSettings.lastGamePath.lastIndexOf("/"), EmuSettings.lastGamePath.lastIndexOf(".")) + "_" + slot + ".dss";
			File file = new File(slotPath.getAbsolutePath() + "/" + fn);
			if (file.exists() && isStateCompatible(file))
				return true;
		}

		return false;
	}

	/**
	 * Returns false when the config folder, the savestates folder or the last game path is
	 * missing, and otherwise whether the slot's file exists.
	 */
	public static boolean hasSaveFile(int slot) {
		String slotPath = EmuSettings.getConfigDir();
		if (slotPath == null) return false;
		File sf = new File(slotPath + "/savestates");
		if (!sf.exists()) return false;
		if (EmuSettings.lastGamePath == null) return false;
		String fn = EmuSettings.lastGamePath.substring(EmuSettings.lastGamePath.lastIndexOf("/"), EmuSettings.lastGamePath.lastIndexOf(".")) + "_" + slot + ".dss";
		File ff = new File(sf.getAbsolutePath() + "/" + fn);
		return ff.exists();
	}

	/**
	 * Enables and colours the detail buttons for currentSlot and loads its full-size snapshots.
	 * Upload and download also need a network; without one both stay disabled.
	 */
	private void updateButtons() {
		// save management buttons
		int enabledColor = getResources().getColor(R.color.item_big);
		int disabledColor = getResources().getColor(R.color.item_big_disabled);
		if (tvMode) {
			enabledColor = getResources().getColor(R.color.item_big_tv);
			disabledColor = getResources().getColor(R.color.item_big_disabled_tv);
		}

		// Download needs a drive copy of the slot and upload needs a local file.
		if (driveConnected) {
			if (driveSlotAvail[currentSlot]) {
				((TextView) findViewById(R.id.btn_state_download)).setEnabled(true);
				((TextView) findViewById(R.id.btn_state_download)).setTextColor(enabledColor);
				((ImageView) findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_1);
			} else {
				((TextView) findViewById(R.id.btn_state_download)).setEnabled(false);
				((TextView) findViewById(R.id.btn_state_download)).setTextColor(disabledColor);
				((ImageView) findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_0);
			}

			if (slotUsed[currentSlot]) {
				((TextView) findViewById(R.id.btn_state_upload)).setEnabled(true);
				((TextView) findViewById(R.id.btn_state_upload)).setTextColor(enabledColor);
			} else {
				((TextView) findViewById(R.id.btn_state_upload)).setEnabled(false);
				((TextView) findViewById(R.id.btn_state_upload)).setTextColor(disabledColor);
			}
		} else {
			((TextView) findViewById(R.id.btn_state_upload)).setEnabled(false);
			((TextView) findViewById(R.id.btn_state_upload)).setTextColor(disabledColor);
			((TextView) findViewById(R.id.btn_state_download)).setEnabled(false);
			((TextView) findViewById(R.id.btn_state_download)).setTextColor(disabledColor);
			((ImageView) findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_0);
		}

		// Delete, copy and play need a local file. The detail images are the full 256x192
		// snapshots read from the slot's file.
		if (slotUsed[currentSlot]) {
			((TextView) findViewById(R.id.btn_state_delete)).setEnabled(true);
			((TextView) findViewById(R.id.btn_state_delete)).setTextColor(enabledColor);

			((TextView) findViewById(R.id.btn_state_copy)).setEnabled(true);
			((TextView) findViewById(R.id.btn_state_copy)).setTextColor(enabledColor);

			((TextView) findViewById(R.id.btn_state_play)).setEnabled(true);
			((TextView) findViewById(R.id.btn_state_play)).setTextColor(enabledColor);

			try {
				int[] top = new int[49152];
				int[] bottom = new int[49152];
				DraSticJNI.getSnapshots16Direct(StateMenu.getSavePath(gamePath, currentSlot), top, bottom);
				Bitmap t = Bitmap.createBitmap(top, 256, 192, Bitmap.Config.ARGB_8888);
				Bitmap b = Bitmap.createBitmap(bottom, 256, 192, Bitmap.Config.ARGB_8888);
				((ImageView) findViewById(R.id.save_img_top_detail)).setImageBitmap(t);
				((ImageView) findViewById(R.id.save_img_bottom_detail)).setImageBitmap(b);
			} catch (Exception e) {
			}
		} else {
			((TextView) findViewById(R.id.btn_state_delete)).setEnabled(false);
			((TextView) findViewById(R.id.btn_state_delete)).setTextColor(disabledColor);

			((TextView) findViewById(R.id.btn_state_copy)).setEnabled(false);
			((TextView) findViewById(R.id.btn_state_copy)).setTextColor(disabledColor);

			((TextView) findViewById(R.id.btn_state_play)).setEnabled(false);
			((TextView) findViewById(R.id.btn_state_play)).setTextColor(disabledColor);

			// Empty slots show a 4x4 opaque black bitmap that the image views stretch.
			int w = 4;
			int h = 4;
			int[] black16 = new int[] {
				0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000,
				0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000,
				0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000,
				0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000
			};
			Bitmap black = Bitmap.createBitmap(black16, w, h, Bitmap.Config.ARGB_8888);
			((ImageView) findViewById(R.id.save_img_top_detail)).setImageBitmap(black);
			((ImageView) findViewById(R.id.save_img_bottom_detail)).setImageBitmap(black);
		}
	}

	/**
	 * Goes fullscreen, picks the TV or normal layout, reads the menu type and game path from the
	 * extras, then either shows the list or first waits for a save in progress.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		/* Finish early when recreated before the settings were initialized */
		if (!EmuSettings.initialized && savedInstanceState != null) {
			// Returns result 4113 to the caller without building any views.
			setResult(4113);
			finish();
			return;
		}

		// The TV theme is set before setContentView so the TV layout is inflated with it.
		tvMode = DeviceUtil.isTv(this);
		if (tvMode) {
			setTheme(R.style.AppTvTheme);
			setContentView(R.layout.state_menu_tv);
		} else {
			setContentView(R.layout.state_menu);
		}

		freeSlot = -1;

		ViewGroup root = (ViewGroup) findViewById(R.id.state_menu_root);
		Typeface typeface = FontHelper.getTypeface(getApplicationContext());
		FontHelper.applyTypeface(typeface, root);

		if (cachedFlags < 0) {
			cachedFlags = EmulatorConfig.getStateFlags();
		}

		// The extras must be present; SAVEMENUTYPE and GAMEPATH drive every later step.
		Bundle extras = getIntent().getExtras();
		menuType = extras.getInt("SAVEMENUTYPE");
		gamePath = extras.getString("GAMEPATH");

		((LinearLayout) findViewById(R.id.btn_back_statemenu)).setOnClickListener(this);

		// While the emulator is still writing a state the list would read partial files, so
		// SaveActivity is started and setupList runs when it returns with request code 12.
		if (DraSticJNI.isSaving()) {
			Intent saveActivity = new Intent(StateMenu.this, SaveActivity.class);
			startActivityForResult(saveActivity, 12);
		} else {
			setupList(menuType);
		}

		// Controller events are only taken when the helper reports the controller as supported;
		// they arrive through the Handler created on this thread.
		controller = Controller.getInstance(getApplicationContext());
		if (controller != null && ControllerHelper.isSupported(controller, getApplicationContext())) {
			controller.setListener(this, new Handler());
		}

		stickHeld = false;
		focusIndex = -1;

		keyFilter = KeyEventFilter.getInstance();
	}

	@Override
	public void onDestroy() {
		if (controller != null) {
			controller.exit();
		}

		super.onDestroy();
	}

	/**
	 * Consumes Back on release so that only onKeyDown acts on it.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
	}

	/**
	 * On the list page, Back closes the menu, and on TV the X button or mapped key 1 starts the
	 * drive check. On the detail page, Enter or mapped key 2 clicks the focused button, Back or
	 * mapped key 3 returns to the list, and down and up keys move focus.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int eventKeyCode = event.getKeyCode();

		// Page 0 of the animator is the list and page 1 the detail view.
		if (animator.getDisplayedChild() == 0) {
			if (eventKeyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}

			if (tvMode && (eventKeyCode == KeyEvent.KEYCODE_BUTTON_X || eventKeyCode == EmuSettings.activeKeyMap[1])) {
				openDrive();
				return true;
			} else {
				return false;
			}
		}

		// Disabled buttons are not clicked, but the key is still consumed.
		if (eventKeyCode == KeyEvent.KEYCODE_ENTER || eventKeyCode == EmuSettings.activeKeyMap[2]) {
			if (focusIndex >= 0 && focusIndex < buttonIds.length) {
				View targetButton = findViewById(buttonIds[focusIndex]);
				if (targetButton != null && targetButton.isEnabled())
					targetButton.performClick();
			}

			return true;
		} else if (eventKeyCode == KeyEvent.KEYCODE_BACK || eventKeyCode == EmuSettings.activeKeyMap[3]) {
			animator.setDisplayedChild(0);
			return true;
		} else if (eventKeyCode == KeyEvent.KEYCODE_DPAD_DOWN || eventKeyCode == EmuSettings.activeKeyMap[14]) {
			focusNext();
			return true;
		} else if (eventKeyCode == KeyEvent.KEYCODE_DPAD_UP || eventKeyCode == EmuSettings.activeKeyMap[12]) {
			focusPrevious();
			return true;
		}

		return false;
	}

	/**
	 * Every key goes through the shared filter first; when it returns null the event is swallowed
	 * and reported as handled.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		KeyEvent filtered = keyFilter.filter(event);
		if (filtered != null)
			return super.dispatchKeyEvent(filtered);

		return true;
	}

	public void onStateEvent(StateEvent event) {
	}

	@Override
	public void onResume() {
		if (controller != null) controller.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		if (controller != null) controller.onPause();
		super.onPause();
	}

	/**
	 * Steps back through buttonIds with wraparound, skipping missing or disabled buttons, and
	 * tries each at most once. From -1 it starts at the last button, and if none is enabled
	 * focusIndex stays as it was.
	 */
	public void focusPrevious() {
		int idx = focusIndex - 1;
		for (int i = 0; i < buttonIds.length; ++i) {
			if (idx < 0) idx = buttonIds.length - 1;
			View targetButton = findViewById(buttonIds[idx]);
			if (targetButton != null && targetButton.isEnabled()) {
				focusIndex = idx;
				break;
			}
			idx -= 1; // go one more step if button is disabled or missing
		}
		// Marks the focused button: selected and raised to elevation 4 on Lollipop and later,
		// pressed on older versions.
		for (int i = 0; i < buttonIds.length; ++i) {
			View targetButton = findViewById(buttonIds[i]);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				targetButton.setSelected(i == focusIndex);
				targetButton.setElevation(i == focusIndex ? 4 : 0);
			} else {
				targetButton.setPressed(i == focusIndex);
			}
		}
	}

	/**
	 * Same as focusPrevious but forward: from -1 it starts at index 0, and at the end it wraps to
	 * 0.
	 */
	private void focusNext() {
		int idx = focusIndex + 1;
		for (int i = 0; i < buttonIds.length; ++i) {
			if (idx >= buttonIds.length) idx = 0;
			View targetButton = findViewById(buttonIds[idx]);
			if (targetButton != null && targetButton.isEnabled()) {
				focusIndex = idx;
				break;
			}
			idx += 1; // go one more step if button is disabled or missing
		}
		for (int i = 0; i < buttonIds.length; ++i) {
			View targetButton = findViewById(buttonIds[i]);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				targetButton.setSelected(i == focusIndex);
				targetButton.setElevation(i == focusIndex ? 4 : 0);
			} else {
				targetButton.setPressed(i == focusIndex);
			}
		}
	}

	/**
	 * Turns stick movement into a single D-pad key per push; vertical motion is tested before
	 * horizontal. For example, dy 0.8 while the stick is not held sends DPAD_DOWN, and further
	 * events send nothing until the stick is back inside 0.5 on both axes.
	 */
	@Override
	public void onMotionEvent(MotionEvent event) {
		int newEvent = -1;

		// With a controller present, only the product version named here is handled; other
		// versions ignore stick motion.
		if (controller != null) {
			if (controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION) != Controller.ACTION_VERSION_MOGAPRO)
				return;
		}

		float dx = event.getAxisValue(MotionEvent.AXIS_X);
		float dy = event.getAxisValue(MotionEvent.AXIS_Y);

		if (dy > 0.5f) {
			if (stickHeld) {
				newEvent = -1;
			} else {
				newEvent = KeyEvent.KEYCODE_DPAD_DOWN;
				stickHeld = true;
			}
		} else if (dy < -0.5f) {
			if (stickHeld) {
				newEvent = -1;
			} else {
				newEvent = KeyEvent.KEYCODE_DPAD_UP;
				stickHeld = true;
			}
		} else if (dx > 0.5f) {
			if (stickHeld) {
				newEvent = -1;
			} else {
				newEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
				stickHeld = true;
			}
		} else if (dx < -0.5f) {
			if (stickHeld) {
				newEvent = -1;
			} else {
				newEvent = KeyEvent.KEYCODE_DPAD_LEFT;
				stickHeld = true;
			}
		} else {
			stickHeld = false;
			newEvent = -1;
		}

		// The key is injected on a new thread because the synchronous injection waits until the
		// event is handled on the UI thread.
		if (newEvent != -1) {
			try {
				final int code = newEvent;
				new Thread() {
					public void run() {
						new Instrumentation().sendKeyDownUpSync(code);
					}
				}.start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Maps controller buttons to Android keys. B is sent straight to dispatchKeyEvent on both
	 * press and release as Back; the pad and A are injected as a down-up pair on press only, and
	 * other buttons are ignored.
	 */
	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event) {
		int action;
		if (event.getAction() == com.bda.controller.KeyEvent.ACTION_DOWN) {
			action = KeyEvent.ACTION_DOWN;
		} else {
			action = KeyEvent.ACTION_UP;
		}

		int keyCode;
		switch (event.getKeyCode()) {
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
		case com.bda.controller.KeyEvent.KEYCODE_BUTTON_B:
			dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
			return;
		case com.bda.controller.KeyEvent.KEYCODE_BUTTON_A:
			keyCode = KeyEvent.KEYCODE_ENTER;
			break;
		default:
			keyCode = -1;
			break;
		}

		if (keyCode != -1 && action == KeyEvent.ACTION_DOWN) {
			try {
				final int code = keyCode;
				new Thread() {
					public void run() {
						new Instrumentation().sendKeyDownUpSync(code);
					}
				}.start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Request codes: 9 upload, 10 download, 11 drive check, 12 pending save finished. The result
	 * codes tested in each case are the success values that case expects.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SlotAdapter adapter;

		switch (requestCode) {
		// A successful upload marks the current slot as present on the drive and redraws the list.
		case 9: { // upload
			if (resultCode == 4111) {
				adapter = (SlotAdapter) listView.getAdapter();
				driveSlotAvail[currentSlot] = true;
				((ImageView) findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_1);
				adapter.notifyDataSetChanged();
			}
		}
		break;
		// After a download the slot's file is read again, marked used and its row replaced, so the
		// list, the buttons and the detail text show the new data.
		case 10: { // download
			if (resultCode == 4110) {
				File saveFile = new File(getSavePath(gamePath, currentSlot));
				if (saveFile.exists()) {
					adapter = (SlotAdapter) listView.getAdapter();
					SaveSlot updateStat = loadSlotInfo(saveFile, currentSlot);
					slotUsed[currentSlot] = true;
					updateButtons();
					((TextView) findViewById(R.id.save_date_detail)).setText(updateStat.dateText);
					String playTime = "Played: ";
					if (updateStat.playTime > 0) {
						playTime += updateStat.playTime / 3600 + ":" + (updateStat.playTime / 60) % 60 + ":" + updateStat.playTime % 60;
					} else {
						playTime += "00:00:00";
					}
					playTime += String.format("\nSize: %2.2fMB", updateStat.size / (1024.0*1024.0));
					playTime += "\nRecorded on: " + updateStat.version;
					((TextView) findViewById(R.id.save_info_detail)).setText(playTime);
					// Remove then add, because addSlot re-sorts and the downloaded file's time may
					// differ from the old row's.
					adapter.removeSlot(currentSlot);
					adapter.addSlot(updateStat);
					adapter.notifyDataSetChanged();
				}
			}
		}
		break;
		// Rebuilds driveSlotAvail from the AVAILSLOTS array, which must have 10 entries;
		// otherwise, and on failure, every slot stays marked absent.
		case 11: { // check drive status
			for (int i = 0; i < driveSlotAvail.length; ++i)
				driveSlotAvail[i] = false;

			if (data != null && resultCode == 4108) {
				boolean[] slots = data.getExtras().getBooleanArray("AVAILSLOTS");
				if (slots != null && slots.length == driveSlotAvail.length) {
					adapter = (SlotAdapter) listView.getAdapter();
					for (int i = 0; i < driveSlotAvail.length; ++i) {
						driveSlotAvail[i] = slots[i];
						// The placeholder an earlier check added (timestamp 0, as below) goes first.
						SaveSlot shown = adapter.findSlot(i);
						if (shown != null && shown.timestamp == 0)
							adapter.removeSlot(i);
						// A slot on the drive with no local file gets a placeholder row with
						// timestamp 0 and black thumbnails, so it can be selected and downloaded.
						if (driveSlotAvail[i] && !slotUsed[i]) {
							SaveSlot dummy = new SaveSlot();
							dummy.dateText = getResources().getString(R.string.str_sm_empty);
							dummy.timestamp = 0;
							dummy.playTime = 0;
							dummy.size = 0;
							dummy.slot = i;
							dummy.slotLabel = slotLabel(i);
							dummy.path = "";
							dummy.valid = true;
							dummy.headerFlags = 0;
							dummy.version = null;
							int w = 4;
							int h = 4;
							int[] black16 = new int[] {
								0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000,
								0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000,
								0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000,
								0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000
							};
							// One black bitmap is shared by both screens of the placeholder.
							dummy.topBitmap = dummy.bottomBitmap = Bitmap.createBitmap(black16, w, h, Bitmap.Config.ARGB_8888);
							adapter.addSlot(dummy);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
		break;
		// The save that blocked onCreate has finished, so the list can now be read from disk.
		case 12: {  // pending save finished
			setupList(menuType);
		}
		break;
		}
	}

	/**
	 * Handles the back button, the drive buttons and the detail-page buttons; every action works
	 * on currentSlot.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back_statemenu: {
			if (animator.getDisplayedChild() == 0) {
				finish();
			} else {
				// The detail page hides the drive bar, so it is shown again when going back to the
				// list in the manage menu with a network.
				if (menuType == 2 && driveConnected)
					((LinearLayout) findViewById(R.id.state_drive)).setVisibility(LinearLayout.VISIBLE);
				animator.setDisplayedChild(0);
			}
		}
		break;
		case R.id.btn_state_upload:
		case R.id.btn_state_download: {
			Intent driveActivity = new Intent(this, DriveActivity.class);
			driveActivity.putExtra("SLOTPATH", StateMenu.getSavePath(gamePath, currentSlot));
			// The request code doubles as the action sent to DriveActivity, so onActivityResult
			// tells upload from download by it.
			int requestCode = (view.getId() == R.id.btn_state_upload) ? 9 : 10;
			driveActivity.putExtra("DRIVEACTION", requestCode);
			startActivityForResult(driveActivity, requestCode);
		}
		break;
		case R.id.btn_state_driveupdate: {
			openDrive();
		}
		break;
		// Copies from currentSlot, the slot opened on the detail page.
		case R.id.btn_state_copy: {
			copyToFreeSlot(currentSlot);
		}
		break;
		case R.id.btn_state_play: {
			SlotAdapter adapter = (SlotAdapter) listView.getAdapter();
			SaveSlot stat = adapter.findSlot(currentSlot);
			if (stat != null && stat.path != null) {
				loadState(stat.path);
			}
		}
		break;
		case R.id.btn_state_delete: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.str_menu_del_confirm)).setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SlotAdapter adapter = (SlotAdapter) listView.getAdapter();
						deleteSlot(currentSlot);
						adapter.removeSlot(currentSlot);
						animator.setDisplayedChild(0);
						dialog.cancel();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
		break;
		}
	}

	/**
	 * Loads only saves that pass isStateCompatible; others show the error toast. The load returns
	 * result 4102 with LOADSLOT set to currentSlot, either right away or after confirmation when
	 * the setting asks for it.
	 */
	private void loadState(final String fn) {
		if (StateMenu.isStateCompatible(new File(fn))) {
			if (EmuSettings.loadNeedsConfirm) {
				AlertDialog.Builder builder = new AlertDialog.Builder(StateMenu.this);
				builder.setMessage(getResources().getString(R.string.str_ui_loadconfirm)).setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							EmuSettings.saveLastSlot(getApplicationContext(), currentSlot);
							// The slot is added to the intent that started this activity, which is
							// then handed back as the result data.
							getIntent().putExtra("LOADSLOT", currentSlot);
							setResult(4102, getIntent());
							finish();
							dialog.cancel();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				EmuSettings.saveLastSlot(getApplicationContext(), currentSlot);
				getIntent().putExtra("LOADSLOT", currentSlot);
				setResult(4102, getIntent());
				finish();
			}
		} else {
			showToast(getResources().getString(R.string.str_sm_bioserror), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Changes the text colour on touch down and back on release, ignoring disabled buttons. It
	 * returns false so the normal click still fires.
	 */
	public boolean onTouch(View view, android.view.MotionEvent event) {
		Button b = (Button) view;
		if (!view.isEnabled()) return false;
		int action = event.getAction();
		switch (action) {
		case android.view.MotionEvent.ACTION_UP:
			b.setTextColor(-2);
			break;
		case android.view.MotionEvent.ACTION_DOWN:
			b.setTextColor(-39424);
			break;
		default:
			break;
		}
		return false;
	}
}
