/*
 * Implements an on-screen gamepad overlay drawn with OpenGL ES 2.0 and fed by touch, key, tilt and
 * analog-stick input. configure copies a ButtonLayout, often from createLayout, into a normal and
 * an alternate rect set, uploads their quads into the bound array buffer, loads textures and
 * builds hit areas. setLayoutSet chooses the set that draw and onTouch use. Each input handler
 * updates shared bitmasks (pressedMask for drawing, keyMask and touchFlags for output) and a
 * packed touchPosition, then reports keyMask | touchFlags with the position through
 * ControllerListener.sendInput. setScreenRect must run before touches reach the screen-touch path,
 * because that path reads its area.
 */
package com.aldetro.drastic.ui.input;

import android.content.Context;
import android.opengl.GLES20;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.ButtonLayout;
import com.aldetro.drastic.data.ControlRect;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.ui.DeviceUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds two parallel sets of 16 slots. Slots 0-3 are the face buttons X, Y, B and A, 4 and 5 are R
 * and L, 6 and 7 are Start and Select, 8, 9 and 11 are custom buttons, 10 is the menu button, and
 * 12-15 are dpad up, right, down and left. Only onAnalogInput, setLayoutSet and setMode are
 * synchronized.
 */
public class VirtualController
{
// Hit circle offsets of the face buttons, in half button widths, for the normal and the alternate layout.
private static final float[][] FACE_OFFSETS = {
	{ 0, -0.5f },
	{ -0.5f, 0 },
	{ 0, 0.5f },
	{ 0.5f, 0 },
	{ 0, 0 },
	{ 0, 0 } };

/**
 * Each row equals the FACE_OFFSETS row of the next slot, wrapping from A back to X, which turns
 * the face hit circles a quarter turn in the alternate set. Rows 4 and 5 are never read, because
 * buildFaceButton is called only for slots 0-3.
 */
private static final float[][] ALT_FACE_OFFSETS = {
	{ -0.5f, 0 },
	{ 0, 0.5f },
	{ 0.5f, 0 },
	{ 0, -0.5f },
	{ 0, 0 },
	{ 0, 0 } };

/**
 * Indexed by the key ids that setKeyState accepts, 0 to 28, so its 29 entries match that method's
 * upper bound. Ids 8-11 have no name, and getButtonName returns null for them.
 */
private static final String[] BUTTON_NAMES = {
	"X",
	"Y",
	"B",
	"A",
	"R",
	"L",
	"Start",
	"Select",
	null,
	null,
	null,
	null,
	"Up",
	"Right",
	"Down",
	"Left",
	"Screen-swap",
	"Fast forward",
	"Quick-Save",
	"Quick-Load",
	"Open Menu",
	"Up-Left",
	"Up-Right",
	"Down-Left",
	"Down-Right",
	"1/2 Screen Swap",
	"Microphone Noise",
	"Toggle Auto-Fire",
	"Pointer Down" };

/**
 * Maps key ids 0-15 to output key bits. The face, shoulder and Start/Select entries equal the
 * extraMask values given to those slots in buildTouchAreas, and the dpad entries equal 1, 8, 2 and
 * 4 there too. A hardware press and a touch of the same button therefore set the same bit of
 * keyMask | touchFlags. Ids 8-11 map to 0 and add no key bit.
 */
private static final int[] BUTTON_MASKS = { 0x40, 0x80, 0x20, 0x10, 0x200, 0x100, 0x400, 0x800, 0, 0, 0, 0, 0x01, 0x08, 0x02, 0x04 };

/**
 * Nine dpad images, one for each dpadIndex value 0-8 that updateDpadIndex produces.
 * DPAD_LOW_RAW_IDS takes their place when useLowResTextures is set.
 */
private static final int[] DPAD_RAW_IDS = {
	nds.tszyjddgj.R.raw.dpad_0,
	nds.tszyjddgj.R.raw.dpad_1,
	nds.tszyjddgj.R.raw.dpad_2,
	nds.tszyjddgj.R.raw.dpad_3,
	nds.tszyjddgj.R.raw.dpad_4,
	nds.tszyjddgj.R.raw.dpad_5,
	nds.tszyjddgj.R.raw.dpad_6,
	nds.tszyjddgj.R.raw.dpad_7,
	nds.tszyjddgj.R.raw.dpad_8 };

private static final int[] DPAD_LOW_RAW_IDS = {
	nds.tszyjddgj.R.raw.dpad_0_low,
	nds.tszyjddgj.R.raw.dpad_1_low,
	nds.tszyjddgj.R.raw.dpad_2_low,
	nds.tszyjddgj.R.raw.dpad_3_low,
	nds.tszyjddgj.R.raw.dpad_4_low,
	nds.tszyjddgj.R.raw.dpad_5_low,
	nds.tszyjddgj.R.raw.dpad_6_low,
	nds.tszyjddgj.R.raw.dpad_7_low,
	nds.tszyjddgj.R.raw.dpad_8_low };

/**
 * Entry names looked up in a skin archive, parallel to DPAD_RAW_IDS. If reading any entry throws,
 * configure drops the archive and reloads every texture from raw resources.
 */
private static final String[] DPAD_SKIN_FILES = {
	"dpad_0.png",
	"dpad_1.png",
	"dpad_2.png",
	"dpad_3.png",
	"dpad_4.png",
	"dpad_5.png",
	"dpad_6.png",
	"dpad_7.png",
	"dpad_8.png" };

private static final String[] DPAD_LOW_SKIN_FILES = {
	"dpad_0_low.png",
	"dpad_1_low.png",
	"dpad_2_low.png",
	"dpad_3_low.png",
	"dpad_4_low.png",
	"dpad_5_low.png",
	"dpad_6_low.png",
	"dpad_7_low.png",
	"dpad_8_low.png" };

/**
 * Two button atlases. draw binds index 0 for a released slot and index 1 for a pressed one, and
 * TEX_COORDS picks each slot's region inside them.
 */
private static final int[] PAD_RAW_IDS = {
	nds.tszyjddgj.R.raw.padbuttons_0,
	nds.tszyjddgj.R.raw.padbuttons_1 };

private static final int[] PAD_LOW_RAW_IDS = {
	nds.tszyjddgj.R.raw.padbuttons_0_low,
	nds.tszyjddgj.R.raw.padbuttons_1_low };

private static final String[] PAD_SKIN_FILES = {
	"padbuttons_0.png",
	"padbuttons_1.png" };

private static final String[] PAD_LOW_SKIN_FILES = {
	"padbuttons_0_low.png",
	"padbuttons_1_low.png" };

/**
 * One row per slot 0-11, as {u0, v0, u1, v1} inside the button atlas. uploadVertexBuffers spreads
 * each row over the six quad corners, in the same order that buildQuadVertices uses.
 */
private static final float[][] TEX_COORDS = {
	{ 0, 0.5f, 0.25f, 1.0f }, // X
	{ 0.25f, 0.5f, 0.5f, 1.0f }, // Y
	{ 0.25f, 0, 0.5f, 0.5f }, // B
	{ 0, 0, 0.25f, 0.5f }, // A
	{ 0.5009765625f, 0.2539062500f, 0.875f, 0.5f }, // R
	{ 0.5009765625f, 0.0039062500f, 0.875f, 0.25f }, // L
	{ 0.5009765625f, 0.5039062500f, 0.75f, 0.75f }, // Start
	{ 0.5009765625f, 0.7539062500f, 0.75f, 1.0f }, // Select
	{ 0.875f, 0, 1.0f, 0.25f }, // First custom button
	{ 0.875f, 0.25f, 1.0f, 0.5f }, // Second custom button
	{ 0.7519531250f, 0.8437500000f, 0.9218750000f, 1.0f }, // Menu button
	{ 0.875f, 0.5f, 1.0f, 0.75f } // Third custom button
};

/**
 * Stored by configure and read by reset to look up the touch mode.
 */
private Context context;

/**
 * Receives every output: key and touch state through sendInput, plus menu, save/load, screen-swap,
 * fast-forward and auto-fire callbacks.
 */
private ControllerListener listener;

/**
 * First vertex of the active set in the vertex buffer: 0 for the normal set, 78 for the alternate
 * set.
 */
private int layoutOffset;

/**
 * Set when mode-1 analog input returns to centre; the delayed release thread acts only while it is
 * still set.
 */
private boolean releasePending = false;

/**
 * Touch modes 1 and 3 hide the standard buttons and the dpad image, and modes 2 and 3 keep touches
 * off the emulated screen; mode 0 also lets the dpad circle shield the screen.
 */
private int touchMode;

/**
 * Dpad texture index, 0 for no direction or a combination with no image, and 1-8 clockwise from
 * up.
 */
private int dpadIndex;

private boolean dpadShown;

/**
 * One bit per slot (1 << slot index), used for drawing, for the dpad image and for change
 * detection in onTouch. It does not hold output key bits.
 */
private int pressedMask;

/**
 * Normal set of hit states, indexed by slot; altButtons mirrors it for the alternate rects, with
 * the same masks.
 */
private ButtonState[] buttons;

private ButtonState[] altButtons;

/**
 * Circle around the centre of the normal dpad, with the dpad hit radius; onTouch uses it for
 * whichever set is active.
 */
private TouchRegion dpadCircle;

/**
 * Key bits from hardware keys and tilt, plus the top bit while key 28 is held.
 */
private int keyMask;

/**
 * Key bits from touched buttons (their extraMask), plus the top bit while the emulated screen is
 * touched.
 */
private int touchFlags;

/**
 * Screen position packed as x << 16 | y in a 256 by 192 space, and 0 when nothing touches it.
 */
private int touchPosition;

/**
 * A second pointer on the screen area, or -1. It takes over ownership when the first pointer
 * leaves.
 */
private int pendingTouchId;

/**
 * True while mode-0 analog input drives a screen touch.
 */
private boolean analogActive;

/**
 * Per-update stick step, in touch units, that update adds to stickX; analogDy does the same for
 * stickY.
 */
private float analogDx;

private float analogDy;

/**
 * Update counter. In mode 0 it delays the release after the stick centres (10 updates); in mode 2
 * it keeps the cursor visible and fading (180 updates).
 */
private int recenterTimer;

/**
 * Updates that mode 0 skips after the stick has left stickArea.
 */
private int cooldownTimer;

/**
 * Virtual stick position in touch space; stickX and stickY rest at 128 and 96, the middle of 256
 * by 192.
 */
private float stickX;

private float stickY;

/**
 * True while hardware key 5 is held, so that tilt on x cannot change that key bit; lockY does the
 * same for key 4 and tilt on y.
 */
private boolean lockX;

private boolean lockY;

/**
 * Once set, the next newly pressed face or shoulder key toggles auto-fire for that key.
 */
private boolean autoFirePending;

/**
 * Thirteen pixel rects per set: 0-11 are the slot quads and 12 is the dpad. configure fills them,
 * and uploadVertexBuffers and buildTouchAreas read them.
 */
private ControlRect[] layoutRects;

private ControlRect[] altLayoutRects;

/**
 * Alias of buttons or altButtons; setLayoutSet switches it together with layoutOffset.
 */
private ButtonState[] activeButtons;

/**
 * Tracks the emulated screen area. Its extraMask is the top bit, and its pointerId is the pointer
 * that owns the screen touch.
 */
private ButtonState touchButton;

/**
 * Output key bits (extraMask values) with auto-fire on; draw blinks these slots.
 */
private int autoFireMask;

private int originX;

private int originY;

/**
 * Screen pixels to touch units; scaleX and scaleY divide the 256 by 192 space by the screen rect
 * size.
 */
private float scaleX;

private float scaleY;

/**
 * Touch units back to pixels, the reciprocals of scaleX and scaleY; drawCursor uses scale for x
 * and inverseScale for y.
 */
private float scale;

private float inverseScale;

/**
 * Layouts 5 and 6 rotate the screen, and packTouchPosition, drawCursor and update swap the axes
 * for them.
 */
private int screenLayout;

/**
 * Circle of radius 64 around (128, 96) in touch units, inside which mode 0 keeps the stick.
 */
private TouchRegion stickArea;

/**
 * GL texture names, -1 until configure generates them.
 */
private int[] buttonTextures;

private int[] dpadTextures;

private int[] cursorTextures;

/**
 * Cursor square side in pixels; 0 unless mode 2 is configured.
 */
private int cursorSize;

/**
 * Allocates both slot sets and rect sets with every rect enabled, marks all texture names -1 and
 * selects the normal set. No hit area exists until configure runs buildTouchAreas.
 */
public VirtualController(ControllerListener listener)
{
	this.listener = listener;
	this.touchButton = new ButtonState();
	this.buttons = new ButtonState[16];
	this.layoutRects = new ControlRect[13];

	this.altButtons = new ButtonState[16];
	this.altLayoutRects = new ControlRect[13];

	for (int i = 0; i < 16; i++)
	{
		this.buttons[i] = new ButtonState();
		this.altButtons[i] = new ButtonState();
	}
	for (int i = 0; i < 13; i++)
	{
		this.layoutRects[i] = new ControlRect();
		this.altLayoutRects[i] = new ControlRect();
		this.layoutRects[i].enabled = true;
		this.altLayoutRects[i].enabled = true;
	}
	this.buttonTextures = new int[PAD_RAW_IDS.length];
	this.dpadTextures = new int[DPAD_RAW_IDS.length];
	this.cursorTextures = new int[] { -1, -1 };
	for (int i = 0; i < this.buttonTextures.length; i++)
	{
		this.buttonTextures[i] = -1;
	}
	for (int i = 0; i < this.dpadTextures.length; i++)
	{
		this.dpadTextures[i] = -1;
	}
	this.touchMode = 0;
	setLayoutSet(false);
}

/**
 * Derives a default layout from the screen size. faceButtons.x and y are the centre of the face
 * cluster, measured in from the bottom-right corner; the other rects give top-left corners.
 * Example in landscape at 1920 by 1080 on a normal screen: margin (int)(0.07 × 1080) = 75, size
 * 162, centerOffset 75 + 162 + 40 = 277, so the face centre is at (1643, 803). The cluster width
 * is (int)(162 / 80 × 240) = 486, and the dpad is 432 square at (75, 573).
 */
public static ButtonLayout createLayout(Context context, int screenW, int screenH, boolean portrait)
{
	ButtonLayout layout = new ButtonLayout();
	float width = screenW;
	float height = screenH;
	float scaledW;
	float scaledH;
	if (DeviceUtil.isLargeScreen(context))
	{
		// Large screens size controls from 60% of the screen, while the portrait margin still uses
		// the full width.
		scaledW = width * 0.6f;
		scaledH = 0.6f * height;
	} else
	{
		scaledW = width;
		scaledH = height;
	}
	layout.faceButtons.enabled = true;
	layout.dpad.enabled = true;
	layout.leftTrigger.enabled = true;
	layout.rightTrigger.enabled = true;
	layout.select.enabled = true;
	layout.start.enabled = true;
	layout.customButton1.enabled = true;
	layout.customButton2.enabled = true;
	layout.customButton3.enabled = true;
	layout.showA = true;
	layout.showB = true;
	layout.showX = true;
	layout.showY = true;
	if (portrait)
	{
		int margin = (int) (0.05f * width);
		float faceSize = 0.12f * scaledW;
		int size = (int) faceSize;
		// Distance from the right and bottom edges to the face cluster centre: margin plus one and
		// a quarter button sizes.
		int centerOffset = margin + size + size / 4;
		int buttonW = (int) (scaledW * 0.15f);
		// The cluster is three button sizes wide (240 / 80 = 3); configure divides this width by 3
		// to get the per-button square.
		layout.faceButtons.width = layout.faceButtons.height = (int) (faceSize / 80.0f * 240.0f);
		layout.dpad.width = layout.dpad.height = (int) (scaledW * 0.33f);
		float triggerW = scaledW * 0.25f;
		layout.leftTrigger.height = layout.rightTrigger.height = (int) (triggerW * 0.33f);
		layout.leftTrigger.width = layout.rightTrigger.width = (int) triggerW;
		layout.faceButtons.x = screenW - centerOffset;
		layout.faceButtons.y = screenH - centerOffset;
		layout.dpad.x = margin;
		layout.dpad.y = screenH - (margin + layout.dpad.height);
		int triggerX = layout.leftTrigger.x = (int) (width * 0.025f);
		int halfH = screenH / 2;
		layout.leftTrigger.y = halfH - layout.leftTrigger.height;
		layout.rightTrigger.x = screenW - (triggerX + layout.leftTrigger.width);
		layout.rightTrigger.y = layout.leftTrigger.y;
		layout.select.width = buttonW;
		layout.start.width = buttonW;
		layout.start.height = layout.select.height = (int) (buttonW * 0.52);
		int halfW = screenW / 2;
		layout.select.x = (int) (layout.select.width * 0.1f) + halfW;
		layout.start.x = halfW - (int) (layout.start.width * 1.1f);
		// Start sits left of the middle column and Select right of it, both one and a half button
		// heights above the screen middle.
		layout.select.y = layout.start.y = halfH - layout.select.height * 3 / 2;
		// Custom buttons are four fifths of the face size, in a top row spaced one and a half
		// sizes apart. Example: customSize 129 on a 1920 width gives menuX 895 and menuW 193, so x
		// is 702, 895 and 1088.
		int customSize = size * 4 / 5;
		layout.customButton1.height = customSize;
		layout.customButton1.width = customSize;
		layout.customButton2.height = customSize;
		layout.customButton2.width = customSize;
		layout.customButton3.height = customSize;
		layout.customButton3.width = customSize;
		layout.customButton3.y = customSize / 3;
		layout.customButton2.y = customSize / 3;
		layout.customButton1.y = customSize / 3;
		int menuX = (screenW - customSize) / 2;
		int menuW = customSize * 3 / 2;
		layout.customButton1.x = menuX - menuW;
		layout.customButton2.x = menuX;
		layout.customButton3.x = menuX + menuW;
	} else
	{
		int margin = (int) (0.07f * scaledH);
		float faceSize = scaledH * 0.15f;
		int size = (int) faceSize;
		int centerOffset = margin + size + size / 4;
		// Start/Select width is 10% of the scaled width; their height is always 0.52 of that
		// width.
		int buttonW = (int) (scaledW * 0.1f);
		layout.faceButtons.width = layout.faceButtons.height = (int) (faceSize / 80.0f * 240.0f);
		layout.dpad.width = layout.dpad.height = (int) (scaledH * 0.4f);
		float triggerW = scaledW * 0.15f;
		layout.leftTrigger.width = layout.rightTrigger.width = (int) triggerW;
		layout.leftTrigger.height = layout.rightTrigger.height = (int) (triggerW * 0.33f);
		layout.faceButtons.x = screenW - centerOffset;
		layout.faceButtons.y = screenH - centerOffset;
		layout.dpad.x = margin;
		layout.dpad.y = screenH - (margin + layout.dpad.height);
		int yOff = (int) (height * 0.05f);
		layout.leftTrigger.x = yOff;
		layout.leftTrigger.y = yOff;
		layout.rightTrigger.x = screenW - (yOff + layout.rightTrigger.width);
		layout.rightTrigger.y = layout.leftTrigger.y;
		layout.select.width = buttonW;
		layout.start.width = buttonW;
		layout.start.height = layout.select.height = (int) (buttonW * 0.52);
		// Puts the top of the Start/Select row half a button width above the bottom edge.
		layout.start.y = layout.select.y = screenH - buttonW / 2;
		int sx = (screenW - buttonW) / 2;
		// Start and Select sit one button width plus 8 pixels either side of the central slot.
		// Example: buttonW 192 on 1920 gives sx 864, so Start is at 664 and Select at 1064.
		int spacing = buttonW + 8;
		layout.start.x = sx - spacing;
		layout.select.x = sx + spacing;
		int customSize = size * 4 / 5;
		layout.customButton1.height = customSize;
		layout.customButton1.width = customSize;
		layout.customButton2.height = customSize;
		layout.customButton2.width = customSize;
		layout.customButton3.height = customSize;
		layout.customButton3.width = customSize;
		layout.customButton3.y = customSize / 3;
		layout.customButton2.y = customSize / 3;
		layout.customButton1.y = customSize / 3;
		int menuX = (screenW - customSize) / 2;
		int menuW = customSize * 3 / 2;
		layout.customButton1.x = menuX - menuW;
		layout.customButton2.x = menuX;
		layout.customButton3.x = menuX + menuW;
	}
	return layout;
}

/**
 * Builds a rectangular hit area for a slot in both sets, stretched up and down by padding ×
 * height. Example: height 50 with padding 1.0 gives an area from y - 50 to y + 100, three heights
 * tall. The mask is the slot bit, and extra is the output key bit.
 */
private void buildButtonRect(int index, int extra, float padding)
{
	int x = this.layoutRects[index].x;
	int y = this.layoutRects[index].y;
	int w = this.layoutRects[index].width;
	int h = this.layoutRects[index].height;
	int paddingH = (int) (h * padding);

	this.buttons[index].area = new RectArea(x, y - paddingH, x + w, y + h + paddingH);
	int mask = 0x1 << index;
	this.buttons[index].mask = mask;
	this.buttons[index].extraMask = extra;

	x = this.altLayoutRects[index].x;
	y = this.altLayoutRects[index].y;
	w = this.altLayoutRects[index].width;
	h = this.altLayoutRects[index].height;
	paddingH = (int) (h * padding);

	this.altButtons[index].area = new RectArea(x, y - paddingH, x + w, y + h + paddingH);
	this.altButtons[index].mask = mask;
	this.altButtons[index].extraMask = extra;
}

/**
 * Fixed buttons pad by their full height on each side.
 */
private void buildFixedButton(int index, int extra)
{
	buildButtonRect(index, extra, 1.0f);
}

/**
 * Builds a circular hit area. Its radius is half the width times buttonModifier, and its centre
 * moves by halfW times the offset row. Example: width 162 gives halfW 81, so with modifier 1 the
 * radius is 81, and X's row {0, -0.5} moves the centre to y + 81 - 40 = y + 41. Only the width is
 * read, so the rect is treated as square.
 */
private void buildFaceButton(int b, int extra)
{
	int x = this.layoutRects[b].x;
	int y = this.layoutRects[b].y;
	int w = this.layoutRects[b].width;
	float[] offs = FACE_OFFSETS[b];

	int halfW = w / 2;
	int radius = (int) (w * 0.5f * EmuSettings.buttonModifier);

	int centerX = x + halfW + (int) (halfW * offs[0]);
	int centerY = y + halfW + (int) (halfW * offs[1]);
	int mask = 0x1 << b;
	this.buttons[b].mask = mask;
	this.buttons[b].extraMask = extra;
	this.buttons[b].area = new TouchRegion(centerX, centerY, radius);

	x = this.altLayoutRects[b].x;
	y = this.altLayoutRects[b].y;
	w = this.altLayoutRects[b].width;
	offs = ALT_FACE_OFFSETS[b];
	halfW = w / 2;
	radius = (int) (w * 0.5f * EmuSettings.buttonModifier);
	centerX = x + halfW + (int) (halfW * offs[0]);
	centerY = y + halfW + (int) (halfW * offs[1]);
	this.altButtons[b].mask = mask;
	this.altButtons[b].extraMask = extra;
	this.altButtons[b].area = new TouchRegion(centerX, centerY, radius);
}

/**
 * Rebuilds every hit area and enable flag from layoutRects, altLayoutRects and the current
 * settings. Geometry comes first, then enablement; later rules only switch slots off (apart from
 * the dpad block), so their order decides the result.
 */
private void buildTouchAreas(ButtonLayout layout)
{
	// Dpad slot bits 1 << 12 to 1 << 15, the same values buildButtonRect would give those slots.
	this.buttons[12].mask = 4096;
	this.buttons[13].mask = 8192;
	this.buttons[14].mask = 16384;
	this.buttons[15].mask = 32768;
	this.altButtons[12].mask = 4096;
	this.altButtons[13].mask = 8192;
	this.altButtons[14].mask = 16384;
	this.altButtons[15].mask = 32768;

	// Output bits that match BUTTON_MASKS for up, right, down and left.
	this.buttons[12].extraMask = 1;
	this.buttons[13].extraMask = 8;
	this.buttons[14].extraMask = 2;
	this.buttons[15].extraMask = 4;
	this.altButtons[12].extraMask = 1;
	this.altButtons[13].extraMask = 8;
	this.altButtons[14].extraMask = 2;
	this.altButtons[15].extraMask = 4;

	// Worked example: dpad width 432 gives outerSize 144. With dpadModifier 1 the offset is 144
	// and the radius is (int)(432 × 0.5) = 216, so each direction band runs from 72 to 216 pixels
	// out from the centre. With modifier 1.5 the radius grows to 252 and the band's outer end to
	// 288.
	int centerX = this.layoutRects[12].x + this.layoutRects[12].width / 2;
	int centerY = this.layoutRects[12].height / 2 + this.layoutRects[12].y;
	float outerSize = this.layoutRects[12].width / 3.0f;
	float offset = EmuSettings.dpadModifier * outerSize;
	int radius = (int) ((3.0f * outerSize + (EmuSettings.dpadModifier - 1.0f) * outerSize) * 0.5f);

	// Without diagonals each direction is a band 1.1 × outerSize wide, about 158 pixels in the
	// example, so a finger near a corner usually meets only one direction.
	if (EmuSettings.noDiagonals)
	{
		int off = (int) (outerSize * 0.55f);
		int outer = (int) (offset + outerSize * 0.5f);
		int inner = (int) (outerSize * 0.5f);
		this.buttons[12].area = new RectArea(centerX - off, centerY - outer, centerX + off, centerY - inner);
		this.buttons[13].area = new RectArea(centerX + inner, centerY - off, centerX + outer, centerY + off);
		this.buttons[14].area = new RectArea(centerX - off, centerY + inner, centerX + off, centerY + outer);
		this.buttons[15].area = new RectArea(centerX - outer, centerY - off, centerX - inner, centerY + off);
	} else
	{
		int outer = (int) (offset + outerSize * 0.5f);
		int inner = (int) (outerSize * 0.5f);
		this.buttons[12].area = new CircleClippedRect(centerX - radius, centerY - outer, centerX + radius, centerY - inner, centerX, centerY, radius);

		this.buttons[13].area = new CircleClippedRect(centerX + inner, centerY - radius, centerX + outer, centerY + radius, centerX, centerY, radius);

		this.buttons[14].area = new CircleClippedRect(centerX - radius, centerY + inner, centerX + radius, centerY + outer, centerX, centerY, radius);

		this.buttons[15].area = new CircleClippedRect(centerX - outer, centerY - radius, centerX - inner, centerY + radius, centerX, centerY, radius);
	}

	// Built from the normal set only, and reused when the alternate set is active.
	this.dpadCircle = new TouchRegion(centerX, centerY, radius);

	centerX = this.altLayoutRects[12].x + this.altLayoutRects[12].width / 2;
	centerY = this.altLayoutRects[12].height / 2 + this.altLayoutRects[12].y;
	outerSize = this.altLayoutRects[12].width / 3.0f;
	offset = EmuSettings.dpadModifier * outerSize;
	radius = (int) ((3.0f * outerSize + (EmuSettings.dpadModifier - 1.0f) * outerSize) * 0.5f);
	if (EmuSettings.noDiagonals)
	{
		int off = (int) (0.55f * outerSize);
		int outer = (int) (offset + outerSize * 0.5f);
		int inner = (int) (outerSize * 0.5f);
		this.altButtons[12].area = new RectArea(centerX - off, centerY - outer, centerX + off, centerY - inner);
		this.altButtons[13].area = new RectArea(centerX + inner, centerY - off, centerX + outer, centerY + off);
		this.altButtons[14].area = new RectArea(centerX - off, centerY + inner, centerX + off, centerY + outer);
		this.altButtons[15].area = new RectArea(centerX - outer, centerY - off, centerX - inner, centerY + off);
	} else
	{
		int outer = (int) (offset + outerSize * 0.5f);
		int inner = (int) (outerSize * 0.5f);
		this.altButtons[12].area = new CircleClippedRect(centerX - radius, centerY - outer, centerX + radius, centerY - inner, centerX, centerY, radius);

		this.altButtons[13].area = new CircleClippedRect(centerX + inner, centerY - radius, centerX + outer, centerY + radius, centerX, centerY, radius);

		this.altButtons[14].area = new CircleClippedRect(centerX - radius, centerY + inner, centerX + radius, centerY + outer, centerX, centerY, radius);
		this.altButtons[15].area = new CircleClippedRect(centerX - outer, centerY - radius, centerX - inner, centerY + radius, centerX, centerY, radius);
	}

	// Face and shoulder extra masks equal BUTTON_MASKS for the same slots, so touch and hardware
	// presses share output bits.
	buildFaceButton(0, 0x40);
	buildFaceButton(1, 0x80);
	buildFaceButton(2, 0x20);
	buildFaceButton(3, 0x10);
	buildFixedButton(4, 0x200);
	buildFixedButton(5, 0x100);
	buildFixedButton(6, 0x400);
	buildFixedButton(7, 0x800);
	// Custom slots and the menu get extraMask 0; onTouch uses this to send them to config actions
	// or the menu instead of output bits. The menu is padded by only 0.1 of its height.
	buildFixedButton(8, 0);
	buildFixedButton(9, 0);
	buildFixedButton(11, 0);
	buildButtonRect(10, 0, 0.1f);

	boolean active = true;
	// active stays true only when disableMapped is set and hardware input or a key-map device is
	// present; only then do hardware mappings hide on-screen buttons.
	if (!EmuSettings.disableMapped || (!DeviceUtil.hasHardwareInput() && !EmuSettings.isKeyMapDeviceConnected()))
	{
		active = false;
	}
	for (int j = 0; j < this.activeButtons.length; j++)
	{
		// With mapping active, a slot stays enabled only when no hardware key is mapped to it
		// (value -1). hidden is cleared here, and configure's later reset lets setMode set it
		// again.
		boolean enable = !active || EmuSettings.activeKeyMap[j] == -1;
		this.altButtons[j].enabled = enable;
		this.buttons[j].enabled = enable;
		this.altButtons[j].hidden = false;
		this.buttons[j].hidden = false;
	}

	if (!EmuSettings.showMore)
	{
		this.altButtons[6].enabled = false;
		this.buttons[6].enabled = false;
		this.altButtons[7].enabled = false;
		this.buttons[7].enabled = false;
	}
	// Menu position 4 removes the on-screen menu button.
	this.buttons[10].enabled = EmuSettings.menuButtonPos != 4;
	this.altButtons[10].enabled = EmuSettings.menuButtonPos != 4;
	// Each custom slot is enabled only when a function code is assigned to it in extraFuncs.
	this.altButtons[8].enabled = EmuSettings.extraFuncs[0] != 0;
	this.buttons[8].enabled = EmuSettings.extraFuncs[0] != 0;
	this.altButtons[9].enabled = EmuSettings.extraFuncs[1] != 0;
	this.buttons[9].enabled = EmuSettings.extraFuncs[1] != 0;
	this.altButtons[11].enabled = EmuSettings.extraFuncs[2] != 0;
	this.buttons[11].enabled = EmuSettings.extraFuncs[2] != 0;

	if (active)
	{
		// Key id 20 opens the menu, so a mapped hardware key for it removes the on-screen menu
		// button.
		if (EmuSettings.activeKeyMap[20] != -1)
		{
			this.altButtons[10].enabled = false;
			this.buttons[10].enabled = false;
		}
		if (EmuSettings.analogTriggers && (EmuSettings.keyMapId >= 0 || EmuSettings.detectedHasKeyMap))
		{
			this.altButtons[5].enabled = false;
			this.buttons[5].enabled = false;
			this.altButtons[4].enabled = false;
			this.buttons[4].enabled = false;
		}
	}
	// If any one of the four directions lacks a hardware mapping, the whole dpad is shown and all
	// four bands are enabled together. This overrides the per-slot result from the loop above.
	if ((!active || EmuSettings.activeKeyMap[12] == -1 || EmuSettings.activeKeyMap[14] == -1 || EmuSettings.activeKeyMap[15] == -1 || EmuSettings.activeKeyMap[13] == -1)
	    && layout.dpad.enabled)
	{
		this.dpadShown = true;
		this.buttons[12].enabled = true;
		this.buttons[14].enabled = true;
		this.buttons[15].enabled = true;
		this.buttons[13].enabled = true;
		this.altButtons[12].enabled = true;
		this.altButtons[14].enabled = true;
		this.altButtons[15].enabled = true;
		this.altButtons[13].enabled = true;
	} else
	{
		this.dpadShown = false;
		this.buttons[12].enabled = false;
		this.buttons[14].enabled = false;
		this.buttons[15].enabled = false;
		this.buttons[13].enabled = false;
		this.altButtons[12].enabled = false;
		this.altButtons[14].enabled = false;
		this.altButtons[15].enabled = false;
		this.altButtons[13].enabled = false;
	}
	// The layout's own flags can only turn slots off, so they are applied after every other rule.
	if (!layout.faceButtons.enabled)
	{
		this.buttons[1].enabled = false;
		this.buttons[0].enabled = false;
		this.buttons[2].enabled = false;
		this.buttons[3].enabled = false;
		this.altButtons[1].enabled = false;
		this.altButtons[0].enabled = false;
		this.altButtons[2].enabled = false;
		this.altButtons[3].enabled = false;
	}
	if (!layout.leftTrigger.enabled)
	{
		this.altButtons[5].enabled = false;
		this.buttons[5].enabled = false;
	}
	if (!layout.rightTrigger.enabled)
	{
		this.altButtons[4].enabled = false;
		this.buttons[4].enabled = false;
	}
	if (!layout.select.enabled)
	{
		this.altButtons[7].enabled = false;
		this.buttons[7].enabled = false;
	}
	if (!layout.start.enabled)
	{
		this.altButtons[6].enabled = false;
		this.buttons[6].enabled = false;
	}
	if (!layout.customButton1.enabled)
	{
		this.altButtons[8].enabled = false;
		this.buttons[8].enabled = false;
	}
	if (!layout.customButton2.enabled)
	{
		this.altButtons[9].enabled = false;
		this.buttons[9].enabled = false;
	}
	if (!layout.customButton3.enabled)
	{
		this.altButtons[11].enabled = false;
		this.buttons[11].enabled = false;
	}
	if (!layout.showA)
	{
		this.altButtons[3].enabled = false;
		this.buttons[3].enabled = false;
	}
	if (!layout.showB)
	{
		this.altButtons[2].enabled = false;
		this.buttons[2].enabled = false;
	}
	if (!layout.showX)
	{
		this.altButtons[0].enabled = false;
		this.buttons[0].enabled = false;
	}
	if (!layout.showY)
	{
		this.altButtons[1].enabled = false;
		this.buttons[1].enabled = false;
	}
}

/**
 * Converts a pixel rect to clip space, with y flipped because pixel y grows downwards. It returns
 * two triangles (top-left, bottom-left, bottom-right) and (top-left, bottom-right, top-right).
 * Example on a 1920 width: x 75 and width 432 give left -0.921875 and right -0.471875. The float w
 * and h keep the division from being integer division.
 */
private float[] buildQuadVertices(ControlRect btnSize, int screenW, int screenH)
{
	float w = screenW;
	float h = screenH;
	float left = btnSize.x / w * 2 - 1;
	float right = (btnSize.x + btnSize.width) / w * 2 - 1;
	float bottom = ((btnSize.y + btnSize.height) / h * 2 - 1) * -1;
	float top = (btnSize.y / h * 2 - 1) * -1;
	return new float[] {
		left, top,
		left, bottom,
		right, bottom,
		left, top,
		right, bottom,
		right, top };
}

/**
 * Writes 13 quads of 6 two-float vertices per set: slots 0-11 and then the dpad. The normal set
 * fills vertices 0-77 and the alternate set 78-155, which is why setLayoutSet uses offset 78 and
 * draw finds the dpad after 72 vertices.
 */
private void uploadVertexBuffers(int vertexId, int textureId, int screenW, int screenH)
{
	FloatBuffer vertexBuf = ByteBuffer.allocateDirect(4 * 12 * 13 * 2).order(ByteOrder.nativeOrder()).asFloatBuffer();

	FloatBuffer texBuf = ByteBuffer.allocateDirect(4 * 12 * 13 * 2).order(ByteOrder.nativeOrder()).asFloatBuffer();

	for (int i = 0; i < 12; i++)
	{
		float[] texArr;
		// For the menu slot the texture corners follow its edge. Case 1 (top) flips the image
		// vertically, and cases 2 (left) and 3 (right) turn it a quarter turn in opposite
		// directions. The default (bottom) uses the plain mapping.
		if (i == 10)
		{
			switch (EmuSettings.menuButtonPos)
			{
				case 1:
					texArr = new float[] {
						TEX_COORDS[i][0], TEX_COORDS[i][3],
						TEX_COORDS[i][0], TEX_COORDS[i][1],
						TEX_COORDS[i][2], TEX_COORDS[i][1],
						TEX_COORDS[i][0], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][1],
						TEX_COORDS[i][2], TEX_COORDS[i][3] };
					break;

				case 2:
					texArr = new float[] {
						TEX_COORDS[i][0], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][1],
						TEX_COORDS[i][0], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][1],
						TEX_COORDS[i][0], TEX_COORDS[i][1] };
					break;

				case 3:
					texArr = new float[] {
						TEX_COORDS[i][2], TEX_COORDS[i][1],
						TEX_COORDS[i][0], TEX_COORDS[i][1],
						TEX_COORDS[i][0], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][1],
						TEX_COORDS[i][0], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][3] };
					break;

				default:
					texArr = new float[] {
						TEX_COORDS[i][0], TEX_COORDS[i][1],
						TEX_COORDS[i][0], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][3],
						TEX_COORDS[i][0], TEX_COORDS[i][1],
						TEX_COORDS[i][2], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][1] };
					break;
			}
		} else
		{
			texArr = new float[] {
				TEX_COORDS[i][0], TEX_COORDS[i][1],
				TEX_COORDS[i][0], TEX_COORDS[i][3],
				TEX_COORDS[i][2], TEX_COORDS[i][3],
				TEX_COORDS[i][0], TEX_COORDS[i][1],
				TEX_COORDS[i][2], TEX_COORDS[i][3],
				TEX_COORDS[i][2], TEX_COORDS[i][1] };
		}
		vertexBuf.put(buildQuadVertices(this.layoutRects[i], screenW, screenH));
		texBuf.put(texArr);
	}
	// Each dpad image is a texture of its own, so the dpad quad spans the full 0..1 range.
	vertexBuf.put(buildQuadVertices(this.layoutRects[12], screenW, screenH));
	texBuf.put(new float[] {
		0, 0,
		0, 1,
		1, 1,
		0, 0,
		1, 1,
		1, 0 });

	// Same texture coordinates as the first loop, placed over the alternate rects.
	for (int i = 0; i < 12; i++)
	{
		float[] texArr;
		if (i == 10)
		{
			switch (EmuSettings.menuButtonPos)
			{
				case 1:
					texArr = new float[] {
						TEX_COORDS[i][0], TEX_COORDS[i][3],
						TEX_COORDS[i][0], TEX_COORDS[i][1],
						TEX_COORDS[i][2], TEX_COORDS[i][1],
						TEX_COORDS[i][0], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][1],
						TEX_COORDS[i][2], TEX_COORDS[i][3] };
					break;

				case 2:
					texArr = new float[] {
						TEX_COORDS[i][0], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][1],
						TEX_COORDS[i][0], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][1],
						TEX_COORDS[i][0], TEX_COORDS[i][1] };
					break;

				case 3:
					texArr = new float[] {
						TEX_COORDS[i][2], TEX_COORDS[i][1],
						TEX_COORDS[i][0], TEX_COORDS[i][1],
						TEX_COORDS[i][0], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][1],
						TEX_COORDS[i][0], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][3] };
					break;

				default:
					texArr = new float[] {
						TEX_COORDS[i][0], TEX_COORDS[i][1],
						TEX_COORDS[i][0], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][3],
						TEX_COORDS[i][0], TEX_COORDS[i][1],
						TEX_COORDS[i][2], TEX_COORDS[i][3],
						TEX_COORDS[i][2], TEX_COORDS[i][1] };
					break;
			}
		} else
		{
			texArr = new float[] {
				TEX_COORDS[i][0], TEX_COORDS[i][1],
				TEX_COORDS[i][0], TEX_COORDS[i][3],
				TEX_COORDS[i][2], TEX_COORDS[i][3],
				TEX_COORDS[i][0], TEX_COORDS[i][1],
				TEX_COORDS[i][2], TEX_COORDS[i][3],
				TEX_COORDS[i][2], TEX_COORDS[i][1] };
		}
		vertexBuf.put(buildQuadVertices(this.altLayoutRects[i], screenW, screenH));
		texBuf.put(texArr);
	}
	vertexBuf.put(buildQuadVertices(this.altLayoutRects[12], screenW, screenH));
	texBuf.put(new float[] {
		0, 0,
		0, 1,
		1, 1,
		0, 0,
		1, 1,
		1, 0 });

	((Buffer) vertexBuf).flip();
	((Buffer) texBuf).flip();
	// Both uploads go into whichever array buffer the caller has
	// bound. vertexId and textureId are byte offsets into it, not buffer names. The two 1248-byte
	// ranges must not overlap.
	GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, vertexId, 4 * 12 * 13 * 2, vertexBuf);
	GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, textureId, 4 * 12 * 13 * 2, texBuf);
}

/**
 * Follows up to two pointers on the emulated screen area. The first owns the touch; a second one
 * averages its position with the stored one. Positions map into touch units through originX,
 * originY, scaleX and scaleY. Example: origin (100, 50) with both scales 0.25 turns (612, 306)
 * into (128, 64), packed as 0x00800040. Returns true when the flags or position changed, so the
 * caller knows to send.
 */
private boolean handleTouchEvent(TouchEvent event)
{
	int absX, absY;
	int oldFlags = this.touchFlags;
	int oldPos = this.touchPosition;
	switch (event.action)
	{
		case 0: // pointer down
			if (!this.touchButton.area.contains(event.x, event.y))
				break;
			// The first pointer inside the area takes ownership and sets the screen-touch top bit.
			if (this.touchButton.pointerId == -1)
			{
				this.touchButton.pointerId = event.pointerId;
				this.touchFlags |= Integer.MIN_VALUE;
				absX = (int) ((event.x - this.originX) * this.scaleX);
				absY = (int) ((event.y - this.originY) * this.scaleY);
				this.touchPosition = absX << 16 | absY;
			} else
			{
				// a second pointer moves the touch to the midpoint of both
				this.pendingTouchId = event.pointerId;
				this.touchFlags |= Integer.MIN_VALUE;
				absX = (int) ((event.x - this.originX) * this.scaleX);
				absY = (int) ((event.y - this.originY) * this.scaleY);
				// Midpoint example: a stored touch at (128, 64) and a second pointer at (200, 100)
				// give (164, 82).
				absX = (absX + (this.touchPosition >>> 16)) / 2;
				absY = (absY + (this.touchPosition & 0xffff)) / 2;
				this.touchPosition = absX << 16 | absY;
			}
			break;

		case 1: // pointer move
			// A pointer leaving the area acts like a lift. The owner's exit either ends the touch
			// or hands ownership to the pending pointer, and the position stays unchanged until
			// the next move.
			if (!this.touchButton.area.contains(event.x, event.y))
			{
				if (this.touchButton.pointerId == event.pointerId)
				{
					if (this.pendingTouchId == -1)
					{
						this.touchButton.pointerId = -1;
						this.touchFlags &= Integer.MAX_VALUE;
						this.touchPosition = 0;
						break;
					}
					this.touchButton.pointerId = this.pendingTouchId;
					this.pendingTouchId = -1;
				} else if (this.pendingTouchId == event.pointerId)
				{
					this.pendingTouchId = -1;
				}
				break;
			}
			// A move inside the area by the owner, or while nobody owns the area, claims it and
			// moves the touch directly.
			if (this.touchButton.pointerId == event.pointerId || this.touchButton.pointerId == -1)
			{
				this.touchButton.pointerId = event.pointerId;
				this.touchFlags |= Integer.MIN_VALUE;
				absX = (int) ((event.x - this.originX) * this.scaleX);
				absY = (int) ((event.y - this.originY) * this.scaleY);
				this.touchPosition = absX << 16 | absY;
			} else
			{
				// A move by the other pointer averages with the stored position, which may itself
				// already be a midpoint.
				this.pendingTouchId = event.pointerId;
				this.touchFlags |= Integer.MIN_VALUE;
				absX = (int) ((event.x - this.originX) * this.scaleX);
				absY = (int) ((event.y - this.originY) * this.scaleY);
				absX = (absX + (this.touchPosition >>> 16)) / 2;
				absY = (absY + (this.touchPosition & 0xffff)) / 2;
				this.touchPosition = absX << 16 | absY;
			}
			break;

		case 2: // pointer up
			if (this.touchButton.pointerId == event.pointerId)
			{
				if (this.pendingTouchId == -1)
				{
					this.touchButton.pointerId = -1;
					this.touchFlags &= Integer.MAX_VALUE;
					this.touchPosition = 0;
					break;
				}
				this.touchButton.pointerId = this.pendingTouchId;
				this.pendingTouchId = -1;
			} else if (this.pendingTouchId == event.pointerId)
			{
				this.pendingTouchId = -1;
			}
			break;

		case 3: // cancel
			// Clears ownership and the pending pointer only when a touch is in progress; otherwise
			// nothing changes and false is returned.
			if (this.touchButton.pointerId != -1)
			{
				this.touchButton.pointerId = -1;
				this.touchFlags &= Integer.MAX_VALUE;
				this.touchPosition = 0;
				this.pendingTouchId = -1;
			}
			break;
	}
	return oldFlags != this.touchFlags || oldPos != this.touchPosition;
}

/**
 * Returns null for ids 8-11 and for any id outside the table.
 */
public static String getButtonName(int key)
{
	if (key >= 0 && key < BUTTON_NAMES.length)
	{
		return BUTTON_NAMES[key];
	}
	return null;
}

/**
 * Lists the .zip files in systemPath/virtual_controller with the extension removed; this is the
 * same name form that configure appends ".zip" to. Returns null when the folder is missing, holds
 * no archives, or reading it throws.
 */
public static String[] listSkinNames()
{
	try
	{
		File dir = new File(EmuSettings.systemPath + "/virtual_controller");
		if (!dir.exists())
		{
			return null;
		}
		List<String> names = new ArrayList<String>();
		File[] files = dir.listFiles();
		// listFiles returns null when the path is not a directory; the resulting exception is
		// caught and the method returns null.
		for (File f : files)
		{
			if (!f.exists() || !f.isFile() || !f.getName().toLowerCase().endsWith(".zip"))
				continue;
			names.add(f.getName().substring(0, f.getName().lastIndexOf(".")));
		}
		if (names.size() > 0)
		{
			String[] buf = new String[names.size()];
			names.toArray(buf);
			return buf;
		}
	} catch (Exception e)
	{
	}
	return null;
}

/**
 * Clears all input state and re-reads the touch mode, so setMode reapplies the hidden flags.
 * setTouchActive(false) sends one sendInput with the cleared state. The stick goes back to (128,
 * 96), the middle of the touch space.
 */
public void reset()
{
	this.pressedMask = 0;
	this.touchFlags = 0;
	this.keyMask = 0;
	this.autoFireMask = 0;
	this.touchPosition = 0;
	this.dpadIndex = 0;
	this.pendingTouchId = -1;
	for (int i = 0; i < buttons.length; i++)
	{
		buttons[i].pointerId = -1;
		altButtons[i].pointerId = -1;
	}
	this.touchButton.pointerId = -1;

	setMode(EmuSettings.getTouchMode(this.context));
	setTouchActive(false);
	this.analogActive = false;
	this.analogDx = 0;
	this.analogDy = 0;
	this.recenterTimer = 0;
	this.cooldownTimer = 0;
	this.stickX = 128;
	this.stickY = 96;
	this.lockX = false;
	this.lockY = false;
	this.autoFirePending = false;
}

/**
 * Maps the four dpad slot bits to an image index: up 1, up-right 2, right 3, down-right 4, down 5,
 * down-left 6, left 7, up-left 8. No direction, opposite pairs or three directions leave the index
 * at 0.
 */
private void updateDpadIndex()
{
	int i = 0;
	this.dpadIndex = i;
	switch (this.pressedMask & 0xf000)
	{
		case 4096:
			i = 1;
			break;

		case 8192:
			i = 3;
			break;

		case 12288:
			i = 2;
			break;

		case 16384:
			i = 5;
			break;

		case 24576:
			i = 4;
			break;

		case 32768:
			i = 7;
			break;

		case 36864:
			i = 8;
			break;

		case 49152:
			i = 6;
			break;

		default:
			return;
	}
	this.dpadIndex = i;
}

/**
 * Takes a stick reading and applies a per-axis deadzone; with deadzone 0.2, x = 0.15 becomes 0.
 * Mode 2 only stores a cursor velocity for update to apply. Mode 0 starts a relative screen touch
 * at the centre. Mode 1 maps the stick to an absolute position. Modes 0 and 1 end with a sendInput
 * call.
 */
public synchronized void onAnalogInput(float x, float y)
{
	if (x >= -EmuSettings.analogDeadzone && x <= EmuSettings.analogDeadzone)
	{
		x = 0;
	}
	if (y >= -EmuSettings.analogDeadzone && y <= EmuSettings.analogDeadzone)
	{
		y = 0;
	}
	if (EmuSettings.analogStickMode == 2)
	{
		// At full deflection the cursor moves about 4.27 touch units per update; update integrates
		// it and sends the result, so this path returns without sending.
		this.analogDx = x * 4.266667f;
		this.analogDy = y * 4.266667f;
		return;
	} else if (EmuSettings.analogStickMode == 0)
	{
		if (x != 0 || y != 0)
		{
			if (!this.analogActive)
			{
				this.stickX = 128;
				this.stickY = 96;
				this.analogActive = true;
				this.touchFlags |= Integer.MIN_VALUE;
				this.touchPosition = (int) this.stickX << 16 | (int) this.stickY;
			}
			// A full deflection moves the touch about 1.07 units per update, so reaching the edge
			// of stickArea, 64 units out, takes about 60 updates.
			this.analogDx = x * 1.0666667f;
			this.analogDy = y * 1.0666667f;
		} else if (this.analogActive && this.recenterTimer == 0)
		{
			this.recenterTimer = 10;
			this.analogDx = 0;
			this.analogDy = 0;
			this.stickX = 128;
			this.stickY = 96;
		}
	} else if (EmuSettings.analogStickMode == 1)
	{
		this.releasePending = false;
		if (x != 0 || y != 0)
		{
			this.touchFlags |= Integer.MIN_VALUE;
			// Absolute mapping of 64 units per full deflection around (128, 96). Example: x 0.5
			// and y -1 give (160, 32).
			this.touchPosition = (int) (x * 64 + 128) << 16 | (int) (y * 64 + 96);
		} else if (this.touchPosition != 0)
		{
			// A later mode-1 call clears releasePending while this thread sleeps, and then this 100
			// ms delayed release is dropped. It is set here, before the thread starts, and the
			// release runs under the same lock as this method, so a later call always wins.
			this.releasePending = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
					synchronized (VirtualController.this) {
						if (VirtualController.this.releasePending) {
							VirtualController.this.touchFlags &= Integer.MAX_VALUE;
							VirtualController.this.touchPosition = 0;
							VirtualController.this.listener.sendInput(
							   VirtualController.this.keyMask | VirtualController.this.touchFlags,
							   VirtualController.this.touchPosition );
						}
					}
				}
			}).start();
		}
	}
	this.listener.sendInput(this.keyMask | this.touchFlags, this.touchPosition);
}

/**
 * Only stores the mask; the listener is not notified here.
 */
public void setAutoFireMask(int mask)
{
	this.autoFireMask = mask;
}

/**
 * Defines the emulated screen rect. In landscape the width maps to 192 units and the height to
 * 256, for the rotated screen layouts. Example, not landscape, with a 1024 by 768 rect: scaleX and
 * scaleY are 0.25, and scale and inverseScale are 4.
 */
public void setScreenRect(int x, int y, int w, int h, boolean landscape)
{
	this.originX = x;
	this.originY = y;
	this.touchButton.pointerId = -1;
	this.touchButton.mask = 0;
	this.touchButton.extraMask = Integer.MIN_VALUE;
	this.touchButton.area = new RectArea(x, y, x + w, y + h);
	if (landscape)
	{
		this.scaleX = 192.0f / w;
		this.scaleY = 256.0f / h;
		this.scale = w / 192.0f;
		this.inverseScale = h / 256.0f;
	} else
	{
		this.scaleX = 256.0f / w;
		this.scaleY = 192.0f / h;
		this.scale = w / 256.0f;
		this.inverseScale = h / 192.0f;
	}
}

/**
 * Runs the function assigned to custom slot 0, 1 or 2. On press only function 7 acts, starting
 * white-noise feed; every other function runs on release. Out-of-range indexes and unassigned
 * slots (0) are ignored.
 */
private void triggerConfigAction(int index, boolean pressed)
{
	if (index < 0
	    || index >= 3
	    || EmuSettings.extraFuncs[index] == 0)
		return;
	if (pressed)
	{
		if (EmuSettings.extraFuncs[index] == 7)
		{
			DraSticJNI.setWhitenoiseFeed(true);
		}
		return;
	}
	switch (EmuSettings.extraFuncs[index])
	{
		case 4:
			this.listener.swapScreens();
			break;

		case 5:
			this.listener.halfSwapScreens();
			break;

		case 6:
			this.listener.onCustomFunction6();
			break;

		case 2:
			this.listener.quickSave();
			break;

		case 7:
			DraSticJNI.setWhitenoiseFeed(false);
			break;

		case 8:
			this.listener.onCustomFunction8();
			break;

		case 3:
			this.listener.quickLoad();
			break;

		case 9:
			// Arms auto-fire, so the next newly pressed face or shoulder button toggles it.
			this.autoFirePending = true;
			break;

		case 1:
			// Toggles the forced FPS display and pushes the rebuilt flag set to the native side.
			EmuSettings.showFpsForced = !EmuSettings.showFpsForced;
			DraSticJNI.applyConfig(EmuSettings.buildFlags());
			break;
	}
}

/**
 * Draws the 12 slot quads and then the dpad from the active set, with blending on. startOffset
 * advances 6 vertices for every slot, skipped ones included, so each quad stays aligned with the
 * upload order. A set slot bit in pressedMask selects the pressed atlas.
 */
public void draw(int vertexOffset, long fpsCount)
{
	int startOffset = vertexOffset + this.layoutOffset;
	GLES20.glEnable(GLES20.GL_BLEND);

	for (int i = 0; i < 12; i++)
	{
		if (this.activeButtons[i].enabled && !this.activeButtons[i].hidden)
		{
			int texture = 1;
			if ((this.pressedMask & 1 << i) == 0)
			{
				texture = 0;
			}
			// auto-fire buttons switch between both textures with the frame counter
			if (this.autoFireMask != 0 && (this.autoFireMask & this.activeButtons[i].extraMask) != 0
			    && (2 << EmuSettings.autoFireSpeed & fpsCount) == 0L)
			{
				texture = 0;
			}
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.buttonTextures[texture]);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, startOffset, 6);
		}
		startOffset += 6;
	}
	// Touch modes 1 and 3 hide the dpad image; its hit areas are hidden by setMode.
	if (this.dpadShown && this.touchMode != 1 && this.touchMode != 3)
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.dpadTextures[this.dpadIndex]);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, startOffset, 6);
	}

	GLES20.glDisable(GLES20.GL_BLEND);
}

/**
 * Converts a screen pixel into packed touch coordinates, clamped to x 0..256 and y 0..192. Example
 * with the default layout, origin (100, 50) and scales 0.25: (612, 306) gives 0x00800040, that is
 * x 128 and y 64.
 */
public int packTouchPosition(int x, int y)
{
	int dsX;
	int dsY;
	switch (this.screenLayout)
	{
		// Layouts 5 and 6 are the two rotated orientations. Each swaps the axes and mirrors one of
		// them.
		case 5:
			dsY = (int) ((x - this.originX) * this.scaleX);
			dsX = 256 - (int) ((y - this.originY) * this.scaleY);
			break;

		case 6:
			dsY = 192 - (int) ((x - this.originX) * this.scaleX);
			dsX = (int) ((y - this.originY) * this.scaleY);
			break;

		default:
			dsX = (int) ((x - this.originX) * this.scaleX);
			dsY = (int) ((y - this.originY) * this.scaleY);
			break;
	}
	if (dsX < 0)
	{
		dsX = 0;
	}
	if (dsY < 0)
	{
		dsY = 0;
	}
	return ((dsY > 192 ? 192 : dsY) | (dsX > 256 ? 256 : dsX) << 16);
}

/**
 * Returns false until setScreenRect has created the screen area.
 */
public boolean hitTestTouchArea(int x, int y)
{
	if (this.touchButton != null && this.touchButton.area != null)
	{
		return this.touchButton.area.contains(x, y);
	}
	return false;
}

/**
 * Draws the mode-2 cursor while key 28 is held or the recenter countdown runs, and returns true
 * only when it drew. The stick position is mapped back to pixels, mirroring the axis swaps of
 * packTouchPosition. The viewport y is flipped because GL counts from the bottom, and the full
 * viewport is restored afterwards.
 */
public boolean drawCursor(int vertexOffset, int alphaLoc, int screenWidth, int screenHeight)
{
	if (EmuSettings.analogStickMode == 2)
	{
		int textureId;
		float alpha;
		int x;
		int y;
		boolean stickActive = (this.keyMask & Integer.MIN_VALUE) != 0;
		if (this.recenterTimer > 0 || stickActive)
		{
			textureId = this.cursorTextures[0];
			alpha = 1;
			if (stickActive)
			{
				textureId = this.cursorTextures[1];
			}
			if (this.recenterTimer < 60)
			{
				alpha = 1 - (60 - this.recenterTimer) / 60.0f;
			}
			switch (this.screenLayout)
			{
				case 5:
					x = this.originX + (int) (this.stickY * this.inverseScale);
					y = this.originY + (int) ((256 - this.stickX) * this.scale);
					break;

				case 6:
					x = this.originX + (int) ((192 - this.stickY) * this.inverseScale);
					y = this.originY + (int) (this.stickX * this.scale);
					break;

				default:
					x = this.originX + (int) (this.stickX * this.scale);
					y = this.originY + (int) (this.stickY * this.inverseScale);
					break;
			}

			GLES20.glUniform1f(alphaLoc, alpha);
			GLES20.glViewport(x, screenHeight - y, this.cursorSize, this.cursorSize);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, vertexOffset, 6);
			GLES20.glDisable(GLES20.GL_BLEND);
			GLES20.glViewport(0, 0, screenWidth, screenHeight);
			return true;
		}
	}
	return false;
}

/**
 * Dispatches a touch to the active buttons first and to the emulated screen second. Slot masks
 * 256, 512 and 2048 are slots 8, 9 and 11 (custom functions), and 1024 is slot 10 (the menu).
 * Returns true when this event newly pressed any button.
 */
public boolean onTouch(TouchEvent event)
{
	int prevMask = this.pressedMask;
	int oldFlags = this.touchFlags;
	boolean changed = true;
	boolean cancelled = false;
	boolean held = false;
	boolean triggered = false;
	// A touch inside the dpad circle is kept away from the emulated touch screen only when haptics
	// are off, the touch mode is 0 and the dpad is shown.
	boolean dpadTouch = !EmuSettings.hapticFeedback && this.touchMode == 0 && this.dpadShown
	    && this.dpadCircle.contains(event.x, event.y);
	switch (event.action)
	{
		case 0: // pointer down
			// Every enabled button containing the point is pressed, so overlapping dpad bands can
			// press two directions with one finger.
			for (ButtonState button : this.activeButtons) {
				if (button.enabled && !button.hidden
				    && button.area.contains(event.x, event.y)) {
					button.pointerId = event.pointerId;
					this.pressedMask |= button.mask;
					this.touchFlags |= button.extraMask;
					if (button.extraMask == 0) {
						if (button.mask == 256) {
							triggerConfigAction(0, true);
						} else if (button.mask == 512) {
							triggerConfigAction(1, true);
						} else if (button.mask == 2048) {
							triggerConfigAction(2, true);
						}
					}
					triggered = true;
				}
			}
			break;

		case 1: // pointer move
			for (ButtonState button : this.activeButtons) {
				if (button.enabled && !button.hidden) {
					if (button.area.contains(event.x, event.y)) {
						// A finger already pressing this button, or one that owns the screen
						// touch, does not press again. This keeps a drag that starts on the screen
						// from pressing buttons it crosses. Staying on the same button sets held
						// when haptics are off, which keeps that finger off the screen path.
						if (button.pointerId != event.pointerId
						    && this.touchButton.pointerId != event.pointerId) {
							button.pointerId = event.pointerId;
							this.pressedMask |= button.mask;
							this.touchFlags |= button.extraMask;
							if (button.extraMask == 0) {
								if (button.mask == 256) {
									triggerConfigAction(0, true);
								} else if (button.mask == 512) {
									triggerConfigAction(1, true);
								} else if (button.mask == 2048) {
									triggerConfigAction(2, true);
								}
							}
							triggered = true;
						} else {
							held = !EmuSettings.hapticFeedback;
						}
					} else if (button.pointerId == event.pointerId) {
						button.pointerId = -1;
						this.pressedMask &= ~button.mask;
						this.touchFlags &= ~button.extraMask;
					}
				}
			}
			break;

		case 2: // pointer up
			for (ButtonState button : this.activeButtons) {
				// Releases buttons owned by this pointer or under the lift point. The menu and
				// custom slots act here and return false at once, skipping sendInput and any later
				// buttons.
				if (button.enabled && !button.hidden
				    && (button.pointerId == event.pointerId
					|| button.area.contains(event.x, event.y))) {
					button.pointerId = -1;
					this.pressedMask &= ~button.mask;
					this.touchFlags &= ~button.extraMask;
					if (button.extraMask == 0) {
						if (button.mask == 1024) {
							setTouchActive(true);
							return false;
						}
						if (button.mask == 256) {
							triggerConfigAction(0, false);
							return false;
						}
						if (button.mask == 512) {
							triggerConfigAction(1, false);
							return false;
						}
						if (button.mask == 2048) {
							triggerConfigAction(2, false);
							return false;
						}
					}
				}
			}
			break;

		case 3: // cancel
			// The menu slot opens the menu and returns at once. Otherwise custom slots run their
			// release action, and then every mask and the screen touch are cleared.
			for (ButtonState button : this.activeButtons) {
				if (button.enabled && !button.hidden && button.pointerId != -1) {
					button.pointerId = -1;
					if (button.extraMask == 0) {
						if (button.mask == 1024) {
							setTouchActive(true);
							return false;
						}
						if (button.mask == 256) {
							triggerConfigAction(0, false);
						} else if (button.mask == 512) {
							triggerConfigAction(1, false);
						} else if (button.mask == 2048) {
							triggerConfigAction(2, false);
						}
					}
				}
			}
			this.pressedMask = 0;
			this.touchFlags = 0;
			this.touchPosition = 0;
			this.touchButton.pointerId = -1;
			this.pendingTouchId = -1;
			cancelled = true;
			break;
	}
	// Compares slot bits 0-7 and 12-15 only, so pressing the menu or a custom slot does not count
	// as a change.
	if ((prevMask & 0xf0ff) != (this.pressedMask & 0xf0ff)) {
		if ((prevMask & 0xf000) != (this.pressedMask & 0xf000)) {
			updateDpadIndex();
		}
		if (this.autoFirePending) {
			// This XOR toggles auto-fire only for face and shoulder bits (0x3f0) that were newly
			// set by this event. For example, autoFireMask 0x10 and a new press of 0x10 give 0.
			this.autoFireMask = (this.touchFlags & ~oldFlags & 0x3f0) ^ this.autoFireMask;
			this.listener.setAutoFire(this.autoFireMask);
			this.autoFirePending = false;
		}
	} else {
		// With no relevant change, only a cancel still forces a send.
		changed = cancelled;
	}
	boolean send = changed;
	// Touch modes 2 and 3 never feed the touch screen. A handled button change suppresses it as
	// well unless haptic feedback is on.
	if (this.touchMode != 2 && this.touchMode != 3
	    && (!changed || EmuSettings.hapticFeedback)
	    && !dpadTouch
	    && !held) {
		// The non-short-circuit | runs handleTouchEvent even when changed is already true (haptics
		// on), so screen tracking keeps following the pointer.
		send = changed | handleTouchEvent(event);
	}
	if (send) {
		this.listener.sendInput(this.keyMask | this.touchFlags, this.touchPosition);
	}

	return triggered;
}

/**
 * Turns tilt into shoulder presses: x above 0.5 presses the key with BUTTON_MASKS[5], and x at 0.5
 * or below releases it; y does the same for BUTTON_MASKS[4]. Example: x 0.7 sets bit 0x100. An
 * axis is skipped while its hardware key is held, so tilt cannot release that press. Sends only
 * when keyMask changed.
 */
public void onTilt(float x, float y)
{
	int old = this.keyMask;
	if (!this.lockX)
	{
		if ((BUTTON_MASKS[5] & this.keyMask) != 0)
		{
			if (x <= 0.5f)
			{
				this.keyMask &= ~BUTTON_MASKS[5];
			}
		} else if (x > 0.5f)
		{
			this.keyMask |= BUTTON_MASKS[5];
		}
	}
	if (!this.lockY)
	{
		if ((BUTTON_MASKS[4] & this.keyMask) != 0)
		{
			if (y <= 0.5f)
			{
				this.keyMask &= ~BUTTON_MASKS[4];
			}
		} else if (y > 0.5f)
		{
			this.keyMask |= BUTTON_MASKS[4];
		}
	}
	if (old != this.keyMask)
	{
		this.listener.sendInput(this.keyMask | this.touchFlags, this.touchPosition);
	}
}

/**
 * Per-frame tick for analog touch. In mode 2 it moves the cursor and sends only the position; the
 * press itself comes from key 28 in keyMask. In mode 0 it runs the release and cooldown
 * countdowns, then moves the stick and keeps the touch only inside stickArea.
 */
public void update()
{
	if (EmuSettings.analogTouch)
	{
		if (EmuSettings.analogStickMode == 2)
		{
			// With the stick still, mode 2 only ages the cursor fade and sends nothing.
			if (this.analogDx == 0 && this.analogDy == 0)
			{
				if (this.recenterTimer > 0)
				{
					this.recenterTimer--;
				}
				return;
			}
			if (this.screenLayout == 5)
			{
				this.stickX -= this.analogDy;
				this.stickY += this.analogDx;
			} else if (this.screenLayout == 6)
			{
				this.stickX += this.analogDy;
				this.stickY -= this.analogDx;
			} else
			{
				this.stickX += this.analogDx;
				this.stickY += this.analogDy;
			}
			// The cursor is clamped to 0..255 by 0..192. A full push of about 4.27 units per
			// update crosses from 128 to the x limit in about 30 updates.
			if (this.stickY < 0)
			{
				this.stickY = 0;
			} else if (this.stickY > 192)
			{
				this.stickY = 192;
			}
			if (this.stickX < 0)
			{
				this.stickX = 0;
			} else if (this.stickX > 255)
			{
				this.stickX = 255;
			}

			this.touchPosition = (int) this.stickX << 16 | (int) this.stickY;
			// Any movement restarts the 180-update visibility window that drawCursor fades out.
			this.recenterTimer = 180;
			this.listener.sendInput(this.keyMask | this.touchFlags, this.touchPosition);
		} else if (EmuSettings.analogStickMode == 0 && this.analogActive)
		{
			if (this.recenterTimer > 0)
			{
				this.recenterTimer--;
				if (this.recenterTimer <= 0)
				{
					this.touchFlags &= Integer.MAX_VALUE;
					this.touchPosition = 0;
					this.analogActive = false;
					this.listener.sendInput(this.keyMask | this.touchFlags, this.touchPosition);
				}
				return;
			}
			if (this.cooldownTimer > 0)
			{
				this.cooldownTimer--;
				return;
			}
			this.stickX += this.analogDx;
			this.stickY += this.analogDy;
			int x = (int) this.stickX;
			int y = (int) this.stickY;
			if (this.stickArea.contains(x, y))
			{
				this.touchPosition = x << 16 | y;
				this.touchFlags |= Integer.MIN_VALUE;
			} else
			{
				this.cooldownTimer = 6;
				this.stickX = 128;
				this.stickY = 96;
				this.touchFlags &= Integer.MAX_VALUE;
			}
			this.listener.sendInput(this.keyMask | this.touchFlags, this.touchPosition);
		}
	}
}

/**
 * Switches both the vertex offset and the hit set together; 78 is 13 quads of 6 vertices, matching
 * the order of uploadVertexBuffers.
 */
public synchronized void setLayoutSet(boolean force)
{
	if (force)
	{
		this.layoutOffset = 6 * 13;
		this.activeButtons = this.altButtons;
	} else
	{
		this.layoutOffset = 0;
		this.activeButtons = this.buttons;
	}
}

/**
 * Only this method and buildTouchAreas write the hidden flags, and the menu and custom slots keep
 * whatever buildTouchAreas gave them.
 */
public synchronized void setMode(int mode)
{
	this.touchMode = mode;
	// Touch modes 1 and 3 hide the standard buttons but keep the menu and custom slots.
	boolean hideButtons = (this.touchMode == 1 || this.touchMode == 3);
	for (int i = 0; i < 16; i++)
	{
		if (i != 10 && i != 8 && i != 9 && i != 11)
		{
			this.buttons[i].hidden = hideButtons;
			this.altButtons[i].hidden = hideButtons;
		}
	}
	// Touch modes 2 and 3 drop any screen touch that is in progress.
	if (this.touchMode == 2 || this.touchMode == 3)
	{
		this.touchButton.pointerId = -1;
		this.touchFlags &= Integer.MAX_VALUE;
	}
}

/**
 * Returns at once, changing nothing, when context or layout is null. Unless isTv, it fills both
 * rect sets, loads textures, uploads quads and then builds hit areas; the last two both read the
 * rects, so they follow them. stickArea, the cursor and reset run in every case. reset comes last
 * so setMode reapplies the hidden flags that buildTouchAreas cleared.
 */
public void configure(Context context, int vertexId, int textureId, int screenW, int screenH, ButtonLayout layout, boolean isTv, int screenLayout)
{
	if (context == null || layout == null)
		return;
	this.context = context;
	this.screenLayout = screenLayout;
	if (!isTv)
	{
		float overlayW = screenW;
		if (DeviceUtil.isLargeScreen(context))
		{
			overlayW *= 0.6f;
		}

		// A third of the cluster width is the button square. Example: width 486 gives baseSize 162
		// and inset 81. Around centre (1643, 803) that places A at (1724, 722), B at (1562, 884),
		// X at (1562, 560) and Y at (1400, 722). Each button's centre is then baseSize from the
		// cluster centre.
		int baseSize = layout.faceButtons.width / 3;
		int buttonInset = (int) (baseSize * 0.5f);
		// Long side of the menu button: 10% of the overlay width in the normal set, and 15% in the
		// alternate set.
		int ax = (int) (0.1f * overlayW);
		int cx = layout.faceButtons.x;
		int cy = layout.faceButtons.y;

		this.layoutRects[12].height = layout.dpad.height;
		this.layoutRects[12].width = layout.dpad.width;
		this.layoutRects[12].x = layout.dpad.x;
		this.layoutRects[12].y = layout.dpad.y;

		this.layoutRects[0].width = this.layoutRects[1].width = this.layoutRects[2].width = this.layoutRects[3].width = baseSize;
		this.layoutRects[0].height = this.layoutRects[1].height = this.layoutRects[2].height = this.layoutRects[3].height = baseSize;

		this.layoutRects[3].x = cx + buttonInset;
		this.layoutRects[3].y = cy - buttonInset;
		this.layoutRects[2].x = cx - buttonInset;
		this.layoutRects[2].y = cy + buttonInset;
		this.layoutRects[0].x = cx - buttonInset;
		this.layoutRects[0].y = cy - (buttonInset + baseSize);
		this.layoutRects[1].x = cx - (buttonInset + baseSize);
		this.layoutRects[1].y = cy - buttonInset;

		this.layoutRects[5].width = layout.leftTrigger.width;
		this.layoutRects[5].height = layout.leftTrigger.height;
		this.layoutRects[4].width = layout.rightTrigger.width;
		this.layoutRects[4].height = layout.rightTrigger.height;
		this.layoutRects[5].x = layout.leftTrigger.x;
		this.layoutRects[5].y = layout.leftTrigger.y;
		this.layoutRects[4].x = layout.rightTrigger.x;
		this.layoutRects[4].y = layout.rightTrigger.y;

		this.layoutRects[6].width = layout.start.width;
		this.layoutRects[6].height = layout.start.height;
		this.layoutRects[6].x = layout.start.x;
		this.layoutRects[6].y = layout.start.y;
		this.layoutRects[7].width = layout.select.width;
		this.layoutRects[7].height = layout.select.height;
		this.layoutRects[7].x = layout.select.x;
		this.layoutRects[7].y = layout.select.y;

		// Menu position 1 is top centre, 2 the left edge, 3 the right edge, and any other value
		// bottom centre; the short side is 0.42 of the long one. Example: ax 192 on a 1920 by 1080
		// screen gives a 192 by 80 button at x 864, y 1001.
		switch (EmuSettings.menuButtonPos) {
		case 2:
			this.layoutRects[10].width = (int) (ax * 0.42);
			this.layoutRects[10].height = ax;
			this.layoutRects[10].y = (screenH - ax) / 2;
			this.layoutRects[10].x = 1;
			break;
		case 3:
			this.layoutRects[10].width = (int) (ax * 0.42);
			this.layoutRects[10].height = ax;
			this.layoutRects[10].y = (screenH - ax) / 2;
			this.layoutRects[10].x = screenW - this.layoutRects[10].width - 1;
			break;
		case 1:
			this.layoutRects[10].width = ax;
			this.layoutRects[10].height = (int) (ax * 0.42);
			this.layoutRects[10].y = 1;
			this.layoutRects[10].x = (screenW - ax) / 2;
			break;
		default:
			this.layoutRects[10].width = ax;
			this.layoutRects[10].height = (int) (ax * 0.42);
			this.layoutRects[10].y = screenH - this.layoutRects[10].height + 1;
			this.layoutRects[10].x = (screenW - ax) / 2;
			break;
		}

		this.layoutRects[8].width = layout.customButton1.width;
		this.layoutRects[8].height = layout.customButton1.height;
		this.layoutRects[8].x = layout.customButton1.x;
		this.layoutRects[8].y = layout.customButton1.y;
		this.layoutRects[9].width = layout.customButton2.width;
		this.layoutRects[9].height = layout.customButton2.height;
		this.layoutRects[9].x = layout.customButton2.x;
		this.layoutRects[9].y = layout.customButton2.y;
		this.layoutRects[11].width = layout.customButton3.width;
		this.layoutRects[11].height = layout.customButton3.height;
		this.layoutRects[11].x = layout.customButton3.x;
		this.layoutRects[11].y = layout.customButton3.y;

		baseSize = layout.faceButtons.width / 3;
		buttonInset = (int) (baseSize * 0.5f);
		ax = (int) (overlayW * 0.15f);
		cx = layout.faceButtons.x;
		cy = layout.faceButtons.y;

		this.altLayoutRects[12].height = layout.dpad.height;
		this.altLayoutRects[12].width = layout.dpad.width;
		this.altLayoutRects[12].x = layout.dpad.x;
		this.altLayoutRects[12].y = layout.dpad.y;

		this.altLayoutRects[0].width = this.altLayoutRects[1].width = this.altLayoutRects[2].width = this.altLayoutRects[3].width = baseSize;
		this.altLayoutRects[0].height = this.altLayoutRects[1].height = this.altLayoutRects[2].height = this.altLayoutRects[3].height = baseSize;

		this.altLayoutRects[3].x = cx + buttonInset;
		this.altLayoutRects[3].y = cy - buttonInset;
		this.altLayoutRects[2].x = cx - buttonInset;
		this.altLayoutRects[2].y = cy + buttonInset;
		this.altLayoutRects[0].x = cx - buttonInset;
		this.altLayoutRects[0].y = cy - (buttonInset + baseSize);
		this.altLayoutRects[1].x = cx - (buttonInset + baseSize);
		this.altLayoutRects[1].y = cy - buttonInset;

		this.altLayoutRects[5].height = layout.leftTrigger.height;
		this.altLayoutRects[5].width = layout.leftTrigger.width;
		this.altLayoutRects[4].height = layout.rightTrigger.height;
		this.altLayoutRects[4].width = layout.rightTrigger.width;
		this.altLayoutRects[5].x = layout.leftTrigger.x;
		this.altLayoutRects[5].y = layout.leftTrigger.y;
		this.altLayoutRects[4].x = layout.rightTrigger.x;
		this.altLayoutRects[4].y = layout.rightTrigger.y;

		this.altLayoutRects[6].width = layout.start.width;
		this.altLayoutRects[6].height = layout.start.height;
		this.altLayoutRects[6].x = layout.start.x;
		this.altLayoutRects[6].y = layout.start.y;
		this.altLayoutRects[7].width = layout.select.width;
		this.altLayoutRects[7].height = layout.select.height;
		this.altLayoutRects[7].x = layout.select.x;
		this.altLayoutRects[7].y = layout.select.y;

		switch (EmuSettings.menuButtonPos) {
		case 2:
			this.altLayoutRects[10].width = (int) (ax * 0.42);
			this.altLayoutRects[10].height = ax;
			this.altLayoutRects[10].x = 1;
			// In the alternate set the side menu button ends at 40% of the screen height instead
			// of being centred.
			this.altLayoutRects[10].y = (int) (screenH * 0.4) - ax;
			break;
		case 3:
			this.altLayoutRects[10].width = (int) (ax * 0.42);
			this.altLayoutRects[10].height = ax;
			this.altLayoutRects[10].x = screenW - this.altLayoutRects[10].width - 1;
			this.altLayoutRects[10].y = (int) (screenH * 0.4) - ax;
			break;
		case 1:
			this.altLayoutRects[10].width = ax;
			this.altLayoutRects[10].height = (int) (ax * 0.42);
			this.altLayoutRects[10].x = (screenW - ax) / 2;
			this.altLayoutRects[10].y = 1;
			break;
		default:
			this.altLayoutRects[10].width = ax;
			this.altLayoutRects[10].height = (int) (ax * 0.42);
			this.altLayoutRects[10].x = (screenW - ax) / 2;
			this.altLayoutRects[10].y = screenH - this.altLayoutRects[10].height + 1;
			break;
		}

		this.altLayoutRects[8].width = layout.customButton1.width;
		this.altLayoutRects[8].height = layout.customButton1.height;
		this.altLayoutRects[8].x = layout.customButton1.x;
		this.altLayoutRects[8].y = layout.customButton1.y;
		this.altLayoutRects[9].width = layout.customButton2.width;
		this.altLayoutRects[9].height = layout.customButton2.height;
		this.altLayoutRects[9].x = layout.customButton2.x;
		this.altLayoutRects[9].y = layout.customButton2.y;
		this.altLayoutRects[11].width = layout.customButton3.width;
		this.altLayoutRects[11].height = layout.customButton3.height;
		this.altLayoutRects[11].x = layout.customButton3.x;
		this.altLayoutRects[11].y = layout.customButton3.y;

		// Generates GL texture names, replacing the -1 placeholders; this needs a current GL
		// context.
		GLES20.glGenTextures(PAD_RAW_IDS.length, this.buttonTextures, 0);
		GLES20.glGenTextures(DPAD_RAW_IDS.length, this.dpadTextures, 0);

		InputStream is;
		ZipFile zipFile = null;
		boolean loaded = false;
		// Loads a skin archive only when a skin name is set and its file exists. Images already
		// loaded from it are replaced by the raw-resource fallback if any later entry fails.
		if (EmuSettings.virtualPadSkinFolder != null) {
			try {
				File f = new File(EmuSettings.systemPath + "/virtual_controller/" + EmuSettings.virtualPadSkinFolder + ".zip");
				if (f.exists()) {
					zipFile = new ZipFile(f);
					if (EmuSettings.useLowResTextures) {
						for (int i = 0; i < DPAD_LOW_SKIN_FILES.length; i++) {
							ZipEntry ze = zipFile.getEntry(DPAD_LOW_SKIN_FILES[i]);
							is = zipFile.getInputStream(ze);
							DeviceUtil.loadTextureFromStream(is, this.dpadTextures[i]);
						}
						for (int i = 0; i < PAD_LOW_SKIN_FILES.length; i++) {
							ZipEntry ze = zipFile.getEntry(PAD_LOW_SKIN_FILES[i]);
							is = zipFile.getInputStream(ze);
							DeviceUtil.loadTextureFromStream(is, buttonTextures[i]);
						}
					} else {
						for (int i = 0; i < DPAD_SKIN_FILES.length; i++) {
							ZipEntry ze = zipFile.getEntry(DPAD_SKIN_FILES[i]);
							is = zipFile.getInputStream(ze);
							DeviceUtil.loadTextureFromStream(is, this.dpadTextures[i]);
						}
						for (int i = 0; i < PAD_SKIN_FILES.length; i++) {
							ZipEntry ze = zipFile.getEntry(PAD_SKIN_FILES[i]);
							is = zipFile.getInputStream(ze);
							DeviceUtil.loadTextureFromStream(is, buttonTextures[i]);
						}
					}
					DeviceUtil.log("VirtualController:: loaded skin " + EmuSettings.virtualPadSkinFolder);
					zipFile.close();
					loaded = true;
				}
			} catch (Exception e) {
				loaded = false;
				// A missing or broken image skips the close above; closing the archive closes its streams.
				try {
					if (zipFile != null)
						zipFile.close();
				} catch (Exception ex) {
				}
			}
		}
		// Fallback to the packaged raw images, full or low resolution to match useLowResTextures.
		if (!loaded) {
			if (!EmuSettings.useLowResTextures) {
				for (int i = 0; i < DPAD_RAW_IDS.length; i++) {
					DeviceUtil.loadTexture(context, DPAD_RAW_IDS[i], this.dpadTextures[i]);
				}
				for (int i = 0; i < PAD_RAW_IDS.length; i++) {
					DeviceUtil.loadTexture(context, PAD_RAW_IDS[i], this.buttonTextures[i]);
				}
			} else {
				for (int i = 0; i < DPAD_RAW_IDS.length; i++) {
					DeviceUtil.loadTexture(context, DPAD_LOW_RAW_IDS[i], this.dpadTextures[i]);
				}
				for (int i = 0; i < PAD_RAW_IDS.length; i++) {
					DeviceUtil.loadTexture(context, PAD_LOW_RAW_IDS[i], this.buttonTextures[i]);
				}
			}
		}
		uploadVertexBuffers(vertexId, textureId, screenW, screenH);
		buildTouchAreas(layout);
	}
	this.stickArea = new TouchRegion(128, 96, 64);
	this.cursorSize = 0;
	if (EmuSettings.analogStickMode == 2)
	{
		GLES20.glGenTextures(2, this.cursorTextures, 0);

		DeviceUtil.loadTexture(context, nds.tszyjddgj.R.raw.cursor_0, this.cursorTextures[0]);
		DeviceUtil.loadTexture(context, nds.tszyjddgj.R.raw.cursor_1, this.cursorTextures[1]);

		// The cursor square is 4% of the shorter screen side, for example 43 pixels on a
		// 1080-pixel side.
		this.cursorSize = (int) ((screenW > screenH ? screenH : screenW) * 0.04f);
	}
	reset();
}

/**
 * With true it opens the menu through the listener. With false it ends any screen touch, including
 * a pending second pointer, and sends the cleared state.
 */
public void setTouchActive(boolean toggle)
{
	if (toggle)
	{
		this.listener.openMenu();
		// This clears the menu slot bit.
		this.pressedMask &= ~0x400;
	} else
	{
		this.touchButton.pointerId = -1;
		this.touchFlags &= Integer.MAX_VALUE;
		this.touchPosition = 0;
		this.pendingTouchId = -1;
		this.listener.sendInput(this.touchFlags | this.keyMask, this.touchPosition);
	}
}

/**
 * Applies a hardware key by id. Ids 0-15 set or clear both the slot bit and the output bit and
 * always send. Ids 21-24 press two dpad directions at once. Id 28 is the mode-2 pointer press.
 * Other ids call listener or native actions, mostly on press only; 16, 18, 19, 20 and 25 do
 * nothing on release, and 27 acts only on release.
 */
public void setKeyState(int key, boolean down)
{
	if (key < 0 || key >= 29)
		return;
	if (key < 16)
	{
		if (down)
		{
			int mask = this.keyMask;
			this.pressedMask |= 1 << key;
			this.keyMask |= BUTTON_MASKS[key];
			if (this.autoFirePending)
			{
				// Toggles only bits this press newly set. Example: autoFireMask 0x20 and a new A
				// press (0x10) give 0x30.
				this.autoFireMask = (this.keyMask & ~mask & 0x3f0) ^ this.autoFireMask;
				this.listener.setAutoFire(this.autoFireMask);
				this.autoFirePending = false;
			}
		} else
		{
			this.pressedMask &= ~(1 << key);
			this.keyMask &= ~BUTTON_MASKS[key];
		}
		// While hardware L or R is held, onTilt leaves that key bit alone.
		if (key == 5)
		{
			this.lockX = down;
		}
		if (key == 4)
		{
			this.lockY = down;
		}
		this.listener.sendInput(this.keyMask | this.touchFlags, this.touchPosition);
	} else if (down)
	{
		int mask;
		switch (key)
		{
			case 16:
				this.listener.swapScreens();
				return;

			case 18:
				this.listener.quickSave();
				return;

			case 19:
				this.listener.quickLoad();
				return;

			case 20:
				this.listener.openMenu();
				return;

			case 25:
				this.listener.halfSwapScreens();
				return;

			case 26:
				DraSticJNI.setWhitenoiseFeed(true);
				return;

			case 28:
				// Top bit of keyMask marks the pointer as pressed, and the recenter timer keeps
				// the cursor fully visible while it is held.
				this.keyMask |= Integer.MIN_VALUE;
				this.recenterTimer = 180;
				break;

			case 21:
				// 36864 sets slot bits 12 and 15 (up and left), so the dpad shows the up-left
				// image; cases 22-24 pair the other directions the same way.
				this.pressedMask |= 36864;
				mask = BUTTON_MASKS[12] | BUTTON_MASKS[15];
				this.keyMask |= mask;
				break;

			case 22:
				this.pressedMask |= 12288;
				mask = BUTTON_MASKS[12] | BUTTON_MASKS[13];
				this.keyMask |= mask;
				break;

			case 23:
				this.pressedMask |= 49152;
				mask = BUTTON_MASKS[14] | BUTTON_MASKS[15];
				this.keyMask |= mask;
				break;

			case 24:
				this.pressedMask |= 24576;
				mask = BUTTON_MASKS[14] | BUTTON_MASKS[13];
				this.keyMask |= mask;
				break;

			case 17:
				this.listener.setFastForward(true);
				return;

			default:
				return;
		}
		this.listener.sendInput(this.keyMask | this.touchFlags, this.touchPosition);
	} else
	{
		int mask;
		switch (key)
		{
			case 28:
				// Clears the pointer bit and stops cursor motion, so update stops moving the
				// cursor and lets it fade.
				this.keyMask &= Integer.MAX_VALUE;
				this.analogDx = 0;
				this.analogDy = 0;
				this.listener.sendInput(this.keyMask | this.touchFlags, this.touchPosition);
				break;

			case 21:
				// This clears only the up-left bits; the cases below clear their press masks likewise.
				this.pressedMask &= ~36864;
				mask = BUTTON_MASKS[12] | BUTTON_MASKS[15];
				this.keyMask &= ~mask;
				this.listener.sendInput(this.keyMask | this.touchFlags, this.touchPosition);
				break;

			case 22:
				this.pressedMask &= ~12288;
				mask = BUTTON_MASKS[12] | BUTTON_MASKS[13];
				this.keyMask &= ~mask;
				this.listener.sendInput(this.keyMask | this.touchFlags, this.touchPosition);
				break;

			case 23:
				this.pressedMask &= ~49152;
				mask = BUTTON_MASKS[14] | BUTTON_MASKS[15];
				this.keyMask &= ~mask;
				this.listener.sendInput(this.keyMask | this.touchFlags, this.touchPosition);
				break;

			case 24:
				this.pressedMask &= ~24576;
				mask = BUTTON_MASKS[14] | BUTTON_MASKS[13];
				this.keyMask &= ~mask;
				this.listener.sendInput(this.keyMask | this.touchFlags, this.touchPosition);
				break;

			case 17:
				this.listener.setFastForward(false);
				return;

			case 26:
				DraSticJNI.setWhitenoiseFeed(false);
				return;

			case 27:
				this.autoFirePending = true;
				return;
		}
	}
}

/**
 * Hit state of one slot. mask is its bit in pressedMask, and extraMask is the output bit ORed into
 * touchFlags: 0 for the menu and custom slots, the top bit for the screen area.
 */
private class ButtonState
{
	public HitArea area;
	/**
	 * Pointer that currently presses this slot, or -1 when free.
	 */
	public int pointerId;
	public int mask;
	public int extraMask;
	/**
	 * enabled follows the settings and the layout; hidden follows the touch mode. Both must allow
	 * a slot before it is hit-tested or drawn.
	 */
	public boolean enabled;
	public boolean hidden;
}
}
