package com.telvator.android.bigcity.game;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Only a touch with a down location acts; it swaps the running "a" animation for one that removes
 * the same target view when it ends.
 */
public class SkipSplash extends UIView
{
  UIView layer;
  
  public SkipSplash(CGRect _frame,UIView _layer)
  {
    super(_frame);
    layer=_layer;
  }
    
  public boolean touchesBegan(ArrayList <MotionEvent> touches)
  {
    boolean res=super.touchesBegan(touches);
    CGPoint pt=Utils.locationInView(touches, this, MotionEvent.ACTION_DOWN);
    if (pt==null) return false;
    
    CAAnimation inAnim=layer.animationForKey("a");
    if (inAnim!=null)
    {                
      App game=App.get();
      BCAAnimation anim = new BCAAnimation();
      anim.add(0.5, 0.0f, 0.0f, 1-layer.getAlpha(), 1.0, 0.0);        
      anim.add(0.0, 0.0f, 0.0f, layer.getAlpha(), 1.0, 0.0);
      anim.commit();
      anim.setDelegate(game);
      anim.setRemovedViewOnAnimationEnd(inAnim.valueForKeyRemove());
      anim.setStringValue("3", "sp");
      
      // Cleared first so the old animation stops before its replacement is added.
      layer.removeAllAnimations();
      
      layer.addAnimation(anim, null);
    }
    
    return res;
  }
  public void draw(Canvas canvas){}
}
