/*
 * Shows one bitmap chosen by ID. Token_ IDs cut a numbered frame from the large map token sheet,
 * BONUS_COINS_SMALL builds a strip of coin frames, and any other ID loads Src, marking .jpg
 * sources opaque.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.telvator.android.bigcity.R;

public class XMLImage extends XMLObj {

    protected Bitmap image;

    public XMLImage(Context context, NSDictionary params) {
        super(context, params);

        if (Utils.hasPrefix(ID, "Token_")) {
            image = getTokenImage(context);
        } else if ("BONUS_COINS_SMALL".equals(ID)) {
            image = getBonusCoins();
        } else {
            String name = params.getStringForKey("Src");
            image = Utils.getBitmap(context, name);
            if (Utils.hasSuffix(name, ".jpg")) {
                opaque = true;
            }
        }

        // A failed token lookup leaves image null: the view keeps its position and draws nothing.
        if (image != null)
            setFrame(pos.x, pos.y, image.getWidth(), image.getHeight());
    }

    /**
     * The text after Token_ is parsed as the frame index; a non-numeric suffix or any exception
     * from the lookup is reported through Utils.onError and yields null.
     */
    Bitmap getTokenImage(Context context) {
        MultiImage tokenSheet = new MultiImage(context, R.drawable.maptokenslarge, 6, 10);
        String sN = ID.substring("Token_".length());
        Bitmap bmp = null;
        try {
            int num = (new Integer(sN)).intValue();
            bmp = tokenSheet.getFrame(num);
        } catch(Exception ex) {
            Utils.onError("Error:getTokenImage:MapTokensLarge.png");
        }
        return bmp;
    }

    /**
     * Draws coin frames 0 to 5 across a 184-wide bitmap with step (184 - width)/5, so the last
     * frame ends at the right edge; a width of 24 gives a step of 32 and x positions 0 to 160.
     */
    Bitmap getBonusCoins() {
        App app = App.get();
        final int MAXVALUES = 5;
        int newW = 184;
        Bitmap result = Bitmap.createBitmap(newW, app.coinsImageSm.height, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(result);
        int offx = (newW-app.coinsImageSm.width)/MAXVALUES;
        for (int i=0;i<MAXVALUES+1;i++) {
            app.coinsImageSm.drawAtPoint(c, i*offx, 0, i, getPaint());
        }
        return result;
    }

    /**
     * Draws nothing when no bitmap was obtained.
     */
    public void draw(Canvas c) {
        if (image != null) {
            float x = getDrawX();
            float y = getDrawY();

            c.drawBitmap(image, x, y, getPaint());
        }
    }

    public void dealloc() {
        image = null;

        super.dealloc();
    }

}
