/*
 * Draws and drives an on-screen circular menu of eight sectors, a central button and four corner
 * pads, operated either by touch through onTouch or by virtual key bits through setFlag and
 * updateStickInput. initialize must run first with a GL context current: it sizes the menu from
 * the display, builds the touch regions, uploads fourteen textured quads into a shared array
 * buffer and creates two textures. show and hide switch the active flag that gates draw and
 * onTouch, and both clear the key bits and the selection. Touch and key input share the selected
 * field, which draw reads to choose a highlight. Release actions go through onSectorAction to the
 * MenuCallback or to EmuSettings.
 */
package com.aldetro.drastic.ui.radial;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.ui.DeviceUtil;
import com.aldetro.drastic.ui.StateMenu;
import com.aldetro.drastic.ui.input.TouchEvent;
import com.aldetro.drastic.ui.input.TouchRegion;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import nds.tszyjddgj.R;

public class RadialMenu
{
   /**
    * Texture rectangles as {u0, v0, u1, v1}; entry 0 spans the whole main texture and the rest are
    * cells of the icon texture. The icon fields index this table, so their values must stay within
    * 0..9. Entries 1 and 2 are the same cell, drawn at two different quad positions.
    */
   private static final float[][] uvRects = { {0f, 0f, 1f, 1f},
                                              {.5f, 0f, .75f, .25f},
                                              {.5f, 0f, .75f, .25f},
                                              {0f, 0f, .5f, .5f},
                                              {0f, .5f, .5f, 1f},
                                              {.5f, .25f, .75f, .5f},
                                              {.5f, .5f, 1f, .75f},
                                              {.5f, .75f, 1f, 1f},
                                              {.75f, 0f, 1f, .25f},
                                              {.75f, .25f, 1f, .5f} };

   /**
    * Indices into uvRects, passed to buildUvQuad in initialize; they choose which texture cell
    * each quad shows, not where it is drawn.
    */
   private int iconMain = 0;
   private int iconButtons = 1;
   private int iconTouch = 2;
   private int iconQuickLoad = 3;
   private int iconNoQuickLoad = 4;
   private int iconSound = 5;
   private int iconFpsOff = 6;
   private int iconFpsOn = 7;
   private int iconBlank = 8;
   private int iconSectorHighlight = 9;

   /**
    * Patterns of bits 12 to 15 of flags, indexed by sector number: each is one bit or two
    * neighbouring bits in the cycle 15, 12, 13, 14, so four bits give eight directions. For
    * example 0x8000 alone selects sector 0 and 0x9000 (bits 15 and 12) selects sector 1; a pattern
    * such as 0x5000 matches nothing.
    */
   private final int[] flagMasks = { 0x8000, 0x9000, 0x1000, 0x3000, 0x2000, 0x6000, 0x4000, 0xC000 };

   /**
    * Touch mode 0..3 as shown in the menu: draw shows the buttons icon while bit 0 is clear and
    * the touch icon while bit 1 is clear.
    */
   private int mode;
   /**
    * Menu center in pixels, in TouchEvent coordinates; draw's viewport shows that centerY counts
    * from the top edge.
    */
   private int centerX;
   private int centerY;
   private int screenWidth;
   private int screenHeight;
   /**
    * Set by show and cleared by hide; draw and onTouch return at once while it is false.
    */
   private boolean active;
   private int mainTexture;
   private int iconTexture;
   private Context context;

   /**
    * Virtual key bits written by setFlag; changes between the old and new value, not the levels,
    * trigger actions.
    */
   private int flags;
   /**
    * Outer ring radius in pixels; draw uses a viewport of side 2 * radius, so quad coordinate 1.0
    * equals radius pixels.
    */
   private int radius;
   /**
    * -1 for nothing, 0..7 for a sector as numbered by sectorAt, 8..11 for the top-left, top-right,
    * bottom-left and bottom-right pad.
    */
   private int selected;
   private float scale;

   /**
    * Whether save slot 8 exists according to StateMenu; it gates selecting and running sector 0
    * and chooses its icon.
    */
   private boolean hasQuickSave;
   /**
    * In TV mode sectors 1 and 3 call callbacks instead of toggling the touch mode, the top-left
    * pad is inert, and the top-right pad follows flag bit 6 instead of bit 0.
    */
   private boolean isTv;

   /**
    * Built by initialize; onTouch tests the smaller circles only inside the larger ones, so the
    * nesting order matters.
    */
   private TouchRegion outerRing;
   private TouchRegion middleRing;
   private TouchRegion innerButton;
   private TouchRegion topLeftPad;
   private TouchRegion topRightPad;
   private TouchRegion bottomLeftPad;
   private TouchRegion bottomRightPad;

   private MenuCallback callback;

   /**
    * Creates new radial menu
    */
   public RadialMenu(MenuCallback callback)
   {
      // Only the callback is stored here; regions, textures and settings come from initialize,
      // which must precede show because onTouch uses the regions once active.
      this.callback = callback;
      scale = 1.0f;
   }

   /**
    * Maps a point to a sector 0..7 by its angle around the center: atan2 plus 180 gives degrees in
    * (0, 360], adding 22.5 centers each 45-degree sector on its direction, and the wrap folds the
    * top end back. A point straight left (dx < 0, dy = 0) gives 360, then 382.5, wrapped to 22.5,
    * so sector 0; straight right gives 0 + 180 + 22.5 = 202.5, sector 4.
    */
   private int sectorAt(int x, int y)
   {
      double deg = Math.atan2(y - centerY, x - centerX) * 180 / Math.PI + 180;

      deg += 22.5;
      if (deg > 360)
         deg -= 360;
      return (int) (deg / 45);
   }

   private boolean onSectorAction(int sector, boolean down)
   {
      // On press, returns whether the sector may become selected; only sector 0 is refused, when
      // hasQuickSave is false. On release, runs the action; -1 is the inner button.
      if (down)
      {
         switch (sector)
         {
            case 0:
               return hasQuickSave;

            default:
               return true;
         }
      }

      // Sector numbers follow sectorAt, so 0 lies at x below centerX and 4 above it, matching the
      // west and east callbacks.
      switch (sector)
      {
         case -1:
            // draw reads the same showFpsForced setting to pick between the FPS on and off icons.
            callback.setShowFps(!EmuSettings.showFpsForced);
            break;

         case 0:
            if (hasQuickSave)
               callback.onWestSector();
            break;

         case 1:
            if (isTv)
            {
               callback.onNorthWestSector();
            }
            else
            {
               // toggles bit 0 of the touch mode
               switch (EmuSettings.getTouchMode(context))
               {
                  case 0:
                     mode = 1;
                     break;

                  case 1:
                     mode = 0;
                     break;

                  case 2:
                     mode = 3;
                     break;

                  case 3:
                     mode = 2;
                     break;

                  default:
                     break;
               }
               // Reads the stored touch mode rather than the mode field, then saves and notifies;
               // stored 2 becomes 3. A stored value outside 0..3 falls to default, and the current
               // mode field is saved and sent unchanged.
               EmuSettings.saveTouchMode(context, mode);
               callback.onTouchModeChanged(mode);
            }
            break;

         case 2:
            callback.onNorthSector();
            break;

         case 3:
            if (isTv)
            {
               callback.onNorthEastSector();
            }
            else
            {
               // toggles bit 1 of the touch mode
               switch (EmuSettings.getTouchMode(context))
               {
                  case 0:
                     mode = 2;
                     break;

                  case 1:
                     mode = 3;
                     break;

                  case 2:
                     mode = 0;
                     break;

                  case 3:
                     mode = 1;
                     break;

                  default:
                     break;
               }
               // Example: stored 1 becomes 3, stored 2 becomes 0.
               EmuSettings.saveTouchMode(context, mode);
               callback.onTouchModeChanged(mode);
            }
            break;

         case 4:
            callback.onEastSector();
            break;

         case 5:
            callback.onSouthEastSector();
            break;

         case 6:
            callback.onSouthSector();
            break;

         case 7:
            callback.onSouthWestSector();
            break;

         default:
            break;
      }

      // Callers use the result only for presses; releases always report true.
      return true;
   }

   /**
    * Returns twelve floats, two per vertex, in the vertex order of the position quads in
    * initialize: the corner (-1, 1) gets (u0, v0) and (1, -1) gets (u1, v1). A type outside 0..9
    * throws ArrayIndexOutOfBoundsException.
    */
   private static float[] buildUvQuad(int type)
   {
      float[] uvs = uvRects[type];

      // builds the UV coordinates of a two-triangle quad from a texture rectangle
      float uv[] = { uvs[0], uvs[1], uvs[0], uvs[3], uvs[2], uvs[3],
                     uvs[0], uvs[1], uvs[2], uvs[3], uvs[2], uvs[1] };

      return uv;
   }

   /**
    * Unselects any pressed buttons and hides the menu.
    */
   public void hide()
   {
      // With flags cleared, keys still held produce no release edge later, so no action fires for
      // them.
      flags = 0;
      selected = -1;
      active = false;
   }

   /**
    * Updates the corner pad flags from analog input values
    */
   public void updateStickInput(float stickX, float stickY)
   {
      // Each axis sets its bit at 0.5 or above and clears it below, calling setFlag only on a
      // change so its edges fire once per crossing. For example stickX going 0.2, 0.6, 0.7, 0.3
      // sets bit 5 at 0.6 and clears it at 0.3, which toggles sound; stickY drives bit 4, the
      // bottom-right pad.
      if ((flags & 0x20) != 0)
      {
         if (stickX < 0.5f)
            setFlag(5, false);
      }
      else
      {
         if (stickX >= 0.5f)
            setFlag(5, true);
      }

      if ((flags & 0x10) != 0)
      {
         if (stickY < 0.5f)
            setFlag(4, false);
      }
      else
      {
         if (stickY >= 0.5f)
            setFlag(4, true);
      }
   }

   /**
    * Updates currently active input mode
    */
   public void setMode(int mode)
   {
      // Changes only which icons draw shows; nothing is saved.
      this.mode = mode;
   }

   /**
    * Updates virtual key flags
    */
   public void setFlag(int idx, boolean down)
   {
      // Only bit idx can differ between lastFlags and flags, so each call produces at most one of
      // the edges tested below.
      int lastFlags = flags;
      int mask = 1 << (idx & 31);

      if (down)
         flags = lastFlags | mask;
      else
         flags = lastFlags & ~mask;

      // The selection is recomputed from bits 12 to 15 on every call, before the edge checks. With
      // no direction bits it becomes -1; a pattern not in flagMasks leaves the previous value in
      // place.
      if ((flags & 0xf000) != 0)
      {
         for (int i = 0; i < flagMasks.length; i++)
         {
            if ((flags & 0xf000) == flagMasks[i])
            {
               // sector 0 can only be selected when the option is available
               if (i == 0 && !hasQuickSave)
                  break;

               selected = i;
               break;
            }
         }
      }
      else
         selected = -1;

      // Bit 2 acts as a confirm key: its press asks onSectorAction about the current selection,
      // ignoring the result, and its release runs it. With no direction held, selected is -1, so
      // the release runs the inner button action and toggles the FPS display.
      if ((lastFlags & 4) == 0 && (flags & 4) != 0)
      {
         onSectorAction(selected, true);
      }
      else if ((lastFlags & 4) != 0 && (flags & 4) == 0)
      {
         onSectorAction(selected, false);
      }
      else if ((((lastFlags & 8) != 0) && ((flags & 8) == 0)) ||
               ((lastFlags & 0x100000) != 0) && ((flags & 0x100000) == 0))
      {
         // dismiss key released
         callback.dismiss();
      }

      // Pad edges are checked after the direction match, so on the call that changes a pad bit
      // they overwrite selected with the pad's highlight, or with -1 on release.
      if (!isTv)
      {
         if ((lastFlags & 2) == 0 && (flags & 2) != 0)
         {
            selected = 8;
            callback.onTopLeftPad(true);
         }
         else if ((lastFlags & 2) != 0 && (flags & 2) == 0)
         {
            selected = -1;
            callback.onTopLeftPad(false);
         }

         if ((lastFlags & 1) == 0 && (flags & 1) != 0)
         {
            selected = 9;
            callback.onTopRightPad(true);
         }
         else if ((lastFlags & 1) != 0 && (flags & 1) == 0)
         {
            selected = -1;
            callback.onTopRightPad(false);
         }
      }
      else
      {
         // In TV mode bit 6 drives the top-right pad, and bits 0 and 1 are ignored.
         if ((lastFlags & 0x40) == 0 && (flags & 0x40) != 0)
         {
            selected = 9;
            callback.onTopRightPad(true);
         }
         else if ((lastFlags & 0x40) != 0 && (flags & 0x40) == 0)
         {
            selected = -1;
            callback.onTopRightPad(false);
         }
      }

      // A bit 5 press only highlights the bottom-left pad; its release flips the current
      // EmuSettings sound value.
      if ((lastFlags & 0x20) == 0 && (flags & 0x20) != 0)
         selected = 10;
      else if ((lastFlags & 0x20) != 0 && (flags & 0x20) == 0)
      {
         selected = -1;
         callback.setSoundEnabled(!EmuSettings.soundEnabled);
      }

      if ((lastFlags & 0x10) == 0 && (flags & 0x10) != 0)
      {
         selected = 11;
         callback.onBottomRightPad(true);
      }
      else if ((lastFlags & 0x10) != 0 && (flags & 0x10) == 0)
      {
         selected = -1;
         callback.onBottomRightPad(false);
      }
   }

   /**
    * Initializes the menu. Creates menu vertex/uv data in video memory
    * and loads menu textures.
    *
    * @param vertexOff  vertex data offset in the buffer
    * @param uvOff  uv data offset in the buffer
    * @param w  screen width
    * @param h  screen height
    */
   public void initialize(Context context, int vertexOff, int uvOff, int w, int h, boolean tvMode)
   {
      // Needs a current GL context and the buffer holding vertexOff and uvOff bound to
      // GL_ARRAY_BUFFER; both offsets are in bytes and each region needs 672 bytes.
      screenWidth = w;
      screenHeight = h;
      selected = -1;
      active = false;
      this.context = context;
      flags = 0;
      isTv = tvMode;

      mode = EmuSettings.getTouchMode(context);
      hasQuickSave = StateMenu.hasSaveFile(8);

      // calculate size and position based on the DPI
      float width, dpi;
      DisplayMetrics displayMetrics = new DisplayMetrics();
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

      windowManager.getDefaultDisplay().getMetrics(displayMetrics);
      // Uses the shorter side of the display and the DPI along that axis, so sizeMM is the short
      // side's physical length in millimetres.
      if (displayMetrics.widthPixels > displayMetrics.heightPixels)
      {
         width = displayMetrics.heightPixels;
         dpi = displayMetrics.ydpi;
      }
      else
      {
         width = displayMetrics.widthPixels;
         dpi = displayMetrics.xdpi;
      }

      float sizeMM = 25.4f * (width / dpi);
      float size;

      // Off TV, size is 0.4 unless 0.8 * sizeMM exceeds 60, meaning a short side over 75 mm; then
      // size = 30 / sizeMM, which holds the radius near 30 mm. Example: 1000 px at 400 dpi is 63.5
      // mm, 0.8 * 63.5 = 50.8, so size 0.4; 1600 px at 320 dpi is 127 mm, so size is about 0.236,
      // a radius of about 378 px when w and h match the display.
      if (tvMode)
         size = 0.3f;
      else
      {
         size = 0.8f * sizeMM;
         if (size > 60)
            size = 0.5f * (60f / sizeMM);
         else
            size = 0.4f;
      }

      // Both branches give centerY = h - (size + 0.1) * min(w, h), because scale * h equals w in
      // portrait: the center sits one radius plus a tenth of the short side above the bottom edge.
      // Example: portrait 1000 x 2000 with size 0.4 gives centerY = 2000 - 500 = 1500 and radius
      // 400.
      centerX = w / 2;
      if (screenWidth < screenHeight)
      {
         scale = (float) screenWidth / (float) screenHeight;
         centerY = h - (int) ((scale * size + scale * 0.1f) * h);
      }
      else
      {
         scale = (float) screenHeight / (float) screenWidth;
         centerY = h - (int) ((size + 0.1f) * h);
      }
      width = (w > h ? h : w) * size;

      // The factors are fractions of the outer radius, so they match quad coordinates: the inner
      // button's 0.305 lies just outside quad6's 0.283 half-size, and the pads' 0.836 offset is
      // close to the corner quads' 0.832 centers.
      float mdSize = 0.41015625f * width;  // radius of the middle ring
      float inSize = 0.3046875f * width;  // radius of the inner button
      float tpSize = 0.8359375f * width;  // x/y offset of the corner pads from the center
      float bpSize = 0.1640625f * width;  // radius of the corner pads

      this.outerRing = new TouchRegion(centerX, centerY, (int) width);
      this.middleRing = new TouchRegion(centerX, centerY, (int) mdSize);
      this.innerButton = new TouchRegion(centerX, centerY, (int) inSize);
      this.topLeftPad = new TouchRegion(centerX - (int) tpSize, centerY + (int) tpSize, (int) bpSize);
      this.topRightPad = new TouchRegion(centerX + (int) tpSize, centerY + (int) tpSize, (int) bpSize);
      this.bottomRightPad = new TouchRegion(centerX + (int) tpSize, centerY - (int) tpSize, (int) bpSize);
      this.bottomLeftPad = new TouchRegion(centerX - (int) tpSize, centerY - (int) tpSize, (int) bpSize);
      this.radius = (int) width;

      // Each quad is two triangles in the -1..1 square, y up: base fills the viewport, quad1 and
      // quad2 sit upper left and upper right, quad3 on the left edge, quad4 in the upper-left
      // corner, quad5 and quad6 at the center.
      final float[] base = { -1f, 1f, -1f, -1f, 1f, -1f, -1f, 1f, 1f, -1f, 1f, 1f };
      final float quad1[] = { -0.6328125f, 0.6328125f, -0.6328125f, 0.3828125f, -0.3828125f, 0.3828125f, -0.6328125f, 0.6328125f, -0.3828125f, 0.3828125f, -0.3828125f, 0.6328125f };
      final float quad2[] = { 0.3828125f, 0.6328125f, 0.3828125f, 0.3828125f, 0.6328125f, 0.3828125f, 0.3828125f, 0.6328125f, 0.6328125f, 0.3828125f, 0.6328125f, 0.6328125f };
      final float quad3[] = { -0.96875f, 0.25f, -0.96875f, -0.25f, -0.46875f, -0.25f, -0.96875f, 0.25f, -0.46875f, -0.25f, -0.46875f, 0.25f };
      final float quad4[] = { -0.96875f, 0.96875f, -0.96875f, 0.6953125f, -0.6953125f, 0.6953125f, -0.96875f, 0.96875f, -0.6953125f, 0.6953125f, -0.6953125f, 0.96875f };
      final float quad5[] = { -0.25f, 0.125f, -0.25f, -0.125f, 0.25f, -0.125f, -0.25f, 0.125f, 0.25f, -0.125f, 0.25f, 0.125f };
      final float quad6[] = { -0.28346458f, 0.28346458f, -0.28346458f, -0.28346458f, 0.28346458f, -0.28346458f, -0.28346458f, 0.28346458f, 0.28346458f, -0.28346458f, 0.28346458f, 0.28346458f };

      // 14 quads of 6 vertices each; draw() selects them by offset
      FloatBuffer vertexData = ByteBuffer.allocateDirect(56 * 12).order(ByteOrder.nativeOrder()).asFloatBuffer();
      // Each buffer is 56 * 12 = 672 bytes, exactly 14 quads * 6 vertices * 2 floats * 4 bytes, so
      // one more put would throw BufferOverflowException.
      FloatBuffer uvData = ByteBuffer.allocateDirect(56 * 12).order(ByteOrder.nativeOrder()).asFloatBuffer();

      // main menu image
      vertexData.put(base);
      uvData.put(buildUvQuad(iconMain));

      // The quad at index k starts at vertex 6 * k, which draw adds to its offset: 6 buttons, 12
      // touch, 18 and 24 quick-load with and without a save, 30 sound, 36 and 42 FPS off and on,
      // 48 center, 54 sector highlight, then 60, 66, 72 and 78 for the four pad highlights.
      vertexData.put(quad1);
      uvData.put(buildUvQuad(iconButtons));

      vertexData.put(quad2);
      uvData.put(buildUvQuad(iconTouch));

      vertexData.put(quad3);
      uvData.put(buildUvQuad(iconQuickLoad));
      vertexData.put(quad3);
      uvData.put(buildUvQuad(iconNoQuickLoad));

      vertexData.put(quad4);
      uvData.put(buildUvQuad(iconSound));
      vertexData.put(quad5);
      uvData.put(buildUvQuad(iconFpsOff));

      vertexData.put(quad5);
      uvData.put(buildUvQuad(iconFpsOn));
      vertexData.put(quad6);
      uvData.put(buildUvQuad(iconBlank));

      // The highlight reuses the full base quad, so draw can rotate it about the center onto any
      // sector.
      vertexData.put(base);
      uvData.put(buildUvQuad(iconSectorHighlight));

      vertexData.put(new float[] { -0.96875f, -0.6953125f, -0.96875f, -0.96875f, -0.6953125f, -0.96875f, -0.96875f, -0.6953125f, -0.6953125f, -0.96875f, -0.6953125f, -0.6953125f });
      uvData.put(buildUvQuad(iconBlank));

      vertexData.put(new float[] { 0.6953125f, -0.6953125f, 0.6953125f, -0.96875f, 0.96875f, -0.96875f, 0.6953125f, -0.6953125f, 0.96875f, -0.96875f, 0.96875f, -0.6953125f });
      uvData.put(buildUvQuad(iconBlank));

      vertexData.put(quad4);
      uvData.put(buildUvQuad(iconBlank));

      vertexData.put(new float[] { 0.6953125f, 0.96875f, 0.6953125f, 0.6953125f, 0.96875f, 0.6953125f, 0.6953125f, 0.96875f, 0.96875f, 0.6953125f, 0.96875f, 0.96875f });
      uvData.put(buildUvQuad(iconBlank));

      ((Buffer) vertexData).flip();
      ((Buffer) uvData).flip();

      // upload menu vertex/texture data
      GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, vertexOff, vertexData.limit() * 4, vertexData);
      // After flip each limit is 168 floats, so each upload writes 168 * 4 = 672 bytes.
      GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, uvOff, uvData.limit() * 4, uvData);

      int[] textures = new int[2];

      // Each initialize call creates two new textures; the main one is drawn only for the base
      // quad at offset 0, the other for every icon and highlight.
      GLES20.glGenTextures(2, textures, 0);
      mainTexture = textures[0];
      iconTexture = textures[1];

      // TV mode loads its own pair of images and returns, so useLowResTextures is not consulted.
      if (tvMode)
      {
         DeviceUtil.loadTexture(context, R.raw.radial_menu_tv, mainTexture);
         DeviceUtil.loadTexture(context, R.raw.radial_menu_icons_tv, iconTexture);
         return;
      }

      if (EmuSettings.useLowResTextures)
      {
         DeviceUtil.loadTexture(context, R.raw.radial_menu_low, mainTexture);
         DeviceUtil.loadTexture(context, R.raw.radial_menu_icons_low, iconTexture);
      }
      else
      {
         DeviceUtil.loadTexture(context, R.raw.radial_menu, mainTexture);
         DeviceUtil.loadTexture(context, R.raw.radial_menu_icons, iconTexture);
      }
   }

   /**
    * Renders the radial menu if 'active' flag is set
    *
    * @param modelMatrix  model coordinate system matrix
    * @param modelMatrixUniform  shader uniform ID for the model matrix
    * @param modelScaleUniform  shader uniform ID for the shader scale float value
    * @param offset  menu graphics vertex/uv data offset in the buffer
    */
   public void draw(float[] modelMatrix, int modelMatrixUniform, int modelScaleUniform, int offset)
   {
      if (!active)
         return;

      GLES20.glEnable(GLES20.GL_BLEND);
      // The viewport is a 2 * radius square around the menu; glViewport counts y from the bottom,
      // hence screenHeight - centerY.
      GLES20.glViewport(screenWidth / 2 - radius, screenHeight - centerY - radius, radius * 2, radius * 2);
      GLES20.glUniform1f(modelScaleUniform, 1);
      Matrix.setIdentityM(modelMatrix, 0);

      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iconTexture);

      // Highlights are drawn before the main image, so with blending on the main image is layered
      // over them.
      if (selected < 0)
      {
         GLES20.glUniformMatrix4fv(modelMatrixUniform, 1, false, modelMatrix, 0);
         // With nothing selected, the blank cell is drawn on the central quad.
         GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 48, 6);
      }
      else if (selected < 8)
      {
         // The base quad with the highlight cell, turned 45 degrees clockwise per sector, as
         // sectorAt numbers them.
         Matrix.rotateM(modelMatrix, 0, -45 * selected, 0, 0, 1);
         GLES20.glUniformMatrix4fv(modelMatrixUniform, 1, false, modelMatrix, 0);
         GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 54, 6);
      }
      else
      {
         GLES20.glUniformMatrix4fv(modelMatrixUniform, 1, false, modelMatrix, 0);

         switch (selected)
         {
            // Top pad highlights 8 and 9 are skipped in TV mode; the bottom ones draw in both
            // modes.
            case 8:
               if (!isTv)
                  GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 60, 6);
               break;

            case 9:
               if (!isTv)
                  GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 66, 6);
               break;

            case 10:
               GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 72, 6);
               break;

            case 11:
               GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 78, 6);
               break;

            default:
               break;
         }
      }

      // Back to identity, so a sector rotation does not carry over to the main image and icons.
      Matrix.setIdentityM(modelMatrix, 0);
      GLES20.glUniformMatrix4fv(modelMatrixUniform, 1, false, modelMatrix, 0);

      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mainTexture);
      GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 0, 6);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iconTexture);

      // Icons follow live state: FPS and sound from EmuSettings, the touch icons from mode,
      // quick-load from hasQuickSave.
      if (EmuSettings.showFpsForced)
         GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 42, 6);
      else
         GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 36, 6);

      if (!isTv)
      {
         if (mode == 0 || mode == 2)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 6, 6);
         if (mode == 0 || mode == 1)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 12, 6);
      }

      // The sound icon appears only while sound is on; there is no separate off icon.
      if (EmuSettings.soundEnabled)
         GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 30, 6);

      if (hasQuickSave)
         GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 18, 6);
      else
         GLES20.glDrawArrays(GLES20.GL_TRIANGLES, offset + 24, 6);

      GLES20.glUniform1f(modelScaleUniform, 1);

      // Leaves blending off and the viewport at full screen, whatever they were before the call.
      GLES20.glDisable(GLES20.GL_BLEND);
      GLES20.glViewport(0, 0, screenWidth, screenHeight);
   }

   /**
    * Passes the touch events to the menu UI. Executes associated actions.
    *
    * @return always false
    */
   public boolean onTouch(TouchEvent event)
   {
      if (!active)
         return false;

      // Action 0 only selects and reports pad presses; actions 2 and 3 act on the event position
      // and always clear selected.
      switch (event.action)
      {
         case 0:
            // Points outside the outer ring are tested against the pads in order, and the first
            // match wins.
            if (outerRing.contains(event.x, event.y))
            {
               if (middleRing.contains(event.x, event.y))
               {
                  if (!innerButton.contains(event.x, event.y))
                  {
                     // the ring between the inner button and the sectors does nothing
                     return false;
                  }

                  // pressing the inner button clears the selection
                  selected = -1;
                  return false;
               }

               // A refused sector leaves selected unchanged, normally -1, so its release cannot
               // match below.
               int sector = sectorAt(event.x, event.y);
               if (onSectorAction(sector, true))
                  selected = sector;
               return false;
            }

            if (topLeftPad.contains(event.x, event.y))
            {
               if (!isTv)
               {
                  selected = 8;
                  callback.onTopLeftPad(true);
               }
               return false;
            }

            if (topRightPad.contains(event.x, event.y))
            {
               if (!isTv)
               {
                  selected = 9;
                  callback.onTopRightPad(true);
               }
               return false;
            }

            // The bottom-left pad only highlights on press; its sound toggle waits for the
            // release.
            if (bottomLeftPad.contains(event.x, event.y))
            {
               selected = 10;
               return false;
            }

            if (bottomRightPad.contains(event.x, event.y))
            {
               selected = 11;
               callback.onBottomRightPad(true);
            }
            return false;

         case 2:
         case 3:
            // A sector acts only when released in the sector that was selected on press; pressing
            // sector 2 and sliding to sector 3 does nothing.
            if (outerRing.contains(event.x, event.y))
            {
               if (middleRing.contains(event.x, event.y))
               {
                  if (innerButton.contains(event.x, event.y))
                   {
                     // released over the inner central button
                     onSectorAction(-1, false);
                  }
                  else
                   {
                     // released on the ring around the inner button - exit the menu
                     callback.dismiss();
                  }
               } else if (sectorAt(event.x, event.y) == selected)
               {
                  // finger released over the currently selected button, perform its action
                  onSectorAction(sectorAt(event.x, event.y), false);
               }
            } else
            {
               // released outside the ring: release the corner pad under the finger, then exit the menu
               if (topLeftPad.contains(event.x, event.y))
               {
                  if (!isTv)
                     callback.onTopLeftPad(false);
               } else if (topRightPad.contains(event.x, event.y))
               {
                  if (!isTv)
                     callback.onTopRightPad(false);
               } else if (bottomLeftPad.contains(event.x, event.y))
               {
                  callback.setSoundEnabled(!EmuSettings.soundEnabled);
               } else if (bottomRightPad.contains(event.x, event.y))
                  callback.onBottomRightPad(false);

               // Runs for every release outside the outer ring, also when no pad contains the
               // point.
               callback.dismiss();
            }

            // Every release clears the highlight, dismissed or not.
            selected = -1;
            return false;

         default:
            break;
      }
      return false;
   }

   /**
    * Re-reads whether the option is available and shows the menu
    */
   public void refreshOptions()
   {
      // hasQuickSave is read only here and in initialize.
      hasQuickSave = StateMenu.hasSaveFile(8);
      show();
   }

   /**
    * Shows the menu and unselects all of the buttons
    */
   public void show()
   {
      // Dropping held key bits means their later release triggers nothing, and the menu opens with
      // no highlight.
      flags = 0;
      selected = -1;
      active = true;
   }
}
