/*
 * Runs the Drive backup activity for three actions chosen by the DRIVEACTION extra: 9 uploads a
 * state file, 10 downloads one and 11 lists the slots backed up for a game. Each test starts the
 * activity with only onCreate and pumps the main looper until the background work posts its result
 * and finishes the activity. The remote side is read and written as the folder
 * ShadowAndroidHttp.driveFolder() returns, so the tests check it directly on disk. Two tests cover
 * leaving without a result, once when the account chooser is cancelled and once when the accounts
 * permission is refused.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.stub.ShadowAndroidHttp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DriveActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File states;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// With GET_ACCOUNTS granted, the activity skips the permission prompt; the
		// refused-permission test takes the grant back.
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		EmuSettings.systemPath = tmp.getRoot().getAbsolutePath();
		// A stored account name lets the activity go straight to the action without opening the
		// account chooser.
		EmuSettings.googleDriveAccount = "tester@example.com";
		states = new File(tmp.getRoot(), "savestates");
		states.mkdirs();
	}

	private DriveActivity start(int action, String key, String value) {
		Intent intent = new Intent(app, DriveActivity.class).putExtra("DRIVEACTION", action).putExtra(key, value);
		// Only create() runs, so each test drives the rest of the flow itself.
		return Robolectric.buildActivity(DriveActivity.class, intent).create().get();
	}

	private static void awaitFinish(Activity activity) throws InterruptedException {
		// Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds, so
		// work posted back from a background thread can finish the activity.
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void uploadPutsTheStateInTheDrasticFolderAndReplacesItLater() throws Exception {
		// With no stored account, the upload must first ask for one.
		EmuSettings.googleDriveAccount = null;
		File state = new File(states, "game_3.dss");
		Files.write(state.toPath(), new byte[] {1, 2, 3});
		DriveActivity activity = start(9, "SLOTPATH", state.getPath());
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// The chooser is started for a result with request code 1.
		assertEquals(1, chooser.requestCode);
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "tester@example.com"));
		awaitFinish(activity);
		assertEquals(4111, shadowOf(activity).getResultCode());
		// The account picked in the chooser is stored for later runs.
		assertEquals("tester@example.com", EmuSettings.googleDriveAccount);
		File backup = new File(ShadowAndroidHttp.driveFolder(), "DraStic/game_3.dss");
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(backup.toPath()));

		// The second upload has an account already, so no chooser is involved.
		Files.write(state.toPath(), new byte[] {4, 5});
		activity = start(9, "SLOTPATH", state.getPath());
		awaitFinish(activity);
		assertEquals(4111, shadowOf(activity).getResultCode());
		assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(backup.toPath()));
		// The new bytes replace the first backup rather than adding a second file.
		assertEquals(1, backup.getParentFile().list().length);
	}

	@Test
	public void checkReportsTheSlotsBackedUpForTheGame() throws Exception {
		File folder = new File(ShadowAndroidHttp.driveFolder(), "DraStic");
		folder.mkdirs();
		// Only game_0 and game_7 have the game's base name and a numeric slot; the others differ
		// in base name, have a non-numeric slot, or have a space in the name.
		for (String name : new String[] {"game_0.dss", "game_7.dss", "other_2.dss", "game_x.dss", "game 2_5.dss"}) {
			new File(folder, name).createNewFile();
		}
		DriveActivity activity = start(11, "GAMENAME", "game.nds");
		awaitFinish(activity);
		assertEquals(4108, shadowOf(activity).getResultCode());
		// One flag per slot, and the loop checks all ten slots.
		boolean[] slots = shadowOf(activity).getResultIntent().getBooleanArrayExtra("AVAILSLOTS");
		for (int i = 0; i < 10; i++) {
			assertEquals("slot " + i, i == 0 || i == 7, slots[i]);
		}
	}

	@Test
	public void downloadWritesTheBackupIntoTheStateFolder() throws Exception {
		File folder = new File(ShadowAndroidHttp.driveFolder(), "DraStic");
		folder.mkdirs();
		Files.write(new File(folder, "game_8.dss").toPath(), new byte[] {9, 8, 7});
		File state = new File(states, "game_8.dss");
		// The backup for slot 8 is written to the local state path given in SLOTPATH.
		DriveActivity activity = start(10, "SLOTPATH", state.getPath());
		awaitFinish(activity);
		assertEquals(4110, shadowOf(activity).getResultCode());
		assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(state.toPath()));

		// There is no backup for slot 2, and the activity ends with a different result code, 4109.
		activity = start(10, "SLOTPATH", new File(states, "game_2.dss").getPath());
		awaitFinish(activity);
		assertEquals(4109, shadowOf(activity).getResultCode());
	}

	@Test
	public void cancelledAccountChooserEndsWithoutAResult() {
		EmuSettings.googleDriveAccount = null;
		DriveActivity activity = start(11, "GAMENAME", "game.nds");
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// Cancelling the chooser with no data finishes the activity at once, without any looper
		// work.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void refusedAccountsPermissionEndsWithoutAResult() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
		// With the permission denied and a rationale due, an explanation dialog comes before the
		// system request.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
		DriveActivity activity = start(11, "GAMENAME", "game.nds");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The permission request uses code 2, which the test passes back in the result call below.
		assertEquals(2, request.requestCode);
		// The test delivers the denial by hand because nothing answers the request otherwise.
		activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		shadowOf(Looper.getMainLooper()).idle();
		// After the denial a second dialog is shown, and its positive button ends the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
