package com.calvivio.slay.state;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stores miscellaneous settings
 */
public class GameSettings {
	/**
	 * readFrom and writeTo share one layout: music, sound and vibration at one byte each, then
	 * highScore and difficulty as 4-byte ints, 11 bytes in all. Changing the order in only one
	 * method misreads saved data.
	 */
	private int highScore;
	private boolean soundEnabled;
	private boolean musicEnabled;
	private boolean vibrationEnabled;
	private int difficulty;

	/**
	 * Set current difficulty
	 */
	public void setDifficulty(int newDifficulty){
		// There is no range check, but NameGenerator.getDifficultyName names only 0 to 3.
		difficulty = newDifficulty;
	}
	
	/**
	 * Reads settings from input stream
	 */
	public void readFrom(final DataInputStream in) {
		// If a read fails, e.g. on a stream that is too short, fields read before the failure keep
		// their new values and the rest keep their old ones. The error is only printed.
		try {
			musicEnabled = in.readBoolean();
			soundEnabled = in.readBoolean();
			vibrationEnabled = in.readBoolean();
			highScore = in.readInt();
			difficulty = in.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Writes settings to output stream
	 */
	public void writeTo(final DataOutputStream out) {
		// Write errors are printed and not passed to the caller, so the caller cannot tell when a
		// write stopped partway.
		try {
			out.writeBoolean(musicEnabled);
			out.writeBoolean(soundEnabled);
			out.writeBoolean(vibrationEnabled);
			out.writeInt(highScore);
			out.writeInt(difficulty);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Set user setting for music
	 */
	public void setMusicEnabled(boolean musicOn) {
		musicEnabled = musicOn;
	}
	
	/**
	 * Get user setting for music
	 */
	public boolean getMusicEnabled() {
		return musicEnabled;
	}

	/**
	 * Update high score
	 */
	public void setHighScore(int newHighScore) {
		highScore = newHighScore;
	}

	/**
	 * Set user setting for sound
	 */
	public void setSoundEnabled(boolean soundOn) {
		soundEnabled = soundOn;
	}
	
	/**
	 * Get user setting for sound
	 */
	public boolean getSoundEnabled(){
		return soundEnabled;
	}
	
	/**
	 * Get current difficulty
	 */
	public int getDifficulty(){
		return difficulty;
	}
	
	/**
	 * Set user setting for vibration
	 */
	public void setVibrationEnabled(boolean vibrationOn){
		vibrationEnabled = vibrationOn;
	}
	
	/**
	 * Get high score value
	 */
	public int getHighScore(){
		return highScore;
	}
	
	/**
	 * Get user setting for vibration
	 */
	public boolean getVibrationEnabled(){
		return vibrationEnabled;
	}
}
