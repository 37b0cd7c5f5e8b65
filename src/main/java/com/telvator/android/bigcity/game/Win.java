/*
 * Shows the win screen, laid out from the win XML over the full screen. The constructor puts the
 * score into the localized template, starts staggered text animations and sounds, and plays a
 * reveal sound. After a delayed action, a repeating timer keeps placing blinking question marks at
 * random points in QUESTIONS_RECT. Only this screen's update advances the timer. The continue
 * button stops the timer, then sets game state 6 when the app is locked and 1 otherwise.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;

import com.telvator.android.bigcity.R;

public class Win extends XMLCollection {
    /**
     * Created by startQuestionTimer and ticked only from update; null again once continue is
     * pressed.
     */
    NSTimer questionMarkTimer;
    /**
     * Position of the last question mark, used to keep each new mark more than 50 away from the
     * one before.
     */
    CGPoint prevPoint;

    public Win(Context context) {
        super(context, new CGRect(0, 0, App.getWidth(), App.getHeight()), R.xml.win);
        App app = App.get();
        String score = app.score()+"";
        String template = app.getString(null, R.string.str_anieffect_win_score);
        final String str = Utils.getReplacedString(template, score);
        // The layout must define ANIEFFECT_WIN_SCORE, because the result is used without a null
        // check.
        final XMLText lbl = findText("ANIEFFECT_WIN_SCORE");
        lbl.setText(str);
        prevPoint = new CGPoint();
        startAnimation();
        app.playSound(R.raw.paintingrevealed);

    }

    void showQuestionTick() {
        App app = App.get();

        Context context = app.getContext();
        CGRect r = rectFromKey("QUESTIONS_RECT");
        CGPoint point = null;
        // pick a random spot far enough from the previous question mark
        while (true) {
            // r.w and r.h are used as moduli, so both must be at least 1, and offsets stay below
            // 1024 because of arc4random. The loop repeats until the point lies more than 50 from
            // the previous one, so such a point must exist inside the rect.
            point = Utils.CGPointMake(null, r.x + Utils.arc4random() % ((int) r.w), r.y + Utils.arc4random() % ((int) r.h));
            double distance = Math.sqrt(Math.pow(point.x - prevPoint.x, 2) + Math.pow(point.y - prevPoint.y, 2));
            if (distance > 50) break;
        }

        prevPoint = point;
        Animation question = Animation.createWithImageName(context, R.drawable.questionmark);
        question.addBlinkAnimation(prevPoint, 0.8f);
        addSubview(question, true);
    }

    void setAnimation(String tag, float time) {
        XMLText txt = findText(tag);
        if(txt != null) {
            txt.updateCenter();
            CGPoint center = txt.getCenter();
            // Places the animation 70 above the text's measured centre.
            center.y -= 50+20;
            BCAAnimation textAnimation = new BCAAnimation();

            textAnimation.add(0, center, 0, 0.8, 0);
            // This keyframe takes the caller's time, so each label's animation is timed by the
            // value passed in; the callers pass 0.5 and 1.5 and start sounds with 0.7 and 1.7.
            textAnimation.add(time, center, 0, 0.8, 0);
            textAnimation.add(0.3, center, 0.5, 1.2, 0);
            textAnimation.add(0.3, center, 1, 0.9, 0);
            textAnimation.add(0.15, center, 1, 1, 0);
            textAnimation.commit();

            txt.addAnimation(textAnimation, null);
        }
    }

    void startAnimation() {

        App app = App.get();

        setAnimation("ANIEFFECT_WIN_CONGRATULATIONS", 0.5f);
        app.playSound(R.raw.locationzoom, 0.7f);
        setAnimation("ANIEFFECT_WIN_SCORE", 1.5f);
        app.playSound(R.raw.locationzoom, 1.7f);
        XMLText comingSoonText = findText("ANIEFFECT_COMINGSOON");
        BCAAnimation textAnimation = new BCAAnimation();
        textAnimation.add(0, 0, 0, 0, 1, 0);
        textAnimation.add(3.5f, 0, 0, 0, 1, 0);
        textAnimation.add(1, 0, 0, 1, 1, 0);
        textAnimation.commit();

        comingSoonText.addAnimation(textAnimation, null);
        app.playSound(R.raw.hintpopup, 3.5f);

        // Question marks start only once this delayed action fires, not during construction.
        app.addDelayedAction(new DelayedAction(100) {
            @Override
            public void onAction() {
                startQuestionTimer();
            }
        });
    }

    void startQuestionTimer() {
        // Built with 500 and true and driven from update; each firing places one more question
        // mark.
        questionMarkTimer = new NSTimer(500, true) {
            @Override
            public void onAction() {
                showQuestionTick();
            }
        };
    }

    @Override
    boolean command(XMLObj sender) {
        if ("BTN_CONTINUE".equals(sender.ID)) {
            // Stops and drops the timer before the state change, so no further question marks are
            // added.
            if (questionMarkTimer != null) questionMarkTimer.invalidate();
            questionMarkTimer = null;

            App app = App.get();
            if(app.isLocked()) {
                app.setGameState(6);
            } else {
                app.setGameState(1);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void update(long tmr, int c) {
        // Advances the timer by the same elapsed value before the base update runs.
        if (questionMarkTimer != null) questionMarkTimer.update(tmr);
        super.update(tmr, c);
    }
}
