/*
 * Launches DraSticActivity once, end to end. The shadow application first gets its storage state
 * and permissions, and an intent carries the optional ROM path. The activity then runs through
 * setup and the main looper is drained. Only after that are the view tree and the latest dialog
 * read and the decor view drawn, because work posted during startup is not on screen until the
 * looper has run.
 */
package com.aldetro.drastic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app under the host (Robolectric) as a user would: storage mounted, storage and
 * microphone granted,
 * an optional ROM given as GAMEPATH (-Drom=path). Prints the texts on the screen and in any
 * dialog, and writes the window to target/start.png. Asserts nothing; not part of the test run.
 * Run: mvn -q test -Dtest=Start [-Drom=/path/to/game.nds]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Set before the activity is built, so its startup code already sees mounted storage and
		// the granted permissions.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		Intent intent = new Intent(app, DraSticActivity.class);
		if (System.getProperty("rom") != null) {
			intent.putExtra("GAMEPATH", System.getProperty("rom"));
		}
		Activity activity = Robolectric.buildActivity(DraSticActivity.class, intent).setup().get();
		// Runs the messages that setup left on the main looper, so the views and dialogs they
		// create exist before anything is read.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		printTexts(root);
		// Only the most recent dialog is checked, and only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			printTexts(dialog.getWindow().getDecorView());
		}
		// The bitmap takes the decor view's laid-out size from the qualifiers, and native graphics
		// mode makes draw() write real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to target/start.png");
	}

	/**
	 * Walks the tree depth-first in child order. A view that is not VISIBLE hides its whole
	 * subtree, and any TextView subclass, such as a Button, is printed when its text is non-empty.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			System.out.println("  " + ((TextView)view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				printTexts(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
