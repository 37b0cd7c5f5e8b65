/*
 * A type code plus slots for a string, a rectangle, a point, and lists of points, strings and
 * integers.
 */
package com.telvator.android.bigcity.game;

import java.util.ArrayList;

public class ConstType {
	int type;
	String string;
	CGRect rect;
	CGPoint point;
	ArrayList<CGPoint> pointArray;
	ArrayList<String> stringArray;
	ArrayList<Integer> intArray;
}
