/*
 * Runs a full-screen editor in which the user drags and sizes the emulator's screen panels and
 * nine on-screen controls, picks a background, and saves the result as a global or per-game layout
 * for the number in the LAYOUT extra. Layouts from layoutStore become RelativeLayout margins and
 * sizes on the views, and captureScreenLayout and saveCtrlLayout copy them back just before
 * saving. onTouch selects and drags, screenTouchListener resizes through corner handles, and
 * onClick runs the menus and tools; isEditingCtrls decides whether touches act on controls or on
 * panels. initEditor must run first, because it sets screenMetrics, the size limits, the grid and
 * every view field.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.LayoutEditor;
import com.aldetro.drastic.data.ButtonLayout;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.data.ScreenLayout;
import com.aldetro.drastic.ui.input.VirtualController;

import java.io.File;
import java.util.ArrayList;

import nds.tszyjddgj.R;

/**
 * Implements the three listener interfaces itself, so one onTouch serves both panels and controls,
 * one onClick serves all toolbar buttons and checkboxes, and the size seek bar reports to
 * onProgressChanged.
 */
public class Customizer extends Activity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Layout number read from the LAYOUT extra. The code treats 2 specially (portrait, horizontal
	 * snapping, a different maximum height) and 3 and 4 specially (no gap tool, no edge snapping);
	 * 4 also uses the display's own aspect ratio and hides the integer-scale row.
	 */
	private int layoutId;
	/**
	 * Width-to-height ratio applied when a panel is scaled from a scale value: the display's ratio
	 * for layout 4, otherwise 4:3.
	 */
	private float aspectRatio;
	/**
	 * Reference sizes for the 0-1000 scale value, where 1000 means a height of maxPanelHeight. For
	 * layout 2 that height is three quarters of the display width, so a 4:3 panel at 1000 spans
	 * the whole width; otherwise it is the display height.
	 */
	private float maxPanelHeight, maxPanelWidth;
	/**
	 * True while a resize bar is open; in that state a double tap on a panel fits it to the
	 * background colour instead of toggling its size.
	 */
	private boolean isResizing;
	/**
	 * Whether the tools bar is open; flipped on each btn_custextra press and decides that button's
	 * label.
	 */
	private boolean toolsOpen;
	/**
	 * selectionChanged is set on ACTION_DOWN when the touch lands on a view other than the current
	 * selection. MOVE ignores the rest of that gesture, so the first touch on a view only selects
	 * it and a later touch drags it. UP clears it.
	 */
	private boolean isEditingCtrls, hasGlobalLayout, hasGameLayout, selectionChanged;
	/**
	 * Control layout that saveCtrlLayout writes into and Cancel restores from; a default preview
	 * does not replace it, so Cancel after a preview reverts.
	 */
	private ButtonLayout ctrlLayout;
	/**
	 * Screen layout object; captureScreenLayout fills it from the panels right before it is handed
	 * to layoutStore for saving.
	 */
	private ScreenLayout screenSettings;
	/**
	 * Which stored layout is on show; btn_swaplayout flips between Global and ForGame only when
	 * both exist.
	 */
	private LayoutMode layoutMode;
	/**
	 * Display size the editor works in, taken with the cutout insets; drags, clamps and alignments
	 * are bounded by its width and height.
	 */
	private DeviceUtil.ScreenMetrics screenMetrics;
	/**
	 * Scale value for a 96-pixel-high panel, the smallest height scaleSelectedScreen allows; a
	 * double tap on a full-size panel shrinks it to this.
	 */
	private int minScale;

	private LayoutEditor layoutStore;

	private RelativeLayout rootView;
	private RelativeLayout mainView;
	private RelativeLayout topScreen = null, bottomScreen = null;
	/**
	 * Panel that the tools, alignment and screen resizing act on; set by a touch on a panel, or to
	 * topScreen up front when there is no second panel.
	 */
	private RelativeLayout selectedScreen = null;
	private ImageView dpadCtrl = null, buttonsCtrl = null;
	private ImageView lCtrl = null, rCtrl = null;
	private ImageView selectCtrl = null, startCtrl = null;
	private ImageView extra1Ctrl = null, extra2Ctrl = null, extra3Ctrl = null;
	/**
	 * Control last touched in control edit mode, or null after a touch on anything else; resizing
	 * and the enabled checkbox act on it.
	 */
	private ImageView selectedCtrl = null;
	/**
	 * Corner handles inside each panel, tagged with a ScreenTag naming their panel; hidden except
	 * while the screen resize bar is open.
	 */
	private ImageView topResizeHandle = null, bottomResizeHandle = null;
	private GridOverlay gridOverlay = null;

	private LinearLayout bottomBar;
	private LinearLayout zoomBar;
	private LinearLayout zoomCtrlBar;
	private LinearLayout aspectBar;
	private LinearLayout toolsBar;
	private LinearLayout saveMenu;
	private LinearLayout ctrlMenu;
	private LinearLayout ctrlMenuRight;
	private LinearLayout abxyPanel;
	private LinearLayout enablePanel;

	/**
	 * Cutout insets read in onAttachedToWindow and passed to DeviceUtil.getScreenMetrics; null
	 * before Android P or when the display reports no cutout.
	 */
	private Rect displayInsets = null;

	/**
	 * Integer-scale buttons in order, so index t is the (t+1)x button; initEditor hides those
	 * whose height, (t+1)*192, exceeds maxPanelHeight.
	 */
	private static final int[] toolButtonIds = {
			R.id.btn_tool_1x, R.id.btn_tool_2x, R.id.btn_tool_3x, R.id.btn_tool_4x,
			R.id.btn_tool_5x, R.id.btn_tool_6x, R.id.btn_tool_7x, R.id.btn_tool_8x
	};

	private enum Alignment { Top, Left, Center, Right, Bottom }
	/**
	 * Global and ForGame name which stored layout is shown; New means neither exists yet.
	 */
	private enum LayoutMode { Global, ForGame, New }

	/**
	 * Grid spacing in pixels, shared by snapCtrlToGrid and GridOverlay so snapped control centres
	 * sit on drawn lines; static, and set again by each initEditor.
	 */
	private static int gridWidth = 20;
	private static int gridHeight = 20;
	/**
	 * Title text saved when control edit mode starts and put back when it ends.
	 */
	private String savedTitle;
	/**
	 * System UI visibility applied to rootView; onCreate adds immersive sticky on KitKat and
	 * later, and onWindowFocusChanged reapplies it.
	 */
	private int systemUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

	/**
	 * Tag on a resize handle: the panel it resizes, the finger's offset from that panel's
	 * top-left, and the panel's size when the drag began.
	 */
	private class ScreenTag
	{
		public RelativeLayout view;
		public float touchX, touchY, startWidth, startHeight;

		public ScreenTag(RelativeLayout view)
		{
			this.view = view;
			touchX = 0;
			touchY = 0;
			startWidth = 0;
			startHeight = 0;
		}
	}

	/**
	 * Tag on a control or panel: where the finger landed inside the view, its size at that moment,
	 * the last single-tap time for double-tap detection on panels, and for controls whether the
	 * control is enabled.
	 */
	private class CtrlTag
	{
		public float touchX, touchY, startWidth, startHeight;
		public long lastTapTime;
		public boolean enabled;

		public CtrlTag(boolean enabled)
		{
			this.enabled = enabled;
		}
	}

	/**
	 * Shared touch handler for panels and controls. ACTION_DOWN records the finger's position
	 * inside the view, MOVE sets the left and top margins to the raw finger position minus that
	 * offset so the grabbed point follows the finger, and UP snaps or handles a double tap.
	 * Returns true so the view keeps receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)view.getLayoutParams();
		CtrlTag ctrlTag = (CtrlTag)view.getTag();
		// Panels get no tag at creation, so their first touch starts from a fresh tag, which
		// ACTION_DOWN then stores with setTag.
		if(ctrlTag == null) ctrlTag = new CtrlTag(true);
		float x, y;
		long timeNow;

		int action = motionEvent.getActionMasked();
		int pointerIndex = motionEvent.getActionIndex();

		if(isEditingCtrls)
		{
			switch(action)
			{
				case MotionEvent.ACTION_DOWN:
					ctrlTag.touchX = motionEvent.getX(pointerIndex);
					ctrlTag.touchY = motionEvent.getY(pointerIndex);
					ctrlTag.startWidth = view.getWidth();
					ctrlTag.startHeight = view.getHeight();

					// Dim every control first, then raise the picked one to 0.9, so only one
					// stands out.
					setViewAlpha(dpadCtrl, 0.6f);
					setViewAlpha(buttonsCtrl, 0.6f);
					setViewAlpha(lCtrl,0.6f);
					setViewAlpha(rCtrl,0.6f);
					setViewAlpha(startCtrl, 0.6f);
					setViewAlpha(selectCtrl, 0.6f);
					setViewAlpha(extra1Ctrl, 0.6f);
					setViewAlpha(extra2Ctrl, 0.6f);
					setViewAlpha(extra3Ctrl, 0.6f);

					// A touch on anything that is not one of the nine controls, such as a panel
					// showing through, clears the selection and hides both option panels.
					if(!(view.equals(dpadCtrl) || view.equals(buttonsCtrl)
							|| view.equals(lCtrl) || view.equals(rCtrl)
							|| view.equals(selectCtrl) || view.equals(startCtrl)
							|| view.equals(extra1Ctrl) || view.equals(extra2Ctrl)
							|| view.equals(extra3Ctrl)))
					{
						selectionChanged = false;
						selectedCtrl = null;
						enablePanel.setVisibility(View.INVISIBLE);
						abxyPanel.setVisibility(View.INVISIBLE);
						break;
					}
					// Remember whether this touch moved the selection; if so, MOVE and UP ignore
					// the rest of the gesture.
					selectionChanged = (selectedCtrl != view);
					view.setTag(ctrlTag);
					selectedCtrl = (ImageView)view;
					setViewAlpha(selectedCtrl, 0.9f);

					// The face-button control gets abxyPanel; every other control gets the enabled
					// checkbox, set from its tag.
					if(!selectedCtrl.equals(buttonsCtrl))
					{
						abxyPanel.setVisibility(View.INVISIBLE);
						enablePanel.setVisibility(View.VISIBLE);
						((CheckBox)findViewById(R.id.editor_button_enabled)).setChecked(ctrlTag.enabled);
					}
					else
					{
						abxyPanel.setVisibility(View.VISIBLE);
						enablePanel.setVisibility(View.INVISIBLE);
					}
					break;
				case MotionEvent.ACTION_UP:
					// Snap only after a real drag of the already selected control, not on the
					// touch that selected it.
					if(EmuSettings.smartEdit && selectedCtrl != null && !selectionChanged) snapCtrlToGrid(selectedCtrl);
					selectionChanged = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// Example: grab offset 40 and raw x 540 give leftMargin 500. For a 200-wide
					// control on a 1280-wide display, raw x 1150 would give 1110 + 200 = 1310, so
					// that axis keeps its old margin; each axis is checked on its own.
					if(!view.equals(selectedCtrl) || selectionChanged) break;

					x = motionEvent.getRawX() - ctrlTag.touchX;
					y = motionEvent.getRawY() - ctrlTag.touchY;
					if(x >= 0 && (ctrlTag.startWidth + x) <= screenMetrics.width)
						rlp.leftMargin = (int)x;
					if(y >= 0 && (ctrlTag.startHeight + y) <= screenMetrics.height)
						rlp.topMargin = (int)y;

					view.setLayoutParams(rlp);
					break;
			}
		}
		else
		{
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
					// Same select-then-drag rule as for controls: the first touch on the other
					// panel only selects it.
					selectionChanged = (selectedScreen != view);
					ctrlTag.touchX = motionEvent.getX(pointerIndex);
					ctrlTag.touchY = motionEvent.getY(pointerIndex);
					ctrlTag.startWidth = view.getWidth();
					ctrlTag.startHeight = view.getHeight();
					view.setTag(ctrlTag);
					setViewAlpha(view, 0.7f);

					// The touched panel goes to 0.7 and the other to 0.4; any panel other than
					// topScreen is taken as bottomScreen.
					if(view.equals(topScreen))
					{
						if(bottomScreen != null) setViewAlpha(bottomScreen, 0.4f);
						selectedScreen = topScreen;
					}
					else
					{
						setViewAlpha(topScreen, 0.4f);
						selectedScreen = bottomScreen;
					}
					break;
				case MotionEvent.ACTION_UP:
					selectionChanged = false;
					timeNow = System.currentTimeMillis();
					// Two UPs within 250 ms count as a double tap. lastTapTime changes only on a
					// single tap, so taps at 0, 200 and 400 ms fit once at 200 and treat 400 as a
					// new single tap.
					if(timeNow - ctrlTag.lastTapTime < 250) autoFitScreen(view, motionEvent.getRawX(), motionEvent.getRawY());
					else
					{
						if(EmuSettings.smartEdit && selectedScreen != null && view.equals(selectedScreen))
						{
							// Edge snapping against the other panel is left out for layouts 3 and
							// 4, and runs only for the panel just released with smart edit on.
							if(layoutId != 3 && layoutId != 4)
								snapScreenEdges(selectedScreen == topScreen ? bottomScreen : topScreen, selectedScreen);
						}
						ctrlTag.lastTapTime = timeNow;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Same per-axis bounds as the control drag above.
					if(!view.equals(selectedScreen) || selectionChanged) break;

					x = motionEvent.getRawX() - ctrlTag.touchX;
					y = motionEvent.getRawY() - ctrlTag.touchY;
					if(x >= 0 && (ctrlTag.startWidth + x) <= screenMetrics.width)
						rlp.leftMargin = (int)x;
					if(y >= 0 && (ctrlTag.startHeight + y) <= screenMetrics.height)
						rlp.topMargin = (int)y;

					view.setLayoutParams(rlp);
					break;
			}
		}
		return true;
	}

	/**
	 * Width-to-height ratio setCtrlSize keeps for a control: one value for the L and R controls,
	 * another for start and select, and 1 (square) for the rest.
	 */
	private float getCtrlAspect(View ctrl)
	{
		float rv = 1.0f;
		if(ctrl == lCtrl || ctrl == rCtrl)
			rv = 3.030303f;
		else if(ctrl == startCtrl || ctrl == selectCtrl)
			rv = 1.923077f;
		return rv;
	}

	/**
	 * Sets or clears the editor background on mainView, with setBackground from Jelly Bean on and
	 * setBackgroundDrawable before it; does nothing before createEditorView assigns mainView.
	 */
	private void setScreenBackground(Bitmap background)
	{
		if(mainView == null) return;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			if(background != null) mainView.setBackground(new BitmapDrawable(getResources(), background));
			else mainView.setBackground(null);
		}
		else
		{
			if(background != null) mainView.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
			else mainView.setBackgroundDrawable(null);
		}
	}

	/**
	 * Alpha exists only from Honeycomb on, so older versions keep full opacity. A null view throws
	 * inside the try and is swallowed, which lets callers pass bottomScreen even when a layout has
	 * only one panel.
	 */
	@SuppressLint("NewApi")
	private void setViewAlpha(View view, float alpha)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			try
			{
				view.setAlpha(alpha);
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Double-tap action on a panel, applied to selectedScreen. With a resize bar open and a
	 * background loaded it fits the panel to the background; otherwise it toggles between full and
	 * minimum size.
	 */
	private void autoFitScreen(View srcView, float touchX, float touchY)
	{
		if(isResizing && layoutStore.hasBackground())
		{
			//fit the selected screen to the single-colour area of the background around the tapped point
			Bitmap img = ((BitmapDrawable)mainView.getBackground()).getBitmap();
			if(img == null) return;
			RelativeLayout.LayoutParams srcRLP = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();
			int startX, startY, endX, endY;
			// The bitmap is stretched to mainView, so view coordinates are divided by these
			// factors to reach bitmap pixels. Example: a 640-wide bitmap on a 1280-wide view gives
			// 2.0, and a touch at 500 reads bitmap column 250.
			double scalex = (double)mainView.getWidth()/(double)img.getWidth();
			double scaley = (double)mainView.getHeight()/(double)img.getHeight();
			startX = (int)((double)touchX/scalex);
			startY = (int)((double)touchY/scaley);
			// Touches on the bitmap's first row or column, or outside it, do nothing.
			if(startX <= 0 || startY <= 0 || startX >= img.getWidth() || startY >= img.getHeight()) return;
			int sample = img.getPixel(startX, startY);
			int nlx = startX - 1;
			int nrx = startX + 1;
			int nty = startY - 1;
			int nby = startY + 1;
			// Walks left, right, up and down from the touched pixel while colours match the sample
			// exactly, along the touched row and column only. Each walk stops on the first
			// differing pixel or at the bitmap edge, and that stopping pixel is counted in the
			// span.
			while(nlx > 0 && img.getPixel(nlx, startY) == sample)
				nlx--;
			while(nrx < img.getWidth() && img.getPixel(nrx, startY) == sample)
				nrx++;
			while(nty > 0 && img.getPixel(startX, nty) == sample)
				nty--;
			while(nby < img.getHeight() && img.getPixel(startX, nby) == sample)
				nby++;
			// Example: matching pixels 101 to 399 with 100 and 400 different stop the walks at 100
			// and 400, so widthpix is 301; at scale 2.0 the panel gets left 200 and width 602.
			int widthpix = (nrx - nlx) + 1;
			int heightpix = (nby - nty) + 1;
			startX = (int)Math.floor((double)nlx * scalex);
			startY = (int)Math.floor((double)nty * scaley);
			endX = (int)Math.ceil((double)widthpix * scalex);
			endY = (int)Math.ceil((double)heightpix * scaley);
			// Results below 128x96, or larger than mainView, leave the panel unchanged.
			if(endY <= 96 || endX <= 128 || endY > mainView.getHeight() || endX > mainView.getWidth()) return;
			srcRLP.leftMargin = startX;
			srcRLP.topMargin = startY;
			srcRLP.width = endX;
			srcRLP.height = endY;
			selectedScreen.setLayoutParams(srcRLP);
		}
		else
		{
			//toggle between full size and the minimum size
			int value = getViewScaleValue(srcView);
			// 950 or above counts as already full. Example: height 700 of 720 gives 972, so the
			// panel shrinks to minScale.
			if(value < 950) value = 1000;
			else value = minScale;
			// Scales both width and height, so the panel keeps aspectRatio.
			scaleSelectedScreen(value, true, true);
		}
	}

	/**
	 * Moves a control so its centre sits on the nearest grid crossing, keeping its size. Example
	 * with a 20-pixel grid: centre 187 rounds down to 180, centre 191 rounds up to 200, and a
	 * centre exactly 10 past a line rounds down.
	 */
	private void snapCtrlToGrid(ImageView ctrl)
	{
		if(ctrl == null) return;
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)ctrl.getLayoutParams();
		final int widthHalf = rlp.width / 2;
		final int heightHalf = rlp.height / 2;
		int centerX = rlp.leftMargin + widthHalf;
		int centerY = rlp.topMargin + heightHalf;
		int snappedX = (centerX / gridWidth) * gridWidth;
		int snappedY = (centerY / gridHeight) * gridHeight;
		if((centerX - snappedX) > (gridWidth / 2)) snappedX += gridWidth;
		if((centerY - snappedY) > (gridHeight / 2)) snappedY += gridHeight;
		rlp.leftMargin = snappedX - widthHalf;
		rlp.topMargin = snappedY - heightHalf;
		ctrl.setLayoutParams(rlp);
	}

	/**
	 * Writes the enabled flag into the control's CtrlTag; relies on the tag createEditorView sets
	 * on every control.
	 */
	private void setCtrlEnabled(ImageView ctrl, boolean enabled)
	{
		CtrlTag tag = (CtrlTag)ctrl.getTag();
		tag.enabled = enabled;
		ctrl.setTag(tag);
	}

	/**
	 * Aligns movingScreen with staticScreen when within 5% of staticScreen's size on the snapping
	 * axis: horizontally for layout 2, vertically otherwise. Centres win when they are the closest
	 * match, then left or top, then right or bottom; afterwards the panel is pushed back inside
	 * the display.
	 */
	private void snapScreenEdges(RelativeLayout staticScreen, RelativeLayout movingScreen)
	{
		if(staticScreen == null || movingScreen == null) return;
		int testX1, testX2, testXC1;
		int testY1, testY2, testYC1, testYC2;
		int edgeX, centerX, edgeY, centerY;
		int centerdiffX, centerdiffY;
		int sideXdiff, sideYdiff;
		final float MAX_DISPLACE = 0.05f;

		RelativeLayout.LayoutParams tparam = (RelativeLayout.LayoutParams)staticScreen.getLayoutParams();
		RelativeLayout.LayoutParams sparam = (RelativeLayout.LayoutParams)movingScreen.getLayoutParams();

		if(layoutId == 2)
		{
			// Example: a static panel from 100 to 500 (width 400) gives a tolerance of 20. A
			// 300-wide moving panel at 110 has centre gap 40, left gap 10 and right gap 90, so
			// centres fail and the lefts snap to 100.
			edgeX = (int)(MAX_DISPLACE * tparam.width);
			centerX = sparam.leftMargin + (sparam.width / 2);
			testXC1 = tparam.leftMargin + (tparam.width / 2);
			testX1 = tparam.leftMargin;
			testX2 = tparam.leftMargin + tparam.width;
			testY1 = sparam.leftMargin;
			testY2 = sparam.leftMargin + sparam.width;

			centerdiffX = Math.abs(testXC1 - centerX);
			sideXdiff = Math.abs(testX1 - testY1);
			sideYdiff = Math.abs(testX2 - testY2);

			if(centerdiffX < edgeX && centerdiffX < sideXdiff && centerdiffX < sideYdiff)
			{
				//snap centers
				testYC2 = testXC1 - (sparam.width / 2);
				sparam.leftMargin = testYC2;
			}
			else
			{
				if(sideXdiff < edgeX && sideXdiff < sideYdiff)
				{
					//snap lefts
					sparam.leftMargin = testX1;
				}
				else
				{
					if(sideYdiff < edgeX)
					{
						//snap rights
						testY2 = testX2 - sparam.width;
						sparam.leftMargin = testY2;
					}
				}
			}

			// Far edge is clamped first, so a panel wider than the display ends at left 0.
			if((sparam.leftMargin + sparam.width) >= screenMetrics.width)
				sparam.leftMargin = screenMetrics.width - sparam.width;
			if(sparam.leftMargin < 0) sparam.leftMargin = 0;
		}
		else
		{
			// Same rules on the vertical axis; the testX and testY names swap roles here.
			edgeY = (int)(MAX_DISPLACE * tparam.height);
			centerY = sparam.topMargin + (sparam.height / 2);
			testYC1 = tparam.topMargin + (tparam.height / 2);
			testY1 = tparam.topMargin;
			testY2 = tparam.topMargin + tparam.height;
			testX1 = sparam.topMargin;
			testX2 = sparam.topMargin + sparam.height;

			centerdiffY = Math.abs(testYC1 - centerY);
			sideXdiff = Math.abs(testY1 - testX1);
			sideYdiff = Math.abs(testY2 - testX2);

			if(centerdiffY < edgeY && centerdiffY < sideXdiff && centerdiffY < sideYdiff)
			{
				//snap centers
				testYC2 = testYC1 - (sparam.height / 2);
				sparam.topMargin = testYC2;
			}
			else
			{
				if(sideXdiff < edgeY && sideXdiff < sideYdiff)
				{
					//snap tops
					sparam.topMargin = testY1;
				}
				else
				{
					if(sideYdiff < edgeY)
					{
						//snap bottoms
						testY2 = testY2 - sparam.height;
						sparam.topMargin = testY2;
					}
				}
			}

			if((sparam.topMargin + sparam.height) >= screenMetrics.height)
				sparam.topMargin = screenMetrics.height - sparam.height;
			if(sparam.topMargin < 0) sparam.topMargin = 0;
		}

		movingScreen.setLayoutParams(sparam);
	}

	/**
	 * Copies a ButtonLayout onto the nine control views and the editor_abxy checkboxes without
	 * changing ctrlLayout. The pad and face buttons are made square from their width, L and R both
	 * take the leftTrigger size, and the face buttons' stored x and y are a centre, turned into a
	 * top-left here.
	 */
	private void applyCtrlLayout(ButtonLayout layout)
	{
		RelativeLayout.LayoutParams dpadRp = (RelativeLayout.LayoutParams)dpadCtrl.getLayoutParams();
		RelativeLayout.LayoutParams buttonsRp = (RelativeLayout.LayoutParams)buttonsCtrl.getLayoutParams();
		RelativeLayout.LayoutParams LRp = (RelativeLayout.LayoutParams)lCtrl.getLayoutParams();
		RelativeLayout.LayoutParams RRp = (RelativeLayout.LayoutParams)rCtrl.getLayoutParams();
		RelativeLayout.LayoutParams startRp = (RelativeLayout.LayoutParams)startCtrl.getLayoutParams();
		RelativeLayout.LayoutParams selectRp = (RelativeLayout.LayoutParams)selectCtrl.getLayoutParams();
		RelativeLayout.LayoutParams extra1Rp = (RelativeLayout.LayoutParams)extra1Ctrl.getLayoutParams();
		RelativeLayout.LayoutParams extra2Rp = (RelativeLayout.LayoutParams)extra2Ctrl.getLayoutParams();
		RelativeLayout.LayoutParams extra3Rp = (RelativeLayout.LayoutParams)extra3Ctrl.getLayoutParams();

		setCtrlEnabled(dpadCtrl, layout.dpad.enabled);
		setCtrlEnabled(buttonsCtrl, layout.faceButtons.enabled);
		setCtrlEnabled(lCtrl, layout.leftTrigger.enabled);
		setCtrlEnabled(rCtrl, layout.rightTrigger.enabled);
		setCtrlEnabled(startCtrl, layout.start.enabled);
		setCtrlEnabled(selectCtrl, layout.select.enabled);
		setCtrlEnabled(extra1Ctrl, layout.customButton1.enabled);
		setCtrlEnabled(extra2Ctrl, layout.customButton2.enabled);
		setCtrlEnabled(extra3Ctrl, layout.customButton3.enabled);

		dpadRp.width = dpadRp.height = layout.dpad.width;
		buttonsRp.width = buttonsRp.height = layout.faceButtons.width;
		LRp.width = RRp.width = layout.leftTrigger.width;
		LRp.height = RRp.height = layout.leftTrigger.height;

		dpadRp.leftMargin = layout.dpad.x;
		dpadRp.topMargin = layout.dpad.y;
		// Example: centre x 1100 and width 200 give leftMargin 1000; saveCtrlLayout adds half the
		// width back.
		buttonsRp.leftMargin = layout.faceButtons.x - (buttonsRp.width / 2);
		buttonsRp.topMargin = layout.faceButtons.y - (layout.faceButtons.height / 2);
		LRp.leftMargin = layout.leftTrigger.x;
		LRp.topMargin = layout.leftTrigger.y;
		RRp.leftMargin = layout.rightTrigger.x;
		RRp.topMargin = layout.rightTrigger.y;
		selectRp.width = layout.select.width;
		selectRp.height = layout.select.height;
		selectRp.leftMargin = layout.select.x;
		selectRp.topMargin = layout.select.y;
		startRp.width = layout.start.width;
		startRp.height = layout.start.height;
		startRp.leftMargin = layout.start.x;
		startRp.topMargin = layout.start.y;
		extra1Rp.width = layout.customButton1.width;
		extra1Rp.height = layout.customButton1.height;
		extra1Rp.leftMargin = layout.customButton1.x;
		extra1Rp.topMargin = layout.customButton1.y;
		extra2Rp.width = layout.customButton2.width;
		extra2Rp.height = layout.customButton2.height;
		extra2Rp.leftMargin = layout.customButton2.x;
		extra2Rp.topMargin = layout.customButton2.y;
		extra3Rp.width = layout.customButton3.width;
		extra3Rp.height = layout.customButton3.height;
		extra3Rp.leftMargin = layout.customButton3.x;
		extra3Rp.topMargin = layout.customButton3.y;

		dpadCtrl.setLayoutParams(dpadRp);
		buttonsCtrl.setLayoutParams(buttonsRp);
		lCtrl.setLayoutParams(LRp);
		rCtrl.setLayoutParams(RRp);
		selectCtrl.setLayoutParams(selectRp);
		startCtrl.setLayoutParams(startRp);
		extra1Ctrl.setLayoutParams(extra1Rp);
		extra2Ctrl.setLayoutParams(extra2Rp);
		extra3Ctrl.setLayoutParams(extra3Rp);

		// These checkboxes hold the choice until saveCtrlLayout reads them back; findViewById
		// needs the content view already set.
		CheckBox aCheckbox = (CheckBox)findViewById(R.id.editor_abxy_a);
		CheckBox bCheckbox = (CheckBox)findViewById(R.id.editor_abxy_b);
		CheckBox xCheckbox = (CheckBox)findViewById(R.id.editor_abxy_x);
		CheckBox yCheckbox = (CheckBox)findViewById(R.id.editor_abxy_y);
		aCheckbox.setChecked(layout.showA);
		bCheckbox.setChecked(layout.showB);
		xCheckbox.setChecked(layout.showX);
		yCheckbox.setChecked(layout.showY);
	}

	/**
	 * Copies the panels' current margins and sizes into the given ScreenLayout in place, the
	 * secondary part only when the layout has one and a bottom panel exists; null input is
	 * ignored.
	 */
	private void captureScreenLayout(ScreenLayout layout)
	{
		if(layout == null) return;
		RelativeLayout.LayoutParams lpr = (RelativeLayout.LayoutParams)topScreen.getLayoutParams();
		layout.primary.x = lpr.leftMargin;
		layout.primary.y = lpr.topMargin;
		layout.primary.width = lpr.width;
		layout.primary.height = lpr.height;
		if(layout.hasSecondary && bottomScreen != null)
		{
			lpr = (RelativeLayout.LayoutParams)bottomScreen.getLayoutParams();
			layout.secondary.x = lpr.leftMargin;
			layout.secondary.y = lpr.topMargin;
			layout.secondary.width = lpr.width;
			layout.secondary.height = lpr.height;
		}
	}

	/**
	 * Moves the selected panel to an edge or the centre of the display without changing its size;
	 * Top, Bottom, Left and Right move one axis, Center moves both.
	 */
	private void alignSelectedScreen(Alignment alignment)
	{
		if(selectedScreen == null) return;
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();

		switch(alignment)
		{
			case Top:
				rlp.topMargin = 0;
				break;
			case Bottom:
				rlp.topMargin = screenMetrics.height - rlp.height;
				break;
			case Center:
				rlp.topMargin = (screenMetrics.height - rlp.height) / 2;
				rlp.leftMargin = (screenMetrics.width - rlp.width) / 2;
				break;
			case Left:
				rlp.leftMargin = 0;
				break;
			case Right:
				rlp.leftMargin = screenMetrics.width - rlp.width;
		}

		selectedScreen.setLayoutParams(rlp);
	}

	/**
	 * Posts through runOnUiThread, so it can be called off the UI thread; on the UI thread it
	 * shows at once.
	 */
	private void showToast(final String text)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Switches between panel editing and control editing. Entering shows the nine controls and the
	 * grid, fades the panels to 0.2 and saves the title before replacing it; leaving hides them,
	 * restores that title and the panel alphas, and shows only the bottom bar, not the tools bar
	 * or save menu.
	 */
	private void setEditMode(boolean editing)
	{
		if(editing)
		{
			isEditingCtrls = true;

			bottomBar.setVisibility(View.INVISIBLE);
			toolsBar.setVisibility(View.INVISIBLE);
			saveMenu.setVisibility(View.INVISIBLE);

			ctrlMenu.setVisibility(View.VISIBLE);
			if(ctrlMenuRight != null)
				ctrlMenuRight.setVisibility(View.VISIBLE);
			abxyPanel.setVisibility(View.INVISIBLE);
			enablePanel.setVisibility(View.INVISIBLE);
			dpadCtrl.setVisibility(View.VISIBLE);
			buttonsCtrl.setVisibility(View.VISIBLE);
			lCtrl.setVisibility(View.VISIBLE);
			rCtrl.setVisibility(View.VISIBLE);
			startCtrl.setVisibility(View.VISIBLE);
			selectCtrl.setVisibility(View.VISIBLE);
			extra1Ctrl.setVisibility(View.VISIBLE);
			extra2Ctrl.setVisibility(View.VISIBLE);
			extra3Ctrl.setVisibility(View.VISIBLE);
			setViewAlpha(dpadCtrl, 0.6f);
			setViewAlpha(buttonsCtrl, 0.6f);
			setViewAlpha(lCtrl,0.6f);
			setViewAlpha(rCtrl,0.6f);
			setViewAlpha(startCtrl, 0.6f);
			setViewAlpha(selectCtrl, 0.6f);
			setViewAlpha(extra1Ctrl, 0.6f);
			setViewAlpha(extra2Ctrl, 0.6f);
			setViewAlpha(extra3Ctrl, 0.6f);
			setViewAlpha(topScreen, 0.2f);
			setViewAlpha(bottomScreen, 0.2f);
			gridOverlay.setVisibility(View.VISIBLE);
			// Must run before the setText below, which overwrites the text being saved.
			savedTitle = ((TextView)findViewById(R.id.custom_title)).getText().toString();
			((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_ctrlheader));
		}
		else
		{
			isEditingCtrls = false;

			bottomBar.setVisibility(View.VISIBLE);
			ctrlMenu.setVisibility(View.INVISIBLE);
			if(ctrlMenuRight != null)
				ctrlMenuRight.setVisibility(View.INVISIBLE);
			abxyPanel.setVisibility(View.INVISIBLE);
			enablePanel.setVisibility(View.INVISIBLE);
			dpadCtrl.setVisibility(View.INVISIBLE);
			buttonsCtrl.setVisibility(View.INVISIBLE);
			lCtrl.setVisibility(View.INVISIBLE);
			rCtrl.setVisibility(View.INVISIBLE);
			startCtrl.setVisibility(View.INVISIBLE);
			selectCtrl.setVisibility(View.INVISIBLE);
			extra1Ctrl.setVisibility(View.INVISIBLE);
			extra2Ctrl.setVisibility(View.INVISIBLE);
			extra3Ctrl.setVisibility(View.INVISIBLE);
			setViewAlpha(topScreen, 0.4f);
			setViewAlpha(bottomScreen, 0.4f);
			if(selectedScreen != null) setViewAlpha(selectedScreen, 0.7f);
			gridOverlay.setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.custom_title)).setText(savedTitle);
		}
	}

	/**
	 * Resizes the selected control from a 0-1000 value while keeping its getCtrlAspect ratio.
	 * Height is the value's share of maxPanelHeight, at least 32; width follows from the ratio
	 * and, when below 32 or above maxPanelWidth, is clamped and the height recomputed. Returns
	 * false with no control selected or a value out of range.
	 */
	private boolean setCtrlSize(int value)
	{
		if(selectedCtrl == null) return false;
		if(value < 0 || value > 1000) return false;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)selectedCtrl.getLayoutParams();
		float newHeight, newWidth, usableAspect;
		usableAspect = getCtrlAspect(selectedCtrl);
		newHeight = (float)value / 1000.0f * maxPanelHeight;

		if(newHeight < 32)  newHeight = 32;
		else if(newHeight > maxPanelHeight) newHeight = maxPanelHeight;

		newWidth = newHeight * usableAspect;
		// Example: maxPanelHeight 720 and value 250 give height 180, and for L at 3.030303 a width
		// of 545; value 50 gives height 36 and width 109.
		if(newWidth < 32) newHeight = (newWidth = 32)/usableAspect;
		else if(newWidth > maxPanelWidth) newHeight = (newWidth = maxPanelWidth)/usableAspect;

		lp.height = (int)newHeight;
		lp.width = (int)newWidth;

		// Pushes the control left or up so its right and bottom edges stay inside the display;
		// left and top edges are not clamped.
		if((lp.leftMargin + lp.width) > screenMetrics.width)
			lp.leftMargin = screenMetrics.width - lp.width;
		if((lp.topMargin + lp.height) > screenMetrics.height)
			lp.topMargin = screenMetrics.height - lp.height;

		selectedCtrl.setLayoutParams(lp);
		return true;
	}

	/**
	 * Sets the selected panel's height to value thousandths of maxPanelHeight, kept between 96 and
	 * maxPanelHeight, and its width to that height times aspectRatio, then pulls right and bottom
	 * edges back inside the display. Example: maxPanelHeight 720 and value 500 give 360 high and
	 * 480 wide at 4:3. Both callers here pass true for both flags.
	 */
	private boolean scaleSelectedScreen(int value, boolean scaleWidth, boolean scaleHeight)
	{
		if(selectedScreen == null) return false;
		if(value < 0 || value > 1000) return false;
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();
		float newHeight;
		float oldHeight = (float)lp.height;
		newHeight = (float)value / 1000.0f * maxPanelHeight;
		final float minHeight = 96;
		if(newHeight < minHeight) newHeight = minHeight;
		// The ratio to the old height is multiplied back by the old height below, so the result is
		// the clamped new height.
		float scale = (newHeight > maxPanelHeight ? maxPanelHeight : newHeight) / oldHeight;

		if(scaleHeight)
		{
			lp.height = (int) ((float)oldHeight * scale);

			if ((lp.topMargin + lp.height) > screenMetrics.height)
				lp.topMargin = screenMetrics.height - lp.height;
		}

		if(scaleWidth)
		{
			lp.width = (int) (((float)oldHeight * scale) * aspectRatio);

			if ((lp.leftMargin + lp.width) > screenMetrics.width)
				lp.leftMargin = screenMetrics.width - lp.width;
		}
		
		selectedScreen.setLayoutParams(lp);
		return true;
	}

	/**
	 * Inverse of the size mapping: the view's height as thousandths of maxPanelHeight, or 0 for
	 * null. Example: 360 of 720 gives 500.
	 */
	private int getViewScaleValue(View view)
	{
		return view != null ? (int)(((float)view.getHeight() / maxPanelHeight) * 1000.0f) : 0;
	}
	
	/**
	 * Loads the global or game layout for layoutId and applies it to panels, controls and
	 * background. The bottom panel is updated only when the loaded layout has a secondary, and it
	 * must have been created by createEditorView.
	 */
	private void reloadLayout(boolean game)
	{
		layoutStore.loadLayout(layoutId, game);

		ctrlLayout = layoutStore.getButtonLayout();
		screenSettings = layoutStore.getScreenLayout();

		RelativeLayout.LayoutParams lpr;

		lpr = (RelativeLayout.LayoutParams)topScreen.getLayoutParams();
		lpr.leftMargin = screenSettings.primary.x;
		lpr.topMargin = screenSettings.primary.y;
		lpr.width = screenSettings.primary.width;
		lpr.height = screenSettings.primary.height;
		topScreen.setLayoutParams(lpr);

		if(screenSettings.hasSecondary)
		{
			lpr = (RelativeLayout.LayoutParams)bottomScreen.getLayoutParams();
			lpr.leftMargin = screenSettings.secondary.x;
			lpr.topMargin = screenSettings.secondary.y;
			lpr.width = screenSettings.secondary.width;
			lpr.height = screenSettings.secondary.height;
			bottomScreen.setLayoutParams(lpr);
		}

		// The store's bitmap replaces the current background; a null one clears it.
		setScreenBackground(layoutStore.getBackgroundBitmap());
		applyCtrlLayout(ctrlLayout);
	}

	/**
	 * Sets the panel to n times 256x192. The size only changes when the height is at most
	 * maxPanelHeight, as for the buttons initEditor offers. Otherwise the size is left alone, but
	 * the edge clamping still runs and true is returned. Example: with maxPanelHeight 720, 3x
	 * applies 768x576 and 4x (768 high) is ignored; with 768, 4x applies.
	 */
	private boolean setScreenIntegerScale(final int value)
	{
		if(selectedScreen == null) return false;
		if(value < 1 || value > 8) return false;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();

		final int width = 256 * value;
		final int height = 192 * value;
		if(height <= maxPanelHeight)
		{
			lp.height = height;
			lp.width = width;
		}

		if((lp.leftMargin + lp.width) > screenMetrics.width)
			lp.leftMargin = screenMetrics.width - lp.width;
		if((lp.topMargin + lp.height) > screenMetrics.height)
			lp.topMargin = screenMetrics.height - lp.height;

		selectedScreen.setLayoutParams(lp);
		return true;
	}
	
	/**
	 * Used by the percentage and physical-size tools; value is in thousandths of maxPanelHeight.
	 */
	private boolean setScreenScale(int value)
	{
		return scaleSelectedScreen(value, true, true);
	}
	
	/**
	 * Reads the nine control views and the editor_abxy checkboxes back into ctrlLayout in place,
	 * the reverse of applyCtrlLayout: tags give the enabled flags, layout params give positions
	 * and sizes, and the face buttons' top-left becomes a centre again.
	 */
	private void saveCtrlLayout()
	{
		RelativeLayout.LayoutParams dpadRp = (RelativeLayout.LayoutParams)dpadCtrl.getLayoutParams();
		RelativeLayout.LayoutParams buttonsRp = (RelativeLayout.LayoutParams)buttonsCtrl.getLayoutParams();
		RelativeLayout.LayoutParams LRp = (RelativeLayout.LayoutParams)lCtrl.getLayoutParams();
		RelativeLayout.LayoutParams RRp = (RelativeLayout.LayoutParams)rCtrl.getLayoutParams();
		RelativeLayout.LayoutParams selectRp = (RelativeLayout.LayoutParams)selectCtrl.getLayoutParams();
		RelativeLayout.LayoutParams startRp = (RelativeLayout.LayoutParams)startCtrl.getLayoutParams();
		RelativeLayout.LayoutParams extra1Rp = (RelativeLayout.LayoutParams)extra1Ctrl.getLayoutParams();
		RelativeLayout.LayoutParams extra2Rp = (RelativeLayout.LayoutParams)extra2Ctrl.getLayoutParams();
		RelativeLayout.LayoutParams extra3Rp = (RelativeLayout.LayoutParams)extra3Ctrl.getLayoutParams();

		ctrlLayout.dpad.enabled = ((CtrlTag)dpadCtrl.getTag()).enabled;
		ctrlLayout.faceButtons.enabled = ((CtrlTag)buttonsCtrl.getTag()).enabled;
		ctrlLayout.leftTrigger.enabled = ((CtrlTag)lCtrl.getTag()).enabled;
		ctrlLayout.rightTrigger.enabled = ((CtrlTag)rCtrl.getTag()).enabled;
		ctrlLayout.start.enabled = ((CtrlTag)startCtrl.getTag()).enabled;
		ctrlLayout.select.enabled = ((CtrlTag)selectCtrl.getTag()).enabled;
		ctrlLayout.customButton1.enabled = ((CtrlTag)extra1Ctrl.getTag()).enabled;
		ctrlLayout.customButton2.enabled = ((CtrlTag)extra2Ctrl.getTag()).enabled;
		ctrlLayout.customButton3.enabled = ((CtrlTag)extra3Ctrl.getTag()).enabled;

		ctrlLayout.dpad.x = dpadRp.leftMargin;
		ctrlLayout.dpad.y = dpadRp.topMargin;
		ctrlLayout.dpad.width = dpadRp.width;
		ctrlLayout.dpad.height = dpadRp.height;

		ctrlLayout.leftTrigger.x = LRp.leftMargin;
		ctrlLayout.leftTrigger.y = LRp.topMargin;
		ctrlLayout.leftTrigger.width = LRp.width;
		ctrlLayout.leftTrigger.height = LRp.height;

		ctrlLayout.rightTrigger.x = RRp.leftMargin;
		ctrlLayout.rightTrigger.y = RRp.topMargin;
		ctrlLayout.rightTrigger.width = RRp.width;
		ctrlLayout.rightTrigger.height = RRp.height;

		ctrlLayout.select.x = selectRp.leftMargin;
		ctrlLayout.select.y = selectRp.topMargin;
		ctrlLayout.select.width = selectRp.width;
		ctrlLayout.select.height = selectRp.height;
		
		ctrlLayout.start.x = startRp.leftMargin;
		ctrlLayout.start.y = startRp.topMargin;
		ctrlLayout.start.width = startRp.width;
		ctrlLayout.start.height = startRp.height;

		ctrlLayout.faceButtons.x = buttonsRp.leftMargin + (buttonsRp.width / 2);
		ctrlLayout.faceButtons.y = buttonsRp.topMargin + (buttonsRp.height / 2);
		ctrlLayout.faceButtons.width = buttonsRp.width;
		ctrlLayout.faceButtons.height = buttonsRp.height;
		
		ctrlLayout.customButton1.x = extra1Rp.leftMargin;
		ctrlLayout.customButton1.y = extra1Rp.topMargin;
		ctrlLayout.customButton1.width = extra1Rp.width;
		ctrlLayout.customButton1.height = extra1Rp.height;
		
		ctrlLayout.customButton2.x = extra2Rp.leftMargin;
		ctrlLayout.customButton2.y = extra2Rp.topMargin;
		ctrlLayout.customButton2.width = extra2Rp.width;
		ctrlLayout.customButton2.height = extra2Rp.height;
		
		ctrlLayout.customButton3.x = extra3Rp.leftMargin;
		ctrlLayout.customButton3.y = extra3Rp.topMargin;
		ctrlLayout.customButton3.width = extra3Rp.width;
		ctrlLayout.customButton3.height = extra3Rp.height;

		CheckBox aCheckbox = (CheckBox)findViewById(R.id.editor_abxy_a);
		CheckBox bCheckbox = (CheckBox)findViewById(R.id.editor_abxy_b);
		CheckBox xCheckbox = (CheckBox)findViewById(R.id.editor_abxy_x);
		CheckBox yCheckbox = (CheckBox)findViewById(R.id.editor_abxy_y);
				
		ctrlLayout.showA = aCheckbox.isChecked();
		ctrlLayout.showB = bCheckbox.isChecked();
		ctrlLayout.showX = xCheckbox.isChecked();
		ctrlLayout.showY = yCheckbox.isChecked();
	}

	/**
	 * Builds the editor. The grid is added before the panels and the panels before the controls,
	 * which sets the drawing order; controls stay hidden until edit mode. Any exception is thrown
	 * on with its cause.
	 */
	private RelativeLayout createEditorView()
	{
		try
		{
			RelativeLayout layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.customizer, null, false);
			// Loads with game set to true before anything reads ctrlLayout or screenSettings.
			layoutStore.loadLayout(layoutId, true);
			ctrlLayout = layoutStore.getButtonLayout();
			screenSettings = layoutStore.getScreenLayout();

			RelativeLayout.LayoutParams lpr;

			mainView = (RelativeLayout)layout.findViewById(R.id.customizer_main_view);
			
			if(layoutStore.hasBackground())
				setScreenBackground(layoutStore.getBackgroundBitmap());

			// Sized to the whole display; GridOverlay draws across it using the static grid
			// spacing.
			gridOverlay = new GridOverlay(this);
			RelativeLayout.LayoutParams gridLp = new RelativeLayout.LayoutParams(screenMetrics.width, screenMetrics.height);
			gridLp.topMargin = 0;
			gridLp.leftMargin = 0;
			layout.addView(gridOverlay, gridLp);
			gridOverlay.setVisibility(View.INVISIBLE);

			Bitmap bitmapTop, bitmapBot;
			// Two 256x192 pixel buffers that DraSticJNI.getScreenBuffers fills; each becomes an
			// ARGB_8888 bitmap shown inside a panel.
			int[] topPixels = new int[256 * 192],
					botPixels = new int[256 * 192];
			// With the screen-swap setting on, the top panel shows the second buffer and the
			// bottom panel the first.
			boolean inverted = EmuSettings.getScreenSwap(getApplicationContext());
			DraSticJNI.getScreenBuffers(topPixels, botPixels);
			bitmapTop = Bitmap.createBitmap(topPixels, 256, 192, Bitmap.Config.ARGB_8888);
			BitmapDrawable bmTD = new BitmapDrawable(getResources(), bitmapTop);
			bitmapBot = Bitmap.createBitmap(botPixels, 256, 192, Bitmap.Config.ARGB_8888);
			BitmapDrawable bmBD = new BitmapDrawable(getResources(), bitmapBot);

			topScreen = (RelativeLayout)getLayoutInflater().inflate(R.layout.layout_screen, null, false);
			topResizeHandle = (ImageView)topScreen.findViewById(R.id.layoutresize);
			View iv = topScreen.findViewById(R.id.layoutscreenimg);
			iv.setBackgroundDrawable(inverted ? bmBD : bmTD);
			topResizeHandle.setVisibility(View.INVISIBLE);
			
			lpr = new RelativeLayout.LayoutParams(screenSettings.primary.width, screenSettings.primary.height);
			lpr.leftMargin = screenSettings.primary.x;
			lpr.topMargin = screenSettings.primary.y;
			layout.addView(topScreen, lpr);
			
			topScreen.setOnTouchListener(this);
			// The panel body drags through onTouch; its corner handle resizes through
			// screenTouchListener, whose ScreenTag points back to the panel.
			topResizeHandle.setOnTouchListener(screenTouchListener);
			topResizeHandle.setTag(new ScreenTag(topScreen));

			setViewAlpha(topScreen, 0.4f);
			
			if(screenSettings.hasSecondary)
			{
				bottomScreen = (RelativeLayout)getLayoutInflater().inflate(R.layout.layout_screen, null, false);
				bottomResizeHandle = (ImageView)bottomScreen.findViewById(R.id.layoutresize);
				iv = bottomScreen.findViewById(R.id.layoutscreenimg);
				iv.setBackgroundDrawable(inverted ? bmTD : bmBD);
				bottomResizeHandle.setVisibility(View.INVISIBLE);
				
				lpr = new RelativeLayout.LayoutParams(screenSettings.secondary.width, screenSettings.secondary.height);
				lpr.leftMargin = screenSettings.secondary.x;
				lpr.topMargin = screenSettings.secondary.y;
				layout.addView(bottomScreen, lpr);

				bottomScreen.setOnTouchListener(this);
				bottomResizeHandle.setOnTouchListener(screenTouchListener);
				bottomResizeHandle.setTag(new ScreenTag(bottomScreen));
				
				setViewAlpha(bottomScreen, 0.4f);
			}
			else
			{
				bottomScreen = null;
				selectedScreen = topScreen;
			}

			dpadCtrl = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			buttonsCtrl = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			lCtrl = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			rCtrl = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			selectCtrl = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			startCtrl = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			extra1Ctrl = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			extra2Ctrl = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			extra3Ctrl = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);

			// Each control's tag carries its enabled flag from the start; setCtrlEnabled and
			// saveCtrlLayout cast these tags without a null check.
			dpadCtrl.setTag(new CtrlTag(ctrlLayout.dpad.enabled));
			buttonsCtrl.setTag(new CtrlTag(ctrlLayout.faceButtons.enabled));
			lCtrl.setTag(new CtrlTag(ctrlLayout.leftTrigger.enabled));
			rCtrl.setTag(new CtrlTag(ctrlLayout.rightTrigger.enabled));
			selectCtrl.setTag(new CtrlTag(ctrlLayout.select.enabled));
			startCtrl.setTag(new CtrlTag(ctrlLayout.start.enabled));
			extra1Ctrl.setTag(new CtrlTag(ctrlLayout.customButton1.enabled));
			extra2Ctrl.setTag(new CtrlTag(ctrlLayout.customButton2.enabled));
			extra3Ctrl.setTag(new CtrlTag(ctrlLayout.customButton3.enabled));

			iv = dpadCtrl.findViewById(R.id.layoutctrlimg);
			iv.setBackgroundResource(R.drawable.ctrl_dpad);
			iv = buttonsCtrl.findViewById(R.id.layoutctrlimg);
			iv.setBackgroundResource(R.drawable.ctrl_buttons);
			iv = lCtrl.findViewById(R.id.layoutctrlimg);
			iv.setBackgroundResource(R.drawable.ctrl_l);
			iv = rCtrl.findViewById(R.id.layoutctrlimg);
			iv.setBackgroundResource(R.drawable.ctrl_r);
			iv = startCtrl.findViewById(R.id.layoutctrlimg);
			iv.setBackgroundResource(R.drawable.ctrl_start);
			iv = selectCtrl.findViewById(R.id.layoutctrlimg);
			iv.setBackgroundResource(R.drawable.ctrl_select);
			iv = extra1Ctrl.findViewById(R.id.layoutctrlimg);
			iv.setBackgroundResource(R.drawable.ctrl_extra1);
			iv = extra2Ctrl.findViewById(R.id.layoutctrlimg);
			iv.setBackgroundResource(R.drawable.ctrl_extra2);
			iv = extra3Ctrl.findViewById(R.id.layoutctrlimg);
			iv.setBackgroundResource(R.drawable.ctrl_extra3);

			final int abWidth, abHeight, dWidth, dHeight, sWidth, sHeight, ssWidth, ssHeight;
			abWidth = ctrlLayout.faceButtons.width;
			// Height comes from width for the pad and face buttons, making them square.
			abHeight = ctrlLayout.faceButtons.width;
			dWidth = ctrlLayout.dpad.width;
			dHeight = ctrlLayout.dpad.width;
			sWidth = ctrlLayout.leftTrigger.width;
			sHeight = ctrlLayout.leftTrigger.height;
			ssWidth = ctrlLayout.start.width;
			ssHeight = ctrlLayout.start.height;

			RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(dWidth, dHeight);
			RelativeLayout.LayoutParams ablp = new RelativeLayout.LayoutParams(abWidth, abHeight);
			RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(sWidth, sHeight);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(sWidth, sHeight);
			RelativeLayout.LayoutParams sslp = new RelativeLayout.LayoutParams(ssWidth, ssHeight);
			RelativeLayout.LayoutParams selectlp = new RelativeLayout.LayoutParams(ctrlLayout.select.width, ctrlLayout.select.height);
			RelativeLayout.LayoutParams e1lp = new RelativeLayout.LayoutParams(ctrlLayout.customButton1.width, ctrlLayout.customButton1.height);
			RelativeLayout.LayoutParams e2lp = new RelativeLayout.LayoutParams(ctrlLayout.customButton2.width, ctrlLayout.customButton2.height);
			RelativeLayout.LayoutParams e3lp = new RelativeLayout.LayoutParams(ctrlLayout.customButton3.width, ctrlLayout.customButton3.height);

			dlp.leftMargin = ctrlLayout.dpad.x;
			dlp.topMargin = ctrlLayout.dpad.y;
			// faceButtons x and y are a centre; the view needs its top-left.
			ablp.leftMargin = ctrlLayout.faceButtons.x - (ctrlLayout.faceButtons.width / 2);
			ablp.topMargin = ctrlLayout.faceButtons.y - (ctrlLayout.faceButtons.height / 2);
			llp.leftMargin = ctrlLayout.leftTrigger.x;
			llp.topMargin = ctrlLayout.leftTrigger.y;
			rlp.leftMargin = ctrlLayout.rightTrigger.x;
			rlp.topMargin = ctrlLayout.rightTrigger.y;
			sslp.leftMargin = ctrlLayout.start.x;
			sslp.topMargin = ctrlLayout.start.y;
			selectlp.leftMargin = ctrlLayout.select.x;
			selectlp.topMargin = ctrlLayout.select.y;
			e1lp.leftMargin = ctrlLayout.customButton1.x;
			e1lp.topMargin = ctrlLayout.customButton1.y;
			e2lp.leftMargin = ctrlLayout.customButton2.x;
			e2lp.topMargin = ctrlLayout.customButton2.y;
			e3lp.leftMargin = ctrlLayout.customButton3.x;
			e3lp.topMargin = ctrlLayout.customButton3.y;

			// Controls are added after the panels, so they draw over them.
			layout.addView(dpadCtrl, dlp);
			layout.addView(buttonsCtrl, ablp);
			layout.addView(lCtrl, llp);
			layout.addView(rCtrl, rlp);
			layout.addView(selectCtrl, selectlp);
			layout.addView(startCtrl, sslp);
			layout.addView(extra1Ctrl, e1lp);
			layout.addView(extra2Ctrl, e2lp);
			layout.addView(extra3Ctrl, e3lp);

			dpadCtrl.setOnTouchListener(this);
			buttonsCtrl.setOnTouchListener(this);
			lCtrl.setOnTouchListener(this);
			rCtrl.setOnTouchListener(this);
			selectCtrl.setOnTouchListener(this);
			startCtrl.setOnTouchListener(this);
			extra1Ctrl.setOnTouchListener(this);
			extra2Ctrl.setOnTouchListener(this);
			extra3Ctrl.setOnTouchListener(this);

			dpadCtrl.setVisibility(View.INVISIBLE);
			buttonsCtrl.setVisibility(View.INVISIBLE);
			lCtrl.setVisibility(View.INVISIBLE);
			rCtrl.setVisibility(View.INVISIBLE);
			selectCtrl.setVisibility(View.INVISIBLE);
			startCtrl.setVisibility(View.INVISIBLE);
			extra1Ctrl.setVisibility(View.INVISIBLE);
			extra2Ctrl.setVisibility(View.INVISIBLE);
			extra3Ctrl.setVisibility(View.INVISIBLE);

			return layout;
		}
		catch(Exception e){ throw new RuntimeException(e); }
	}
	
	/**
	 * Stacks both panels at the same size with a gap, centred horizontally; needs bottomScreen.
	 * Sizes are in 256x192 units: the bottom panel starts 284 units below the top and is 192 high,
	 * so the pair is 476 units tall.
	 */
	private void arrangeScreens()
	{
		RelativeLayout.LayoutParams lpt, lpb;
		lpt = (RelativeLayout.LayoutParams)topScreen.getLayoutParams();
		lpb = (RelativeLayout.LayoutParams)bottomScreen.getLayoutParams();

		if(layoutId == 2)
		{
			//equal sizes, stacked with a gap and centred
			float scale;
			// The larger panel takes the smaller one's size.
			if(lpt.height != lpb.height)
			{
				if(lpt.height < lpb.height)
				{
					lpb.width = lpt.width;
					lpb.height = lpt.height;
				}
				else
				{
					lpt.width = lpb.width;
					lpt.height = lpb.height;
				}
			}

			// Example: both 300 high give scale 1.5625 and a pair height of 743; on a 1280-high
			// display the top starts at 268 and the bottom at 268 + 443 = 711. A pair taller than
			// the display is scaled down to fill its height exactly.
			scale = (float)lpt.height / 192.0f;
			int requiredheight = (int)(scale * 476f);
			if(requiredheight > screenMetrics.height)
			{
				scale = (float)screenMetrics.height / 476.0f;
				lpt.width = lpb.width = (int)(256f * scale);
				lpt.height = lpb.height = (int)(192f * scale);
				requiredheight = screenMetrics.height;
			}

			lpt.leftMargin = lpb.leftMargin = (screenMetrics.width - lpt.width) / 2;
			lpt.topMargin = (screenMetrics.height - requiredheight) / 2;
			lpb.topMargin = lpt.topMargin + (int)(284f * scale);
		}
		else
		{
			//fit both screens to the full height, centred horizontally
			float scale;
			// Example: a 720-high display gives scale 1.5126, panels of 387x290, the top at 0 and
			// the bottom at 429.
			scale = (float)screenMetrics.height / 476.0f;
			lpt.width = lpb.width = (int)(256f * scale);
			lpt.height = lpb.height = (int)(192f * scale);
			lpt.leftMargin = lpb.leftMargin = (screenMetrics.width - lpt.width) / 2;
			lpt.topMargin = 0;
			lpb.topMargin = (int)(284f * scale);
		}

		topScreen.setLayoutParams(lpt);
		bottomScreen.setLayoutParams(lpb);
	}

	/**
	 * Stretches the selected panel vertically without touching its width. For layout 2 it fills
	 * the space on its side of the other panel, one pixel clear of it; otherwise it takes the full
	 * display height. Results under 10 pixels in either dimension are not applied.
	 */
	private void fillScreenHeight()
	{
		if(selectedScreen == null) return;
		RelativeLayout.LayoutParams lpt, lpb;

		lpt = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();
		if(layoutId == 2)
		{
			//fill the space above or below the other screen
			lpb = (RelativeLayout.LayoutParams)((selectedScreen == topScreen) ? bottomScreen : topScreen).getLayoutParams();
			int height;
			// Example on a 1280-high display: the other panel at top 700 gives top 0 and height
			// 699; the other at top 100 and height 400 gives top 501 and height 779.
			if(lpb.topMargin >= lpt.topMargin)
			{
				lpt.topMargin = 0;
				height = (lpb.topMargin - 1);
			}
			else
			{
				lpt.topMargin = lpb.topMargin + lpb.height + 1;
				height = (screenMetrics.height - lpt.topMargin);
			}
			lpt.height = height;
		}
		else //100% height for everything else
		{
			lpt.height = screenMetrics.height;
			lpt.topMargin = 0;
		}

		if(lpt.height < 10 || lpt.width < 10) return;
		selectedScreen.setLayoutParams(lpt);
	}

	/**
	 * Widens the selected panel to the full display width at left 0, leaving its height alone.
	 */
	private void fillScreenWidth()
	{
		if(selectedScreen == null) return;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();
		lp.width = screenMetrics.width;
		lp.leftMargin = 0;
		selectedScreen.setLayoutParams(lp);
	}
	
	/**
	 * Replaces the shown layout with the default for layoutId, clears the background view and
	 * makes the default controls the new ctrlLayout; nothing is stored until a save button is
	 * pressed.
	 */
	private void resetLayout()
	{
		layoutStore.loadDefaultLayout(layoutId);
		
		screenSettings = layoutStore.getScreenLayout();
		
		RelativeLayout.LayoutParams lpr;

		lpr = (RelativeLayout.LayoutParams)topScreen.getLayoutParams();
		lpr.leftMargin = screenSettings.primary.x;
		lpr.topMargin = screenSettings.primary.y;
		lpr.width = screenSettings.primary.width;
		lpr.height = screenSettings.primary.height;
		topScreen.setLayoutParams(lpr);
		
		if(screenSettings.hasSecondary)
		{
			lpr = (RelativeLayout.LayoutParams)bottomScreen.getLayoutParams();
			lpr.leftMargin = screenSettings.secondary.x;
			lpr.topMargin = screenSettings.secondary.y;
			lpr.width = screenSettings.secondary.width;
			lpr.height = screenSettings.secondary.height;
			bottomScreen.setLayoutParams(lpr);
		}

		setScreenBackground(null);

		ctrlLayout = layoutStore.getButtonLayout();
		applyCtrlLayout(ctrlLayout);
	}

	/**
	 * Resize handler for the panel corner handles; acts only on the selected panel and only while
	 * the finger moves.
	 */
	private View.OnTouchListener screenTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			ScreenTag s = (ScreenTag)view.getTag();
			// Read on every event, so ticking the aspect checkbox mid-drag takes effect at once.
			boolean keepAspect = ((CheckBox)findViewById(R.id.editor_scale_aspect)).isChecked();
			if(s == null) return false;
			float x, y;
			RelativeLayout v = s.view;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
			int action = motionEvent.getActionMasked();

			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
					// Finger offset from the panel's top-left in raw coordinates; MOVE compares
					// the new offset with this one to get the scale.
					s.touchX = motionEvent.getRawX() - lp.leftMargin;
					s.touchY = motionEvent.getRawY() - lp.topMargin;
					s.startWidth = lp.width;
					s.startHeight = lp.height;
					view.setTag(s);

					break;
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_MOVE:
					if(!v.equals(selectedScreen)) break;

					x = motionEvent.getRawX() - lp.leftMargin;
					y = motionEvent.getRawY() - lp.topMargin;
					// Non-positive offsets would give zero or negative sizes or a division by
					// zero, so such events are skipped.
					if(x <= 0f || y <= 0f || s.touchX <= 0f || s.touchY <= 0f) break;
					//keep a 4:3 aspect ratio while the aspect checkbox is ticked
					if(keepAspect)
					{
						// Scale is the ratio of the finger's distances from the top-left corner,
						// and height follows width at 3:4. Example: start width 400 with the
						// finger at (400, 300), distance 500; at (480, 360), distance 600, scale
						// 1.2 gives 480x360. Sizes below 128x96 or reaching the display edge are
						// dropped.
						double scale = Math.sqrt((x * x) + (y * y)) / Math.sqrt((s.touchX * s.touchX) + (s.touchY * s.touchY));
						int widthNew = (int)((double)s.startWidth * scale);
						int heightNew = (int)((double)s.startWidth * scale * 3.0 / 4.0);
						if(lp.leftMargin + widthNew < screenMetrics.width && lp.topMargin + heightNew < screenMetrics.height &&
							widthNew >= 128f && heightNew >= 96f)
						{
							lp.width = widthNew;
							lp.height = heightNew;
						}
					}
					else
					{
						// Free resizing scales each axis by its own offset ratio and keeps each
						// axis that passes its own limits.
						int widthNew = (int)((double)s.startWidth * (double)(x / s.touchX));
						int heightNew = (int)((double)s.startHeight * (double)(y / s.touchY));
						if ((lp.leftMargin + widthNew) < screenMetrics.width && widthNew >= 128f)
							lp.width = widthNew;
						if ((lp.topMargin + heightNew) < screenMetrics.height && heightNew >= 96f)
							lp.height = heightNew;
					}

					v.setLayoutParams(lp);
					break;
			}
			return true;
		}
	};

	/**
	 * Colours a button's text on press and release and returns false, so the normal click still
	 * reaches onClick.
	 */
	private View.OnTouchListener buttonTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			Button b = (Button)view;
			switch(motionEvent.getAction())
			{
				case MotionEvent.ACTION_DOWN: b.setTextColor(0xFF0099CC); break;
				case MotionEvent.ACTION_UP: b.setTextColor(0xFFFFFFFE); break;
			}
			return false;
		}
	};

	/**
	 * Builds the editor once the display size is known. screenMetrics and the size limits come
	 * first because createEditorView and the tool-button loop use them, and the findViewById
	 * lookups below only work after setContentView.
	 */
	public void initEditor()
	{
		screenMetrics = DeviceUtil.getScreenMetrics(this, displayInsets);
		layoutStore = new LayoutEditor(getApplicationContext(), screenMetrics.width, screenMetrics.height, false);
		// Layout 2 runs in portrait, every other layout in landscape.
		if(layoutId == 2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Example: a 720-wide portrait display gives maxPanelHeight 540; a 1280x720 landscape
		// display gives 720 and minScale 133.
		maxPanelHeight = layoutId == 2 ? screenMetrics.width * 3 / 4 : screenMetrics.height;
		maxPanelWidth = screenMetrics.width;

		minScale = (int)((96f / (float)maxPanelHeight) * 1000f);

		if(layoutId == 4)
		{
			aspectRatio = (float)screenMetrics.width / (float)screenMetrics.height;
		}
		else aspectRatio = 4.0f / 3.0f;

		gridWidth = 20;
		gridHeight = 20;
		// Example: 1280x720 divides by 20 on both sides and keeps 20; 854x480 does not, so the
		// grid becomes 16.
		if(screenMetrics.width % gridWidth != 0 || screenMetrics.height % gridHeight != 0)
		{
			gridWidth = 16;
			gridHeight = 16;
		}

		rootView = createEditorView();
		setContentView(rootView);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) rootView.setSystemUiVisibility(systemUiFlags);
		// Applies ctrlLayout again now that the content view is set, which the editor_abxy
		// checkbox lookups in applyCtrlLayout need.
		applyCtrlLayout(ctrlLayout);

		bottomBar = (LinearLayout)findViewById(R.id.custom_bottom_bar);
		zoomBar = (LinearLayout)findViewById(R.id.custom_zoombar);
		aspectBar = (LinearLayout)findViewById(R.id.custom_aspect);
		zoomCtrlBar = (LinearLayout)findViewById(R.id.custom_zoombar_ctrl);
		toolsBar = (LinearLayout)findViewById(R.id.custom_tools);
		saveMenu = (LinearLayout)findViewById(R.id.custom_save_menu);
		ctrlMenu = (LinearLayout)findViewById(R.id.custom_ctrl_menu);
		ctrlMenuRight = (LinearLayout)findViewById(R.id.custom_ctrl_menu_r);
		abxyPanel = (LinearLayout)findViewById(R.id.custom_abxy_panel);
		enablePanel = (LinearLayout)findViewById(R.id.custom_enable_panel);

		FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), bottomBar);
		FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), zoomBar);
		FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), aspectBar);
		FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), zoomCtrlBar);
		FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), saveMenu);
		FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), ctrlMenu);
		FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), abxyPanel);
		FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), enablePanel);
		if(ctrlMenuRight != null) FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), ctrlMenuRight);

		// Each call moves a child to the top of the drawing order, so later ones, ending with the
		// option panels, draw over earlier ones and over the panels and controls.
		rootView.bringChildToFront(bottomBar);
		rootView.bringChildToFront(zoomBar);
		rootView.bringChildToFront(aspectBar);
		rootView.bringChildToFront(zoomCtrlBar);
		rootView.bringChildToFront(toolsBar);
		rootView.bringChildToFront(saveMenu);
		rootView.bringChildToFront(ctrlMenu);
		if(ctrlMenuRight != null) rootView.bringChildToFront(ctrlMenuRight);
		rootView.bringChildToFront(findViewById(R.id.btn_custextra));
		rootView.bringChildToFront(findViewById(R.id.custom_title_holder));
		rootView.bringChildToFront(abxyPanel);
		rootView.bringChildToFront(enablePanel);
		((Button)findViewById(R.id.btn_custextra)).setTypeface(FontHelper.getTypeface(getApplicationContext()));
		((TextView)findViewById(R.id.custom_title)).setTypeface(FontHelper.getTypeface(getApplicationContext()));

		hasGlobalLayout = EmuSettings.hasLayoutConfig(layoutId, false);
		hasGameLayout = EmuSettings.hasLayoutConfig(layoutId, true);

		// Starts on the game layout when one exists, else the global one, else New; the delete
		// button is disabled whenever there is no game layout.
		if(hasGameLayout)
		{
			((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_forgameheader));
			layoutMode = LayoutMode.ForGame;
		}
		else if(hasGlobalLayout)
		{
			((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_defaultheader));
			((Button)findViewById(R.id.btn_deleteforgame)).setEnabled(false);
			((Button)findViewById(R.id.btn_deleteforgame)).setTextColor(0xFF555555);
			layoutMode = LayoutMode.Global;
		}
		else
		{
			((Button)findViewById(R.id.btn_deleteforgame)).setEnabled(false);
			((Button)findViewById(R.id.btn_deleteforgame)).setTextColor(0xFF555555);
			layoutMode = LayoutMode.New;
		}

		// Swapping needs both a game and a global layout.
		if(!(hasGameLayout && hasGlobalLayout))
		{
			((Button)findViewById(R.id.btn_swaplayout)).setEnabled(false);
			((Button)findViewById(R.id.btn_swaplayout)).setTextColor(0xFF555555);
		}
		
		zoomBar.setVisibility(View.INVISIBLE);
		aspectBar.setVisibility(View.INVISIBLE);
		zoomCtrlBar.setVisibility(View.INVISIBLE);
		toolsBar.setVisibility(View.INVISIBLE);
		saveMenu.setVisibility(View.INVISIBLE);
		ctrlMenu.setVisibility(View.INVISIBLE);
		if(ctrlMenuRight != null)
			ctrlMenuRight.setVisibility(View.INVISIBLE);
		abxyPanel.setVisibility(View.INVISIBLE);
		enablePanel.setVisibility(View.INVISIBLE);

		((Button)findViewById(R.id.btn_resetdefault)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_savedefault)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_saveforgame)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_resizescreen)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_resizeok)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_resizeok_ctrl)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_custextra)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_layoutmenu)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_swaplayout)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_deleteforgame)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_editctrl)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_editbg)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_ctrlok)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_ctrlcancel)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_ctrldefault)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_ctrlresize)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_tool_top)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_tool_left)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_tool_center)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_tool_right)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_tool_bottom)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_tool_50h)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_tool_50w)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_tool_original)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_tool_gap)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_tool_h100)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_tool_v100)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.editor_abxy_a)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.editor_abxy_b)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.editor_abxy_x)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.editor_abxy_y)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.editor_button_enabled)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.editor_scale_aspect)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.editor_scale_aspect)).setChecked(true);

		// Example: maxPanelHeight 720 keeps 1x to 3x (576 high) and hides 4x to 8x, matching the
		// height test in setScreenIntegerScale.
		for(int t = 0; t < 8; t++)
		{
			float scaleTest = ((float)t + 1) * 192.0f;
			if(scaleTest <= maxPanelHeight)
				((Button)findViewById(toolButtonIds[t])).setOnClickListener(this);
			else
				((Button)findViewById(toolButtonIds[t])).setVisibility(View.INVISIBLE);
		}

		((Button)findViewById(R.id.btn_resetdefault)).setOnTouchListener(buttonTouchListener);
		((Button)findViewById(R.id.btn_savedefault)).setOnTouchListener(buttonTouchListener);
		((Button)findViewById(R.id.btn_saveforgame)).setOnTouchListener(buttonTouchListener);
		((Button)findViewById(R.id.btn_resizescreen)).setOnTouchListener(buttonTouchListener);
		((Button)findViewById(R.id.btn_resizeok)).setOnTouchListener(buttonTouchListener);
		((Button)findViewById(R.id.btn_resizeok_ctrl)).setOnTouchListener(buttonTouchListener);
		((Button)findViewById(R.id.btn_custextra)).setOnTouchListener(buttonTouchListener);
		((Button)findViewById(R.id.btn_layoutmenu)).setOnTouchListener(buttonTouchListener);
		((Button)findViewById(R.id.btn_swaplayout)).setOnTouchListener(buttonTouchListener);
		((Button)findViewById(R.id.btn_deleteforgame)).setOnTouchListener(buttonTouchListener);
		((Button)findViewById(R.id.btn_editctrl)).setOnTouchListener(buttonTouchListener);
		((Button)findViewById(R.id.btn_editbg)).setOnTouchListener(buttonTouchListener);
		((Button)findViewById(R.id.btn_ctrlok)).setOnTouchListener(buttonTouchListener);
		((Button)findViewById(R.id.btn_ctrlcancel)).setOnTouchListener(buttonTouchListener);
		((Button)findViewById(R.id.btn_ctrldefault)).setOnTouchListener(buttonTouchListener);
		((Button)findViewById(R.id.btn_ctrlresize)).setOnTouchListener(buttonTouchListener);

		// Layouts 3 and 4 get no gap tool, so arrangeScreens is not reached for them.
		if(layoutId == 4 || layoutId == 3)
		{
			((Button)findViewById(R.id.btn_tool_gap)).setEnabled(false);
			((Button)findViewById(R.id.btn_tool_gap)).setVisibility(View.INVISIBLE);
		}
		if(layoutId == 4)
		{
			((LinearLayout)findViewById(R.id.custom_intscale)).setVisibility(View.INVISIBLE);
		}
		((SeekBar)findViewById(R.id.sb_screensize)).setOnSeekBarChangeListener(this);
	}

	/**
	 * From Android P on, initEditor waits until here because the cutout is read from the root
	 * window insets of the attached decor view.
	 */
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
			if(cutout != null)
			{
				displayInsets = new Rect();
				displayInsets.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
			}
			initEditor();
		}
	}

	/**
	 * Sets full-screen window flags, adds dim-behind from P on and immersive sticky from KitKat
	 * on, then reads the layout number.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		int windowFlags = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND) : WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(windowFlags, windowFlags);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		// When recreated from saved state while EmuSettings is not initialized, the activity
		// finishes at once with result code 4113 and builds nothing.
		if(!EmuSettings.initialized && icicle != null)
		{
			setResult(4113);
			finish();
			return;
		}
		
		// Layout number for the whole session; it picks the stored layout, the orientation and the
		// tool set.
		layoutId = getIntent().getExtras().getInt("LAYOUT");
		isResizing = false;
		toolsOpen = false;
		isEditingCtrls = false;
		selectionChanged = false;

		// Before P the editor is built here; from P on onAttachedToWindow builds it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) initEditor();
	}

	/**
	 * Dispatches every toolbar button and editor checkbox by view id. The editor_abxy and
	 * editor_scale_aspect checkboxes fall to default here; their state is read later by
	 * saveCtrlLayout and screenTouchListener.
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			// Cancel reapplies ctrlLayout, which still holds the values from the last OK, so drags
			// and a default preview since then are undone.
			case R.id.btn_ctrlcancel:
				setEditMode(false);
				applyCtrlLayout(ctrlLayout);
				break;
			case R.id.btn_ctrldefault:
				//reset controls to defaults (don't save yet)
				ButtonLayout defaultLayout = VirtualController.createLayout(getApplicationContext(), layoutStore.getScreenWidth(), layoutStore.getScreenHeight(), layoutId == 2);
				applyCtrlLayout(defaultLayout);
				break;
			case R.id.btn_ctrlok:
				saveCtrlLayout();
				setEditMode(false);
				break;
			case R.id.btn_ctrlresize:
				// Opens the size bar with the seek bar at the control's current scale value, so
				// its first movement starts from the real size.
				if(selectedCtrl != null)
				{
					ctrlMenu.setVisibility(View.INVISIBLE);
					if(ctrlMenuRight != null)
						ctrlMenuRight.setVisibility(View.INVISIBLE);

					zoomCtrlBar.setVisibility(View.VISIBLE);
					((SeekBar)findViewById(R.id.sb_screensize)).setProgress(getViewScaleValue(selectedCtrl));
					((SeekBar)findViewById(R.id.sb_screensize)).setEnabled(true);
					isResizing = true;
				}
				else
				{
					String msg = getResources().getString(R.string.str_cm_selectctrltoast);
					showToast(msg);
				}
				break;
			case R.id.btn_custextra:
				// Tools only open with a panel selected; each press flips toolsOpen and the label,
				// and opening hides the save menu.
				if(selectedScreen != null)
				{
					toolsOpen = !toolsOpen;
					if(toolsOpen)
					{
						((Button)findViewById(R.id.btn_custextra)).setText(getResources().getString(R.string.str_cm_tool_close));
						toolsBar.setVisibility(View.VISIBLE);
						saveMenu.setVisibility(View.INVISIBLE);
					}
					else
					{
						((Button)findViewById(R.id.btn_custextra)).setText(getResources().getString(R.string.str_cm_tool_open));
						toolsBar.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					String msg = getResources().getString(R.string.str_cm_selecttoast);
					showToast(msg);
				}
				break;
			case R.id.btn_deleteforgame:
				// Deletes the game layout, then shows the global layout if one exists, or the
				// defaults with an empty title otherwise; swap and delete are both disabled, since
				// at most one layout remains.
				if(hasGameLayout)
				{
					layoutStore.deleteGameLayout(layoutId);
					((Button)findViewById(R.id.btn_swaplayout)).setEnabled(false);
					((Button)findViewById(R.id.btn_swaplayout)).setTextColor(0xFF555555);
					((Button)findViewById(R.id.btn_deleteforgame)).setEnabled(false);
					((Button)findViewById(R.id.btn_deleteforgame)).setTextColor(0xFF555555);

					hasGameLayout = false;
					if(hasGlobalLayout)
					{
						((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_defaultheader));
						layoutMode = LayoutMode.Global;
						reloadLayout(false);
					}
					else
					{
						((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.empty));
						layoutMode = LayoutMode.New;
						resetLayout();
					}
					saveMenu.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.btn_editbg:
				saveMenu.setVisibility(View.INVISIBLE);
				try {
					final AlertDialog.Builder bgBuilder = new AlertDialog.Builder(this);
					final File[] files = EmuSettings.listBackgrounds();
					final boolean bgLoaded = layoutStore.hasBackground();
					final boolean haveFiles = files != null && files.length > 0;
					ArrayList<String> filenames = new ArrayList<String>();
					// With a background loaded, a remove entry goes first, so index 0 means remove
					// and file names start at index 1; otherwise indices match the files.
					if (bgLoaded) filenames.add(getResources().getString(R.string.str_cm_removebg));
					if (haveFiles) {
						for (File f : files) filenames.add(f.getName());
					}
					bgBuilder.setTitle(R.string.str_cm_editbg);
					// With no files and no background there is nothing to list, so a message
					// naming the background folder is shown instead.
					if (!haveFiles && !bgLoaded)
					{
						bgBuilder.setMessage(getResources().getString(R.string.str_cm_nobgfound) + " " + EmuSettings.getBackgroundDir())
								.setCancelable(false)
								.setPositiveButton(getResources().getString(R.string.str_menu_continue), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.cancel();
									}
								});
					} else {
						final String[] names = new String[filenames.size()];
						filenames.toArray(names);
						bgBuilder.setItems(names, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (bgLoaded && which == 0) {
									layoutStore.setBackgroundFile(null);
									setScreenBackground(null);
									dialog.dismiss();
									return;
								}
								if (haveFiles && names != null && names.length > which) {
									layoutStore.setBackgroundFile(names[which]);
									setScreenBackground(layoutStore.getBackgroundBitmap());
								}
								dialog.dismiss();
							}
						});
					}
					final AlertDialog bgAlert = bgBuilder.create();
					bgAlert.show();
				} catch (Exception e) {
					// Any failure while building the dialog ends the click without a message.
					return;
				}
				break;
			case R.id.btn_editctrl:
				setEditMode(true);
				break;
			case R.id.btn_layoutmenu:
				if(saveMenu.getVisibility() == View.VISIBLE)
					saveMenu.setVisibility(View.INVISIBLE);
				else saveMenu.setVisibility(View.VISIBLE);
				break;
			case R.id.btn_resetdefault:
				resetLayout();
				break;
			// No break: the global save falls through to the shared close-out, and the id check
			// below keeps it from also saving a game layout.
			case R.id.btn_savedefault:
				// The panels must be captured into screenSettings before the store gets it.
				captureScreenLayout(screenSettings);
				layoutStore.setScreenLayout(screenSettings);
				layoutStore.setButtonLayout(ctrlLayout);
				layoutStore.saveLayout(false, layoutId);
			case R.id.btn_saveforgame:
				if(v.getId() == R.id.btn_saveforgame)
				{
					captureScreenLayout(screenSettings);
					layoutStore.setScreenLayout(screenSettings);
					layoutStore.setButtonLayout(ctrlLayout);
					layoutStore.saveLayout(true, layoutId);
				}
				saveMenu.setVisibility(View.INVISIBLE);
				// Records layoutId on this activity's intent, then closes the editor.
				getIntent().putExtra("LAYOUT", layoutId);
				finish();
				break;
			case R.id.btn_resizescreen:
				// Resizing needs a selected panel; it shows the zoom and aspect bars and both
				// corner handles, and sets isResizing for double-tap fitting.
				if(selectedScreen != null)
				{
					zoomBar.setVisibility(View.VISIBLE);
					aspectBar.setVisibility(View.VISIBLE);
					bottomBar.setVisibility(View.INVISIBLE);
					saveMenu.setVisibility(View.INVISIBLE);
					if(topResizeHandle != null) topResizeHandle.setVisibility(View.VISIBLE);
					if(bottomResizeHandle != null) bottomResizeHandle.setVisibility(View.VISIBLE);
					isResizing = true;
				}
				else
				{
					String msg = getResources().getString(R.string.str_cm_selecttoast);
					showToast(msg);
				}
				break;
			case R.id.btn_resizeok:
			case R.id.btn_resizeok_ctrl:
				if(isEditingCtrls)
				{
					ctrlMenu.setVisibility(View.VISIBLE);
					if(ctrlMenuRight != null)
						ctrlMenuRight.setVisibility(View.VISIBLE);
					zoomCtrlBar.setVisibility(View.INVISIBLE);
				}
				else
				{
					// With smart edit, a panel whose width or height is within 5% of the other
					// panel's takes that exact value and lines up on the other's left (layout 2)
					// or top. Example: widths 412 against 400 differ by 3%, so 412 becomes 400.
					if(layoutId != 4 && layoutId != 3 && EmuSettings.smartEdit)
					{
						//if the width or height is within 5% of the other screen's, make it exactly the same so both screens line up
						if (selectedScreen != null)
						{
							// The try swallows any exception here, such as when there is no other
							// panel to compare with.
							try
							{
								RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) ((selectedScreen == topScreen) ? bottomScreen : topScreen).getLayoutParams();
								RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams) selectedScreen.getLayoutParams();
								final float accuracy = 0.05f;
								float difWidth = (float) Math.abs(slp.width - tlp.width) / (float) tlp.width;
								float difHeight = (float) Math.abs(slp.height - tlp.height) / (float) tlp.height;
								if (difWidth < accuracy || difHeight < accuracy)
								{
									if (difWidth < accuracy) slp.width = tlp.width;
									if (difHeight < accuracy) slp.height = tlp.height;
									//realign it as well
									if (layoutId == 2)
										slp.leftMargin = tlp.leftMargin;
									else
										slp.topMargin = tlp.topMargin;
									if ((slp.leftMargin + slp.width) >= screenMetrics.width)
										slp.leftMargin = screenMetrics.width - slp.width;
									if (slp.leftMargin < 0) slp.leftMargin = 0;
									if ((slp.topMargin + slp.height) >= screenMetrics.height)
										slp.topMargin = screenMetrics.height - slp.height;
									if (slp.topMargin < 0) slp.topMargin = 0;
									selectedScreen.setLayoutParams(slp);
								}
							}
							catch (Exception e)
							{
							}
						}
					}
					if(topResizeHandle != null) topResizeHandle.setVisibility(View.INVISIBLE);
					if(bottomResizeHandle != null) bottomResizeHandle.setVisibility(View.INVISIBLE);
					bottomBar.setVisibility(View.VISIBLE);
					zoomBar.setVisibility(View.INVISIBLE);
					aspectBar.setVisibility(View.INVISIBLE);
				}
				// Closing either bar ends resizing, so double taps toggle size again.
				isResizing = false;
				break;
			case R.id.btn_swaplayout:
				// Swaps between the game and global layout by reloading the other from the store;
				// the views' current unsaved positions are replaced.
				if(hasGameLayout && hasGlobalLayout)
				{
					if(layoutMode == LayoutMode.Global)
					{
						((Button)findViewById(R.id.btn_swaplayout)).setText(getResources().getString(R.string.str_cm_editdefault));
						((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_forgameheader));
						layoutMode = LayoutMode.ForGame;
						reloadLayout(true);
					}
					else if(layoutMode == LayoutMode.ForGame)
					{
						((Button)findViewById(R.id.btn_swaplayout)).setText(getResources().getString(R.string.str_cm_editforgame));
						((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_defaultheader));
						layoutMode = LayoutMode.Global;
						reloadLayout(false);
					}
				}
				break;
			// For layout 2, 1000 is a height of three quarters of the display width, which a 4:3
			// panel fills across the full width; otherwise 499 is just under half the display
			// height.
			case R.id.btn_tool_50h:
				//50% of the screen height
				setScreenScale(layoutId == 2 ? 1000 : 499);
				break;
			// Works back from half the display width to a scale value. Example: on 1280x720 at
			// 4:3, 640 wide needs 480 high, which is 666 thousandths of 720. For layout 2, 499
			// gives just under half the maximum height and so, at 4:3, about half the width.
			case R.id.btn_tool_50w:
				//50% of the screen width
				setScreenScale(layoutId == 2 ? 499: (int)((float)(screenMetrics.width / 2)/aspectRatio / (float)screenMetrics.height * 1000.0f));
				break;
			// Each n-x button asks for n times 256x192; setScreenIntegerScale ignores sizes taller
			// than maxPanelHeight.
			case R.id.btn_tool_1x:
				//scale to 1:1x
				setScreenIntegerScale(1);
				break;
			case R.id.btn_tool_2x:
				//scale to 2x
				setScreenIntegerScale(2);
				break;
			case R.id.btn_tool_3x:
				//scale to 3x
				setScreenIntegerScale(3);
				break;
			case R.id.btn_tool_4x:
				//scale to 4x
				setScreenIntegerScale(4);
				break;
			case R.id.btn_tool_5x:
				//scale to 5x
				setScreenIntegerScale(5);
				break;
			case R.id.btn_tool_6x:
				//scale to 6x
				setScreenIntegerScale(6);
				break;
			case R.id.btn_tool_7x:
				//scale to 7x
				setScreenIntegerScale(7);
				break;
			case R.id.btn_tool_8x:
				//scale to 8x
				setScreenIntegerScale(8);
				break;
			// The scale value is the given constant's share of the matching physical display size,
			// width for layout 2 and height otherwise, capped at 1000. Example: a physical height
			// of 70 gives 48/70 of 1000, so 685.
			case R.id.btn_tool_original:
				//original physical size of the DS screen
				int ori_val;
				float usable_scaleval = layoutId == 2 ? 64.0f : 48.0f;
				float usable_maxpanelres = layoutId == 2 ? (float)screenMetrics.physicalWidth : (float)screenMetrics.physicalHeight;
				if(usable_scaleval >= usable_maxpanelres) ori_val = 1000;
				else ori_val = (int)(usable_scaleval / usable_maxpanelres * 1000.0f);
				setScreenScale(ori_val);
				break;
			case R.id.btn_tool_bottom:
				//align bottom
				alignSelectedScreen(Alignment.Bottom);
				break;
			case R.id.btn_tool_center:
				//align center
				alignSelectedScreen(Alignment.Center);
				break;
			case R.id.btn_tool_left:
				//align left
				alignSelectedScreen(Alignment.Left);
				break;
			case R.id.btn_tool_right:
				//align right
				alignSelectedScreen(Alignment.Right);
				break;
			case R.id.btn_tool_top:
				//align top
				alignSelectedScreen(Alignment.Top);
				break;
			// Hidden for layouts 3 and 4; arrangeScreens needs two panels.
			case R.id.btn_tool_gap:
				//stack both screens with a fixed gap between them
				arrangeScreens();
				break;
			// The checkbox value goes into the selected control's tag and reaches ctrlLayout only
			// on OK.
			case R.id.editor_button_enabled:
				if(selectedCtrl != null)
				{
					CtrlTag ctrlTag = (CtrlTag)selectedCtrl.getTag();
					ctrlTag.enabled = ((CheckBox)v).isChecked();
					selectedCtrl.setTag(ctrlTag);
				}
				else
				{
					String msg = getResources().getString(R.string.str_cm_selectctrltoast);
					showToast(msg);
				}
				break;
			// The h100 button fills the width and v100 fills the height.
			case R.id.btn_tool_h100:
				fillScreenWidth();
				break;
			case R.id.btn_tool_v100:
				fillScreenHeight();
				break;
			default: break;
		}
	}

	/**
	 * Only resizes controls, and only for user moves; setProgress reports byUser false, so the
	 * reset below does not re-enter. A rejected value moves the bar back to the control's real
	 * size. Outside control edit mode this handler does nothing.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int value, boolean byUser)
	{
		if(isEditingCtrls)
		{
			if (selectedCtrl != null && byUser)
			{
				if (!setCtrlSize(value))
					seekBar.setProgress(getViewScaleValue(selectedCtrl));
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar){}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar){}

	/**
	 * Reapplies systemUiFlags each time the window regains focus, from KitKat on.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean focus)
	{
		super.onWindowFocusChanged(focus);
		if(focus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) rootView.setSystemUiVisibility(systemUiFlags);
	}

	/**
	 * Transparent view that draws the snapping grid over the whole display; it reads the static
	 * gridWidth and gridHeight at draw time, so it follows what initEditor chose.
	 */
	private class GridOverlay extends View
	{
		Paint gridPaint;

		public GridOverlay(Context context)
		{
			super(context);
			gridPaint = new Paint();
			setBackgroundColor(0x00000000);
			gridPaint.setColor(0xAA116611);
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			int w = getWidth();
			int h = getHeight();

			// Lines start at 0 and repeat every grid step, the same lines snapCtrlToGrid rounds
			// to.
			for (int y = 0; y < h; y += gridHeight) canvas.drawLine(0, y, w, y, gridPaint);
			for (int x = 0; x < w; x += gridWidth) canvas.drawLine(x, 0, x, h, gridPaint);
		}
	}

}
