/*
 * Drives a tiled sprite view through a timed state machine or, for the old type, drifts cloud
 * images across the screen with a basic animation. One of the initFromXML methods reads the
 * dictionary through init() and sets anType. animate() then starts the cycle: tick() advances the
 * frame and position, computes the next delay, and schedules itself on an NSTimer. That timer
 * advances only when update() forwards elapsed time to it. draw() maps the frame counter to a tile
 * index in a way that depends on anType.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Canvas;

import com.telvator.android.bigcity.R;

public class XMLAnimation extends XMLObj implements AnimationWatcher  {

	public static final int ANIMATION_LIMIT_NONE = 0;              // the animation will be moved out of the screen
	public static final int ANIMATION_LIMIT_REVERSE = 1;           // the animation will bounce when it hits the limit
	public static final int ANIMATION_LIMIT_REPEATE = 2;           // the animation will reappear on the other side when leaving the screen
	public static final int ANIMATION_LIMIT_STOP = 3;              // the animation will stop at the limit

	/**
	 * Animation types set by the initFromXML methods; tick() counts loops differently for reverse,
	 * and draw() picks tiles differently for reverse and oscillate.
	 */
	public static final int ANI_OLD = 0;
	public static final int ANI_SIMPLE = 1;
	public static final int ANI_OSCILLATE = 2;
	public static final int ANI_REVERSE = 3;

	String name;
	int frameNum;
	boolean flipped;
	MultiImage mImage;

	int delayMS;
	int timingPerFrameMS;         // the time per each frame of this animation
	int loops;                    // number of loops this animation will do
	int randomStartLoops;         // ignored if loops > 0 - defines the start of the number of loops.
	int randomEndLoops;           // ignored if loops > 0 - defines the end of the number of loops.

	/**
	 * Exclusive bounds for the random pauses tick() draws: the end delay after a run finishes and
	 * the start delay before the next run.
	 */
	int randomStartDelayMS;
	int randomEndDelayMS;

	/**
	 * Position bounds for movement; crossing moveLeft or moveRight triggers xLimitAction, and
	 * crossing moveTop or moveBottom triggers yLimitAction.
	 */
	int moveLeft;
	int moveRight;
	int moveTop;
	int moveBottom;
	float xPerFrame;
	float yPerFrame;
	int xLimitAction;
	int yLimitAction;
	boolean yLimitFlip;

	int tileCount;
	int tileColumns;
	int startTile;

	/**
	 * Oscillate settings used by calcDestFrame(): the target tile is chosen among the first
	 * leftStartOffset tiles or the last rightStartOffset tiles, depending on which side of
	 * centerTile the frame is.
	 */
	int centerTile;
	int leftStartOffset;
	int rightStartOffset;
	int oscillateChangeDelayMS;
	int destFrame;
	int xMoveDirection;
	int anType;

	/**
	 * Current phase of tick(); while it is AST_STOP, tick() does not schedule the timer.
	 */
	int state;
	public static final int AST_STOP = 0; //waiting for action here
	public static final int AST_BEFORE_ANIMATION = 1; //about to start the animation
	public static final int AST_ANIMATION = 2; //here we do the animation
	public static final int AST_AFTER_ANIMATION = 3; //waiting after the animation has finished

	/**
	 * Created on the first schedule and reset afterwards; loopsLeft counts the frames remaining in
	 * the current run.
	 */
	NSTimer timer;
	int loopsLeft;

	public XMLAnimation(Context context, NSDictionary params) {
		super(context, params);
	}

	/**
	 * init() runs first, then the image is loaded again from the Src name as given (not
	 * lowercased) with the default MultiImage layout, and the frame is resized to it.
	 */
	void initFromXMLOld(Context context, NSDictionary params) {
		init(context, params);
		anType = ANI_OLD;
		frameNum = 0;
		name = params.getStringForKey("Src");
		mImage = new MultiImage(context, name);
		setFrame(pos.x, pos.y, mImage.width, mImage.height);
	}

	void initFromXMLSimple(Context context, NSDictionary params) {
		init(context, params);
		anType = ANI_SIMPLE;
	}

	void initFromXMLReverse(Context context, NSDictionary params) {
		init(context, params);
		anType = ANI_REVERSE;
	}

	/**
	 * Starts at centerTile and picks the first target, so init() must already have read centerTile
	 * and both offsets.
	 */
	void initFromXMLOscillate(Context context, NSDictionary params) {
		init(context, params);
		anType = ANI_OSCILLATE;
		frameNum = centerTile;
		calcDestFrame();
	}

	/**
	 * Reads the shared settings and leaves the view in AST_STOP; each initFromXML method calls it
	 * before setting anType.
	 */
	void init(Context context, NSDictionary params) {
		frameNum = 0;

		tileCount = params.getIntForKey("TileCount");
		timingPerFrameMS = params.getIntForKey("TimingPerFrameMS");
		loops = params.getIntForKey("Loops");
		// Negative loop bounds are clamped to zero, so the random range in tick() never starts
		// below zero.
		randomStartLoops = Math.max(params.getIntForKey("RandomStartLoops"), 0);
		randomEndLoops = Math.max(params.getIntForKey("RandomEndLoops"), 0);
		delayMS = params.getIntForKey("DelayMS");
		randomStartDelayMS = params.getIntForKey("RandomStartDelayMS");
		randomEndDelayMS = params.getIntForKey("RandomEndDelayMS");
		moveLeft = params.getIntForKey("MoveLeft");
		moveRight = params.getIntForKey("MoveRight");
		moveTop = params.getIntForKey("MoveTop");
		moveBottom = params.getIntForKey("MoveBottom");
		xPerFrame = params.getFloatForKey("xPerFrame");
		yPerFrame = params.getFloatForKey("yPerFrame");
		xLimitAction = decodeLimitAction(params.getStringForKey("xLimitAction"));
		yLimitAction = decodeLimitAction(params.getStringForKey("yLimitAction"));
		yLimitFlip = params.getBooleanForKey("yLimitFlip");
		startTile = params.getIntForKey("StartTile");
		tileColumns = params.getIntForKey("tileColumns");

		// The lowercased name is what animate() and animationDidStop() test for the cloud prefix.
		name = params.getStringForKey("Src").toLowerCase();
		mImage = new MultiImage(context, name, tileColumns, -1);
		setFrame(pos.x, pos.y, mImage.width, mImage.height);

		centerTile = params.getIntForKey("CenterTile");
		leftStartOffset = params.getIntForKey("LeftStartOffset");
		rightStartOffset = params.getIntForKey("RightStartOffset");
		oscillateChangeDelayMS = params.getIntForKey("OscillateChangeDelayMS");
		xMoveDirection = params.getIntForKey("xMoveDirection");

		float alpha = params.getFloatForKey("Alpha");
		// A zero or negative alpha leaves the alpha from the superclass unchanged.
		if (alpha > 0) {
			setAlpha(alpha);
		}

		state = AST_STOP;
	}

	/**
	 * Example: with tileCount 10 and rightStartOffset 3, a frame at or below centerTile gives 7 +
	 * r%3, so 7, 8 or 9. A frame past centerTile gives r%leftStartOffset, a tile near the start,
	 * so the frames swing between the two ends.
	 */
	void calcDestFrame() {
		if (frameNum > centerTile) {
			destFrame = (Utils.arc4random()%leftStartOffset);
		} else {
			destFrame = (tileCount-rightStartOffset + Utils.arc4random()%rightStartOffset);
		}
	}

	/**
	 * The accepted spelling is ANIMATION_LIMIT_REPEAT; any other string, null included, yields
	 * ANIMATION_LIMIT_REVERSE.
	 */
	int decodeLimitAction(String str) {
		if ("ANIMATION_LIMIT_REVERSE".equals(str)) {
			return ANIMATION_LIMIT_REVERSE;
		}
		if ("ANIMATION_LIMIT_REPEAT".equals(str)) {
			return ANIMATION_LIMIT_REPEATE;
		}
		if ("ANIMATION_LIMIT_STOP".equals(str)) {
			return ANIMATION_LIMIT_STOP;
		}
		return ANIMATION_LIMIT_REVERSE;
	}

	/**
	 * Performs one step for the current state and sets nextTime, the delay before the following
	 * tick. A nextTime left at zero asks for the next tick without delay. The timer is scheduled
	 * only when the state is not AST_STOP and the view has a superview.
	 */
	void tick() {
		int nextTime = 0;

		switch(state) {
			case AST_BEFORE_ANIMATION : {
				//start the animation with a new number of loops
				state = AST_ANIMATION;
				// Example: start 2 and end 5 give 2 + r%4, so 2 to 5 runs; a loops value above
				// zero overrides this.
				int loopRange = randomEndLoops - randomStartLoops;
				if (loopRange == 0) {
					loopsLeft = randomStartLoops;
				} else {
					loopsLeft = randomStartLoops + (Utils.arc4random()%(loopRange+1));
				}
				if (this.loops > 0) {
					loopsLeft = this.loops;
				}
				// Runs are converted to frames. Reverse counts tileCount-1 frames per run because
				// pendulum() takes that many steps to cross from one end to the other; with 4
				// tiles and 2 loops, that is 6 frames, tiles 0,1,2,3,2,1,0.
				if (anType == ANI_REVERSE) {
					loopsLeft = loopsLeft*(tileCount-1);
				} else {
					loopsLeft = loopsLeft*tileCount;
				}
				nextTime = timingPerFrameMS;
			}
			break;

			case AST_ANIMATION :
				// Movement happens only when a per-frame step is set; the step is applied first
				// and the limits are checked against the new position.
				if (xPerFrame != 0 || yPerFrame != 0) {
					float xPos = getFrameX();
					float yPos = getFrameY();
					if (xPerFrame != 0) {
						xPos += xPerFrame;
						// Past the right bound: reverse makes the step negative but keeps the
						// overshoot for this tick, repeat jumps to moveLeft, and stop ends the
						// state machine.
						if (xPos > moveRight) {
							switch(xLimitAction) {
								case ANIMATION_LIMIT_REVERSE :
									xPerFrame = -Math.abs(xPerFrame);
									break;
								case ANIMATION_LIMIT_REPEATE :
									xPos = moveLeft;
									break;
								case ANIMATION_LIMIT_STOP :
									state = AST_STOP;
									break;
							}
						} else if (xPos < moveLeft) {
							switch(xLimitAction) {
								case ANIMATION_LIMIT_REVERSE :
									xPerFrame = Math.abs(xPerFrame);
									break;
								case ANIMATION_LIMIT_REPEATE :
									xPos = moveRight;
									break;
								case ANIMATION_LIMIT_STOP :
									state = AST_STOP;
									break;
							}
						}
					}

					if (yPerFrame != 0) {
						yPos += yPerFrame;
						// The y axis uses the same rules; with yLimitFlip, a reverse also toggles
						// flipped, which draw() passes to the image.
						if (yPos < moveTop) {
							switch(yLimitAction) {
								case ANIMATION_LIMIT_REVERSE :
									yPerFrame = Math.abs(yPerFrame);
									if (yLimitFlip) {
										flipped = !flipped;
									}
									break;
								case ANIMATION_LIMIT_REPEATE :
									yPos = moveBottom;
									break;
								case ANIMATION_LIMIT_STOP :
									state = AST_STOP;
									break;
							}
						} else if (yPos > moveBottom)	{
							switch(yLimitAction) {
								case ANIMATION_LIMIT_REVERSE :
									yPerFrame = -Math.abs(yPerFrame);
									if (yLimitFlip) {
										flipped = !flipped;
									}
									break;
								case ANIMATION_LIMIT_REPEATE :
									yPos = moveTop;
									break;
								case ANIMATION_LIMIT_STOP :
									state = AST_STOP;
									break;
							}
						}
					}

					// Only the position changes; the width and height are kept.
					setFrame(xPos, yPos, getBoundsW(), getBoundsH());
				}

				// A stop limit skips the frame step, and tick() does not reset the timer
				// afterwards.
				if (state == AST_STOP) {
					break;
				}

				// Oscillate steps one tile toward destFrame per tick and picks a new target on
				// arrival; it never counts loops, so only a stop limit ends it.
				if (anType == ANI_OSCILLATE) {
					if (frameNum == destFrame) {
						calcDestFrame();
					}
					if (frameNum < destFrame) {
						frameNum++;
					}
					if (frameNum > destFrame) {
						frameNum--;
					}
					setNeedsDisplay();

					nextTime = timingPerFrameMS;

				} else {
					// A single-tile animation keeps frameNum unchanged but still counts down
					// loopsLeft, so movement and delays still run.
					if (tileCount > 1) {
						frameNum ++;
						setNeedsDisplay();
					}

					nextTime = timingPerFrameMS;
					// At the end of a run, a positive end delay leads to AST_AFTER_ANIMATION,
					// otherwise a positive start delay leads to AST_BEFORE_ANIMATION. With
					// neither, the state stays AST_ANIMATION.
					if (--loopsLeft == 0) {
						//the next state is chosen here
						if (randomEndDelayMS > 0) {
							nextTime = Utils.arc4random() % randomEndDelayMS;
							state = AST_AFTER_ANIMATION;
						} else if (randomStartDelayMS > 0) {
							nextTime = Utils.arc4random() % randomStartDelayMS;
							state = AST_BEFORE_ANIMATION;
						}
						//else -- no delays -- continue...
					}
				}
				break;

			case AST_AFTER_ANIMATION :
				// After the pause, a start delay is drawn (zero when unset), and the next tick
				// begins a new run with a fresh loop count.
				state = AST_BEFORE_ANIMATION;
				if (randomStartDelayMS != 0) {
					nextTime = Utils.arc4random() % randomStartDelayMS;
				}
				break;
		}

		// A view without a superview keeps no timer running; animate() must be called again after
		// it is attached.
		// timer
		if (state!=AST_STOP && superview() != null) {
			if (timer == null) {
				timer = new NSTimer(nextTime, false) {
					@Override
					public void onAction() {
						XMLAnimation.this.tick();
					}
				};
			} else {
				timer.reset(nextTime);
			}
		}
	}

	/**
	 * Folds a rising counter into a back-and-forth index over 0..interval-1; with interval 4,
	 * halfPeriod is 3 and nr 0..6 gives 0,1,2,3,2,1,0.
	 */
	int pendulum(int nr, int interval) {
		int halfPeriod = interval-1;
		return Math.abs((nr + halfPeriod) % (2*halfPeriod) - halfPeriod);
	}

	public void draw(Canvas c) {

		// Oscillate uses frameNum as the tile directly; the other types offset it by startTile,
		// with reverse folding it through pendulum() and the rest wrapping modulo tileCount.
		int frame = frameNum;
		switch (anType) {
			case ANI_REVERSE: {
				frame = pendulum(startTile + frameNum, tileCount);
			}
			break;
			case ANI_OSCILLATE:
				break;
			default: {
				frame = (startTile + frameNum) % tileCount;
			}
		}

		mImage.drawAtPoint(c, getDrawX(), getDrawY(), frame, flipped, getPaint());
	}

	public void dealloc() {
		if (mImage != null) mImage.dealloc();
		mImage = null;
		name = null;

		super.dealloc();
	}

	/**
	 * Old type: only cloud images inside an XMLCollection move, at half alpha on the map screen
	 * background. They start through animationDidStop() with a null animation, so the current
	 * position is kept. The other types enter AST_AFTER_ANIMATION so that the first tick draws a
	 * start delay before the first run.
	 */
	void animate() {
		switch (anType) {
			case ANI_OLD :
				if (Utils.hasPrefix(name, "cloud")) {

					UIView parent = superview();
					if (parent instanceof XMLCollection) {
						XMLCollection sv = (XMLCollection)parent;
						if (sv.type == R.xml.mapscreenback) {
							setAlpha(.5f);
						}
						animationDidStop(null, true);
					}
				}
				break;
			case ANI_SIMPLE:
			case ANI_OSCILLATE:
			case ANI_REVERSE: {
				state = AST_AFTER_ANIMATION;
				tick();
			}
			break;
		}

	}


	/**
	 * Also the delegate callback of each cloud pass. A finished pass restarts with the centre up
	 * to 149 units beyond half an image width past the left edge and the top between 0 and 210
	 * minus the image height. The cloud moves to half a width past the right edge; the duration
	 * argument is the distance divided by 10, so a 500-unit trip passes 50.
	 */
	public void animationDidStop(CAAnimation theAnimation, boolean finished) {
		if (!finished) {
			removeAllAnimations();
		} else {
			if (Utils.hasPrefix(name, "cloud")) {
				if (theAnimation != null) {
					int x = -mImage.width/2 - Utils.arc4random()%150;
					int y = mImage.height/2 + Utils.arc4random()%(211-mImage.height);
					setCenter(x, y);
				}
				float toX = App.getWidth() + mImage.width/2;
				CABasicAnimation a = new CABasicAnimation(getCenter().x, getCenter().y, toX, getCenter().y, (toX-getCenter().x)/10.0f);
				a.setDelegate(this);
				addAnimation(a, null);
			}
		}
	}


	/**
	 * Forwards elapsed time to the tick timer before the superclass update.
	 */
	public void update(long deltaTime, int depth) {
		if (timer != null) {
			timer.update(deltaTime);
		}
		super.update(deltaTime, depth);
	}

}
