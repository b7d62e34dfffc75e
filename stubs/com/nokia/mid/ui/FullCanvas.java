/*
 * Stand-in for the phone's Nokia UI full-screen canvas, so the game runs in MicroEmulator.
 * A plain Canvas in MIDP 2.0 full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
