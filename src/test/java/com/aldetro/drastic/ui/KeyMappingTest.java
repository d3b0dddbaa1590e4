/*
 * Covers the key mapping screens and the loader that picks a key map for the connected pad. Keys
 * are sent as down and up events from a single InputDevice with id 42, so each screen can record
 * the device name. The mapper screens write into the slot set by EmuSettings.setKeyMapId, and the
 * tests read EmuSettings.activeKeyMap afterwards. KeyNamer and MappingInfo are checked for what
 * they show and return. KeyMapLoader is checked for switching between a device's slot and the
 * default map as the pad comes and goes.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.ui.input.VirtualController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import nds.tszyjddgj.R;

@RunWith(RobolectricTestRunner.class)
public class KeyMappingTest {

	private static final int PAD_ID = 42;
	private Context app;
	private ShadowInputManager inputs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		EmuSettings.loadSettings(app);
		// The shadow InputManager controls which devices appear connected, which KeyMapLoader
		// reads.
		inputs = shadowOf(app.getSystemService(InputManager.class));
	}

	/**
	 * Every test event carries this device, so the screens report "Pad" as the device name.
	 */
	private static final InputDevice PAD = new InputDevice.Builder().setId(PAD_ID).setName("Pad").build();

	private static void press(Activity a, int keyCode) {
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			// Both events share one timestamp and carry PAD_ID as the device id.
			KeyEvent e = new KeyEvent(t, t, action, keyCode, 0, 0, PAD_ID, 0);
			e.setSource(InputDevice.SOURCE_GAMEPAD);
			shadowOf(e).setDevice(PAD);
			a.dispatchKeyEvent(e);
		}
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// The activity class is set on the intent here, so callers pass only the extras.
		return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	@Test
	public void keyMapperAsksEachButtonAndStoresTheKeys() {
		// Slot 0 receives the mapping.
		EmuSettings.setKeyMapId(0);
		KeyMapper a = start(KeyMapper.class, new Intent().putExtra("INPUTTYPEEXT", false));
		TextView label = a.findViewById(R.id.tw_mapbutton);
		int key = KeyEvent.KEYCODE_BUTTON_1;
		for (int button = 0; button < 16; button++) {
			if (button >= 8 && button < 12) {
				continue; // slots without a name are skipped
			}
			assertEquals(VirtualController.getButtonName(button), label.getText().toString());
			if (button == 5) {
				a.findViewById(R.id.btn_skip_keymap).performClick();
				continue;
			}
			// From the second button on, BUTTON_1 is already taken, so pressing it again must
			// leave the prompt where it is.
			if (button > 0) {
				press(a, KeyEvent.KEYCODE_BUTTON_1); // a key used already is ignored
				assertEquals(VirtualController.getButtonName(button), label.getText().toString());
			}
			// key advances only when a button is mapped: buttons 0-4 get BUTTON_1 to +4, 6 and 7
			// get +5 and +6, and 12-15 get +7 to +10, hence map[15] below.
			press(a, key++);
		}
		assertTrue(a.isFinishing());
		assertEquals(4106, shadowOf(a).getResultCode());
		assertEquals("Pad", shadowOf(a).getResultIntent().getStringExtra("DEVICENAME"));
		int[] map = EmuSettings.activeKeyMap;
		assertEquals(KeyEvent.KEYCODE_BUTTON_1, map[0]);
		// The skipped button is stored as -1.
		assertEquals(-1, map[5]);
		assertEquals(KeyEvent.KEYCODE_BUTTON_1 + 10, map[15]);
		assertEquals("Pad", EmuSettings.getKeyMapDevice(0));
	}

	@Test
	public void keyMapperTvMapsAndClearsRowsAndWarnsWithoutMenuKey() {
		// Slot 1 receives this mapping.
		EmuSettings.setKeyMapId(1);
		KeyMapperTV a = start(KeyMapperTV.class, new Intent().putExtra("INPUTTYPEEXT", false));
		ListView list = a.findViewById(R.id.keymapper_tv_list);
		assertEquals(12, list.getCount());

		// Clicking a row arms it, and the next key press is stored for that row.
		list.performItemClick(null, 3, 3);
		press(a, KeyEvent.KEYCODE_BUTTON_L2);
		assertEquals(KeyEvent.KEYCODE_BUTTON_L2, EmuSettings.activeKeyMap[3]);
		list.performItemClick(null, 4, 4);
		press(a, KeyEvent.KEYCODE_BUTTON_L2); // taken by row 3: refused
		assertEquals(-1, EmuSettings.activeKeyMap[4]);
		// After a refusal the row has to be clicked again before a new key is taken.
		list.performItemClick(null, 4, 4);
		press(a, KeyEvent.KEYCODE_BUTTON_R2);
		assertEquals(KeyEvent.KEYCODE_BUTTON_R2, EmuSettings.activeKeyMap[4]);

		// X clears the key of the selected row and leaves the other rows as they are.
		list.setSelection(3);
		press(a, KeyEvent.KEYCODE_BUTTON_X);
		assertEquals(-1, EmuSettings.activeKeyMap[3]);
		assertEquals(KeyEvent.KEYCODE_BUTTON_R2, EmuSettings.activeKeyMap[4]);

		// B closes the screen, but with no menu key mapped a warning is shown first.
		press(a, KeyEvent.KEYCODE_BUTTON_B);
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.str_set_no_menu_mapping), shadowOf(warning).getMessage().toString());
		assertFalse(a.isFinishing());
		// The activity finishes only after the warning's neutral button is pressed.
		warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
		assertEquals(4106, shadowOf(a).getResultCode());
		assertEquals("Pad", shadowOf(a).getResultIntent().getStringExtra("DEVICENAME"));

		// A row cleared alone is a change too; Back, like B, waits for the warning.
		a = start(KeyMapperTV.class, new Intent().putExtra("INPUTTYPEEXT", false));
		((ListView) a.findViewById(R.id.keymapper_tv_list)).setSelection(4);
		press(a, KeyEvent.KEYCODE_BUTTON_X);
		press(a, KeyEvent.KEYCODE_BACK);
		assertFalse(a.isFinishing());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(-1, EmuSettings.activeKeyMap[4]);
		assertEquals(4106, shadowOf(a).getResultCode());
		assertEquals("Pad", shadowOf(a).getResultIntent().getStringExtra("DEVICENAME"));
	}

	@Test
	public void keyNamerReturnsThePickedDevice() {
		BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		((ShadowBluetoothDevice) shadowOf(dev)).setName("Gamepad X");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(dev));
		KeyNamer a = start(KeyNamer.class, new Intent());
		ListView list = a.findViewById(R.id.devicepicker);
		// Picking a bonded device fills the name field; OK returns the name with result 4112.
		list.performItemClick(null, 0, 0);
		assertEquals("Gamepad X", ((EditText) a.findViewById(R.id.devicename)).getText().toString());
		a.findViewById(R.id.btn_inputname_ok).performClick();
		assertEquals(4112, shadowOf(a).getResultCode());
		assertEquals("Gamepad X", shadowOf(a).getResultIntent().getStringExtra("DEVICENAME"));
	}

	@Test
	public void mappingInfoListsTheArrayLines() {
		MappingInfo a = start(MappingInfo.class, new Intent()
				.putExtra("MAPPINGID", R.array.set_mapping_moga_pocket).putExtra("MAPPINGNAME", "MOGA Pocket"));
		String[] lines = app.getResources().getStringArray(R.array.set_mapping_moga_pocket);
		ListView list = a.findViewById(R.id.mapping_info_list);
		assertEquals("MOGA Pocket", ((TextView) a.findViewById(R.id.title_mapping_info)).getText().toString());
		assertEquals(lines.length, list.getCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each line splits on ';' into the device column and the mapping column; only rows
			// that were laid out are compared.
			String[] parts = lines[i].split(";");
			assertEquals(parts[0], ((TextView) list.getChildAt(i).findViewById(R.id.text_device)).getText().toString());
			assertEquals(parts[1], ((TextView) list.getChildAt(i).findViewById(R.id.text_mapping)).getText().toString());
		}
		// Guards against the loop passing while checking no rows.
		assertTrue(list.getChildCount() > 1);
	}

	@Test
	public void loaderPicksTheConnectedSlotElseTheDefaultMap() {
		EmuSettings.setKeyMapId(-1);
		// Slot -1 holds the default map; its array is kept so identity can be checked later.
		int[] defaultMap = EmuSettings.activeKeyMap;
		EmuSettings.setKeyMapId(1);
		// Key 0 in slot 1 is mapped and tied to the device name "Pad".
		EmuSettings.setKeyMapping(0, KeyEvent.KEYCODE_BUTTON_A, "Pad");
		int[] padMap = EmuSettings.activeKeyMap;
		EmuSettings.setKeyMapId(-1);

		KeyMapLoader loader = new KeyMapLoader();
		inputs.addInputDevice(PAD);
		// With Pad connected, the loader switches to slot 1, whose stored device name matches.
		loader.load();
		assertEquals(1, EmuSettings.keyMapId);
		// assertSame checks that the loader makes the slot's own array active.
		assertSame(padMap, EmuSettings.activeKeyMap);

		inputs.removeInputDevice(PAD_ID);
		// Once the device is gone, the loader falls back to the default map.
		loader.load();
		assertEquals(-1, EmuSettings.keyMapId);
		assertSame(defaultMap, EmuSettings.activeKeyMap);

		// A slot chosen in the settings stays, as the mappers write into it.
		inputs.addInputDevice(PAD);
		EmuSettings.setKeyMapId(2);
		loader.load();
		assertEquals(2, EmuSettings.keyMapId);
	}
}
