package com.aldetro.drastic;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.aldetro.drastic.data.ButtonLayout;
import com.aldetro.drastic.data.ControlRect;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.data.ScreenLayout;
import com.aldetro.drastic.ui.input.ControllerListener;
import com.aldetro.drastic.ui.input.TouchEvent;
import com.aldetro.drastic.ui.input.VirtualController;
import com.aldetro.drastic.ui.radial.MenuCallback;
import com.aldetro.drastic.ui.radial.RadialMenu;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The emulation screen: draws the engine's two screens, the on-screen controller and the radial
 * menu, and turns touches, keys and sticks into the engine's input.
 */
public class DraSticGlView extends GLSurfaceView implements GLSurfaceView.Renderer, ControllerListener, MenuCallback {

	// One buffer holds every quad as vertices of two floats: the two screens, the controller's two
	// sets of 13 quads and the radial menu's 14 quads; their texture coordinates follow at UV_BASE.
	private static final int SCREEN_FIRST = 0;
	private static final int PAD_FIRST = 12;
	private static final int MENU_FIRST = PAD_FIRST + 2 * 13 * 6;
	private static final int UV_BASE = (MENU_FIRST + 14 * 6) * 8;

	/** Bit of the engine's key word that runs the game fast forward. */
	private static final int FAST_FORWARD = 0x10000;
	private static final int QUICK_SLOT = 8;
	private static final int[] NO_SCREEN = { -1, -1, 0, 0 };

	// Texture corners top-left, bottom-left, bottom-right, top-right of an upright screen, of one
	// turned a quarter left (layout 5) and of one turned a quarter right (layout 6).
	private static final float[][] SCREEN_UVS = {
		{ 0, 0, 0, 1, 1, 1, 1, 0 },
		{ 1, 0, 0, 0, 0, 1, 1, 1 },
		{ 0, 1, 1, 1, 1, 0, 0, 0 } };
	private static final int[] QUAD = { 0, 1, 2, 0, 2, 3 };

	private static final String VERTEX_SHADER =
		"attribute vec2 pos; attribute vec2 uv; uniform mat4 model; uniform float scale; varying vec2 tc;\n" +
		"void main() { tc = uv; gl_Position = model * vec4(pos * scale, 0.0, 1.0); }";
	private static final String FRAGMENT_SHADER =
		"precision mediump float; uniform sampler2D tex; uniform float alpha; varying vec2 tc;\n" +
		"void main() { vec4 c = texture2D(tex, tc); gl_FragColor = vec4(c.rgb, c.a * alpha); }";

	private DraSticEmuActivity activity;
	private boolean isTv;
	private VirtualController pad;
	private RadialMenu menu;
	private boolean configured;
	private boolean menuShown;
	private int screenLayout;
	private boolean halfSwap;
	private boolean fastForward;
	private boolean lidClosed;
	private volatile boolean renderPaused;
	private volatile boolean released;
	private int keys;
	private int touch;
	private int autoFire;
	private long frames;
	private int width;
	private int height;
	// Where the top (0) and the bottom (1) screen are drawn: x, y, width, height in view pixels.
	private final int[][] screenRects = { NO_SCREEN, NO_SCREEN };
	// The screens of the current layout, as LayoutEditor reads them.
	private ScreenLayout screens;

	private int modelLoc;
	private int scaleLoc;
	private int alphaLoc;
	private final int[] screenTextures = new int[2];
	private final int[][] pixels = new int[2][256 * 192];
	private final Bitmap[] frameBitmaps = new Bitmap[2];
	private final float[] modelMatrix = new float[16];

	public DraSticGlView(Context context) {
		super(context);
	}

	public DraSticGlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(DraSticEmuActivity activity, boolean isTv) {
		this.activity = activity;
		this.isTv = isTv;
		screenLayout = EmuSettings.getScreenLayout(activity.getApplicationContext());
		pad = new VirtualController(this);
		menu = new RadialMenu(this);
		for (int i = 0; i < 2; i++)
			frameBitmaps[i] = Bitmap.createBitmap(256, 192, Bitmap.Config.ARGB_8888);
		setEGLContextClientVersion(2);
		setRenderer(this);
	}

	///////////////
	// Layout

	private static int[] box(ControlRect r) {
		return new int[] { r.x, r.y, r.width, r.height };
	}

	/**
	 * Places both screens of the current layout (LayoutEditor's, as the editors save it) and swap,
	 * and gives the controller the bottom screen as its touch area.
	 */
	private void placeScreens() {
		int[] a = box(screens.primary), b = null;
		if (screens.hasSecondary)
			b = box(screens.secondary);
		if (b == null)
			b = NO_SCREEN;
		boolean swap = EmuSettings.getScreenSwap(getContext()) != halfSwap;
		screenRects[0] = swap ? b : a;
		screenRects[1] = swap ? a : b;
		int[] t = screenRects[1];
		// With the bottom screen hidden the touch area is NO_SCREEN, which no touch reaches.
		pad.setScreenRect(t[0], t[1], t[2], t[3], screenLayout == 5 || screenLayout == 6);
	}

	/**
	 * Lays out the screens, the controller and the radial menu for a w x h view. The UI thread
	 * runs it when the size or layout changes, so touches find their areas at once; the GL thread
	 * runs it again with the buffer bound, where the controls' vertex and texture uploads land.
	 */
	private synchronized void setupControls(int w, int h) {
		if (pad == null || w <= 0 || h <= 0)
			return;
		width = w;
		height = h;
		Context context = getContext();
		LayoutEditor layouts = new LayoutEditor(context, w, h, isTv);
		layouts.loadLayout(screenLayout, true);
		screens = layouts.getScreenLayout();
		ButtonLayout buttons = layouts.getButtonLayout();
		// On TV there is no touch pad, only the touch screen and the analog cursor.
		pad.configure(context, PAD_FIRST * 8, UV_BASE + PAD_FIRST * 8, w, h, buttons, isTv, screenLayout);
		placeScreens();
		menu.initialize(context, MENU_FIRST * 8, UV_BASE + MENU_FIRST * 8, w, h, isTv);
		menuShown = false;
		configured = true;
	}

	/** Redoes the whole layout on both threads; with onlyScreens, just the screens (a swap). */
	private void relayout(final boolean onlyScreens) {
		synchronized (this) {
			if (!onlyScreens)
				setupControls(getWidth(), getHeight());
			else if (configured)
				placeScreens();
		}
		queueEvent(new Runnable() {
			public void run() {
				if (!onlyScreens)
					setupControls(width, height);
				uploadScreens();
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setupControls(w, h);
	}

	public void setScreenLayout(int layout) {
		screenLayout = layout;
		relayout(false);
	}

	/**
	 * After a state load or a change of game in the game menu: the game's own layout and swap
	 * apply, and nothing stays pressed.
	 */
	public void applyMenuResult() {
		halfSwap = false;
		setScreenLayout(EmuSettings.getScreenLayout(getContext()));
	}

	///////////////
	// Lifecycle

	/** Stops taking frames from the engine until onResume; the last frame stays shown. */
	public void pauseRendering() {
		renderPaused = true;
	}

	@Override
	public void onResume() {
		renderPaused = false;
		super.onResume();
	}

	/** The engine is gone: no more frames or input go to it. */
	public void release() {
		released = true;
		renderPaused = true;
	}

	///////////////
	// Input

	private synchronized boolean touch(int action, float x, float y, int pointerId) {
		if (!configured)
			return false;
		TouchEvent event = new TouchEvent();
		event.action = action;
		event.x = (int) x;
		event.y = (int) y;
		event.pointerId = pointerId;
		if (menuShown)
			return menu.onTouch(event);
		return pad.onTouch(event);
	}

	/**
	 * Hands each pointer of the event to the radial menu while it shows, else to the controller.
	 * True when the controller took a press on one of its buttons.
	 */
	public boolean handleTouch(MotionEvent event) {
		int action;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				action = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				boolean handled = false;
				for (int i = 0; i < event.getPointerCount(); i++)
					handled |= touch(1, event.getX(i), event.getY(i), event.getPointerId(i));
				return handled;
			case MotionEvent.ACTION_POINTER_UP:
				action = 2;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				action = 3;
				break;
			default:
				return false;
		}
		int i = event.getActionIndex();
		return touch(action, event.getX(i), event.getY(i), event.getPointerId(i));
	}

	/** A mouse button pressed and released acts as a touch; hovering does nothing. */
	public void handleMouse(int x, int y, int action) {
		if (action == MotionEvent.ACTION_BUTTON_PRESS)
			touch(0, x, y, 0);
		else if (action == MotionEvent.ACTION_BUTTON_RELEASE)
			touch(3, x, y, 0);
	}

	/** A hardware key, as the index of VirtualController's button table. */
	public synchronized void setButton(int button, boolean down) {
		if (menuShown)
			menu.setFlag(button, down);
		else
			pad.setKeyState(button, down);
	}

	public synchronized void setAnalogTouch(float x, float y) {
		pad.onAnalogInput(x, y);
	}

	/** The triggers press L and R past half-way, or the radial menu's lower pads while it shows. */
	public synchronized void setAnalogTriggers(float l, float r) {
		if (menuShown)
			menu.updateStickInput(l, r);
		else
			pad.onTilt(l, r);
	}

	private void pushInput() {
		if (released)
			return;
		int k = keys;
		// Auto-fire keys let go on every other period, in step with the controller's blinking.
		if ((frames & (2 << EmuSettings.autoFireSpeed)) == 0)
			k &= ~autoFire;
		DraSticJNI.setInput(fastForward ? k | FAST_FORWARD : k, touch);
	}

	///////////////
	// ControllerListener

	public void sendInput(int keys, int touch) {
		this.keys = keys;
		this.touch = touch;
		pushInput();
	}

	public void swapScreens() {
		EmuSettings.saveScreenSwap(getContext(), !EmuSettings.getScreenSwap(getContext()));
		relayout(true);
	}

	/** Swaps the screens for now, without saving it for the game. */
	public void halfSwapScreens() {
		halfSwap = !halfSwap;
		relayout(true);
	}

	public void quickSave() {
		DraSticJNI.saveState(QUICK_SLOT, true);
	}

	public void quickLoad() {
		DraSticJNI.loadState(QUICK_SLOT);
	}

	/** Shows the radial menu; its north sector opens the game menu. */
	public synchronized void openMenu() {
		if (!configured)
			return;
		pad.reset();
		menu.refreshOptions();
		menuShown = true;
	}

	/** Held, or with the toggle setting switched on each press. */
	public void setFastForward(boolean enabled) {
		if (EmuSettings.fastForwardToggle) {
			if (!enabled)
				return;
			enabled = !fastForward;
		}
		fastForward = enabled;
		pushInput();
	}

	public void setAutoFire(int mask) {
		autoFire = mask;
		pushInput();
	}

	/** Extra function 6: fast forward on or off. */
	public void onCustomFunction6() {
		fastForward = !fastForward;
		pushInput();
	}

	/** Extra function 8: closes or opens the lid. */
	public void onCustomFunction8() {
		lidClosed = !lidClosed;
		DraSticJNI.setHingeStatus(lidClosed);
	}

	///////////////
	// MenuCallback

	public void onNorthSector() {
		dismiss();
		activity.openGameMenu();
	}

	public void onEastSector() {
		dismiss();
		quickSave();
	}

	/** Offered only while the quick-save slot holds a state. */
	public void onWestSector() {
		dismiss();
		quickLoad();
	}

	public void onSouthSector() {
		dismiss();
		swapScreens();
	}

	public void onSouthWestSector() {
		dismiss();
		halfSwapScreens();
	}

	public void onSouthEastSector() {
		dismiss();
		onCustomFunction6();
	}

	/** TV only (phones toggle the touch mode there): the previous and the next screen layout. */
	public void onNorthWestSector() {
		stepLayout(6);
	}

	public void onNorthEastSector() {
		stepLayout(1);
	}

	private void stepLayout(int step) {
		dismiss();
		int layout = (screenLayout + step) % 7;
		EmuSettings.saveScreenLayout(getContext(), layout);
		setScreenLayout(layout);
	}

	public void onTopLeftPad(boolean down) {
		setFastForward(down);
	}

	/** Noise into the microphone while held. */
	public void onTopRightPad(boolean down) {
		DraSticJNI.setWhitenoiseFeed(down);
	}

	/** The lid is closed while held. */
	public void onBottomRightPad(boolean down) {
		lidClosed = down;
		DraSticJNI.setHingeStatus(down);
	}

	public void onTouchModeChanged(int mode) {
		pad.setMode(mode);
	}

	public void setShowFps(boolean show) {
		EmuSettings.showFpsForced = show;
		DraSticJNI.applyConfig(EmuSettings.buildFlags());
	}

	public void setSoundEnabled(boolean enabled) {
		EmuSettings.soundEnabled = enabled;
		DraSticJNI.applyConfig(EmuSettings.buildFlags());
	}

	public synchronized void dismiss() {
		menu.hide();
		menuShown = false;
	}

	///////////////
	// Renderer (GL thread)

	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glBindAttribLocation(program, 0, "pos");
		GLES20.glBindAttribLocation(program, 1, "uv");
		GLES20.glLinkProgram(program);
		GLES20.glUseProgram(program);
		modelLoc = GLES20.glGetUniformLocation(program, "model");
		scaleLoc = GLES20.glGetUniformLocation(program, "scale");
		alphaLoc = GLES20.glGetUniformLocation(program, "alpha");

		int[] buffer = new int[1];
		GLES20.glGenBuffers(1, buffer, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, UV_BASE * 2, null, GLES20.GL_STATIC_DRAW);
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glEnableVertexAttribArray(1);
		GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, UV_BASE);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		GLES20.glGenTextures(2, screenTextures, 0);
		for (int i = 0; i < 2; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, screenTextures[i]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frameBitmaps[i], 0);
		}
	}

	public void onSurfaceChanged(GL10 unused, int w, int h) {
		GLES20.glViewport(0, 0, w, h);
		setupControls(w, h);
		uploadScreens();
	}

	/** The screens' quads, in clip space, with the texture turned for layouts 5 and 6. */
	private void uploadScreens() {
		if (width == 0 || height == 0)
			return;
		FloatBuffer pos = ByteBuffer.allocateDirect(12 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
		FloatBuffer uv = ByteBuffer.allocateDirect(12 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
		float[] uvs = SCREEN_UVS[screenLayout == 5 ? 1 : screenLayout == 6 ? 2 : 0];
		for (int[] r : screenRects) {
			float left = r[0] * 2f / width - 1, right = (r[0] + r[2]) * 2f / width - 1;
			float top = 1 - r[1] * 2f / height, bottom = 1 - (r[1] + r[3]) * 2f / height;
			float[] corners = { left, top, left, bottom, right, bottom, right, top };
			for (int k : QUAD) {
				pos.put(corners[2 * k]).put(corners[2 * k + 1]);
				uv.put(uvs[2 * k]).put(uvs[2 * k + 1]);
			}
		}
		((Buffer) pos).flip();
		((Buffer) uv).flip();
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, SCREEN_FIRST * 8, 12 * 8, pos);
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, UV_BASE + SCREEN_FIRST * 8, 12 * 8, uv);
	}

	public void onDrawFrame(GL10 unused) {
		frames++;
		if (autoFire != 0)
			pushInput();
		if (!renderPaused) {
			DraSticJNI.getScreenBuffers(pixels[0], pixels[1]);
			for (int i = 0; i < 2; i++) {
				frameBitmaps[i].setPixels(pixels[i], 0, 256, 0, 0, 256, 192);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, screenTextures[i]);
				GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, frameBitmaps[i]);
			}
		}
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		Matrix.setIdentityM(modelMatrix, 0);
		GLES20.glUniformMatrix4fv(modelLoc, 1, false, modelMatrix, 0);
		GLES20.glUniform1f(scaleLoc, 1);
		GLES20.glUniform1f(alphaLoc, 1);
		for (int i = 0; i < 2; i++) {
			if (screenRects[i][2] > 0) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, screenTextures[i]);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, SCREEN_FIRST + 6 * i, 6);
			}
		}
		synchronized (this) {
			pad.update();
			GLES20.glUniform1f(alphaLoc, EmuSettings.controllerAlpha);
			pad.draw(PAD_FIRST, frames);
			// The cursor borrows the menu's first quad, which spans its whole viewport.
			pad.drawCursor(MENU_FIRST, alphaLoc, width, height);
			GLES20.glUniform1f(alphaLoc, 1);
			menu.draw(modelMatrix, modelLoc, scaleLoc, MENU_FIRST);
		}
	}
}
