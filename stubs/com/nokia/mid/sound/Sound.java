// Stand-in for the Nokia UI API's tone player, a device that no registry serves. It keeps the
// playing state the game reads and makes no sound, so a play lasts until stop().
package com.nokia.mid.sound;

public class Sound {

	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV = 5;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
	}

	public int getState() {
		return state;
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}
}
