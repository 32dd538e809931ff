/*
 * Inflates a ScrollView layout in the constructor and adds it as the only child. The layout's
 * image and text views are kept so that setImage and setText can fill them.
 */
package com.calvivio.slay.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvivio.slay.R;

public class HelpView extends FrameLayout
{
  ImageView image;
  TextView text;

  public HelpView(Context context)
  {
    super(context);
    inflateLayout(context);
  }

  private void inflateLayout(Context context)
  {
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ScrollView rootView = (ScrollView)inflater.inflate(R.layout.help_view_layout, null);
    image = (ImageView)rootView.findViewById(R.id.image);
    text = (TextView)rootView.findViewById(R.id.text);
    addView(rootView);
  }

  public void setImage(int imageId)
  {
    // Set as a background resource, the image stretches to the ImageView's bounds.
    image.setBackgroundResource(imageId);
  }

  public void setText(String s)
  {
    text.setText(s);
  }
}
