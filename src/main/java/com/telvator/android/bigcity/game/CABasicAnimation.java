/*
 * Builds ready-made ASGAnimation instances: position animations from a start point and an end
 * point, and opacity animations for fading. Each constructor or factory adds two entries in order,
 * then calls setDurationByKeyTimes so the duration comes from what was added. The two-point
 * constructors pass 0.2f for ac when none is given.
 */
package com.telvator.android.bigcity.game;

public class CABasicAnimation extends ASGAnimation {

	public CABasicAnimation(int type) {
		super(type);
	}

	public CABasicAnimation(CGPoint from, CGPoint to,final float ac) {
		this(from.x,from.y,to.x,to.y,ac);
	}

	public CABasicAnimation(CGPoint from, CGPoint to) {
		this(from.x,from.y,to.x,to.y,0.2f);
	}

	public CABasicAnimation(final float xfrom, final float yfrom, final float xto, final float yto,final float ac) {
		super(AnimationStageGroup.POSITION);	//по координатам
		add(xfrom, yfrom, ac);
		add(xto, yto, 0);
		setDurationByKeyTimes ();
	}

	public static CABasicAnimation creatFadeInAnimation(float val) {
		CABasicAnimation fadeInAnim = new CABasicAnimation(AnimationStageGroup.OPACITY);
		fadeInAnim.add(0,val);
		fadeInAnim.add(1,0);
		fadeInAnim.setDurationByKeyTimes ();
		return fadeInAnim;
	}

	public static CABasicAnimation creatFadeInAnimation() {
		return creatFadeInAnimation(0.1f);
	}

	public static CABasicAnimation creatFadeOutAnimation() {
		CABasicAnimation fadeOutAnim = new CABasicAnimation(AnimationStageGroup.OPACITY);
		fadeOutAnim.add(1,0.5f);
		fadeOutAnim.add(0,0);
		fadeOutAnim.setDurationByKeyTimes ();
		return fadeOutAnim;
	}
}
