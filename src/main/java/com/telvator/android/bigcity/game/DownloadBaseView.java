/*
 * A full-screen XMLCollection that is the base for the download screens and is built from a layout
 * resource; setCommand runs each command at once through runCommand.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;

public class DownloadBaseView extends XMLCollection {
	
	public DownloadBaseView(Context context, int resId) {
		super(context, new CGRect( 0, 0, App.getWidth(), App.getHeight() ), resId);
	}
	
	@Override
	void setCommand(XMLObj sender) {
		runCommand(sender);
	}

}
