/*
 * Subclasses ZoomableImageView, passes the three standard view constructors through, and draws
 * exactly as its parent does, adding no behaviour of its own.
 */
package com.calvivio.slay.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.calvivio.shared.view.ZoomableImageView;

public class SlayGameView extends ZoomableImageView
{
  public SlayGameView(Context context)
  {
    super(context);
  }

  public SlayGameView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public SlayGameView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
  }
}
