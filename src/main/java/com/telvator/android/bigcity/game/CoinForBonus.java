/*
 * A holder with no behaviour for a type code, a position and a bitmap.
 */
package com.telvator.android.bigcity.game;

import android.graphics.Bitmap;

public class CoinForBonus 
{
	int type;
	CGPoint pos;
	Bitmap image;
}
