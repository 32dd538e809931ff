/*
 * Draws a translucent panel with a header strip and, when the game fragment reports a selection,
 * shows that selection's net income and coin reserve above two fanned rows of icons, one row on
 * each half. Taps on the left or right half become buy callbacks. setup must run before the view
 * is drawn or touched, because drawing and touch handling read the fragment, the bitmaps, the
 * listener and the pixel sizes it computes. onMeasure caches the size that drawContent lays out
 * against. Drawing and touch handling use the same 10-coin and 15-coin thresholds for the left and
 * right halves.
 */
package com.calvivio.slay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.calvivio.slay.fragment.GameManagerFragment;
import com.calvivio.slay.state.TextRenderer;

public class BuyWindow extends View implements View.OnTouchListener
{
  int headerHeight;
  int iconHeight;
  int iconWidth;
  int textSize;
  BuyWindowListener listener;
  Paint paint = new Paint();
  GameManagerFragment fragment;
  DisplayMetrics displayMetrics;
  Bitmap smallIcon;
  Bitmap largeIcon;
  int measuredWidth;
  int measuredHeight;

  public BuyWindow(Context context)
  {
    super(context);
  }

  public BuyWindow(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public BuyWindow(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  /**
   * Fills the header band and then the body band, each with a translucent fill and a darker
   * outline. A single RectF is reused by moving its top and bottom between the two bands.
   */
  private void drawContent(Canvas canvas)
  {
    RectF rect = new RectF(0, 0, measuredWidth, headerHeight);
    canvas.save();

    paint.setColor(0xCC999999);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRect(rect, paint);
    paint.setColor(0x99000000);
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawRect(rect, paint);

    rect.top = headerHeight;
    rect.bottom = measuredHeight;

    paint.setColor(0xCCCCCCCC);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRect(rect, paint);
    paint.setColor(0x99000000);
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawRect(rect, paint);

    if (fragment.hasSelection())
    {
      int netIncome = fragment.getSelectedNetIncome();

      String text;
      Rect iconBounds;
      paint.setTextSize(textSize);
      paint.setColor(Color.BLACK);
      paint.setTypeface(Typeface.SANS_SERIF);

      // The baseline sits half the text size below the header's middle, so digits appear roughly
      // centred in the header. For example, a header of 48 px with text of 30 px gives 24 + 15 =
      // 39.
      int yCenter = headerHeight / 2 + textSize / 2;

      // The sign picks the colour and the prefix. For example, 3 gives a green "+3", 0 gives a
      // black "+0", and -4 gives a red "-4", because %d already supplies the minus.
      if (netIncome > 0)
      {
        text = String.format("+%d", netIncome);
        paint.setColor(Color.GREEN);
      }
      else
        if (netIncome == 0)
        {
          text = String.format("+%d", netIncome);
          paint.setColor(Color.BLACK);
        }
        else
        {
          text = String.format("%d", netIncome);
          paint.setColor(Color.RED);
        }

      // Net income is centred at a quarter of the width and the reserve at three quarters, above
      // the left and right icon rows.
      TextRenderer.drawAligned(canvas, paint, 2, measuredWidth / 4, yCenter, text);

      int reserveAmount = fragment.getSelectedCoins();
      text = String.format("%d", reserveAmount);
      paint.setColor(Color.BLACK);

      TextRenderer.drawAligned(canvas, paint, 2, 3 * measuredWidth / 4, yCenter, text);
      // The source rect is the whole bitmap, so each icon is scaled to iconWidth by iconHeight.
      iconBounds = new Rect(0, 0, smallIcon.getWidth(), smallIcon.getHeight());

      if (reserveAmount >= 10)
      {
        // One small icon is drawn per 10 coins, up to 6. For example, a reserve of 35 gives 3
        // icons.
        int smallIcons = Math.min(6, reserveAmount / 10);

        for (int i = 0; i < smallIcons; ++i)
        {
          // The term (2i - n + 1) is symmetric about zero, so the icons fan out around the
          // quarter-width centre, 3 * iconWidth / 40 apart. With n = 3 and iconWidth = 80, the
          // offsets are -6, 0 and +6 px.
          float left = (float)(measuredWidth / 4 - iconWidth / 2 + 1.5d * (i * 2 - smallIcons + 1) * iconWidth / 40);
          // Halfway between headerHeight and measuredHeight is the body's vertical centre. The
          // bitmap's own height, not iconHeight, is used to centre the icon on it.
          float top = measuredHeight / 2 + headerHeight / 2 - smallIcon.getHeight() / 2;
          float right = left + iconWidth;
          float bottom = top + iconHeight;
          RectF position = new RectF(left, top, right, bottom);
          canvas.drawBitmap(smallIcon, iconBounds, position, paint);
        }
      }

      if (reserveAmount >= 15)
      {
        // One large icon is drawn per 15 coins, up to 6. For example, a reserve of 35 gives 2
        // icons.
        int bigIcons = Math.min(6, reserveAmount / 15);
        float top = measuredHeight / 2 + headerHeight / 2 - largeIcon.getHeight() / 2;
        iconBounds = new Rect(0, 0, largeIcon.getWidth(), largeIcon.getHeight());

        for (int i = 0; i < bigIcons; ++i)
        {
          float left = (float)(3 * measuredWidth / 4 - iconWidth / 2 + 1.5d * (i * 2 - bigIcons + 1) * iconWidth / 40);
          float right = left + iconWidth;
          float bottom = top + iconHeight;
          RectF position = new RectF(left, top, right, bottom);
          canvas.drawBitmap(largeIcon, iconBounds, position, paint);
        }
      }
    }

    canvas.restore();
  }

  public void show()
  {
    setVisibility(View.VISIBLE);
  }

  /**
   * Sets sizes from display density: a 24 dp header, 15 sp text and 40 by 40 dp icons. The
   * transparent background drawable lets the panel's translucent fills show through.
   */
  public void setup(Context context, GameManagerFragment fragment, Bitmap smallIcon, Bitmap largeIcon, BuyWindowListener listener)
  {
    this.fragment = fragment;
    setBackgroundDrawable(new ColorDrawable(0));
    this.listener = listener;
    this.largeIcon = largeIcon;
    this.smallIcon = smallIcon;
    paint.setAntiAlias(true);
    displayMetrics = getContext().getResources().getDisplayMetrics();
    headerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, displayMetrics);
    textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, displayMetrics);
    iconWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
    iconHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
    setOnTouchListener(this);
  }

  public void hide()
  {
    setVisibility(View.INVISIBLE);
  }

  public void refresh()
  {
    invalidate();
  }

  @Override
  protected void onDetachedFromWindow()
  {
    // Drops the references to the fragment, listener and bitmaps so that a detached view no longer
    // keeps them reachable.
    fragment = null;
    listener = null;
    largeIcon = null;
    smallIcon = null;
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    drawContent(canvas);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // These cached sizes are read by drawContent.
    measuredWidth = getMeasuredWidth();
    measuredHeight = getMeasuredHeight();
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    // Only ACTION_DOWN is handled. True is returned only when a buy fires, so every other touch
    // passes through unconsumed. A tap on the left half with fewer than 10 coins does not go on to
    // test the right half.
    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      Rect left = new Rect(0, 0, getWidth() / 2, getHeight());
      Rect right = new Rect(getWidth() / 2, 0, getWidth(), getHeight());
      int reserveAmount = fragment.getSelectedCoins();

      if (left.contains((int)event.getX(), (int)event.getY()))
      {
        if (reserveAmount >= 10)
        {
          listener.onLeftBuy();
          return true;
        }
      }
      else
        if (right.contains((int)event.getX(), (int)event.getY()) && reserveAmount >= 15)
        {
          listener.onRightBuy();
          return true;
        }
    }

    return false;
  }
}
