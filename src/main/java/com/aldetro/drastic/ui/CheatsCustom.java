/*
 * Lists the custom cheats held by the native emulator side, lets the user toggle, add, edit or
 * disable all of them, and hands editing to CheatEditor. Each change goes straight to DraSticJNI,
 * then the list is rebuilt from native state by loadCheatItems and refreshCheatList rather than
 * patched in place. A shared cheatsChanged flag collects every change so that onDestroy asks the
 * native side to apply cheats only once. On TV devices a key opens a dialog menu instead of
 * buttons, and a game controller's buttons and stick are turned into synthetic d-pad and enter key
 * presses.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.ui.input.KeyEventFilter;

import java.util.ArrayList;
import java.util.List;

import nds.tszyjddgj.R;

public class CheatsCustom extends Activity implements OnClickListener, ControllerListener {
	private KeyEventFilter keyFilter;
	private ListView listView;
	/**
	 * Set by any toggle, disable-all or editor return; read only in onDestroy to decide whether to
	 * call updateCheats.
	 */
	private boolean cheatsChanged;
	private Controller controller;
	/**
	 * True while the controller stick is held past the threshold, so one push gives one d-pad
	 * press.
	 */
	private boolean dpadLatched;
	/**
	 * Chosen once in onCreate from DeviceUtil; picks the theme, layouts, item layout and whether
	 * the menu key or the buttons are used.
	 */
	private boolean isTvMode;
	
	
	/**
	 * One row of the list; id is the cheat's index in the native list, as assigned by
	 * loadCheatItems.
	 */
	private class CheatItem {
		int id;
		boolean enabled;
		String name;
	}

	/**
	 * Adapter over a snapshot list; a new one is built on every refresh, so selectedIndex goes
	 * back to -1 after each change.
	 */
	private final class CheatAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<CheatItem> cheats;
		private Context context;
		/**
		 * Position of the highlighted row, or -1 for none; only the TV selection listener sets it.
		 */
		private int selectedIndex;
		
		public CheatAdapter(Context context, ListView listView, List<CheatItem> cheats) {
			super();
			inflater = LayoutInflater.from(context);
			this.cheats = cheats;
			this.context = context;
			this.selectedIndex = -1;
		}
		
		public void setSelectedIndex(int index) {
			this.selectedIndex = index;
		}
		
		/**
		 * Returns null when nothing has been selected, which the TV menu uses to hide its edit
		 * entry.
		 */
		public Object getSelectedItem() {
			if (this.selectedIndex >= 0) {
				return this.getItem(this.selectedIndex);
			}
			else {
				return null;
			}
		}

		@Override
		public int getCount() {
			return cheats == null ? 0 : cheats.size();
		}

		@Override
		public Object getItem(int position) {
			return cheats == null ? null : cheats.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				if (isTvMode) {
					convertView = inflater.inflate(R.layout.cheat_custom_item_tv, null);
				}
				else {
					convertView = inflater.inflate(R.layout.cheat_custom_item, null);
				}
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tw_cheatname);
				holder.nameView.setTypeface(FontHelper.getTypeface(context));		
				holder.iconView = (ImageView) convertView.findViewById(R.id.iv_cheatenabled);					
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.nameView.setText(cheats.get(position).name);
			int resid = cheats.get(position).enabled ? R.drawable.cheat_1 : R.drawable.cheat_0;
			holder.iconView.setBackgroundResource(resid);			
			
			return convertView;
		}

		private class ViewHolder {
			public TextView nameView;
			public ImageView iconView;
		}
	};
	
	private final boolean areCheatsChanged() {
		return cheatsChanged;
	}
	
	
	/**
	 * Mode 2 edits the given cheat by id and mode 1 adds a new one with id 0; the request code
	 * equals the mode, but onActivityResult treats both alike.
	 */
	private void openCheatEditor(CheatItem selectedCheat) {
		Intent intent = new Intent(this, CheatEditor.class);
		if (selectedCheat != null) {
			intent.putExtra("CheatMode", 2);
			intent.putExtra("CheatID", selectedCheat.id);
			this.startActivityForResult(intent, 2);
		}
		else {
			intent.putExtra("CheatMode", 1);
			intent.putExtra("CheatID", 0);
			this.startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * Decodes the native bytes with the platform default charset; a null array or any exception
	 * gives an empty name instead of failing the whole list.
	 */
	private final String readCustomCheatName(int id) {
		try {
			byte[] data = DraSticJNI.getCustomCheatName(id);
			return new String(data);
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * Queries the native side for each index from 0 to count-1, so with a count of 0 the list is
	 * empty.
	 */
	private final ArrayList<CheatItem> loadCheatItems() {
		int count = DraSticJNI.getCustomCheatCount();
		ArrayList<CheatItem> cheats = new ArrayList<CheatItem>();		
		for (int i = 0; i < count; i++) {
			CheatItem item = new CheatItem();
			item.id = i;
			item.enabled = DraSticJNI.getCustomCheatEnabled(i);
			item.name = readCustomCheatName(i);
			cheats.add(item);
		}
		return cheats;
	}
	
	
	/**
	 * Replaces the adapter instead of notifying the old one, so the rows always show the latest
	 * native state.
	 */
	private void refreshCheatList() {
		
		this.listView = (ListView) findViewById(R.id.cheatpicker);
		ArrayList<CheatItem> cheatItems = loadCheatItems();
		CheatAdapter adapter = new CheatAdapter(this, this.listView, cheatItems);
		this.listView.setAdapter(adapter);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		event = keyFilter.filter(event);
		return event != null ? super.dispatchKeyEvent(event) : true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads and marks the cheats changed whatever the result, since the editor may have added
		// or changed cheats.
		cheatsChanged = true;
		refreshCheatList();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cheats_back: {
			this.finish();
			break;
		}
		case R.id.btn_cheats_add: {
			openCheatEditor(null);
			break;
		}
		case R.id.btn_cheats_deselect_all: {
			disableAllCheats();
			break;
		}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = this.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// When restored from a saved state while EmuSettings is not initialized, it sets result
		// code 4113 and finishes before any layout or native call.
		if (!EmuSettings.initialized && savedInstanceState != null) {
			this.setResult(4113);
			this.finish();
			return;
		}		
		isTvMode = DeviceUtil.isTv(this);
		if (isTvMode) {
			this.setTheme(R.style.AppTvTheme);
			this.setContentView(R.layout.cheats_custom_tv);
		} else {
			this.setContentView(R.layout.cheats_custom);
		}
		ViewGroup rootView = (ViewGroup) findViewById(R.id.cheats_root);
		FontHelper.applyTypeface(FontHelper.getTypeface(this.getApplicationContext()), rootView);
		this.cheatsChanged = false;
		this.listView = (ListView) findViewById(R.id.cheatpicker);
		
		ArrayList<CheatItem> cheatItems = loadCheatItems();
		CheatAdapter adapter = new CheatAdapter(this, this.listView, cheatItems);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Toggles through native code using the row's stored state, then reloads so the
				// icon shows what the native side now holds.
				CheatAdapter adapter = (CheatAdapter) parent.getAdapter();
				CheatItem item = (CheatItem) adapter.getItem(position);				
				
				DraSticJNI.setCustomCheatEnabled(item.id, !item.enabled);
				cheatsChanged = true;
				refreshCheatList();
			}

		});
		this.listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				CheatAdapter adapter = (CheatAdapter) parent.getAdapter();
				CheatItem item = (CheatItem) adapter.getItem(position);				
				// Returning true consumes the long press so a click toggle does not also fire.
				openCheatEditor(item);
				return true;
			}
		});
		
		if (isTvMode) {
			// The add and deselect-all buttons are only wired outside TV mode; on TV these actions
			// come from the key-triggered dialog.
			this.listView.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View v,int position, long id) {
					CheatAdapter adapter = (CheatAdapter) parent.getAdapter();
					adapter.setSelectedIndex(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		else {
			((ImageView) findViewById(R.id.btn_cheats_deselect_all)).setOnClickListener(this);
			((ImageView) findViewById(R.id.btn_cheats_add)).setOnClickListener(this);
		}	
		((LinearLayout) findViewById(R.id.btn_cheats_back)).setOnClickListener(this);
		
		controller = Controller.getInstance(getApplicationContext());
		// The listener is only attached when the helper accepts this controller; otherwise
		// controller events never arrive.
		if (controller != null && com.aldetro.drastic.ui.input.ControllerHelper.isSupported(controller, getApplicationContext())) {
			controller.setListener(this, new Handler());
		}
		
		dpadLatched = false;
		this.keyFilter = KeyEventFilter.getInstance();
	}
	
	
	
	@Override
	public void onDestroy() {
		// Releases the controller even when no listener was set, since getInstance gave a non-null
		// object.
		if (controller != null) {
			controller.exit();
		}

		if (areCheatsChanged()) {
			DraSticJNI.updateCheats(true);
		}
		super.onDestroy();
	}
	
	/**
	 * Counts how many cheats were on so that the flag and the reload only happen when something
	 * actually changed.
	 */
	private void disableAllCheats() {
		int count = DraSticJNI.getCustomCheatCount();
		int changed = 0;
		for (int i = 0; i < count; i++) {
			if (DraSticJNI.getCustomCheatEnabled(i)) {
				DraSticJNI.setCustomCheatEnabled(i, false); 
				changed++;
			}
		}
		if (changed > 0) {
			cheatsChanged = true;
			refreshCheatList();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int keyCodeEvent = event.getKeyCode();

		// On TV, either BUTTON_X or the key at index 1 of the active key map opens the cheat menu.
		if (isTvMode && (keyCodeEvent == KeyEvent.KEYCODE_BUTTON_X || keyCodeEvent == EmuSettings.activeKeyMap[1])) {

			final CheatAdapter adapter = (CheatAdapter) this.listView.getAdapter();			
			final CheatItem selected = (CheatItem) adapter.getSelectedItem();
			
			Resources res = this.getResources();
			final String[] allItems = res.getStringArray(R.array.set_cheat_menu_tv);
			// With no cheats the menu offers only entry 0 (add); with cheats but no selection,
			// entries 0 and 1 (add, deselect all); with a selection, all entries, so the string
			// array needs at least three.
			final String[] items = (adapter.getCount() == 0) ? new String[] { allItems[0] } : ((selected != null) ? allItems : new String[] { allItems[0], allItems[1] });
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.str_gm_cheats_menu_header)
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:  //Add new 
						            openCheatEditor(null);
									break;
					case 1:  //Deselect all
						            disableAllCheats();
			                        break;
					case 2: // Edit
						            // selected was captured when the dialog opened, so it is the
						            // cheat highlighted at that moment.
						            openCheatEditor(selected);
									break;
								
					default:
						break;
					}
					dialog.dismiss();
				}
			});
			builder.create().show();			
			
			return true;
		}
		else 
			return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event) {
        // Maps controller keys to platform keys; A becomes ENTER, and B is sent as BACK through
        // this activity's dispatchKeyEvent, passing the key filter.
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;		
		int key = -1;
		int eventKeyCode = event.getKeyCode();
		switch (eventKeyCode) {
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	            key = KeyEvent.KEYCODE_DPAD_LEFT;
	            break;
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	            key = KeyEvent.KEYCODE_DPAD_RIGHT;
	            break;
	        case KeyEvent.KEYCODE_DPAD_UP:
	            key = KeyEvent.KEYCODE_DPAD_UP;
	            break;
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	            key = KeyEvent.KEYCODE_DPAD_DOWN;
	            break;	        	
	        case KeyEvent.KEYCODE_BUTTON_A:
	            key = KeyEvent.KEYCODE_ENTER;
	            break;
	        case KeyEvent.KEYCODE_BUTTON_B:
				this.dispatchKeyEvent(new android.view.KeyEvent(down ? android.view.KeyEvent.ACTION_DOWN : android.view.KeyEvent.ACTION_UP, 
						android.view.KeyEvent.KEYCODE_BACK));
				break;			
		}
		
		// Only key-down sends a press, since sendKeyDownUpSync sends both halves; it runs on a new
		// thread because Instrumentation cannot inject keys from the main thread.
		if (key != -1 && down) {
			try {
			final int keyToSend = key;  
	        new Thread() {
	            @Override public void run() {
	            	Instrumentation instr = new Instrumentation();
	            	instr.sendKeyDownUpSync(keyToSend);
	            }
	        }.start();
			} catch (Exception e) { }
		}
	}

	@Override
	public void onMotionEvent(MotionEvent event) {
		// Stick navigation is skipped when the connected controller does not report the MOGAPRO
		// product version.
		if (controller != null && controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION) != Controller.ACTION_VERSION_MOGAPRO) {
			return;
		}
		float axisX = event.getAxisValue(MotionEvent.AXIS_X);
		float axisY = event.getAxisValue(MotionEvent.AXIS_Y);
		
		// Translate the stick into a single d-pad press until it returns to center
		int key = -1;
		// Vertical wins over horizontal and the threshold is 0.5: x=0.7, y=0.8 gives DPAD_DOWN
		// once, and nothing more is sent until both axes return to within ±0.5, even if the stick
		// swings to another side.
		if (axisY > 0.5f) {
			if (dpadLatched) return;
			key = KeyEvent.KEYCODE_DPAD_DOWN;
			dpadLatched = true;
		}
		else if (axisY < -0.5f) {
			if (dpadLatched) return;
			key = KeyEvent.KEYCODE_DPAD_UP;
			dpadLatched = true;
		}
		else if (axisX > 0.5f) {
			if (dpadLatched) return;
			key = KeyEvent.KEYCODE_DPAD_RIGHT;
			dpadLatched = true;
		}
		else if (axisX < -0.5f) {
			if (dpadLatched) return;
			key = KeyEvent.KEYCODE_DPAD_LEFT;
			dpadLatched = true;
		}	
		else {
			dpadLatched = false;
			return;
		}
				
		if (key != -1) {
		try {
		final int keyToSend = key;  
        new Thread() {
            @Override public void run() {
            	Instrumentation instr = new Instrumentation();
            	instr.sendKeyDownUpSync(keyToSend);
            }
        }.start();
		} catch (Exception e) { }
		}
	}

	@Override
	public void onPause() {
		if (controller != null) {
			controller.onPause();
		}		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if (controller != null) {
			controller.onResume();
		}		
		super.onResume();
	}	
	
	@Override
	public void onStateEvent(StateEvent event) {
	}	
}
