/*
 * Draws a multi-frame image and cycles through its frames at an interval read from TimeFrame in
 * the layout dictionary. update counts the elapsed time down and advances the frame index, and
 * draw passes that index to the image.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Canvas;

public class XMLAnimatedImage extends XMLObj {
    int state, frames;
    MultiImage mImage;

    public XMLAnimatedImage(Context context, NSDictionary dict) {
        super(context, dict);
        mImage = new MultiImage(context, dict.getStringForKey("Src"));
        frames = mImage.frames;
        // Both width and height are set to the image height, which gives a square frame.
        setFrame(pos.x, pos.y, mImage.height, mImage.height);
        state = 0;
        timeFrame = dict.getIntForKey("TimeFrame");
        currentTime = timeFrame;
    }

    public void setDefaultFrame() {
        state = 0;
    }

    @Override
    public void draw(Canvas canvas) {
        mImage.drawAtPoint(canvas, getDrawX(), getDrawY(), state, getPaint());
    }

    @Override
    public void dealloc() {
        mImage.dealloc();
        mImage = null;
        super.dealloc();
    }

    int timeFrame, currentTime;

    @Override
    public void update(long tmr, int c) {
        // E.g. with timeFrame 100 and tmr 40 the countdown goes 60, 20, then -20, which advances a
        // frame and resets to 100. Landing exactly on 0 waits for the next update, which then
        // takes the else branch.
        if (currentTime > 0) {
            currentTime = (int) (currentTime - tmr);
            if (currentTime < 0) {
                updateFrame();
            }
        } else {
            updateFrame();
        }
        super.update(tmr, c);
    }

    private void updateFrame() {
        currentTime = timeFrame;
        // With zero frames the index stays at 0.
        if (frames > 0) {
            state = (state + 1) % frames;
        }
    }
}
