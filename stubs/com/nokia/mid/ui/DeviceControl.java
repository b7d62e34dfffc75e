/*
 * Stand-in for the phone's vibrator and lights (Nokia UI). A device: it does nothing here.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void startVibra(int frequency, long duration) {
	}

	public static void flashLights(long duration) {
	}
}
