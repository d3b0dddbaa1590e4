/*
 * Lists emulator buttons from one of two id ranges and lets the user bind each button to a key
 * from a keyboard, D-pad, gamepad or joystick. A row click arms capture by setting waitingForInput
 * and remembering the row's position and button id. The next fresh key down then reaches
 * onKeyDown. If another entry already holds that key, onKeyDown rejects it and restores the row's
 * text; otherwise it stores the key through EmuSettings.setKeyMapping and moves the selection
 * down. The rows mirror EmuSettings.activeKeyMap, which both the list and the conflict check read.
 * Leaving goes through exitWithResult, which returns the device name with result code 4106 only
 * when something changed.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.ui.input.KeyEventFilter;
import com.aldetro.drastic.ui.input.VirtualController;

import java.util.ArrayList;
import java.util.List;

import nds.tszyjddgj.R;

public class KeyMapperTV extends Activity implements View.OnClickListener {
	/**
	 * Half-open range [keyStart, keyEnd) of the button ids shown, set once in onCreate from the
	 * INPUTTYPEEXT extra.
	 */
	private int keyStart;
	private int keyEnd;
	
	private ListView keyList;
	/**
	 * Set by any captured key or X clear; exitWithResult sets a result only when it is true,
	 * otherwise no result is set.
	 */
	private boolean mappingChanged;
	/**
	 * Name of the last device that supplied a captured key or an X clear; it stays null until
	 * then, and in that case "<unknown device>" is returned instead.
	 */
	private String deviceName;
	/**
	 * True from a row click until the next key down that passes the source check. It switches
	 * onKeyDown from navigation to capture and makes dispatchKeyEvent route D-pad up and down to
	 * it.
	 */
	private boolean waitingForInput;
	/**
	 * Button id and list index of the clicked row, set together; the two can differ because rows
	 * skip ids that have no button name.
	 */
	private int selectedButtonId;
	private int selectedPosition;
	private KeyEventFilter keyEventFilter;
	private boolean extraInputType;
	private TextView titleView;
	private String titleText;
	private KeyMapLoader keyMapLoader;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The key code is read from the event before filtering, so the D-pad check below uses the
		// original code.
		int keyCode = event.getKeyCode();
		event = keyEventFilter.filter(event);
		// A null from the filter means the event is swallowed and reported as handled.
		if (event != null) {
			// During capture, D-pad up and down presses go straight to onKeyDown, so they are
			// recorded as mappings instead of moving focus through the list.
			if (waitingForInput && event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
				return onKeyDown(keyCode, event);
			}
			return super.dispatchKeyEvent(event);
		}
		return true;
	}
	
	private void exitWithResult() {
		boolean allowExit = true;

		int[] keyMap = EmuSettings.activeKeyMap;
		// entry 20 holds the menu mapping
		if (keyMap != null && keyMap[20] < 0) {
			// With no menu key the dialog takes over leaving: its button sets the same result and
			// finishes, so the code below skips its own exit.
			allowExit = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.str_set_no_menu_mapping)).setCancelable(false).setNeutralButton(getResources().getString(R.string.str_menu_close), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();

					if (mappingChanged) {
						getIntent().putExtra("DEVICENAME", (deviceName != null) ? deviceName : "<unknown device>");
						// Result code 4106 carries the intent back with DEVICENAME added; if no
						// mapping changed, the result is left unset.
						setResult(4106, getIntent());
					}

					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		if (allowExit) {
			if (mappingChanged) {
				getIntent().putExtra("DEVICENAME", (deviceName != null) ? deviceName : "<unknown device>");
				setResult(4106, getIntent());
			}
			finish();
		}
	}

	/**
	 * One row per button id in [keyStart, keyEnd), skipping ids with no button name. A row's
	 * mappingText is the device key mapped to its buttonId. Unmapped or out-of-range entries show
	 * the "null" text.
	 */
	private List<MappingRow> buildMappingRows() {
		List<MappingRow> buttonList = new ArrayList<MappingRow>();
		int[] keyMap = EmuSettings.activeKeyMap;

		for (int buttonId = keyStart; buttonId < keyEnd; buttonId++) {
			String buttonName = VirtualController.getButtonName(buttonId);
			if (buttonName == null) {
				continue;
			}
			MappingRow mappingRow = new MappingRow();
			mappingRow.label = buttonName;
			mappingRow.mappingText = getResources().getString(R.string.str_set_keymapnull);
			mappingRow.buttonId = buttonId;
			if (keyMap != null && keyMap.length > buttonId && keyMap[buttonId] >= 0) {
				mappingRow.mappingText = Integer.toString(keyMap[buttonId]);
			}
			// previousText starts equal to the shown text, so a revert before any edit leaves the
			// row unchanged.
			mappingRow.previousText = mappingRow.mappingText;
			buttonList.add(mappingRow);
		}
		return buttonList;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_keymapper_tv:
			exitWithResult();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTheme(R.style.AppTvTheme);
		setContentView(R.layout.keymapper_tv);
		
		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.keymapper_tv_root);
        FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), viewGroup);
		
		findViewById(R.id.btn_back_keymapper_tv).setOnClickListener(this);
		
		// INPUTTYPEEXT picks the auxiliary range; a missing key defaults to false.
		extraInputType = getIntent().getExtras().getBoolean("INPUTTYPEEXT", false);

		keyMapLoader = new KeyMapLoader();
		keyMapLoader.load();
		
		// regular range
		keyStart = 0;
		// keyEnd is exclusive, so this range covers ids 0 to 15 and the auxiliary range below
		// covers ids 16 to 28.
		keyEnd = 16;
		titleText = getResources().getString(R.string.str_set_keymap);

		// auxiliary range
		if (extraInputType) {
			keyStart = 16;
			keyEnd = 29;
			titleText = getResources().getString(R.string.str_set_keymap_extra);
		}

		deviceName = null;
		waitingForInput = false;
		mappingChanged = false;
		titleView = (TextView) findViewById(R.id.title_keymapper_tv);
        titleView.setText(titleText);
		keyList = (ListView) findViewById(R.id.keymapper_tv_list);

		// Rows are built after the range is set, and the adapter fixes its row count at this
		// point.
		MappingAdapter mappingAdapter = new MappingAdapter(getApplicationContext(), buildMappingRows());
		keyList.setAdapter(mappingAdapter);
		keyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MappingAdapter mappingAdapter = (MappingAdapter) parent.getAdapter();
				selectedPosition = position;
				// The button id comes from the row rather than from the position, because skipped
				// ids shift positions.
				selectedButtonId = mappingAdapter.getButtonId(selectedPosition);
				
				// setMappingText saves the current text as previousText, which is restored later
				// if the captured key is rejected.
				mappingAdapter.setMappingText(position, getResources().getString(R.string.str_set_keyinput_wait));
				mappingAdapter.notifyDataSetChanged();
				waitingForInput = true;
			}
		});
		
		keyEventFilter = KeyEventFilter.getInstance();	
	}


	@SuppressLint("InlinedApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeats from a held key are consumed, so one press binds or exits only once.
		if (event.getRepeatCount() > 0) {
			return true;
		}
	
		MappingAdapter mappingAdapter = (MappingAdapter) keyList.getAdapter();
		
		// Outside capture, Back or B leaves and X clears the highlighted row's mapping. Back and B
		// are consumed, since exitWithResult decides when to finish; other keys go on to the
		// default handling.
		if (!waitingForInput) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_BUTTON_B:
				exitWithResult();
				return true;
			case KeyEvent.KEYCODE_BUTTON_X:
				// X acts on the focused row, not on selectedPosition, and the press still goes on
				// to the default handling after the break.
				MappingRow selectedItem = (MappingRow) keyList.getSelectedItem();
				if (selectedItem != null && (selectedItem instanceof MappingRow)) {
					EmuSettings.clearKeyMapping(selectedItem.buttonId);
					selectedItem.mappingText = getResources().getString(R.string.str_set_keymapnull);
					mappingAdapter.notifyDataSetChanged();
					// A cleared row is a change too, returned with the name of the device that
					// pressed X, as a captured key is.
					if (event.getDevice() != null) {
						deviceName = event.getDevice().getName();
					}
					mappingChanged = true;
				}
				break;
			default:
				break;
			}
			return super.onKeyDown(keyCode, event);
		}
		
		// key capture
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			if ((event.getSource() & (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD)) == 0) {
				return true;
			}
		} else if ((event.getSource() & (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) == 0) {
			return true;
		}

		if (event.getDevice() != null) {
			deviceName = event.getDevice().getName();
		}
		
		int[] keyMap = EmuSettings.activeKeyMap;
		
		int conflictingEntry = -1;
		
		if (keyMap != null) {
			// Finds the first entry anywhere in the map that already holds this key code.
			// Rebinding a key to its own button is not a conflict: with key 96 at entry 4 and
			// selectedButtonId 2, conflictingEntry becomes 4, but with selectedButtonId 4 it stays
			// -1.
			for (int n = 0; n < keyMap.length; n++) {
				if (keyMap[n] == keyCode) {
					if (n != selectedButtonId) {
						conflictingEntry = n;
						break;
					}
				}
			}
		}
		
		if (conflictingEntry >= 0) {
			final String dsButtonName = VirtualController.getButtonName(conflictingEntry);
			// The toast names the button that already owns the key; neither mapping is changed.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_set_keyinput_mapped) + " " + dsButtonName, Toast.LENGTH_SHORT).show();
				}
			});
			// Restores the text saved at the row click and ends capture, so the user must click
			// the row again to retry.
			mappingAdapter.revertMapping(selectedPosition);
			mappingAdapter.notifyDataSetChanged();
			waitingForInput = false;
		} else {
			// The mapping is stored together with the device name, and setMappedKey shows the key
			// code as digits.
			EmuSettings.setKeyMapping(selectedButtonId, keyCode, deviceName);
			mappingAdapter.setMappedKey(selectedPosition, keyCode);			
			mappingAdapter.notifyDataSetChanged();
			waitingForInput = false;	
			mappingChanged = true;
			// Focus moves to the next row so buttons can be bound one after another; on the last
			// row, for example position 15 of 16, it stays put.
			if (selectedPosition < mappingAdapter.getCount() - 1) {				
				keyList.setSelection(selectedPosition + 1);
			}	
		}
		return true;
	}	
	
	/**
	 * One list row: the button name, the text shown for its mapping (key code digits, the unmapped
	 * text or the wait text), and the text to restore on revert.
	 */
	private class MappingRow {
		int buttonId;
		public String label;
		public String mappingText;
		public String previousText;
	}

	/**
	 * Adapter over the rows, with rowCount fixed at construction. The row setters ignore an index
	 * outside [0, rowCount), and getButtonId returns -1 for one.
	 */
	private class MappingAdapter extends BaseAdapter {
		private List<MappingRow> rows;
		private LayoutInflater inflater;
		private int rowCount;
		
		public int getButtonId(int row) {
			if (row >= 0 && row < rowCount) {
				MappingRow mappingRow = rows.get(row);
				return mappingRow.buttonId;
			}
			return -1;
		}
		
		public void setMappedKey(int row, int keyCode) {
			if (row >= 0 && row < rowCount) {
				MappingRow mappingRow = rows.get(row);
				// A negative key code shows the unmapped text instead of digits.
				mappingRow.previousText = mappingRow.mappingText;
				if (keyCode >= 0) {
					mappingRow.mappingText = Integer.toString(keyCode);
				} else {
					mappingRow.mappingText = getResources().getString(R.string.str_set_keymapnull);
				}
			}
		}
		
		public void setMappingText(int row, String mappingText) {
			if (row >= 0 && row < rowCount) {
				MappingRow mappingRow = rows.get(row);
				mappingRow.previousText = mappingRow.mappingText;
				mappingRow.mappingText = mappingText;
			}
		}
		
		public void revertMapping(int row) {
			if (row >= 0 && row < rowCount) {
				MappingRow mappingRow = rows.get(row);
				mappingRow.mappingText = mappingRow.previousText;
			}
		}
		
		public MappingAdapter(Context context, List<MappingRow> rows) {
			inflater = LayoutInflater.from(context);
			this.rows = rows;
			rowCount = 0;
			if (rows != null) {
				rowCount = rows.size();
			}
		}

		@Override
		public int getCount() {
			return rowCount;
		}

		@Override
		public Object getItem(int row) {
			return rows.get(row);
		}

		@Override
		public long getItemId(int row) {
			return row;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view keeps its ViewHolder in the tag, so findViewById runs only when a
			// row is inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.keymapper_tv_view, null);
				
				holder = new ViewHolder();
				holder.buttonLabel = (TextView) convertView.findViewById(R.id.text_ds_button);
				holder.mappingLabel = (TextView) convertView.findViewById(R.id.text_device_mapping);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				MappingRow mappingRow = rows.get(position);
				holder.buttonLabel.setText(mappingRow.label);
				holder.mappingLabel.setText(mappingRow.mappingText);
			} catch (Exception ex) {
			}
			return convertView;
		}

		
		class ViewHolder {
			TextView buttonLabel;
			TextView mappingLabel;
		}
	}
}
