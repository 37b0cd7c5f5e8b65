/*
 * A full-screen error screen built from the resourceerror layout that shows the given message.
 * Pressing BTN_EXIT exits the app, and every other command goes to the base handler.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;

import com.telvator.android.bigcity.R;

public class DownloadErrorView extends DownloadBaseView {

	public DownloadErrorView(Context context, String errorMsg) {
		super(context, R.xml.resourceerror);
		findText("TEXT_ERROR_MSG").setText(errorMsg);
		System.out.println("DownloadErrorView.DownloadErrorView()");
	}
	
	@Override
	boolean command(XMLObj sender) {
		String ID = sender.ID;
		
		if("BTN_EXIT".equals(ID)) {
			App.get().exit();
		} else {
			return super.command(sender);
		}
		return true;
	}

}
