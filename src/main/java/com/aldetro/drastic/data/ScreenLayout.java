package com.aldetro.drastic.data;

/**
 * Where the two DS screens are drawn. screenOption is the layout's on/off choice stored with it.
 */
public class ScreenLayout {
	public ControlRect topScreen = new ControlRect();
	public ControlRect bottomScreen = new ControlRect();
	public boolean screenOption;
}
