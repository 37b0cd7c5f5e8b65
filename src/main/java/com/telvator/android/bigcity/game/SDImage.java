package com.telvator.android.bigcity.game;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;

// UTF	image name, without path or extension
// int	length of the encoded image (PNG or JPEG)
// byte	length bytes of image data

// One image record of a downloaded scene pack. The image is decoded into the image cache under
// its name, where scene objects and layouts find it.
public class SDImage {
	public SDImage() {
	}

	public void load(Context context, DataInputStream dis, byte[] buffer) throws IOException {
		String name = dis.readUTF();
		int length = dis.readInt();
		// The length is checked against the shared buffer before reading, so a bad record fails
		// with an IOException and the buffer is not overrun.
		if (length < 0 || length > buffer.length)
			throw new IOException("SDImage: bad length " + length + " of " + name);
		// readFully leaves the stream just past this record, where the next one begins.
		dis.readFully(buffer, 0, length);
		Utils.getBitmap(context, name, buffer, length);
	}
}
