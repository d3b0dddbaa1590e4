/* Stand-in for the MOGA controller SDK's motion event: axis values under Android's axis numbers. */
package com.bda.controller;

public class MotionEvent {
	public static final int AXIS_X = android.view.MotionEvent.AXIS_X;
	public static final int AXIS_Y = android.view.MotionEvent.AXIS_Y;

	private final float[] axes = new float[64];

	public float getAxisValue(int axis) {
		return axes[axis];
	}
}
