/*
 * Mutable pair of integer x and y coordinates, set by the constructor.
 */
package com.telvator.android.bigcity.game;

public class IPoint {
		int x;
		int y;
		
		public IPoint(int _x, int _y) {
			x = _x;
			y = _y;
		}
	}
