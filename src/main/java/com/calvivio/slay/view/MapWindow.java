/*
 * Shows a minimap. It draws the island name and difficulty along a top label strip, a translucent
 * rectangle for the visible area, and, while blinking, markers on hexes that are upgradeable or
 * are capitals with coins. Map positions are scaled from a 1280 by 1138 space into the view's map
 * area below the strip. Nothing is drawn until setGame supplies a game. startBlink toggles the
 * markers every 500 ms until stopBlink, which shares the lock with onDraw.
 */
package com.calvivio.slay.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import com.calvivio.slay.Game.Game;
import com.calvivio.slay.Game.Useful;
import com.calvivio.slay.SettingsStore;
import com.calvivio.slay.state.NameGenerator;

public class MapWindow extends ImageView
{
  private DisplayMetrics displayMetrics;
  private float mapWidth;
  private float mapHeight;
  private float textSize;
  private float markerWidth;
  private float markerHeight;
  private boolean blinkOn = false;
  private boolean blinkStopped;
  private int colorScheme = 0;
  private Handler handler;
  private Runnable blinkTask;
  private RectF selectionRect = new RectF();
  private SettingsStore settings;
  private TextPaint textPaint = new TextPaint();
  StringBuilder leftText = new StringBuilder();
  PointF point = new PointF();
  Object lock = new Object();
  Game game;
  String rightText;
  Paint paint = new Paint();
  Paint strokePaint = new Paint();

  public MapWindow(Context context)
  {
    super(context);
    init(context);
  }

  public MapWindow(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context);
  }

  public MapWindow(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context);
  }

  public void redraw()
  {
    invalidate();
  }

  public void setSelection(float x, float y, float w, float h, float mapWidth, float mapHeight)
  {
    // The selection covers the visible fraction of the map. For example, if this.mapWidth is 200
    // and the mapWidth argument is 1280 with w = 2, the selection is 100 px wide, half the
    // minimap.
    float selectionWidth = this.mapWidth * mapWidth / 1280 / w;
    float selectionHeight = this.mapHeight * mapHeight / 1138 / h;

    // x and y are offsets from the map centre in the 1280 by 1138 space. textSize pushes the box
    // below the label strip.
    float left = this.mapWidth / 2 + x * this.mapWidth / 1280 - selectionWidth / 2;
    float top = this.textSize + this.mapHeight / 2 + y * this.mapHeight / 1138 - selectionHeight / 2;

    selectionRect = new RectF(left + 1, top + 1, left + selectionWidth, top + selectionHeight);
    this.invalidate();
  }

  public void setLabels(int islandIndex, int difficulty)
  {
    NameGenerator.generateName(islandIndex, leftText);
    rightText = NameGenerator.getDifficultyName(difficulty);
  }

  public void init(Context context)
  {
    settings = new SettingsStore(context);
    colorScheme = settings.getColorScheme();

    displayMetrics = getContext().getResources().getDisplayMetrics();
    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, displayMetrics);
    // Top padding equal to the text height reserves the label strip above the image.
    this.setPadding(1, (int)textSize, 1, 0);

    // The map area is 100 dp square minus the label strip. With a density and font scale of 2,
    // textSize is 24, mapWidth is 200 and mapHeight is 176.
    this.mapWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);
    this.mapHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics) - textSize;

    markerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.4f, displayMetrics);
    markerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.4f, displayMetrics);

    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(textSize);
    textPaint.setTextAlign(Paint.Align.LEFT);
    paint.setAntiAlias(true);
    paint.setAlpha(0);

    this.setBackgroundColor(0xCC000099);
  }

  public void startBlink()
  {
    // The handler is created lazily and kept for later calls.
    if (handler == null)
    {
      handler = new Handler();
    }

    blinkStopped = false;
    // Each run flips blinkOn, redraws, and reposts itself 500 ms later through the view's own
    // postDelayed. Only the first run goes through the handler.
    blinkTask = new Runnable()
    {
      public void run()
      {
        if (!blinkStopped)
        {
          blinkOn = !blinkOn;
          redraw();
          postDelayed(this, 500);
        }
      }
    };

    handler.post(blinkTask);
  }

  public void stopBlink()
  {
    // The flag is set first so that a run already executing does not repost.
    blinkStopped = true;

    synchronized (lock)
    {
      handler.removeCallbacks(blinkTask);
      // A run reposts itself through the view's own queue, which the handler does not reach.
      removeCallbacks(blinkTask);
    }

    blinkTask = null;
    handler = null;
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();

    // The scheme is re-read on each attach so that settings changed elsewhere take effect.
    colorScheme = settings.getColorScheme();
    boolean isTextured = settings.getBoolean("USER_SETTINGS_TEXTURED_HEXAGONS");

    // untextured schemes follow the four textured ones
    if (!isTextured)
    {
      colorScheme += 4;
    }
  }

  @Override
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    synchronized (lock)
    {
      // Until a game is set, not even the underlying image is drawn.
      if (game == null)
      {
        return;
      }

      super.onDraw(canvas);
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setColor(Color.WHITE);

      if (leftText != null && rightText != null)
      {
        canvas.drawText(leftText.toString(), 1, this.textSize, textPaint);
        // The difficulty text is right-aligned to the map width with a 1 px margin.
        canvas.drawText(rightText, this.mapWidth - textPaint.measureText(rightText) - 1, textSize, textPaint);
      }

      // Markers appear only in the blink's on phase, during an ongoing human turn.
      if (blinkOn && game.isHumanTurn() && game.isOngoing())
      {
        float scaleX = mapWidth / 1280;
        float scaleY = mapHeight / 1138;

        for (int i = 0; i < 840; ++i)
        {
          // && binds tighter than ||, so a capital with coins is marked whatever its hex type.
          if (game.getHexType(i) != 0 && game.isUpgradeable(i) || game.isCapitalWithCoins(i))
          {
            // The same PointF is passed in and reassigned, so no new point is allocated per hex.
            point = Useful.hexToPointF(i, point);

            float x = point.x * scaleX;
            float y = point.y * scaleY;

            // The shift accounts for the 1 px padding and the label strip above the map.
            x += 1;
            y += 1 + textSize;

            // Scheme 6 is the untextured variant of scheme 2, following the +4 offset in
            // onAttachedToWindow. Both use blue markers instead of red.
            if (colorScheme == 2 || colorScheme == 6)
            {
              paint.setColor(Color.BLUE);
            }
            else
            {
              paint.setColor(Color.RED);
            }

            canvas.drawRect(x, y, x + markerWidth, y + markerHeight, paint);
          }
        }
      }

      // The selection is drawn last in translucent white, so it lies over the markers.
      paint.setColor(0x65FFFFFF);
      canvas.drawRect(selectionRect, paint);
    }
  }

  public void setColorScheme(int theme)
  {
    this.colorScheme = theme;
  }

  public void setGame(Game game)
  {
    this.game = game;
    redraw();
  }
}
