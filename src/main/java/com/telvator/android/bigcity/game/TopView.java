package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import java.util.ArrayList;

public class TopView extends XMLCollection
{
  String testString;
  int score;
  int opponentScore;
  float time;
  Paint paint;
  int opaqueHeight;
  
  /**
   * Overlays and the timer background start hidden. Score, opponent score and time start at -1, so
   * the first value set counts as a change.
   */
  public TopView(Context game)
  {
    super(game,new CGRect(0,0,App.getWidth(),App.getHeight()),R.xml.gameboarduitop);
    
    hideObject("ANI_FINISHED");
    hideObject("ANI_FINISHED_MINI");
    hideObject("ANI_BONUS_TITLE");
    hideObject("ANI_QUICK_BONUS");
    
    testString=null;
    
    XMLText text=findText("TEXT_ROUND_60");
    int levels=App.get().getMaxLevels();
    if(text != null)
    	text.setText(levels+"");
    
    time=-1f;
    opponentScore=-1;
    score=-1;
    
    hideObject("TIMER_BG");
    
    switch (App.BUILD)
    {
      case 1:
        opaqueHeight=55;
        break;
      default:
        opaqueHeight=46;
    }
  }
  /**
   * Points in the top opaqueHeight pixels (55 on build 1, else 46) count as hits on this view even
   * where super would not.
   */
  boolean pointInside(CGPoint pt,MotionEvent event)
  {
    if (pt.y<opaqueHeight)
    {
      return true;
    }
    return super.pointInside(pt, event);
  }
  public boolean touchesBegan(ArrayList <MotionEvent> touches)
  {
    return false;
  }
  public void dealloc()
  {
    testString=null;
    super.dealloc();
  }
  
  
  void setTestString(String str)
  {
    testString=str;
    setNeedsDisplay();
  }
  /**
   * The debug string is drawn over a 200-wide black strip at alpha 127 of 255.
   */
  public void draw(Canvas canvas)
  {
    if (testString!=null)
    {
      if (paint==null) paint=Utils.createFillPaint();
      CoolFont font=App.get().fontByName(null);
      paint.setARGB(127, 0,0,0);
      canvas.drawRect(0,0,200,font.height,paint);
      
      font.drawString(canvas,testString,1,1,20, getPaint());
    }
    
  }
  
  void setLevel(int level)
  {
    XMLText text=(XMLText)findObject("TEXT_ROUND");
    text.setString((level+1)+"");
  }
  
  void setScore(int _score)
  {
    // The sound and wow animation play only on a rise while the current collection is in state 2.
    boolean increased=_score>score;
    score=_score; 
    XMLText text=(XMLText)findObject("TEXT_SCORE");
    text.setString(score+"");
    
    // sound effects
    App app = App.get();
    if(app!= null && increased)
    {
    	if(app.currentXMLCollection!= null  && app.currentXMLCollection.state == 2 )
    	{
    		app.playSound(R.raw.scoreincrease);
    		text.showWowAnimation(1);
    	}
    }
  }
  void setOpponentScore(int _score)
  {
    // Any change, including a drop, shows the wow animation.
    boolean increased=_score!=opponentScore;
    opponentScore=_score;
    XMLText text=(XMLText)findObject("TEXT_NET_SCORE");
    text.setString(opponentScore+"");
    
    // display wow
    if(increased)
    	text.showWowAnimation(1);
  }
  
  void setTime(float _time)
  {
    // Text is refreshed only when the whole-second part changes: 12.9 to 12.1 skips, 12.1 to 11.9
    // updates.
    boolean updated=((int)time)!=((int)_time);
    time=_time;
    if (updated)
    {
      XMLText text=(XMLText)findObject("TEXT_TIME");
      text.setString(App.timeToString(time));
    }
  }
  void update()
  {
    App app=App.get();
    setLevel(app.gameSettings.level);
    {
      // score is assigned before setScore, so setScore sees no rise and plays no sound or wow
      // here.
      score = app.score();
      setScore(score);
    }
    setTime(app.gameSettings.time);
    
    {
      boolean relaxed=app.gameSettings.relaxedMode;

      findObject("TEXT_TIME_RELAXED").hidden=!relaxed;

      findObject("TEXT_TIME_TITLE").hidden=relaxed;
      findObject("TEXT_TIME").hidden=relaxed;
      findObject("TEXT_ROUND_TITLE").hidden=false;
      findObject("TEXT_ROUND").hidden=false;
      findObject("TEXT_ROUND_OF").hidden=false;
      findObject("TEXT_ROUND_60").hidden=false;
      findObject("TEXT_NET_TITLE").hidden=true;
      findObject("TEXT_NET_SCORE").hidden=true;
      
      String s=app.getString(null,R.string.str_game_board_ui_top_03);
      
      
      findText("TEXT_SCORE_TITLE").setText(s);
      
    }
    
    findText("TEXT_ROUND_60").setString(app.getMaxLevels()+"");
  }
  /**
   * Returns the animation duration, or 0 if the object is missing; the text starts fully
   * transparent.
   */
  float showNextStop()
  {
    App game=App.get();
    
    XMLText ani=findText("ANI_FINISHED_MINI");
    if (ani==null) return 0f;
    
    ani.anchorPoint=new CGPoint(0.5f,1);
    ani.hidden=false;
    ani.setAlpha(0f);
    
    ani.setText(Utils.getReplacedString(game.getString(null, R.string.str_ani_finished_mini), game.getMapNameOneLine(game.gameSettings.level)));
    
    CAAnimation anim=Animation.makeNextStopAnimation();
    ani.addAnimation(anim,null);
    
    return anim.duration();
  }
  void hideNextStop()
  {
    XMLText ani=findText("ANI_FINISHED_MINI");
    if (ani==null) return;
    ani.removeAllAnimations();
    ani.hidden=true;
  }
}
