/*
 * Wraps an AnimatedSprite built from one bitmap or a frame array.
 */
package com.calvivio.slay.Game;

import android.graphics.Bitmap;

import com.calvivio.shared.sprite.AnimatedSprite;

public class Piece {
	public AnimatedSprite animation;
	public int frame;
	public boolean visible;

	public void initSprite(Bitmap bitmap, int x, int y){
		
		animation = new AnimatedSprite(bitmap,x,y);
		this.visible=false;
	
	}
	public void initAnimation(Bitmap[] frames, int speed, int x, int y){
		
		// frames must be non-empty, because width and height come from frames[0]. The frame count
		// is frames.length.
		animation = new AnimatedSprite(x, y, frames, frames[0].getWidth(), frames[0].getHeight(), frames.length, speed);
		
	}

}
