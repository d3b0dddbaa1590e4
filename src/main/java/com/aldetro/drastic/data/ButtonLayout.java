package com.aldetro.drastic.data;

/**
 * The touch controls of one layout: nine controls and which of A, B, X, Y are shown, as stored in
 * a layout file. The face cluster's x,y is its centre; the other controls store their top-left.
 */
public class ButtonLayout {
	public ControlRect dpad = new ControlRect();
	public ControlRect faceButtons = new ControlRect();
	public ControlRect leftTrigger = new ControlRect();
	public ControlRect rightTrigger = new ControlRect();
	public ControlRect start = new ControlRect();
	public ControlRect select = new ControlRect();
	public ControlRect customButton1 = new ControlRect();
	public ControlRect customButton2 = new ControlRect();
	public ControlRect customButton3 = new ControlRect();
	public boolean showA;
	public boolean showB;
	public boolean showX;
	public boolean showY;
}
