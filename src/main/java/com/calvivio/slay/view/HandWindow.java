/*
 * Draws a background bitmap in a centred box half the view's width and height, and optionally an
 * overlay bitmap in a box of the same size shifted upward. initLayout must run before the first
 * draw, since onDraw uses the background bitmap and its rects. showOverlay supplies the overlay
 * and makes the view visible.
 */
package com.calvivio.slay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

public class HandWindow extends View
{
  RectF backgroundRect;
  RectF overlayRect;
  Rect overlaySrc;
  Rect backgroundSrc;
  Bitmap overlayBitmap;
  Bitmap backgroundBitmap;

  public HandWindow(Context context)
  {
    super(context);
  }

  public HandWindow(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public HandWindow(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public void hide()
  {
    setVisibility(View.INVISIBLE);
  }

  public void showOverlay(Bitmap overlay)
  {
    // The source rect spans the whole overlay, so the overlay is scaled into overlayRect.
    overlaySrc = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
    overlayBitmap = overlay;
    setVisibility(View.VISIBLE);
    invalidate();
  }

  public void initLayout(Bitmap background, int width, int height)
  {
    setBackgroundDrawable(new ColorDrawable(0));
    backgroundBitmap = background;

    // Example: for an 800 by 600 view, the box is 400 by 300 at left 200 and top 150. The overlay
    // then starts at top 75.
    int width2 = width * 8 / 16;
    int height2 = height * 8 / 16;
    int left = width / 2 - width2 / 2;
    int top = height / 2 - height2 / 2;

    backgroundRect = new RectF(left, top, left + width2, top + height2);
    overlayRect = new RectF(backgroundRect);
    // The overlay is the background rectangle moved up by a quarter of its height.
    overlayRect.offset(0, -overlayRect.height() / 4);
    backgroundSrc = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    // isShown is false if this view or any ancestor is not visible, so hidden windows draw
    // nothing.
    if (isShown())
    {
      try
      {
        canvas.drawBitmap(backgroundBitmap, backgroundSrc, backgroundRect, null);

        // The overlay stays null until showOverlay is called, so only the background is drawn.
        if (overlayBitmap != null)
        {
          canvas.drawBitmap(overlayBitmap, overlaySrc, overlayRect, null);
        }
      }
      catch (Exception ex)
      {
        // drawing errors are ignored
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
