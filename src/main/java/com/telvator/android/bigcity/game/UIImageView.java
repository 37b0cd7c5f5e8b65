package com.telvator.android.bigcity.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A view drawing one bitmap; its frame is the bitmap's size. Subviews are drawn over it.
 */
public class UIImageView extends ComplexUIView {
	private Bitmap image;

	public UIImageView(Bitmap image) {
		// The frame takes the bitmap's size, so a null image fails here. The null check in draw
		// covers only the time after dealloc.
		super(new CGRect(0, 0, image.getWidth(), image.getHeight()));
		this.image = image;
	}

	@Override
	public void draw(Canvas canvas) {
		// After dealloc the image is null, and drawing does nothing.
		if (image != null)
			canvas.drawBitmap(image, getDrawX(), getDrawY(), getPaint());
	}

	@Override
	public void dealloc() {
		// the bitmap belongs to the shared image cache, so it is not recycled here
		image = null;
		super.dealloc();
	}
}
