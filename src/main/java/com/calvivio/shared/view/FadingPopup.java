/*
 * Shows an image in a transparent popup that stays for 2.5 seconds, then plays the fade animation
 * and dismisses itself when that animation ends. showAt sizes the popup, resets it through hide,
 * shows it at the given position and posts the delayed fade. A tap on the image calls hide, which
 * dismisses at once and removes a fade that has not started yet. onAnimationEnd posts the
 * dismissal to a handler rather than dismissing inside the animation callback.
 */
package com.calvivio.shared.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.calvivio.slay.R;

public class FadingPopup extends PopupWindow implements Animation.AnimationListener {

	Animation fadeAnimation;
	ImageView imageView;
	Handler handler = new Handler();
	Runnable showRunnable;
	final Handler dismissHandler = new Handler();
	final Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}

	};

	public FadingPopup(Context context, ViewGroup parent) {

		super(context);
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) layoutInflater.inflate(
				R.layout.fading_popup_view, null);
		imageView = (ImageView) layout.findViewById(R.id.sparklesView);
		// The image view is detached from the inflated layout because a view that still has a
		// parent can't become the popup's content.
		layout.removeView(imageView);
		setContentView(imageView);
		// fully transparent background
		setBackgroundDrawable(new ColorDrawable(0x00FF0000));
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setAnimationListener(this);

		imageView.setClickable(true);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();

			}
		});

	}

	/**
	 * Dismisses the popup and cancels a pending fade
	 */
	public void hide() {
		dismiss();
		// Removing showRunnable stops a fade that is still waiting, and clearAnimation drops one
		// already set on the view.
		handler.removeCallbacks(showRunnable);
		showRunnable = null;
		imageView.setVisibility(View.INVISIBLE);
		imageView.clearAnimation();
	}

	/**
	 * @param bitmap
	 */
	public void setImage(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Shows the popup and starts fading it out after a delay
	 * 
	 * @param rootView
	 * @param xpos
	 * @param ypos
	 * @param w
	 * @param h
	 */
	public void showAt(View rootView, int xpos, int ypos, int w, int h) {
		setWidth(w);
		setHeight(h);
		// hide runs first, so a repeated call cancels the previous timer and animation before the
		// new fade is posted.
		hide();
		imageView.setVisibility(View.VISIBLE);

		showAtLocation(rootView, Gravity.NO_GRAVITY, xpos, ypos);
		showRunnable = new Runnable() {
			public void run() {
				imageView.setAnimation(fadeAnimation);
				imageView.startAnimation(fadeAnimation);
			}
		};
		// The fade starts 2500 ms after showing, and onAnimationEnd closes the popup once it
		// finishes.
		handler.postDelayed(showRunnable, 2500);
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The dismissal is posted, so it runs after this animation callback has returned.
		dismissHandler.post(dismissRunnable);

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

}
