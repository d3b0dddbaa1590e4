package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.LayoutEditor;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.data.ScreenLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nds.tszyjddgj.R;

/**
 * Controller-driven editor for one screen layout mode. The stick or d-pad moves the selected
 * screen, the triggers or shoulders resize it, A switches screens, B picks a background, Y resets,
 * X shows help and Back exits.
 */
public class CustomizerTV extends Activity {

	// Textview
	private TextView infoText;

	// Thread for InputLoop
	private Thread inputThread;

	// Root layout component
	private RelativeLayout rootView;

	// Selected view variable
	private RelativeLayout selectedView;

	// Main view to draw background
	private RelativeLayout backgroundView;

	// View screen's
	private RelativeLayout topScreenView;
	private RelativeLayout bottomScreenView;
	
	// Screen metrics
	private DeviceUtil.ScreenMetrics screenMetrics;

	// Edited screen's layout
	private ScreenLayout layoutConfig;

	// Ratio to resize
	private double aspectScale;

	// Layout mode being edited
	private int screenMode;
	
	// Stick X/Y
	private int stickDx;
	/**
	 * Stick deltas are written by input callbacks and read by the input thread every 20 ms.
	 */
	private int stickDy;

	// Stick Scale
	private int stickScale;

	// Layout editor instance
	private LayoutEditor layoutEditor;

	// Delay for moving view by stick
	private int repeatDelay;

	// Is thread running
	private boolean inputRunning;

	// Always ask before leaving the editor
	private boolean askOnExit;

	public CustomizerTV() {

		backgroundView = null;
		topScreenView = null;
		bottomScreenView = null;
		
		selectedView = null;			
		
		infoText = null;
	}
 
	/*
	 * Create layout
	 * 
	 */
	private RelativeLayout buildLayout() {

		// Any exception during the build is thrown on with its cause.
		RelativeLayout mainView = null;

		try {
			// Get main view layout 
			mainView = (RelativeLayout) getLayoutInflater().inflate(R.layout.customizer_tv, null, false);
			
			// Loads the saved layout for screenMode; layoutConfig must be set before the views are
			// sized from it.
			layoutEditor.loadLayout(screenMode, true);
			
			layoutConfig = layoutEditor.getScreenLayout();
			
			// Get background layer
			backgroundView = (RelativeLayout) mainView.findViewById(R.id.customizer_main_view);

			if (layoutEditor.hasBackground()) {

				// Load file into bitmap
				Bitmap bmap = layoutEditor.getBackgroundBitmap();

				// Set background
				setBackgroundBitmap(bmap);
			}

			// Each buffer receives one 256x192 frame as ARGB ints.
			int[] topScrBuff = new int[256 * 192];
			int[] bottomScrBuff = new int[256 * 192];

			// Swap captured screens
			boolean isSwap = EmuSettings.getScreenSwap(getApplicationContext());

			// Get screen buffers
			DraSticJNI.getScreenBuffers(topScrBuff, bottomScrBuff);

			// Get screen buffer for top screen
			Bitmap topBitmap = Bitmap.createBitmap(topScrBuff, 256, 192, Config.ARGB_8888);

			// Get screen buffer for bottom screen
			Bitmap bottomBitmap = Bitmap.createBitmap(bottomScrBuff, 256, 192, Config.ARGB_8888);

			// Rotated modes turn both frames, -90 degrees here and +90 in mode 6. The new bitmap
			// is created before the old one is recycled, because the old one is the source.
			if (screenMode == 5) {

				Matrix m = new Matrix();
				m.postRotate(-90);

				// Rotate bitmap
				Bitmap tmpbm = topBitmap;
				topBitmap = Bitmap.createBitmap(topBitmap, 0, 0, 256, 192, m, true);
				tmpbm.recycle();

				// Rotate bitmap
				Bitmap tmpbm2 = bottomBitmap;
				bottomBitmap = Bitmap.createBitmap(bottomBitmap, 0, 0, 256, 192, m, true);
				tmpbm2.recycle();

			} else if (screenMode == 6) {

				Matrix m = new Matrix();
				m.postRotate(90);

				// Rotate bitmap
				Bitmap tmpbm = topBitmap;
				topBitmap = Bitmap.createBitmap(topBitmap, 0, 0, 256, 192, m, true);
				tmpbm.recycle();

				// Rotate bitmap
				Bitmap tmpbm2 = bottomBitmap;
				bottomBitmap = Bitmap.createBitmap(bottomBitmap, 0, 0, 256, 192, m, true);
				tmpbm2.recycle();

			}

			// Create instance for top screen
			topScreenView = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_screen, null, false);

			ImageView topImg = (ImageView) topScreenView.findViewById(R.id.layoutscreenimg);
			// When screens are swapped, the top view shows the bottom frame.
			topImg.setImageBitmap(isSwap ? bottomBitmap : topBitmap);

			ImageView topResize = (ImageView) topScreenView.findViewById(R.id.layoutresize);
			// Resize handles are hidden because resizing is done with the controller.
			topResize.setVisibility(View.INVISIBLE);

			// Create params for screen rectangle
			LayoutParams topParams = new LayoutParams(layoutConfig.primary.width, layoutConfig.primary.height);
			topParams.leftMargin = layoutConfig.primary.x;
			topParams.topMargin = layoutConfig.primary.y;

			// Add view to main layout
			mainView.addView(topScreenView, topParams);

			// The selected screen is drawn at 0.7 alpha and the other at 0.4.
			setViewAlpha(topScreenView, 0.7f);

			// If editing second screen
			if (layoutConfig.hasSecondary) {

				// Create instance for bottom screen
				bottomScreenView = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_screen, null, false);

				ImageView bottomImg = (ImageView) bottomScreenView.findViewById(R.id.layoutscreenimg);
				bottomImg.setImageBitmap(isSwap ? topBitmap : bottomBitmap);

				ImageView bottomResize = (ImageView) bottomScreenView.findViewById(R.id.layoutresize);
				bottomResize.setVisibility(View.INVISIBLE);

				// Create params for screen rectangle
				LayoutParams bottomParams = new LayoutParams(layoutConfig.secondary.width, layoutConfig.secondary.height);
				bottomParams.leftMargin = layoutConfig.secondary.x;
				bottomParams.topMargin = layoutConfig.secondary.y;

				// Add view to main layout
				mainView.addView(bottomScreenView, bottomParams);

				setViewAlpha(bottomScreenView, 0.4f);

			} else {

				bottomScreenView = null;

			}

			// Editing always starts on the top screen.
			selectedView = topScreenView;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return mainView;

	}

	/*
	 * Scale selected view
	 * 
	 */
	private void resizeBy(int pixels) {

		synchronized (this) {

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();

			// A single step is limited to 5 px.
			if (pixels < -5) {

				pixels = -5;

			}

			if (pixels > 5) {

				pixels = 5;

			}

			int px = params.width + pixels;

			// Height follows width through aspectScale, so the current height is discarded. Normal
			// mode, width 300: round(300 * 0.75) = 225.
			int py = (int) Math.round((double) px * aspectScale);

			applyBounds(params.leftMargin, params.topMargin, px, py);
		}

	}

	/*
	 * Move selected view on x/y axis
	 * 
	 */
	private synchronized void moveBy(int x, int y) {

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();

		// A single move is limited to 10 px per axis.
		if (x > 10) {

			x = 10;
		}
		if (x < -10) {

			x = -10;
		}
		if (y > 10) {

			y = 10;
		}
		if (y < -10) {

			y = -10;
		}

		applyBounds(params.leftMargin + x, params.topMargin + y, params.width, params.height);
	}

	/*
	 * Apply view's changed params
	 */
	private void applyBounds(int nx, int ny, int width, int height) {

		synchronized (this) {

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();

			if (nx < 0) {
				nx = 0;
			}
			if (ny < 0) {
				ny = 0;
			}

			if (screenMode == 5 || screenMode == 6) { // Rotated mode
				
				// Rotated screens may not shrink below 192x256.
				if (width < 192) {
					width = 192;
					height = 256;
				}

				if (height < 256) {
					width = 192;
					height = 256;
				}

			} else if (screenMode == 4) { // Full screen
	
				// In mode 4 only the height has a minimum; the width is derived from the display
				// ratio.
				if (height < 192) {
					height = 192;
					width = (int) Math.round((double) height / aspectScale);
				}

			} else { // Normal mode

				if (width < 256 || height < 192) {
					width = 256;
					height = 192;
				}

			}

			if (width >= screenMetrics.width) {
				width = screenMetrics.width;
				height = (int) Math.round((double) width * aspectScale);
			}

			if (height >= screenMetrics.height) {
				height = screenMetrics.height;
				width = (int) Math.round((double) height / aspectScale);
			}

			// Shift the origin back so the right and bottom edges stay on the display.
			if (nx + width >= screenMetrics.width) {

				nx = screenMetrics.width - width;
			}

			if (ny + height >= screenMetrics.height) {

				ny = screenMetrics.height - height;
			}

			params.leftMargin = nx;
			params.topMargin = ny;
			params.width = width;
			params.height = height;

			selectedView.setLayoutParams(params);

			updateInfoText();
		}
	}

	/*
	 * Set background of emulator's main view
	 * 
	 */
	@SuppressWarnings("deprecation")
	private void setBackgroundBitmap(Bitmap bmap) {

		if (backgroundView != null) {

			// setBackground needs API 16; older versions use the deprecated call. A null bitmap
			// clears the background.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (bmap != null) {
					backgroundView.setBackground(new BitmapDrawable(getResources(), bmap));
				} else {
					backgroundView.setBackground(null);
				}
			} else {
				if (bmap != null) {
					backgroundView.setBackgroundDrawable(new BitmapDrawable(getResources(), bmap));
				} else {
					backgroundView.setBackgroundDrawable(null);
				}
			}

		}

	}

	/*
	 * Set Alpha of view
	 * 
	 */
	@SuppressLint("NewApi")
	private void setViewAlpha(View v, float alpha) {

		// setAlpha needs API 11; below that the views stay opaque.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			try {

				v.setAlpha(alpha);

			} catch (Exception e) {
			}
		}
	}

	/*
	 * Capture current layout to Screen Layout class
	 */
	private void captureLayout(ScreenLayout conf) {

		// A null target is ignored.
		if (conf == null) { // Check if screen layout set

			return;
		}

		// Get top screen layout parameters
		LayoutParams topScreenParams = (RelativeLayout.LayoutParams) topScreenView.getLayoutParams();

		// Copy position
		conf.primary.x = topScreenParams.leftMargin;
		conf.primary.y = topScreenParams.topMargin;
		conf.primary.width = topScreenParams.width;
		conf.primary.height = topScreenParams.height;

		// The secondary rectangle is copied only when the target has one and the bottom view
		// exists.
		if (conf.hasSecondary) { // If editing second screen

			if (bottomScreenView != null) {

				// Get bottom screen layout parameters
				LayoutParams bottomScreenParams = (RelativeLayout.LayoutParams) bottomScreenView.getLayoutParams();

				// Copy position
				conf.secondary.x = bottomScreenParams.leftMargin;
				conf.secondary.y = bottomScreenParams.topMargin;
				conf.secondary.width = bottomScreenParams.width;
				conf.secondary.height = bottomScreenParams.height;

			}

		}

	}

	/*
	 * Reload layouts without removing view
	 */
	void reloadLayout(boolean saved) {
		
		// saved is passed through to loadLayout as is.
		layoutEditor.loadLayout(screenMode, saved);
		
		layoutConfig = layoutEditor.getScreenLayout();

		// Get top screen layout parameters
		LayoutParams topScreenParams = (RelativeLayout.LayoutParams) topScreenView.getLayoutParams();

		topScreenParams.leftMargin = layoutConfig.primary.x;
		topScreenParams.topMargin = layoutConfig.primary.y;
		topScreenParams.width = layoutConfig.primary.width;
		topScreenParams.height = layoutConfig.primary.height;

		topScreenView.setLayoutParams(topScreenParams);

		// Relies on bottomScreenView created by buildLayout for the same screenMode.
		if (layoutConfig.hasSecondary) { // If editing second screen

			// Get bottom screen layout parameters
			LayoutParams bottomScreenParams = (RelativeLayout.LayoutParams) bottomScreenView.getLayoutParams();

			bottomScreenParams.leftMargin = layoutConfig.secondary.x;
			bottomScreenParams.topMargin = layoutConfig.secondary.y;
			bottomScreenParams.width = layoutConfig.secondary.width;
			bottomScreenParams.height = layoutConfig.secondary.height;

			bottomScreenView.setLayoutParams(bottomScreenParams);

		}
		
		setBackgroundBitmap(layoutEditor.getBackgroundBitmap());
		
		updateInfoText();
		
	}

	/*
	 * Show menu to set against background images
	 */
	private void showBackgroundMenu() {

		try {

			// Create builder
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// Get files for menu
			File[] bgFiles = EmuSettings.listBackgrounds();

			// Check if background is set
			boolean hasBg = layoutEditor.hasBackground();

			// Check if files exist
			boolean hasFiles = bgFiles != null && bgFiles.length > 0;

			// Set options for menu
			List<String> Items = new ArrayList<String>();

			// When present, "remove" is entry 0, so the file names start at index 1 in names.
			if (hasBg) { // If background set we offer to remove it

				Items.add(getResources().getString(R.string.str_cm_removebg));
			}

			if (hasFiles) { // Check if files exist

				for (int i = 0; i < bgFiles.length; i++) { // Add names from files

					Items.add(bgFiles[i].getName());
				}
			}

			// Set title for menu
			builder.setTitle(R.string.str_cm_editbg);

			// With no background and no files, shows only a message that includes the background
			// folder.
			if (!hasFiles && !hasBg) { // If not files found inform user

				// Setup message for builder
				String msg = getResources().getString(R.string.str_cm_nobgfound) + " " + EmuSettings.getBackgroundDir();

				// Set message
				builder.setMessage(msg).setCancelable(false).setPositiveButton(getResources().getString(R.string.str_menu_continue),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Hide dialog
								dialog.cancel();
							}
						});

			} else { // Files found

				// Copy items we found to array
				final String[] names = new String[Items.size()];

				// Copy to string array for builder
				Items.toArray(names);

				// Show items
				builder.setItems(names, new DialogInterface.OnClickListener() {

					// Handle on click
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Entry 0 means remove only when a background was set.
						if (hasBg && which == 0) {

							layoutEditor.setBackgroundFile(null);
							
							setBackgroundBitmap(null);

							// Close dialog
							dialog.dismiss();

							// Return from method
							return;

						}

						if (hasFiles && names != null && names.length > which) {

							layoutEditor.setBackgroundFile(names[which]);

							setBackgroundBitmap(layoutEditor.getBackgroundBitmap());
						}

						// Close dialog
						dialog.dismiss();
					}
				});
			}

			// Create and show dialog
			builder.create().show();

		} catch (Exception e) {
		}
	}

	/*
	 * Reset layout to default values
	 */
	final void resetLayout() {
		
		// A reset also clears the background.
		layoutEditor.loadDefaultLayout(screenMode);
		
		layoutConfig = layoutEditor.getScreenLayout();

		// Get top screen layout parameters
		LayoutParams topScreenParams = (RelativeLayout.LayoutParams) topScreenView.getLayoutParams();

		topScreenParams.leftMargin = layoutConfig.primary.x;
		topScreenParams.topMargin = layoutConfig.primary.y;
		topScreenParams.width = layoutConfig.primary.width;
		topScreenParams.height = layoutConfig.primary.height;

		topScreenView.setLayoutParams(topScreenParams);

		if (layoutConfig.hasSecondary) { // If editing second screen

			// Get bottom screen layout parameters
			LayoutParams bottomScreenParams = (RelativeLayout.LayoutParams) bottomScreenView.getLayoutParams();

			bottomScreenParams.leftMargin = layoutConfig.secondary.x;
			bottomScreenParams.topMargin = layoutConfig.secondary.y;
			bottomScreenParams.width = layoutConfig.secondary.width;
			bottomScreenParams.height = layoutConfig.secondary.height;

			bottomScreenView.setLayoutParams(bottomScreenParams);
			
		}

		setBackgroundBitmap(null);
		
		updateInfoText();
		
	}

	/*
	 * Show end menu
	 */
	private void confirmExit() {
		
		final ScreenLayout copy = new ScreenLayout();
		
		// hasSecondary is set first because captureLayout reads it to decide whether to copy the
		// secondary rectangle.
		copy.hasSecondary = layoutConfig.hasSecondary;
		
		captureLayout(copy);
		
		// The dialog is skipped, and the editor closes at once, only when nothing has changed.
		if (askOnExit || !copy.isSameAs(layoutConfig)) {

			final CustomizerTV owner = this;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// Create builder
					AlertDialog.Builder builder = new AlertDialog.Builder(owner);

					// Set message
					builder.setTitle(owner.getResources().getString(R.string.str_editor_tv_end_msg)).setItems(
							owner.getResources().getStringArray(R.array.set_editor_endmenu_tv),
							new DialogInterface.OnClickListener() {

								// Handle on click
								public void onClick(DialogInterface dialog, int which) {

									boolean close = true;
									
									// Indexes follow set_editor_endmenu_tv. Any index other than 2
									// closes the editor, and 0 or 1 save first.
									switch (which) {

										case 0: // Save as default
										
											layoutEditor.setScreenLayout(copy);
											
											layoutEditor.saveLayout(false, screenMode);
											
											break;
										case 1: // Save as alternate
										
											layoutEditor.setScreenLayout(copy);
											
											layoutEditor.saveLayout(true, screenMode);
											
											break;

										case 2: // Stay in editor
											close = false;
											break;
										
										default:
											break;
									}
									
									// Close child menu
									dialog.dismiss();

									if (close) { // If we need to close editor

										// Close activity
										owner.stopInputLoop();
										
										owner.finish();
									}
								}
							});

					// Create and show dialog
					builder.create().show();
				}
			});

		} else { // Layout not changed

			// Close activity
			stopInputLoop();
			
			finish();
		}
	}

	/*
	 * Show controls help
	 */
	@SuppressLint("NewApi")
	private void showHelp() {
		
		// builder.setView with a layout id needs API 21; older versions show no help.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// Create builder
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			// Inflate help layout
			builder.setView(R.layout.help_customizer_tv);
			
			// Create and show dialog
			builder.create().show();
		}
	}

	/*
	 * Start background input reader
	 */
	private void startInputLoop() {
		
		// At most one input thread runs at a time.
		if (inputThread != null) {
			stopInputLoop();
		}
		
		// Mark thread running
		inputRunning = true;
		
		// Start thread
		final Activity owner = this;
		inputThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each 20 ms tick posts a move and/or a resize to the UI thread. moveBy and
				// resizeBy are synchronized on this activity.
				while (inputRunning) {
					try {
						if (stickDx != 0 || stickDy != 0) {
							if (repeatDelay > 0) {
								repeatDelay--;
							} else {
								owner.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										moveBy(stickDx, stickDy);
									}
								});
							}
						}
						if (stickScale != 0) {
							owner.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									resizeBy(stickScale);
								}
							});
						}
						Thread.sleep(20);
					} catch (InterruptedException ie) {}
				}
			}
		});
		inputThread.start();
	}

	/*
	 * Stop background input reader
	 */
	private void stopInputLoop() {
		
		// Mark thread not running
		inputRunning = false;
		
		// join blocks the caller until the loop sees inputRunning cleared, which takes at most
		// about one 20 ms sleep.
		if (inputThread != null) {
			try {
				inputThread.join();
			} catch (InterruptedException ie) {}
			inputThread = null;
		}
	}

	/*
	 * Switch active screen
	 */
	private void toggleActiveScreen() {
		
		// With a single screen, the selection never changes.
		if (layoutConfig.hasSecondary) {
			
			if (selectedView == topScreenView) {
				selectedView = bottomScreenView;
				setViewAlpha(topScreenView, 0.4f);
			} else {
				selectedView = topScreenView;
				setViewAlpha(bottomScreenView, 0.4f);
			}
			setViewAlpha(selectedView, 0.7f);
		}
		updateInfoText();
	}

	/*
	 * Updates text information
	 */
	private synchronized void updateInfoText() {
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();
		
		// Width-4 fields with the monospace typeface keep the columns aligned.
		String text = String.format("X: %4d\nY: %4d\nW: %4d\nH: %4d", params.leftMargin, params.topMargin, params.width, params.height);
		
		infoText.setText(text);

	}

	/*
	 * On activity created event
	 * 
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Restored after settings were lost, so the activity finishes at once with result 4113.
		if (!EmuSettings.initialized && savedInstanceState != null) {
			setResult(4113);
			finish();
			return;
		}

		// The intent must carry the LAYOUT extra.
		screenMode = getIntent().getExtras().getInt("LAYOUT");

		stickDx = 0;
		stickDy = 0;
		stickScale = 0;
		repeatDelay = 20;
		askOnExit = false;
		
		// Build layout
		screenMetrics = DeviceUtil.getScreenMetrics(this, null);
		layoutEditor = new LayoutEditor(getApplicationContext(), screenMetrics.width, screenMetrics.height, true);
		rootView = buildLayout();

		// Set content view to builded main layout
		setContentView(rootView);

		infoText = (TextView) findViewById(R.id.tv_editor_info);
		infoText.setTypeface(Typeface.MONOSPACE);

		// The screen views are added after these children, so the help icon and info text are
		// raised above them.
		rootView.bringChildToFront(findViewById(R.id.tv_editor_help_icon));
		rootView.bringChildToFront(infoText);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

		// Set up resize/scale ratio for main view
		switch(screenMode) {
			case 5:
			case 6: {
				// Rotated screens are taller than wide: height = width * 256/192.
				aspectScale = (double) 256 / (double) 192; // Rotated view
				break;
			}
			case 4: {
				// Mode 4 keeps the display's own shape.
				aspectScale = (double) screenMetrics.height / (double) screenMetrics.width; // Full screen
				break;
			}
			default: {
				aspectScale = (double) 192 / (double) 256; // Normal view
				break;			
			}
		}
		
		// Check if start dialog should be start
		boolean showDefault = EmuSettings.hasLayoutConfig(screenMode, false);
		boolean showAlternate = EmuSettings.hasLayoutConfig(screenMode, true);

		if (!(showDefault || showAlternate)) {
						
			// Update text information
			updateInfoText();
			
		} else {
			
			// Set options
			List<String> options = new ArrayList<String>();
			String[] lopts = getResources().getStringArray(R.array.set_editor_startmenu_tv);
			
			// Entry 0 is always present; entries 1 and 2 appear only when the matching saved
			// layout exists, so menu positions can differ from lopts positions.
			options.add(lopts[0]);
			
			// Check if default exist
			if (showDefault) {
				options.add(lopts[1]);
			}
			
			// Check if alternate exist
			if (showAlternate) {
				options.add(lopts[2]);
			}

			String[] menuOptions = new String[options.size()];
			options.toArray(menuOptions);
			// showDefault is passed so the click handler can map the positions when the default
			// entry is absent.
			runOnUiThread(new StartMenuDialog(this, this, menuOptions, showDefault));
		}
		
		// Start background thread reading input
		startInputLoop();
	}

	/*
	 * On activity destroyed event
	 * 
	 */
	@Override
	protected void onDestroy() {
		// The exit menu stops the input thread itself; any other way out (rotation, or the system
		// ending the editor after Home) stops it here.
		stopInputLoop();
		super.onDestroy();
	}

	/*
	 * Handle generic motions event
	 * 
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			float x = event.getAxisValue(MotionEvent.AXIS_X);
			float y = event.getAxisValue(MotionEvent.AXIS_Y);
			// D-Pad X/Y
			float x2 = event.getAxisValue(MotionEvent.AXIS_HAT_X);
			float y2 = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
			// Hat input moves one step right away; repeats wait for the input thread.
			if (x2 > 0.15f || x2 < -0.15f) {
				stickDx = (int)x2;
				moveBy(stickDx, 0);
			} else {
				if (x >= 0.15f) {
					// 0.15 is the dead zone, and 1.1764705 (about 1/0.85) stretches 0.15..1.0 to
					// 0..1, then to 0..10. For example, x = 0.5 gives 0.35 * 1.176 * 10 = 4.
					stickDx = (int)((((x - 0.15f) * 1.1764705f) * 10.0f));
					repeatDelay = 0;
				} else if (x <= -0.15f) {
					// The same from -0.15: x = -0.5 gives |-0.35| * 1.176 * -10 = -4.
					stickDx = (int)((((Math.abs(x + 0.15f) * 1.1764705f) * -10.0f)));
					repeatDelay = 0;
				} else {
					stickDx = 0;
				}
			}
			if (y2 > 0.15f || y2 < -0.15f) {
				stickDy = (int)y2;
				moveBy(0, stickDy);
			} else {
				if (y >= 0.15f) {
					stickDy = (int)((((y - 0.15f) * 1.1764705f) * 10.0f));
					repeatDelay = 0;
				} else if (y <= -0.15f) {
					stickDy = (int)((((Math.abs(y + 0.15f) * 1.1764705f) * -10.0f)));
					repeatDelay = 0;
				} else {
					stickDy = 0;
				}
			}
			// When the stick is released, the repeat delay is restored.
			if (stickDx == 0 && stickDy == 0) {
				repeatDelay = 20;
			}
			// Right stick
			x = event.getAxisValue(MotionEvent.AXIS_Z);
			y = event.getAxisValue(MotionEvent.AXIS_RZ);
			// The right stick is read from Z/RZ, then RX/RY, then the triggers. The right trigger
			// grows and the left one shrinks.
			if (Math.abs(x) < 0.15f && Math.abs(y) < 0.15f) {
				// Fall back to RX/RY axes
				x = event.getAxisValue(MotionEvent.AXIS_RX);
				y = event.getAxisValue(MotionEvent.AXIS_RY);
			}
			if (Math.abs(x) < 0.15f && Math.abs(y) < 0.15f) {
				// Fall back to triggers
				x = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
				y = -event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
			}
			if (Math.abs(x) >= 0.15f) {
				// Scaled to 0..5, which matches the resizeBy step limit; 1.0 gives 0.85 * 1.176 *
				// 5 = 5.
				stickScale = (int)(((((Math.abs(x) - 0.15f) * 1.1764705f) * 5.0f) * Math.signum(x)));
				return true;
			} else if (Math.abs(y) >= 0.15f) {
				stickScale = (int)(((((Math.abs(y) - 0.15f) * 1.1764705f) * 5.0f) * Math.signum(y)));
				return true;
			}
			stickScale = 0;
			return true;
		}
		return false;
	}

	/*
	 * Key Down event
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Every key is consumed, including ones not handled here. D-pad keys only set a direction,
		// and the input thread moves after the repeat delay.
		switch (keyCode) {
			// Sticks/Dpad pan
			case KeyEvent.KEYCODE_DPAD_RIGHT: stickDx = 1; return true;
			case KeyEvent.KEYCODE_DPAD_LEFT: stickDx = -1; return true;
			case KeyEvent.KEYCODE_DPAD_UP: stickDy = -1; return true;
			case KeyEvent.KEYCODE_DPAD_DOWN: stickDy = 1; return true;
			// Shoulder buttons resize
			case KeyEvent.KEYCODE_BUTTON_R1:
			case KeyEvent.KEYCODE_BUTTON_R2: resizeBy(1); return true;
			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_BUTTON_L2: resizeBy(-1); return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
			toggleActiveScreen();
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
			showBackgroundMenu();
			// Marks a change so the exit menu appears.
			askOnExit = true;
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
			resetLayout();
			askOnExit = true;
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BUTTON_X) {
			showHelp();
		}

		return true;
	}

	/*
	 * Key Up event
	 * 
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Releasing a D-pad arrow stops its direction.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_LEFT: stickDx = 0; return true;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN: stickDy = 0; return true;
		}

		// Back is handled on key up; onKeyDown has already consumed the down event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
		}

		return true;
	}

	/*
	 * On window focus changed
	 * 
	 */
	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive mode is applied again each time the window regains focus.
		if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
	
}
