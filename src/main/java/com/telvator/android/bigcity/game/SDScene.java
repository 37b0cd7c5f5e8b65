package com.telvator.android.bigcity.game;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;

// short	length of scene image list
// multiple repeat of image data until get length

// Scene container. It contains list of images that used in scene.
public class SDScene {
	private int	length;

	public int getLength() {
		return length;
	}

	public void load(final DataInputStream dis) throws IOException {
		App app = App.get();

		byte buffer[] = app.getBuffer();
		Context context = app.getContext();

		// The count is a signed short, so a negative value loads nothing.
		length = dis.readShort();

		// One SDImage is reused for every entry, so each load reads its image data from the stream
		// in turn.
		SDImage image = new SDImage();

		for (int n = 0; n < length; n++)
			image.load(context, dis, buffer);
	}
}
