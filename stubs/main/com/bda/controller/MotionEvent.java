/* Stand-in for the MOGA controller SDK's motion event: axis values under Android's axis numbers. */
package com.bda.controller;

public class MotionEvent {
	public static final int AXIS_X = android.view.MotionEvent.AXIS_X;
	public static final int AXIS_Y = android.view.MotionEvent.AXIS_Y;
	public static final int AXIS_Z = android.view.MotionEvent.AXIS_Z;
	public static final int AXIS_RX = android.view.MotionEvent.AXIS_RX;
	public static final int AXIS_RY = android.view.MotionEvent.AXIS_RY;
	public static final int AXIS_RZ = android.view.MotionEvent.AXIS_RZ;
	public static final int AXIS_HAT_X = android.view.MotionEvent.AXIS_HAT_X;
	public static final int AXIS_HAT_Y = android.view.MotionEvent.AXIS_HAT_Y;
	public static final int AXIS_LTRIGGER = android.view.MotionEvent.AXIS_LTRIGGER;
	public static final int AXIS_RTRIGGER = android.view.MotionEvent.AXIS_RTRIGGER;

	private final float[] axes = new float[64];

	public float getAxisValue(int axis) {
		return axes[axis];
	}
}
