/*
 * Gives a view an ordered list of child views and passes each per-frame operation down the tree:
 * update, drawing, touches, removal, counting and dealloc. Children can be attached at once or
 * queued with later=true. Queued ones join only when addSubviews runs, which also empties the
 * queues of nested containers. List order is paint order, so later children are drawn on top and
 * get touches first.
 */
package com.telvator.android.bigcity.game;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public abstract class ComplexUIView  extends UIView{
	protected boolean onlyParentProcessTouches = false;
	private ArrayList<UIView> subviews ;
	/**
	 * Views queued with the later flag stay here, not drawn, updated or touched, until addSubviews
	 * moves them into subviews.
	 */
	private ArrayList<UIView> preAddSubviews;
	
	
	public ComplexUIView (CGRect _frame)
	{
		super (_frame);
		subviews = new ArrayList<UIView>();	
		preAddSubviews = new ArrayList<UIView>();
	}

	public ListIterator<UIView> subviews()
	{
		return subviews.listIterator();
	}
	public void addSubview (UIView sub,boolean later)
	{
		addSubviewLater(sub,null, null, later);
	}
	private void addSubviewLater(UIView sub,UIView aboveTarget, UIView belowTarget, boolean later)
	{
		sub.setSuperview(this);
		sub.aboveTarget = aboveTarget;
		sub.belowTarget = belowTarget;
		if(later)
			preAddSubviews.add(sub);
		else 
			addRealView(sub);
	}
	public void insertSubviewAbove (UIView sub, UIView target, boolean later)
	{
		addSubviewLater(sub,target, null,later);
	}
	public void insertSubviewBelow (UIView sub, UIView target,boolean later)
	{
		addSubviewLater(sub,null, target,later);
	}
	
	public int size() {
		return subviews.size();
	}
	public void removeView(UIView view)
	{
		if (subviews.contains(view))
			subviews.remove(view);
	}
	/**
	 * Example: with children [A, B, C], inserting X above B gives [A, B, X, C], and inserting it
	 * below B gives [A, X, B, C]. If the target is not a child, the view goes at the end. The
	 * target fields are cleared once they are used.
	 */
	private void addRealView(UIView view ) {
		if (view.aboveTarget != null) {
			int index = subviews.indexOf(view.aboveTarget);
			view.aboveTarget = null;
			if (index >= 0)
				subviews.add(index+1, view);
			else subviews.add(view);
		}
		else if (view.belowTarget != null) {
			int index = subviews.indexOf(view.belowTarget);
			view.belowTarget = null;
			if (index >= 0)
				subviews.add(index, view);
			else subviews.add(view);
		}
		else subviews.add(view);
		
	}
	
	/**
	 * Queued views have their remove flag cleared before they join, and then every complex child
	 * repeats this step for its own queue.
	 */
	public void addSubviews ()
	{
		Iterator<UIView> iter = preAddSubviews.iterator();
		while (iter.hasNext())
		{
			UIView view = iter.next();
			view.setNeedToRemove(false);
			addRealView (view);
		}
		preAddSubviews.clear();

		iter = subviews.iterator();
		while (iter.hasNext())
		{
			UIView view = iter.next();
			if (view instanceof ComplexUIView)
				((ComplexUIView)view).addSubviews();
		}
	}
	/**
	 * An inactive view skips its whole subtree. Children are updated before the view's own update
	 * and get cnt+1, one more than their parent.
	 */
	public void update(long time, int cnt) {
		if (!nonActive()) {
			UIView view;
			int size = subviews.size();
			for (int i = 0; i < size; i++) {
				view = subviews.get(i);
				view.update(time, cnt+1);
			}
			super.update(time, cnt);
		}
	}
	public CAAnimation animationForKey(String key) {
		if (key != null) {
			CAAnimation anim = super.animationForKey(key);
			if (anim != null)
				return anim;
			Iterator<UIView> iter = subviews.iterator();
			
			while (iter.hasNext())
			{
				UIView view = iter.next();
				anim = view.animationForKey(key);
				if (anim != null)
					return anim;
			}
		}
		return null;
	}
	public void stopAnimating() {
		super.stopAnimating();
		Iterator<UIView> iter = subviews.iterator();
		
		while (iter.hasNext())
		{
			UIView view = iter.next();
			view.stopAnimating();
		}
	}
	/**
	 * The save and restore pair keeps the canvas effects from adjustEffects away from sibling
	 * views. Children are drawn only when the resulting alpha is above zero, and they are placed
	 * from this view's computed draw point.
	 */
	@Override
	public void drawRect(Canvas canvas, float x, float y) {
		if (!nonActive()) {
			canvas.save();
			setAnimationAlpha(2);
			setParentPoint(x,y);
			
			super.adjustEffects(canvas);
			if (getResultAlpha() > 0)
			{
				draw(canvas);
				x = getDrawX();
				y = getDrawY();
				Iterator<UIView> iter = subviews.iterator();
				
				while (iter.hasNext())
				{
					UIView view = iter.next();
					if (!view.nonActive()) {
						view.drawRect(canvas, x, y);
					}
				}
			}
			canvas.restore();
		}
	}
	/**
	 * Children are tried from the topmost down, and the first one that takes the touch ends the
	 * search. The view itself handles the touch only if no child did, or straight away when
	 * onlyParentProcessTouches is set.
	 */
	@Override
	public boolean updateTouched(ArrayList<MotionEvent> tBegan, ArrayList<MotionEvent> tMoved, ArrayList<MotionEvent> tEnded, ArrayList<MotionEvent> tCancelled)
	{
		if(!onlyParentProcessTouches)
			for (int i = subviews.size()-1; i >=0; i--)
			{
				UIView view =  subviews.get(i);
				
				if (!view.nonActive() && view.updateTouched(tBegan,tMoved,tEnded,tCancelled))
				{
					return true;
				}
			}
		return super.updateTouched (tBegan,tMoved,tEnded,tCancelled);
	}
	/**
	 * Every child gets its own removal pass first. If this view is itself marked, its child list
	 * is then emptied completely; if not, only the marked children are dropped.
	 */
	public void removeViewIfNeed() {
		super.removeViewIfNeed();
		if(isNeedToRemove()) {
			ListIterator<UIView> iter = subviews.listIterator();
			while (iter.hasNext())
			{
				UIView view =  iter.next();
				view.removeViewIfNeed();
				if(view.isNeedToRemove())
					iter.remove();
			}
			subviews.clear();
		}else {
			ListIterator<UIView> iter = subviews.listIterator();
			while (iter.hasNext())
			{
				UIView view =  iter.next();
				view.removeViewIfNeed();
				if(view.isNeedToRemove())
					iter.remove();
			}
		}
	}
	@Override
	public void removeAllAnimations() {
		Iterator<UIView> iter = subviews.iterator();
		while (iter.hasNext())
		{
			UIView view =  iter.next();
			view.removeAllAnimations();
		}
		super.removeAllAnimations();
	}
	@Override
	public void removeFromSuperview() {
		Iterator<UIView> iter = subviews.iterator();
		while (iter.hasNext())
		{
			UIView view =  iter.next();
			view.removeFromSuperview();
		}
		super.removeFromSuperview();
	}
	public int countAnimation() {
		int countAnimation = super.countAnimation();
		Iterator<UIView> iter = subviews.iterator();
		while (iter.hasNext())
		{
			UIView view =  iter.next();
			countAnimation += view.countAnimation();
		}
		return countAnimation;
	}
	@Override
	public int countView() {
		int countView = super.countView();
		Iterator<UIView> iter = subviews.iterator();
		while (iter.hasNext())
		{
			UIView view =  iter.next();
			countView += view.countView();
		}
		return countView;
	}
	@Override
	public void dealloc() {
		Iterator<UIView> iter = subviews.iterator();
		
		while (iter.hasNext())
		{
			UIView view = iter.next();
			view.dealloc();
		}

		super.dealloc();
	}
	/**
	 * Counts this view when it is an active modal XMLCollection, then adds the counts of all its
	 * children, whether or not this view is active.
	 */
	@Override
	public int getModalDialogCount() {
		int countModal = 0;
		if((this instanceof XMLCollection) && ((XMLCollection)this).isModal && !nonActive()) countModal++;

		Iterator<UIView> iter = subviews.iterator();
		
		while (iter.hasNext())
		{
			UIView view = iter.next();
			countModal += view.getModalDialogCount();
		}
		return countModal;
	}
}
