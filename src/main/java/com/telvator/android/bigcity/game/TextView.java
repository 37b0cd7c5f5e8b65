package com.telvator.android.bigcity.game;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;

/**
 * Draws CoolFont text; with maxWidth above 0 the text is wrapped into lines and the frame sized to
 * fit.
 */
public class TextView extends UIView
{
  CoolFont font;
  String text;
  ArrayList<String> strings;
  CGPoint pos;
  int align;
  int maxWidth=0;
  
  public TextView(CoolFont _font,CGPoint _pos,int _align)
  {
    super(Utils.CGRectMake(null, 0, 0, 0, 0));
    font=_font;
    pos=_pos;
    align=_align;
    
    backgroundColor=Color.WHITE;
    clearsContextBeforeDrawing=false;
    userInteractionEnabled=false;

  }
  public TextView(CoolFont _font,CGPoint _pos,int _align,int _maxWidth)
  {
    super(Utils.CGRectMake(null, 0, 0, 0, 0));
    font=_font;
    pos=_pos;
    align=_align;
    maxWidth=_maxWidth;
    backgroundColor=Color.WHITE;
    clearsContextBeforeDrawing=false;
    userInteractionEnabled=false;
  }
  
  public void dealloc()
  {
    text=null;
    strings=null;
    super.dealloc();
  }
  
  
  /**
   * Sets text directly, not through setText, so the frame stays 0x0 and drawing is unwrapped.
   */
  public static TextView text(String text,CoolFont coolfont,CGPoint pos,int align)
  {
    TextView obj=new TextView(coolfont,pos,align);
    obj.text=text;
    return obj;
  }
  public void draw(Canvas canvas)
  {
    if (text==null) return;
    if (strings!=null)
    {      
      // horizontal anchor: left edge, centre or right edge of the frame
      int tx;
      if ((align&4)!=0)
      {
        tx=0;
      }
      else if ((align&CoolFont.ANCHOR_HCENTER)!=0)
      {
        tx=(int)(getFrameW()/2);
      }
      else
      {
        tx=(int)(getFrameW());
      }
      // Keeps bits 0x1, 0x4 and 0x8 of align and adds 0x10; align 4 gives 20, the value the
      // unwrapped branch uses.
      int textAlign=(align&0xd)|0x10;
      
      // Lines start at y -1 and step down by font.height.
      int y=-1;
      for (String str:strings)
      {
        font.drawString(canvas,str,tx,y, textAlign, getPaint());
        y+=font.height;
      }
    }
    else
    {
      font.drawString(canvas,text,0,0,20, getPaint());
    }
  }
  void setText(String _text)
  {
    strings=null;
    text=_text;
    if (_text!=null)
    {
      if (maxWidth==0)
      {
        setFrame(0,0,font.stringWidth(text),font.height);
      }
      else
      {
        strings=font.splitString(text, maxWidth);
        CGSize sz=font.getStringsSize(strings, 0);
        setFrame(0,0,sz.w,sz.h);
      }
    }
    setNeedsDisplay();
  }
}
