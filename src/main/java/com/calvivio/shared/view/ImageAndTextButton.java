package com.calvivio.shared.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class ImageAndTextButton extends Button {

	public ImageAndTextButton(Context context) {
		super(context);
	}

	public ImageAndTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageAndTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The label is drawn here alone, not also centred by Button's onDraw; the background
		// is drawn before onDraw. The paint takes the text colour that Button's onDraw would set.
		Paint p = getPaint();
		p.setColor(getCurrentTextColor());

		String label = getText().toString();
		float width = p.measureText(label);

		float textHeight = p.getTextSize();

		// The text is centred horizontally with its baseline one text size plus 2 px above the
		// bottom. For example, height 100 and text size 20 give baseline 78.
		canvas.drawText(label, getMeasuredWidth() / 2 - width / 2, getHeight()
				- textHeight - 2, p);

	}

}
