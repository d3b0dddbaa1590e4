package com.aldetro.drastic.ui.radial;

/**
 * What the radial menu asks of its owner. Sectors are named by their place on the ring, the pads
 * by their corner; the pads report press and release.
 */
public interface MenuCallback
{
   void onNorthSector();

   void onNorthEastSector();

   void onEastSector();

   void onSouthEastSector();

   void onSouthSector();

   void onSouthWestSector();

   void onWestSector();

   void onNorthWestSector();

   /**
    * down is true on press and false on release. The sector calls carry no state.
    */
   void onTopLeftPad(boolean down);

   void onTopRightPad(boolean down);

   void onBottomRightPad(boolean down);

   void onTouchModeChanged(int mode);

   void setShowFps(boolean show);

   void setSoundEnabled(boolean enabled);

   void dismiss();
}
