/*
 * Byte buffer for game saves. Appends write to an in-memory stream, flush copies what was written
 * into bytes, and reads consume bytes from the start. Reads must follow the same order and types
 * as the writes. Failures go to Utils.onError and return 0, or null for points.
 */
package com.telvator.android.bigcity.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;

/**
 * This class lets you easily read/write to and from byte arrays that are used
 * for game saves.
 * 
 */
public class SLData implements Serializable {
	private static final long serialVersionUID = 8028229666295798626L;

	/**
	 * Only bytes survives Java serialization; the streams are rebuilt lazily when next used.
	 */
	private transient ByteArrayOutputStream baos;
	private transient ByteArrayInputStream bais;
	private transient DataOutputStream dos;
	private transient DataInputStream dis;

	private byte[] bytes;

	private void getDos() {
		if (dos == null) {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
		}
	}

	private void getDis() {
		// Without data, dis stays null, so reads report an error and return their default.
		if (dis == null && bytes != null && bytes.length > 0) {
			bais = new ByteArrayInputStream(bytes);
			dis = new DataInputStream(bais);
		}
	}

	public int getLength() {
		return (bytes != null) ? bytes.length : 0;
	}

	/**
	 * Rewinds reading to the start of bytes, for example after flush().
	 */
	public void reset() {
		try {
			if (bais != null)
				bais.close();
			if (dis != null)
				dis.close();
		} catch (Exception e) {
		} finally {
			bais = null;
			dis = null;
		}
		getDis();
	}

	public void appendByte(byte b) {
		getDos();
		try {
			dos.writeByte(b);
		} catch (Exception e) {
			Utils.onError("SLData appendByte " + e.toString());
		}
	}

	public void appendByte(byte b, String trace) {
		getDos();
		try {
			if (trace != null)
				System.out.println("appendByte " + trace + " " + b);
			dos.writeByte(b);
		} catch (Exception e) {
			Utils.onError("SLData appendByte " + e.toString());
		}
	}

	public void appendShort(short s) {
		getDos();
		try {
			dos.writeShort(s);
		} catch (Exception e) {
			Utils.onError("SLData appendShort " + e.toString());
		}
	}

	public void appendCGPoint(CGPoint point) {
		getDos();
		try {
			dos.writeFloat(point.x);
			dos.writeFloat(point.y);
		} catch (Exception e) {
			Utils.onError("SLData appendShort " + e.toString());
		}
	}

	public void flush() {
		if (baos != null) {
			// Copies everything appended since the stream was made; a later flush includes the
			// earlier data again. An open reader keeps the old copy until reset.
			bytes = baos.toByteArray();
		}
	}

	public byte readByte() {
		getDis();
		try {
			return dis.readByte();
		} catch (Exception e) {
			Utils.onError("SLData readByte " + e.toString());
		}
		// The 0 returned on failure cannot be told apart from a stored zero.
		return 0;
	}

	public byte readByte(String trace) {
		getDis();
		try {
			byte value = dis.readByte();
			if (trace != null)
				System.out.println("readByte " + trace + " " + value);
			return value;
		} catch (Exception e) {
			Utils.onError("SLData readByte " + e.toString());
		}
		return 0;
	}

	public short readShort() {
		getDis();
		try {
			return dis.readShort();
		} catch (Exception e) {
			Utils.onError("SLData readShort " + e.toString());
		}
		return 0;
	}

	public CGPoint readCGPoint() {
		getDis();
		try {
			float x = dis.readFloat();
			float y = dis.readFloat();
			return new CGPoint(x, y);
		} catch (Exception e) {
			Utils.onError("SLData readCGPoint " + e.toString());
		}
		// On failure a caller such as PuzzlePiece.read stores null.
		return null;
	}
}
