package com.telvator.android.bigcity.game;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;

public class SkipView extends UIView
{
  /**
   * Full-screen exclusive catcher: any touch-down skips the running animation and is consumed.
   */
  public SkipView(App game)
  {
    super(new CGRect(0,0,App.getWidth(),App.getHeight()));
    exclusiveTouch=true;
  }
  public boolean touchesBegan(ArrayList <MotionEvent> touches)
  {
    boolean res=false;
    CGPoint pt=Utils.locationInView(touches, this, MotionEvent.ACTION_DOWN);
    if (pt!=null)
    {
      App game=App.get();
      game.skipAnimation();
      res=true;
    }
    return res;
  }
  public void draw(Canvas canvas)
  {
    
  }
  
}
