// Stand-in for the Nokia UI API's tone player, a device that no registry serves. It keeps the
// playing state the game reads and makes no sound, so a play lasts until stop().
package com.nokia.mid.sound;

public class Sound {

	private static final int PLAYING = 0;
	private static final int STOPPED = 1;

	private int state = STOPPED;

	public Sound(byte[] data, int type) {
	}

	public int getState() {
		return state;
	}

	public void play(int loop) {
		state = PLAYING;
	}

	public void stop() {
		state = STOPPED;
	}
}
