package com.calvivio.slay.state;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stores the result of one island, keyed by its seed
 */
public class GameSettings {
	/**
	 * readFrom and writeTo share one layout: finished, won and surrendered at one byte each, then
	 * highScore and seed as 4-byte ints, 11 bytes in all. Changing the order in only one
	 * method misreads saved data.
	 */
	private int highScore;
	private boolean won;
	private boolean finished;
	private boolean surrendered;
	private int seed;

	/**
	 * Set the island seed
	 */
	public void setSeed(int newSeed){
		seed = newSeed;
	}
	
	/**
	 * Reads the result from input stream
	 */
	public void readFrom(final DataInputStream in) {
		// If a read fails, e.g. on a stream that is too short, fields read before the failure keep
		// their new values and the rest keep their old ones. The error is only printed.
		try {
			finished = in.readBoolean();
			won = in.readBoolean();
			surrendered = in.readBoolean();
			highScore = in.readInt();
			seed = in.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Writes the result to output stream
	 */
	public void writeTo(final DataOutputStream out) {
		// Write errors are printed and not passed to the caller, so the caller cannot tell when a
		// write stopped partway.
		try {
			out.writeBoolean(finished);
			out.writeBoolean(won);
			out.writeBoolean(surrendered);
			out.writeInt(highScore);
			out.writeInt(seed);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Set whether the island was finished
	 */
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	
	/**
	 * Get whether the island was finished
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Update the best result, in turns
	 */
	public void setHighScore(int newHighScore) {
		highScore = newHighScore;
	}

	/**
	 * Set whether the island was won
	 */
	public void setWon(boolean won) {
		this.won = won;
	}
	
	/**
	 * Get whether the island was won
	 */
	public boolean isWon(){
		return won;
	}
	
	/**
	 * Get the island seed
	 */
	public int getSeed(){
		return seed;
	}
	
	/**
	 * Set whether the player surrendered
	 */
	public void setSurrendered(boolean surrendered){
		this.surrendered = surrendered;
	}
	
	/**
	 * Get the best result, in turns
	 */
	public int getHighScore(){
		return highScore;
	}
	
	/**
	 * Get whether the player surrendered
	 */
	public boolean isSurrendered(){
		return surrendered;
	}
}
