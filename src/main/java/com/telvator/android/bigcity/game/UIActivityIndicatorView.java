package com.telvator.android.bigcity.game;

import android.graphics.Canvas;

/**
 * Empty-frame view that draws nothing.
 */
public class UIActivityIndicatorView extends UIView
{
  public UIActivityIndicatorView()
  {
    super(new CGRect());
  }
  public void draw(Canvas canvas)
  {
    
  }
}
