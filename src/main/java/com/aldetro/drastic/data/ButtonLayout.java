package com.aldetro.drastic.data;

/**
 * The touch controls of one layout: nine controls and four options, as stored in a layout file.
 */
public class ButtonLayout {
	public ControlRect dpad = new ControlRect();
	public ControlRect faceButtons = new ControlRect();
	public ControlRect leftShoulder = new ControlRect();
	public ControlRect rightShoulder = new ControlRect();
	public ControlRect startButton = new ControlRect();
	public ControlRect selectButton = new ControlRect();
	public ControlRect menuButton = new ControlRect();
	public ControlRect fastForwardButton = new ControlRect();
	public ControlRect analogStick = new ControlRect();
	public boolean firstOption;
	public boolean secondOption;
	public boolean thirdOption;
	public boolean fourthOption;
}
