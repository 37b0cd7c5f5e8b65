/*
 * A full-screen download progress screen built from the loading layout. A clipped bar shows
 * progress, and a text shows a waiting message followed by a number. The pause and resume buttons
 * toggle a paused flag that DownloadManager reads on each update.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;

import com.telvator.android.bigcity.R;

public class DownloadView extends DownloadBaseView {

	private float progress;
	private boolean paused;
	private XMLText waitText;
	private XMLText pausedText;
	private String waitStr;
	private XMLClipImage bar;
	private XMLAnimatedImage arrow;
	
	public DownloadView(Context context) {
		super(context, R.xml.loading);
		waitStr = context.getString(R.string.str_first_loading) + "  ";
		arrow = (XMLAnimatedImage) findObject("AIM_PROGRESS_ARROW");
		bar = (XMLClipImage) findObject("CLIM_PROGRESS_BAR");
		pausedText = findText("TEXT_PAUSED");
		waitText = findText("TEXT_WAIT");
		updatePauseButtons();
	}

	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	public boolean isPaused() {
		return this.paused;
	}
	
	/**
	 * Shows exactly one of the pause and resume buttons, resets the arrow to its default frame,
	 * and reveals the paused text only while paused.
	 */
	public void updatePauseButtons() {
		boolean isPausedNow = isPaused();
		findObject("BTN_LOADING_PAUSE").hidden = isPausedNow;
		findObject("BTN_LOADING_RESUME").hidden = !isPausedNow;
		if(arrow != null && isPausedNow) {
			arrow.setDefaultFrame();
		}
		if(pausedText != null) {
			pausedText.hidden = !isPausedNow;
		}
	}
	
	/**
	 * A negative size is shown as 0; progress is passed unchanged to the bar's setClipPercent.
	 */
	public void setProgress(float progress, long downloadSize) {
		if(downloadSize < 0)
			downloadSize = 0;
		if(waitText != null) {
			waitText.setText(waitStr + downloadSize);
		}
		this.progress = progress;
		bar.setClipPercent(progress);
	}
	
	public float getProgress() {
		return this.progress;
	}
	
	/**
	 * The two pause buttons are handled here and return true; any other ID goes to the base
	 * command handler.
	 */
	@Override
	boolean command(XMLObj sender) {
		String ID = sender.ID;
		System.out.println("DownloadView.command() "+ ID);
		
		if("BTN_LOADING_PAUSE".equals(ID)) {
			setPaused(true);
			updatePauseButtons();
		} else if("BTN_LOADING_RESUME".equals(ID)) {
			setPaused(false);
			updatePauseButtons();
		} else {
			return super.command(sender);
		}
		return true;
	}

}
