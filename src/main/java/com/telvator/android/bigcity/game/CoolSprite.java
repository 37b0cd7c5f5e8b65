package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class CoolSprite {
	Bitmap image;
	int[] data;

	public CoolSprite(Context context, int imageId, int[] _data) {
		data = _data;
		image = Utils.getBitmap(context, imageId);
	}

	void drawAtPoint(Canvas canvas, float pos_x, float pos_y, int frame,int anchor,Paint paint) {
		// Each frame has SPR_SIZE ints in data: x, y, width, height, hot x and hot y.
		int i = frame * SPR_SIZE;
		int x = data[i + SPR_X];
		int y = data[i + SPR_Y];
		int w = data[i + SPR_WIDTH];
		int h = data[i + SPR_HEIGHT];

		// Right and bottom take priority over centre, and centre takes priority over the hot
		// point.
		if ((anchor & CoolFont.ANCHOR_RIGHT) != 0)		// right
			pos_x -= w;
		else if ((anchor & CoolFont.ANCHOR_HCENTER) != 0)	// horizontal center
			pos_x -= w / 2;
		else if ((anchor & 0x80) != 0)	// hot point x
			pos_x -= data[i + SPR_HOTX];

		if ((anchor & CoolFont.ANCHOR_BOTTOM) != 0)		// bottom
			pos_y -= h;
		else if ((anchor & CoolFont.ANCHOR_VCENTER) != 0)	// vertical center
			pos_y -= h / 2;
		else if ((anchor & 0x100) != 0)	// hot point y
			pos_y -= data[i + SPR_HOTY];

		canvas.save();
		canvas.clipRect(pos_x,pos_y,pos_x+w,pos_y+h);
		// The sheet is shifted so that the frame's origin lands at pos, and the paint argument is
		// ignored.
		canvas.drawBitmap(image,pos_x-x, pos_y-y,null);
		canvas.restore();
	}

	void drawAtPoint(Canvas canvas, CGPoint pos, int frame,int anchor,Paint paint) {
		drawAtPoint(canvas, pos.x, pos.y, frame,anchor,paint);
	}

	void dealloc() {

	}
	public static final int SPR_X = 0;
	public static final int SPR_Y = 1;
	public static final int SPR_WIDTH = 2;
	public static final int SPR_HEIGHT = 3;
	public static final int SPR_HOTX = 4;
	public static final int SPR_HOTY = 5;
	public static final int SPR_SIZE = 6;

	/**
	 * Возвращает точку привязки спрайта
	 * 
	 * @return точку X,Y (в точках) в которой находится "привязка" спрайта. Она относительно
	 *         левого верхнего угла спрайта
	 */

	CGPoint getHot(int frame) {
		int i = frame * SPR_SIZE;
		return Utils.CGPointMake(null,data[i + SPR_HOTX], data[i + SPR_HOTY]);
	}

	/**
	 * Возвращает данные спрайта
	 * 
	 * @return точку X,Y (в точках) в которой находится левый верхний угол спрайта и
	 *         ширину и высоту спрайта
	 */
	CGRect getRect(int frame) {
		int i = frame * SPR_SIZE;
		return Utils.CGRectMake(null,data[i + SPR_X], data[i + SPR_Y], data[i + SPR_WIDTH], data[i + SPR_HEIGHT]);
	}
}
