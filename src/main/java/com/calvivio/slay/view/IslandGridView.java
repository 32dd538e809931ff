package com.calvivio.slay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivio.slay.R;
import com.calvivio.slay.state.BitmapLoader;
import com.calvivio.slay.state.GameSettings;

public class IslandGridView extends FrameLayout
{
  private int islandIndex;
  private TextView dayView;
  private ImageView crossView;
  private GameSettings islandState;

  public IslandGridView(Context context)
  {
    super(context);
  }

  public IslandGridView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public int getIslandIndex()
  {
    return islandIndex;
  }

  public GameSettings getIslandState()
  {
    return islandState;
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();

    // Child views are only looked up here. Calling setCrossBitmap or setIslandState before
    // inflation finishes would dereference null.
    dayView = (TextView)findViewById(R.id.day_view);
    crossView = (ImageView)findViewById(R.id.cross_view);
  }

  public void setCrossBitmap(Bitmap bitmap)
  {
    crossView.setImageBitmap(bitmap);
  }

  public void setIslandIndex(int islandIndex)
  {
    this.islandIndex = islandIndex;
  }

  /**
   * Both markers start hidden, so a null state shows nothing. A positive high score on a won
   * island shows the number. A finished island that was not won shows the cross view instead,
   * using the surrender bitmap if the player surrendered and the grave bitmap if not. Any other
   * combination leaves both markers hidden.
   */
  public void setIslandState(GameSettings state)
  {
    islandState = state;
    dayView.setVisibility(View.GONE);
    crossView.setVisibility(View.GONE);

    if (islandState != null)
    {
      if (islandState.getHighScore() > 0 && islandState.isWon())
      {
        dayView.setVisibility(View.VISIBLE);
        dayView.setText(String.valueOf(islandState.getHighScore()));
        crossView.setVisibility(View.GONE);
      }
      else
        if (!islandState.isWon() && islandState.isFinished())
        {
          dayView.setText("");

          if (islandState.isSurrendered())
          {
            dayView.setVisibility(View.GONE);
            crossView.setVisibility(View.VISIBLE);
            crossView.setImageBitmap(BitmapLoader.decodeResource(getContext(), R.drawable.surrender));
          }
          else
          {
            dayView.setVisibility(View.GONE);
            crossView.setVisibility(View.VISIBLE);
            crossView.setImageBitmap(BitmapLoader.decodeResource(getContext(), R.drawable.grave));
          }
        }
    }
  }
}
