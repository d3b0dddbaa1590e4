package com.aldetro.drastic.data;

/**
 * What a layout file holds beside the screens and controls: the background image's file name.
 */
public class LayoutExtras {
	public String backgroundName;
}
