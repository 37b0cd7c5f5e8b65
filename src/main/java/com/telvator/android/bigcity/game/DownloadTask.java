/*
 * Copies one URL into a file on the thread that runs it, reporting bytes through the abstract
 * update and the outcome through onResult. The state starts as DOWNLOADING_STATE and ends as
 * COMPLETE_STATE, ERROR_STATE, or CANCEL_STATE after cancel(). The state and pause flags are
 * synchronized because other threads set them while run reads them.
 */
package com.telvator.android.bigcity.game;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class DownloadTask implements Downloadable, Runnable {

	private String urlName;
	private File file;
	private String resName;
	private int state;
	private boolean pause;
	
	public DownloadTask(String url, File file, String resName) {
		System.out.println("DownloadTask.DownloadTask() " + url);
		urlName = url;
		this.file = file;
		this.resName = resName;
		setPause(false);
		setState(DOWNLOADING_STATE);
	}
	
	@Override
	public void run() {
		InputStream input = null;
		FileOutputStream out = null;
		try {
			URL url = new URL(urlName);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.connect();
			input = urlConnection.getInputStream();
			// HttpURLConnection gives -1 when the server sends no length; the value is only passed
			// on to update.
			long totalLength = urlConnection.getContentLength();
			
    	    long downloadedLength = 0;
    	    out = new FileOutputStream(file);
    	    int count;    	    
    	    boolean isCancel = false;
    	    byte[] buffer = new byte[8 * 1024];
    	    // Each pass either sleeps 100 ms while paused or copies one buffer of up to 8 KB, then
    	    // checks for cancellation; a read of zero or less ends the copy.
    	    while (true) {
    	    	if (isPause()) {
    	    		try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
    	    	} else {
    	    		count = input.read(buffer);
    	    		if (count > 0) {
    	    			out.write(buffer, 0, count);
    	    			downloadedLength += count;
	    				update(downloadedLength, totalLength);
    	    		} else {
    	    			break;
    	    		}
    	    	}
    	    	if (getState() == CANCEL_STATE) {
    	    		isCancel = true;
    	    		break;
    	    	}
    	    }
    	    // Only a normal end sets COMPLETE_STATE; on a cancel, the state stays CANCEL_STATE as
    	    // set by cancel().
    	    if (isCancel) {
    	    	onResult(CANCEL_STATE, null);
    	    } else {
    	    	setState(COMPLETE_STATE);
    	    	onResult(COMPLETE_STATE, null);
    	    }
    	    buffer = null;
    	} catch (Exception e) {
			setState(ERROR_STATE);
			onResult(ERROR_STATE, e.toString());
			Log.e("DownloadTask", "Error ", e);
		} finally {
			// Both streams are closed on every path, whether the copy finished, was cancelled or
			// failed.
			closeStream(input);
			closeStream(out);
		}
	}
	
	public void cancel() {
		setState(CANCEL_STATE);
	}
	
	/**
	 * DownloadManager takes any other state to mean the thread has finished.
	 */
	public boolean isDownloading() {
		return getState() == DOWNLOADING_STATE;
	}
	
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e("IO", "Could not close stream", e);
			}
		}
	}
	
	public synchronized void setState(int state) {
		this.state = state;
	}
	
	public synchronized int getState() {
		return state;
	}
	
	public String getResName() {
		return resName;
	}
	
	public synchronized void setPause(boolean pause) {
		this.pause = pause;
	}
	
	public synchronized boolean isPause() {
		return pause;
	}
	
}
