/*
 * Stand-in for the phone's speaker (Nokia sound API). It keeps its state and gain and plays
 * nothing.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	public static final int SOUND_STOPPED = 0;
	public static final int SOUND_PLAYING = 1;

	private int state = SOUND_STOPPED;

	private int gain;

	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void resume() {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public void release() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}
}
